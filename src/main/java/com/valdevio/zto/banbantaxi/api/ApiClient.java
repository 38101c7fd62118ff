/*
 * Builds JSON HTTP requests that carry the app's auth and version headers, and hands them to one
 * shared OkHttp client. Each outcome goes to an ApiListener, tagged with the caller's requestId.
 * Every verb method logs the call, adds the same header set and passes the request to enqueue,
 * which wraps it in a ResponseCallback. Activity overloads post results onto that activity's UI
 * thread, while Context overloads deliver them on OkHttp's callback thread. Failed or unusable
 * responses come back through handleErrorResponse. It maps them to listener error codes, or for
 * session errors it wipes stored preferences and relaunches the app.
 */
package com.valdevio.zto.banbantaxi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.AppStatus;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Media type given to every request body; the explicit content-type header added in each
     * method repeats it.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Lazily created singleton; client is set once inside getInstance and shared by every request,
     * so its timeouts apply to all calls.
     */
    private static ApiClient instance;
    private OkHttpClient client;

    /**
     * Reads the string sent as x-banban-app-version from the AppStatus singleton for this context.
     */
    private String getAppVersion(Context context) {
        AppStatus appStatus = AppStatus.Companion.getInstance(context);
        String appVersion = appStatus.getAppVersion();
        return appVersion;
    }

    /**
     * Synchronized so two first callers cannot build separate instances; the client is attached
     * before the instance is returned.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connecting may take up to 120 seconds, reads and writes 60 each; a timeout surfaces
            // as an IOException in onFailure and becomes error 1005.
            builder.connectTimeout(120, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            instance.client = builder.build();
        }
        return instance;
    }

    /**
     * Context path: the callback gets a null activity, so the listener is called on the OkHttp
     * thread.
     */
    private void enqueueForContext(Request request, int requestId, ApiListener listener, Context context) {
        enqueue(request, requestId, listener, context, null);
    }

    /**
     * Activity path: the callback gets a null context and routes every result through
     * activity.runOnUiThread.
     */
    private void enqueueForActivity(Request request, int requestId, ApiListener listener, Activity activity) {
        enqueue(request, requestId, listener, null, activity);
    }

    /**
     * ResponseCallback chooses its delivery thread by which of context or activity is non-null.
     */
    private void enqueue(Request request, int requestId, ApiListener listener, Context context, Activity activity) {
        Call call = client.newCall(request);
        call.enqueue(new ResponseCallback(this, activity, listener, requestId, context));
    }

    /**
     * When jsonParam is null the DELETE goes out without a body. The activity must be non-null,
     * since its application context supplies the auth and version headers.
     */
    public void delete(String href, int requestId, String jsonParam, ApiListener listener, Activity activity) {

        Logger.logDebugMessage("KNTRequest", "[delete]" + href + "\n[param]" + jsonParam);

        RequestBody body = null;
        if (jsonParam != null) {
            body = RequestBody.create(jsonMediaType, jsonParam);
        }

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(activity.getApplicationContext()));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(activity.getApplicationContext()));
        builder.addHeader("X-App-ID",getAppId());

        builder.delete(body);

        Request request = builder.build();
        enqueueForActivity(request, requestId, listener, activity);
    }

    /**
     * Activity overload: header values come from the activity's application context, and the
     * response is posted to its UI thread.
     */
    public void get(String href, int requestId, ApiListener apiListener, Activity activity) {

        Logger.logDebugMessage("KNTRequest", "[get]" + href);

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(activity.getApplicationContext()));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(activity.getApplicationContext()));
        builder.addHeader("X-App-ID",getAppId());

        Request request = builder.build();
        enqueueForActivity(request, requestId, apiListener, activity);
    }

    /**
     * Context overload: the given context is used directly for the headers, and the listener runs
     * off the main thread.
     */
    public void get(String href, int requestId, ApiListener apiListener, Context context) {

        Logger.logDebugMessage("KNTRequest", "[get]" + href);

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(context));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(context));
        builder.addHeader("X-App-ID",getAppId());

        Request request = builder.build();
        enqueueForContext(request, requestId, apiListener, context);
    }

    /**
     * Fixed client identifier sent as X-App-ID on every request to the app's own API.
     */
    public String getAppId(){
        return "BANBAN:PASSENGER:GLOBAL:ANDROID";
    }
    /**
     * Returns -1 unless a non-empty session secret and a user id other than -1 are both stored.
     * Otherwise it returns Basic plus the Base64 of userId:P:secret without line wrapping.
     * Example: user 42 with secret abc encodes the text 42:P:abc.
     */
    public String getAuthHeader(Context context) {

        String authHeader = "-1";
        String sessionSecret = AppPreferences.getInstance(context).getSessionSecret();
        long userId = AppPreferences.getInstance(context).getUserId();
        if (sessionSecret != null && !sessionSecret.isEmpty() && userId != -1) {
            authHeader = "Basic " + Base64.encodeToString(String.format("%d:%s:%s", userId, "P", sessionSecret).getBytes(), Base64.NO_WRAP);
        }

        // 세션 값은 로그에 남기지 않는다
        Logger.logDebugMessage("KNTRequest", "[httpHeaders]authHeader: " + ("-1".equals(authHeader) ? authHeader : "Basic ****"));
        return authHeader;
    }

    /**
     * jsonParam becomes the POST body as given; unlike put, there is no empty-object default.
     */
    public void post(String href, int requestId, String jsonParam, ApiListener listener, Activity activity) {

        Logger.logDebugMessage("KNTRequest", "[post]" + href + "\n[param]" + jsonParam);

        RequestBody body = RequestBody.create(jsonMediaType, jsonParam);

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(activity.getApplicationContext()));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(activity.getApplicationContext()));
        builder.addHeader("X-App-ID",getAppId());

        builder.post(body);

        Request request = builder.build();
        enqueueForActivity(request, requestId, listener, activity);
    }

    //Activity가 아닌 Context에서 넘어왔을 때
    public void post(String href, int requestId, String jsonParam, ApiListener listener, Context context) {

        // Results from this overload reach the listener on the OkHttp callback thread, so a
        // listener that updates views must switch to the main thread itself.
        Logger.logDebugMessage("KNTRequest", "[post]" + href + "\n[param]" + jsonParam);

        RequestBody body = RequestBody.create(jsonMediaType, jsonParam);

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(context.getApplicationContext()));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(context.getApplicationContext()));
        builder.addHeader("X-App-ID",getAppId());

        builder.post(body);

        Request request = builder.build();
        enqueueForContext(request, requestId, listener, context);
    }

    public void put(String href, int requestId, String jsonParam, ApiListener listener, Activity activity) {

        Logger.logDebugMessage("KNTRequest", "[put]" + href + "\n[param]" + jsonParam);

        // PUT always carries a body, {} when jsonParam is null, because OkHttp rejects a PUT
        // request without one.
        RequestBody body = RequestBody.create(jsonMediaType, "{}");
        if (jsonParam != null) {
            body = RequestBody.create(jsonMediaType, jsonParam);
        }

        Request.Builder builder = new Request.Builder();
        builder.url(href);

        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("Authorization", getAuthHeader(activity.getApplicationContext()));
        builder.addHeader("x-banban-web-ui", "2");
        builder.addHeader("x-banban-app-version", getAppVersion(activity.getApplicationContext()));
        builder.addHeader("X-App-ID",getAppId());

        builder.put(body);

        Request request = builder.build();

        enqueueForActivity(request, requestId, listener, activity);
    }

    /**
     * Turns a failed or unusable response into a single outcome. A null response gives code 1000.
     * Otherwise the body is parsed as error JSON with errorCode and message, and a non-null alert
     * object replaces the message and supplies a title. If reading the body throws, the decision
     * falls back to the HTTP status code.
     */
    final void handleErrorResponse(int requestId, Response response, ApiListener listener, Context context) {
        if (response == null) {
            listener.onError(requestId, 1000, context.getString(R.string.common_error_alert_msg_unknown_error), null);
            return;
        }

        int errorCode;
        String msg;
        String title;

        try {
            // If reading the body throws, control jumps to the outer catch, which decides by
            // response.code() instead.
            String responseBody = response.body().string();
            if (responseBody != null) {
                Logger.logErrorMessage("KNTRequest", "[ParseError][" + response.request().url().toString() + "]\n[responseBody]" + responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // getInt and getString throw when the key is missing, which lands in the inner
                    // catch as code 1001.
                    errorCode = jsonObject.getInt("errorCode");
                    msg = jsonObject.getString("message");
                    title = "";

                    if (jsonObject.has("alert") && !jsonObject.isNull("alert")) {

                        JSONObject alertObject = jsonObject.getJSONObject("alert");
                        msg = alertObject.getString("message");
                        title = alertObject.getString("title");

                    }

                    // Server codes 101 to 103 end the session: stored preferences are cleared and
                    // the launch activity is started again, and the listener is not called.
                    switch (errorCode) {
                        case 101:
                        case 102:
                        case 103:
                            // 세션처리: 저장된 세션을 지우고 앱을 다시 시작한다
                            AppPreferences.getInstance(context).clear();

                            Intent i = context.getPackageManager()
                                    .getLaunchIntentForPackage(context.getPackageName());
                            // The context may be an application context, which can start an
                            // activity only with NEW_TASK; CLEAR_TOP drops activities stacked
                            // above the launch one.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                            break;
                        default:
                            listener.onError(requestId, errorCode, msg, title);
                            break;
                    }
                } catch (Exception e) {
                    Logger.logException("KNTRequest", "parseError][" + requestId, e);
                    // Any problem parsing the error body, such as a missing field or a malformed
                    // alert object, reports 1001 with the parse-error texts.
                    listener.onError(requestId, 1001, context.getString(R.string.common_error_alert_msg_parse), context.getString(R.string.common_error_alert_title_parse));
                }
            }
        } catch (Exception e) {
            Logger.logException("KNTRequest", "parseError][" + requestId, e);

            // Example: a 401 or 511 with an unreadable body clears the session as codes 101 to 103
            // do. A 408 or 504 reports 1005 as a network problem, and any other status reports
            // 1000.
            switch (response.code()) {
                case 401:
                case 511:
                    AppPreferences.getInstance(context).clear();

                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    break;
                case 408:
                case 504:
                    listener.onError(requestId, 1005, context.getString(R.string.common_alert_msg_networkcheck), context.getString(R.string.common_alert_title_networkcheck));
                    break;
                default:
                    listener.onError(requestId, 1000, context.getString(R.string.common_error_alert_msg_unknown_error), null);
                    break;
            }
        }
    }

    /**
     * Direction lookup against an external map gateway: it sends the gateway's key headers instead
     * of the app's auth, version and app-id headers, and it answers on the OkHttp thread.
     */
    public void requestNaverDirection(String href, int requestId, ApiListener apiListener, Context context) {
        Logger.logDebugMessage("KNTRequest", "[request Naver Map Direction]" + href);
        Request.Builder builder = new Request.Builder();
        builder.url(href);
        // HTTP Headers
        builder.addHeader("content-type", "application/json");
        builder.addHeader("charset", "utf-8");
        builder.addHeader("X-NCP-APIGW-API-KEY-ID", "YOUR_NAVER_API_KEY_ID");
        builder.addHeader("X-NCP-APIGW-API-KEY", "YOUR_NAVER_API_KEY");
        Request request = builder.build();
        enqueueForContext(request, requestId, apiListener, context);
    }
}
