package com.valdevio.zto.banbantaxi.api;

import f.b0;

/**
 * Used after a JSONException on an Activity request.
 */
class ParseFailureRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final b0 response;

    ParseFailureRunnable(ResponseCallback responseCallback, b0 response) {
        this.responseCallback = responseCallback;
        this.response = response;
    }

    @Override
    public void run() {
        responseCallback.apiClient.handleErrorResponse(responseCallback.requestId, response, responseCallback.listener, responseCallback.activity.getApplicationContext());
    }
}
