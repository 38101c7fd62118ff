/*
 * Adapts an ApiListener to a ResultCallback for the assessment post. Success drops the response
 * body and calls onSuccess, while errors are logged under the evaluation tags and passed on
 * unchanged.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.Logger;

public final class PostAssessmentCallback implements ApiListener {
    final ResultCallback callback;

    /**
     * Package-private, so only code in this package, such as postDriverAssessment, creates it.
     */
    PostAssessmentCallback(ResultCallback listener) {
        this.callback = listener;
    }

    public void onSuccess(String response) {
        callback.onSuccess();
    }

    public void onError(int serviceCode, int errorCode, String message, String title) {
        Logger.logWithPosition("EvaluationVM", "postDriverAssessment", serviceCode, errorCode, message, title);
        callback.onError(serviceCode, errorCode, message, title);
    }
}
