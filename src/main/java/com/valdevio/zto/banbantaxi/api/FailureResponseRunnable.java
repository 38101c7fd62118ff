package com.valdevio.zto.banbantaxi.api;

import f.b0;

/**
 * Used for the error branch of an Activity request.
 */
class FailureResponseRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final b0 response;

    FailureResponseRunnable(ResponseCallback responseCallback, b0 response) {
        this.responseCallback = responseCallback;
        this.response = response;
    }

    @Override
    public void run() {
        responseCallback.apiClient.handleErrorResponse(responseCallback.requestId, response, responseCallback.listener, responseCallback.activity.getApplicationContext());
    }
}
