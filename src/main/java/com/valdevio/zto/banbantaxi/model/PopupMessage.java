/*
 * Carries a popup's title, an optional description and whether the popup can be dismissed; only
 * the cancelable flag can change after construction.
 */
package com.valdevio.zto.banbantaxi.model;

public final class PopupMessage {
    private final String title;
    private final String desc;
    private boolean cancelable;

    /**
     * The shorter constructors delegate to the full one, leaving desc null and cancelable false
     * when they are not given.
     */
    public PopupMessage(final String title) {
        this(title, null, false);
    }

    public PopupMessage(final String title, final String desc) {
        this(title, desc, false);
    }

    public PopupMessage(final String title, final String desc, final boolean cancelable) {
        this.title = title;
        this.desc = desc;
        this.cancelable = cancelable;
    }

    public final String getDesc() {
        return desc;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean isCancelable() {
        return cancelable;
    }

    public final void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
