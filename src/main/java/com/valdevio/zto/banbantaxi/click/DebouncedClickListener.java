package com.valdevio.zto.banbantaxi.click;

import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A simple wrapper for a single click event. Each click will be passed to {@link #delegate} whenever {@link ClickGate#getEnabled()} is true.
 */
public final class DebouncedClickListener implements View.OnClickListener {
    private final View.OnClickListener delegate;
    private final long delayMillis;

    public DebouncedClickListener(final View.OnClickListener delegate, final long delayMillis) {
        this.delegate = delegate;
        this.delayMillis = delayMillis;
    }

    // bit 2 of defaultMask selects the default delay instead of delayMillis
    public DebouncedClickListener(final View.OnClickListener delegate, final long delayMillis, final int defaultMask, final DefaultConstructorMarker marker) {
        // With bit 2 set, e.g. mask 2, the delay is 1000 ms whatever delayMillis was passed.
        this(delegate, (defaultMask & 2) != 0 ? 1000L : delayMillis); // click delay 1초설정.
    }

    @Override
    public void onClick(final View v) {
        if (!ClickGate.getEnabled()) { // do not accept click events
            return;
        }
        // The gate is static and shared, so one click blocks every gated listener in the app until
        // the reset runs.
        ClickGate.setEnabled(false); // prevent spam clicks
        if (v != null) {
            // The reset is posted before the delegate runs, so it stays scheduled even if the
            // delegate throws.
            v.postDelayed(EnableRunnable.INSTANCE, delayMillis);
            delegate.onClick(v);
        }

    }
}
