/*
 * Runs on the activity's UI thread to pass a non-2xx response to handleErrorResponse with the
 * activity's application context; it is created only when the callback holds an activity.
 */
package com.valdevio.zto.banbantaxi.api;

import okhttp3.Response;

class FailureResponseRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final Response response;

    FailureResponseRunnable(ResponseCallback responseCallback, Response response) {
        this.responseCallback = responseCallback;
        this.response = response;
    }

    @Override
    public void run() {
        responseCallback.apiClient.handleErrorResponse(responseCallback.requestId, response, responseCallback.listener, responseCallback.activity.getApplicationContext());
    }
}
