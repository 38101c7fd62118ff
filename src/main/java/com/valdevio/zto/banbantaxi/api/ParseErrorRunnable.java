/*
 * Reports an empty successful body on the UI thread as code 1006, with the parse-error message and
 * title read from the activity's own resources.
 */
package com.valdevio.zto.banbantaxi.api;

import com.valdevio.zto.banbantaxi.R;

class ParseErrorRunnable implements Runnable {
    final ResponseCallback responseCallback;

    ParseErrorRunnable(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void run() {
        responseCallback.listener.onError(responseCallback.requestId, 1006, responseCallback.activity.getString(R.string.common_error_alert_msg_parse), responseCallback.activity.getString(R.string.common_error_alert_title_parse));
    }
}
