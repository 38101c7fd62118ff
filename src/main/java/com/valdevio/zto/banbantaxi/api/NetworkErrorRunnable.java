/*
 * Reports a transport failure on the UI thread as code 1005, with the network-check message and
 * title resolved through the activity's application context, so the callback's activity must be
 * non-null.
 */
package com.valdevio.zto.banbantaxi.api;

import com.valdevio.zto.banbantaxi.R;

class NetworkErrorRunnable implements Runnable {
    final ResponseCallback responseCallback;

    NetworkErrorRunnable(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void run() {
        responseCallback.listener.onError(responseCallback.requestId, 1005,
                responseCallback.activity.getApplicationContext().getString(R.string.common_alert_msg_networkcheck),
                responseCallback.activity.getApplicationContext().getString(R.string.common_alert_title_networkcheck));
    }
}
