/*
 * Hosts a WebView that loads a URL passed in the intent, sending authentication and app headers
 * with that first request. Pages communicate with the app through JavaScript alerts, which appear
 * as app dialogs, and through link schemes that the WebViewClient intercepts. The
 * "pointMenuButtonType" extra chooses between two modes. In point-code mode the action bar is
 * hidden, an in-layout back button is shown and the keyboard opens. In the default mode a titled
 * custom action bar is used. A broadcast receiver is registered in onResume and unregistered in
 * onPause, and it closes the screen on ride-matching messages.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.model2.PromotionSource;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
    private UiComponents uiHelper = new UiComponents();

    // Handle FCM incoming messages using this class.
    private FcmBroadcastReceiver fcmReceiver = new FcmBroadcastReceiver();

    // 웹뷰 레이아웃
    private WebView webView;
    /**
     * Set in onCreate before any other code reads it; it defaults to NONE when the extra is
     * absent.
     */
    private PromotionSource menuType;

    @Override
    public void onBackPressed()
    {
        // Back first walks the page history inside the WebView and leaves the activity only when
        // there is no history left.
        if(webView.canGoBack())
            webView.goBack();
        else
        {
            super.onBackPressed();

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Only ibtnActionBarBack takes the history-aware back path. Any other view that uses this
        // listener, including iBtnWebViewBack set up in onCreate, hides the keyboard and closes
        // the screen at once.
        if(view.getId() == R.id.ibtnActionBarBack)
            onBackPressed();
        else
        {
            uiHelper.hideKeyboard(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        AppPreferences appPreferences = new AppPreferences(this);

        // 커스텀 액션바 - back button 연결
        ImageButton ibtnWebViewBack = findViewById(R.id.iBtnWebViewBack);
        ibtnWebViewBack.setOnClickListener(this);

        // 넘어온 URL
        String webviewUrl = getIntent().getStringExtra("webviewUrl");
        menuType = PromotionSource.NONE;

        // valueOf throws if the extra is not the exact name of a PromotionSource constant.
        if(getIntent().hasExtra("pointMenuButtonType"))
            menuType = PromotionSource.valueOf(getIntent().getStringExtra("pointMenuButtonType"));

        if(menuType == PromotionSource.POINT_CODE)
        {
            ibtnWebViewBack.setVisibility(View.VISIBLE);

            // 기본 액션바 숨김
            getSupportActionBar().hide();
        }
        else
        {
            ibtnWebViewBack.setVisibility(View.GONE);

            // Get webview title
            String webviewTitle = "";

            if(getIntent().hasExtra("webviewTitle"))
                webviewTitle = getIntent().getStringExtra("webviewTitle");

            // Setup custom action bar and show it.
            boolean isWhiteToolbarDisplayed = true;

            // The extra says whether the bar is dark, so its value is inverted. For example,
            // webviewDarkActionBar=true gives a dark bar, and a missing extra gives a white bar.
            if(getIntent().hasExtra("webviewDarkActionBar"))
                isWhiteToolbarDisplayed = !getIntent().getBooleanExtra("webviewDarkActionBar", true);

            uiHelper.setCustomActionBar(this, getLayoutInflater(), getSupportActionBar(), webviewTitle, isWhiteToolbarDisplayed);
        }

        // Add web view.
        webView = findViewById(R.id.webview);
        // JavaScript is required for onJsAlert below to fire. LOAD_NO_CACHE makes every load go to
        // the network. The wide viewport together with overview mode fits the page to the screen
        // width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // "Alert" dialog 처리 구현
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Returning false lets the WebView handle the alert itself. Returning true, as
                // below, means this dialog now owns the JsResult, and the page's script stays
                // blocked until confirm is called.
                if(WebViewActivity.this == null || WebViewActivity.this.isFinishing())
                    return false;

                // 1. 띄울 창 기본 설정
                CustomDialog.Builder builder = new CustomDialog.Builder(WebViewActivity.this, R.style.KNTDialogStyle);
                builder.setMessage(message);
                builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Unblocks the page script. In point-code mode the keyboard is then shown
                        // again for further input.
                        result.confirm();

                        if(menuType == PromotionSource.POINT_CODE)
                            uiHelper.showKeyboard(WebViewActivity.this);
                    }
                });
                // The dialog cannot be cancelled, so it can only be closed with OK, which always
                // calls result.confirm.
                builder.setCancelable(false);
                builder.create().show();

                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient()
        {
            // This overload is called on newer API levels and the string overload below on older
            // ones. Both apply the same routing so that links behave the same on every API level.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Logger.logErrorMessage("WebViewActivity", "shouldOverrideUrlLoading : N");

                final Uri uri = request.getUrl();
                final String scheme = uri.getScheme();
                final String host = uri.getHost();

                // A banban link whose host is not "share" is not handled here and falls through to
                // the default handling at the end.
                if(scheme.equals("banban"))
                {
                    if(host.equals("share"))
                    {
                        // Start sharing
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");

                        // Set share title
                        String shareTitle = null;

                        // Title and text are both optional. With a null title, createChooser shows
                        // the system's default chooser heading.
                        if(uri.getQueryParameter("title") != null)
                        {
                            shareTitle = uri.getQueryParameter("title");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                        }

                        // Set sharing text
                        if(uri.getQueryParameter("text") != null)
                            sendIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text"));

                        // Open sharing board
                        Intent chooserIntent = Intent.createChooser(sendIntent, shareTitle);
                        startActivity(chooserIntent);
                        return true;
                    }
                }
                else if(scheme.equals("http") || scheme.equals("https"))
                {
                    // Links on this host open in an external app or browser. All other http and
                    // https links fall through and load inside the WebView.
                    if(host != null && host.equals("pf.kakao.com"))
                    {
                        // Open kakao link in external app
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(request.getUrl());
                        startActivity(sendIntent);
                        return true;
                    }
                }
                else
                {
                    // Start external application with intent
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(request.getUrl());
                    try
                    {
                        startActivity(sendIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Logger.logException("WebViewActivity", "shouldOverrideUrlLoading", e);
                    }
                    return true;
                }

                // The default implementation returns false, which makes the WebView load the URL
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Applies the same rules as the overload above, parsing the raw URL string into a Uri
            // first.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Logger.logErrorMessage("WebViewActivity", "shouldOverrideUrlLoading");

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();

                if(scheme.equals("banban"))
                {
                    if(host.equals("share"))
                    {
                        // Start sharing
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");

                        // Set share title
                        String shareTitle = null;

                        if(uri.getQueryParameter("title") != null)
                        {
                            shareTitle = uri.getQueryParameter("title");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                        }

                        // Set sharing text
                        if(uri.getQueryParameter("text") != null)
                            sendIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text"));

                        // Open sharing board
                        Intent chooserIntent = Intent.createChooser(sendIntent, shareTitle);
                        startActivity(chooserIntent);
                        return true;
                    }
                }
                else if(scheme.equals("http") || scheme.equals("https"))
                {
                    if(host != null && host.equals("pf.kakao.com"))
                    {
                        // Open kakao link in external app
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse(url));
                        startActivity(sendIntent);
                        return true;
                    }
                }
                else
                {
                    // Start external application with intent
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));
                    try
                    {
                        startActivity(sendIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Logger.logException("WebViewActivity", "shouldOverrideUrlLoading", e);
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Request webview.
        if(webviewUrl != null && !webviewUrl.isEmpty())
        {
            // These headers are sent only with the request made by this loadUrl call.
            Map<String, String> headers = new HashMap();
            headers.put("Authorization", ApiClient.getInstance().getAuthHeader(this));
            headers.put("x-banban-web-ui", "2");
            headers.put("x-banban-app-version", AppStatus.Companion.getInstance(this).getAppVersion());
            headers.put("X-App-ID", ApiClient.getInstance().getAppId());

            // A stored user id of -1 means there is no user id, and in that case the X-User-ID
            // header is not sent.
            if(AppPreferences.getInstance(this).getUserId() != -1)
                headers.put("X-User-ID", "" + AppPreferences.getInstance(this).getUserId());

            Logger.logDebugMessage("WebViewActivity", "onCreate : isNeedAuthHeader " + headers.get("X-App-ID"));
            webView.loadUrl(webviewUrl, headers);
        }

        // 포인트 코드일 경우 키보드를 보여줌
        if(menuType == PromotionSource.POINT_CODE)
        {
            // The WebView takes focus first so the keyboard that opens types into the page.
            webView.requestFocus();
            uiHelper.showKeyboard(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The action bar's home button follows the same history-aware back path as the
            // hardware back key.
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Logger.logDebugMessage("WebViewActivity", "onPause");

        // Unregister FCM broadcast receiver.
        try
        {
            // unregisterReceiver throws if the receiver is not registered. The exception is caught
            // so that onPause always completes.
            unregisterReceiver(fcmReceiver);
        }
        catch (Exception e)
        {
            Logger.logException("WebViewActivity", "onPause", e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.logDebugMessage("WebViewActivity", "onResume");

        // Set up FCM broadcast receiver.
        final IntentFilter filter = new IntentFilter("com.valdevio.zto.banbantaxi.fcm.broadcast.action");
        // Paired with the unregister call in onPause, so broadcasts arrive only while the screen
        // is in the foreground; messages sent while it is paused are not received.
        registerReceiver(fcmReceiver, filter);
    }

    /**
     * BroadcastReceiver 를 상속받아 FCM 메시지를 받을 때마다 다르게 처리될 부분을 구현한다.
     */
    public class FcmBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            RideStatus payloadType;

            // An intent without this extra counts as NONE and is ignored.
            if(intent.hasExtra("fcmPayloadType"))
                payloadType = (RideStatus) intent.getSerializableExtra("fcmPayloadType");
            else
                payloadType = RideStatus.NONE;

            Logger.logDebugMessage("WebViewActivity", "[FCMBroadcastReceiver]Type: " + payloadType);

            // If the page has history, onBackPressed would only go back one page, so the activity
            // is finished directly. Otherwise onBackPressed closes the screen with the slide
            // animation.
            if(payloadType == RideStatus.MATE_MATCHED || payloadType == RideStatus.MATE_MATCH_ERROR)
            {
                if(webView.canGoBack())
                    finish();
                else
                    onBackPressed();
            }
        }
    }
}
