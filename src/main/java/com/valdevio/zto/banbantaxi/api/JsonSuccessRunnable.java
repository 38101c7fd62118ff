/*
 * Delivers a JSON-object body that passed the statusCode check to onSuccess on the activity's UI
 * thread.
 */
package com.valdevio.zto.banbantaxi.api;

class JsonSuccessRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final String body;

    JsonSuccessRunnable(ResponseCallback responseCallback, String body) {
        this.responseCallback = responseCallback;
        this.body = body;
    }

    @Override
    public void run() {
        responseCallback.listener.onSuccess(body);
    }
}
