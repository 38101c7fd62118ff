/*
 * Delivers a successful body that is not a JSON object, unchanged, to onSuccess on the activity's
 * UI thread.
 */
package com.valdevio.zto.banbantaxi.api;

class TextSuccessRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final String body;

    TextSuccessRunnable(ResponseCallback responseCallback, String body) {
        this.responseCallback = responseCallback;
        this.body = body;
    }

    @Override
    public void run() {
        responseCallback.listener.onSuccess(body);
    }
}
