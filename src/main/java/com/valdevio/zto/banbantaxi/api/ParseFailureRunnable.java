/*
 * UI-thread step for a 2xx body that failed JSON parsing: it hands the response to
 * handleErrorResponse with the activity's application context.
 */
package com.valdevio.zto.banbantaxi.api;

import okhttp3.Response;

class ParseFailureRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final Response response;

    ParseFailureRunnable(ResponseCallback responseCallback, Response response) {
        this.responseCallback = responseCallback;
        this.response = response;
    }

    @Override
    public void run() {
        responseCallback.apiClient.handleErrorResponse(responseCallback.requestId, response, responseCallback.listener, responseCallback.activity.getApplicationContext());
    }
}
