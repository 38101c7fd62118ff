/*
 * Receives each OkHttp outcome on OkHttp's worker thread and sends at most one result to the
 * listener. With an activity, each result is wrapped in a Runnable and posted with runOnUiThread;
 * otherwise it is delivered in place through context. A 2xx body splits three ways: empty is an
 * error, non-object text is a success, and an object is checked for an embedded statusCode of 500
 * first.
 */
package com.valdevio.zto.banbantaxi.api;

import android.app.Activity;
import android.content.Context;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.Logger;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class ResponseCallback implements Callback {
    final ApiClient apiClient;
    final Activity activity;
    final ApiListener listener;
    final int requestId;
    final Context context;
    /**
     * ApiClient passes one of activity and context as null; if both are null, no listener call is
     * made.
     */
    ResponseCallback(ApiClient apiClient, Activity activity, ApiListener listener, int requestId, Context context) {
        this.apiClient = apiClient;
        this.activity = activity;
        this.listener = listener;
        this.requestId = requestId;
        this.context = context;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        if (response.isSuccessful()) {

            String body = response.body().string();

            Logger.logDebugMessage("KNTRequest", "[KNTResponse][" + call.request().url().toString() + "]\n" + body + "\n");

            // An empty 2xx body is not a success; it reports code 1006.
            if (body == null || body.isEmpty()) {
                if (activity != null) {
                    activity.runOnUiThread(new ParseErrorRunnable(this));
                }
                else if (context != null) {
                    listener.onError(requestId, 1006, context.getString(R.string.common_error_alert_msg_parse), context.getString(R.string.common_error_alert_title_parse));
                }
                return;
            }

            try {
                // JSONTokener reads only the first value: a body such as [1,2] or plain text is
                // delivered unchanged as a success, and only objects go on to the statusCode
                // check.
                if (!(new JSONTokener(body).nextValue() instanceof JSONObject)) {
                    if (activity != null) {
                        activity.runOnUiThread(new TextSuccessRunnable(this, body));
                    } else {
                        listener.onSuccess(body);
                    }
                    return;
                }

                JSONObject jsonObject = new JSONObject(body);
                // isNull is also true for a missing key, so the check runs only when statusCode is
                // present. Example: a 200 reply whose body holds statusCode 500 goes to
                // handleErrorResponse.
                if (!jsonObject.isNull("statusCode") && jsonObject.getInt("statusCode") == 500) {
                    if (activity != null) {
                        activity.runOnUiThread(new ServerErrorRunnable(this, response));
                    } else if (context != null) {
                        apiClient.handleErrorResponse(requestId, response, listener, context);
                    }
                    return;
                }

                // HTTP Status success
                if (activity != null) {
                    activity.runOnUiThread(new JsonSuccessRunnable(this, body));
                } else {
                    listener.onSuccess(body);
                }

            } catch (JSONException e) {
                // Malformed JSON, such as an opening brace that never closes, goes to
                // handleErrorResponse with the original response.
                Logger.logException("KNTRequest", "onResponse][" + requestId, e);

                if (activity != null) {
                    activity.runOnUiThread(new ParseFailureRunnable(this, response));
                } else if (context != null) {
                    apiClient.handleErrorResponse(requestId, response, listener, context);
                }
            }
        } else {
            // HTTP Status Error
            if (activity != null) {
                // For non-2xx statuses the body is not read here, so handleErrorResponse can parse
                // it.
                activity.runOnUiThread(new FailureResponseRunnable(this, response));
            } else if (context != null) {
                apiClient.handleErrorResponse(requestId, response, listener, context);
            }
        }
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Transport failures such as timeouts or unreachable hosts have no response, so they map
        // to network code 1005.
        Logger.logException("KNTRequest", "request.onFailure", e);

        if (activity != null) {
            activity.runOnUiThread(new NetworkErrorRunnable(this));
        } else if (context != null) {
            listener.onError(requestId, 1005, context.getString(R.string.common_alert_msg_networkcheck), context.getString(R.string.common_alert_title_networkcheck));
        }
    }
}
