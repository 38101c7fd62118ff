package com.valdevio.zto.banbantaxi.click;

/**
 * Internal class to reset enabled flag in {@link ClickGate}
 */
final class EnableRunnable implements Runnable {
    /**
     * One shared instance is enough because every post reopens the same static gate.
     */
    public static final EnableRunnable INSTANCE = new EnableRunnable();

    @Override
    public final void run() {
        ClickGate.setEnabled(true);
    }
}
