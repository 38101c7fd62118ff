package com.valdevio.zto.banbantaxi.api;

import f.b0;

/**
 * Used for bodies carrying statusCode 500. The handler gets the application context.
 */
class ServerErrorRunnable implements Runnable {
    final ResponseCallback responseCallback;
    final b0 response;

    ServerErrorRunnable(ResponseCallback responseCallback, b0 response) {
        this.responseCallback = responseCallback;
        this.response = response;
    }

    @Override
    public void run() {
        responseCallback.apiClient.handleErrorResponse(responseCallback.requestId, response, responseCallback.listener, responseCallback.activity.getApplicationContext());
    }
}
