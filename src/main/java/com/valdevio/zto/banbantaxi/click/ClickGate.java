package com.valdevio.zto.banbantaxi.click;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * A click gate utility to allow only a single click event to be performed
 */
public final class ClickGate {
    /**
     * Process-wide flag shared by every DebouncedClickListener; starts open so the first click
     * passes.
     */
    private static boolean enabled = true;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ClickGate.enabled = enabled;
    }

    /**
     * 버튼이 클릭된 뒤 잠시 동안 다시 클릭되지 않도록 한다.
     */
    public static void setOnSingleClickListener(View view, Function1<? super View, Unit> action) {
        Intrinsics.checkNotNullParameter(view, "$this$onSingleClick");
        Intrinsics.checkNotNullParameter(action, "action");
        // Mask 2 makes the listener ignore the 0L delay and wait 1000 ms before the next click is
        // accepted.
        view.setOnClickListener(new DebouncedClickListener((View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View it) {
                action.invoke(it);
            }
        }), 0L, 2, null));
    }
}
