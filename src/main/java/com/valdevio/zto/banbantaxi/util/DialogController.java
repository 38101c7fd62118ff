package com.valdevio.zto.banbantaxi.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DialogController {
    protected final Window window;
    private final Context context;
    private final DialogInterface dialog;
    /**
     * Shared by the horizontal, vertical, close and web-close buttons. The clicked view is matched
     * by identity against whichever button set was assigned last. The stored Message is copied
     * with Message.obtain so it can be sent again on a later click, and the dialog is dismissed
     * after every click, so buttons without a message and the close buttons only dismiss.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message m = null;
            if (v == positiveButton && positiveMessage != null) {
                m = Message.obtain(positiveMessage);
            } else if (v == negativeButton && negativeMessage != null) {
                m = Message.obtain(negativeMessage);
            } else if (v == neutralButton && neutralMessage != null) {
                m = Message.obtain(neutralMessage);
            }

            if (m != null) {
                m.sendToTarget();
            }

            // what == 1 dismisses the dialog
            DialogController.this.handler.obtainMessage(1, dialog).sendToTarget();
        }
    };
    private CharSequence title;
    protected CharSequence message;
    /**
     * A resource id of 0 means no image, and setupMessage then hides that view.
     */
    private int upperImageResId = 0;
    private int lowerImageResId = 0;
    /**
     * -1 means the layout's own top margin is kept; other values are dp.
     */
    private int upperImageTopMargin = -1;
    private int lowerImageTopMargin = -1;
    private int iconResId = 0;
    private Drawable iconDrawable;
    /**
     * Set once in the constructor; installContent inflates this layout.
     */
    private int layoutResId;
    private boolean showTitle;
    private String url;
    /**
     * Assigned straight to the panel's layout height, so it is in pixels or a layout constant such
     * as MATCH_PARENT.
     */
    private int webViewHeight;
    private boolean withHeaders;
    private View customView;
    private Button positiveButton;
    private CharSequence positiveText;
    private Message positiveMessage;
    private Button negativeButton;
    private CharSequence negativeText;
    private Message negativeMessage;
    private Button neutralButton;
    private CharSequence neutralText;
    private Message neutralMessage;
    private ImageView iconView;
    private TextView titleView;
    private ImageView upperImageView;
    private ImageView lowerImageView;
    protected TextView messageView;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it runs on the
     * constructing thread's Looper, which that thread must have.
     */
    private Handler handler;
    private boolean bottomSheet;
    private boolean verticalButtons;
    private boolean fullScreen;
    private boolean whiteBackground;
    private boolean closeButtonVisible;
    private WebView webView;
    private ImageButton closeButton;

    protected DialogController(Context context, DialogInterface dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
        this.handler = new ButtonHandler(dialog);

        this.layoutResId = R.layout.dialog_kntdialog;
        this.showTitle = true;
        this.bottomSheet = false;
        this.verticalButtons = false;
        this.fullScreen = false;
        this.whiteBackground = false;
    }

    /**
     * Order matters: applyBottomSheet runs after setupWindow so its full width and bottom gravity
     * replace the 90% width, and setupVerticalButtons runs after setupHorizontalButtons so in
     * vertical mode the button fields end up pointing at the vertical views.
     */
    private void setupViews() {
        View webViewPanel = window.findViewById(R.id.webViewPanel);
        View customViewPanel = window.findViewById(R.id.customViewPanel);

        setupWebView(webViewPanel);
        setupCustomView(customViewPanel);
        setupWindow(window);
        applyBottomSheet(window);
        setupTitle();
        setupMessage();
        setupHorizontalButtons();
        setupVerticalButtons();
        setupCloseButton();
    }

    /**
     * Plain factory; the controller does nothing until its setters and installContent are called.
     */
    public static final DialogController create(Context context, DialogInterface dialog, Window window) {
        return new DialogController(context, dialog, window);
    }

    /**
     * Stored only; the page is loaded by setupWebView during installContent.
     */
    public void setWebView(String url, int webViewHeight, boolean withHeaders) {
        this.url = url;
        this.webViewHeight = webViewHeight;
        this.withHeaders = withHeaders;
    }

    protected void applyBottomSheet(Window window) {
        if (bottomSheet) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Full display width, e.g. 1080 px on a 1080 px wide screen, versus 972 px from
            // setupWindow.
            params.width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;// 다이얼로그의 넓이를 단말기 화면 넓이 만큼지정
            params.windowAnimations = R.style.KNTDialogBottomSlideAnimation;
            window.setAttributes(params);

            // Bottom sheets get a white background with rounded top corners instead of the
            // theme's.
            window.setBackgroundDrawableResource(R.drawable.shape_white_rectangle_top_cornered);
        }
    }

    protected void setupCloseButton() {
        closeButton = window.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(buttonClickListener);
        // The close button is always wired to the shared listener, so when visible it just
        // dismisses.
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.GONE);
    }

    protected void setupMessage() {
        upperImageView = window.findViewById(R.id.upperImage);
        lowerImageView = window.findViewById(R.id.lowerImage);
        messageView = window.findViewById(R.id.message);
        ConstraintLayout.LayoutParams messageLayoutParam;
        ConstraintLayout.LayoutParams upperImageLayoutParam;
        ConstraintLayout.LayoutParams lowerImageLayoutParam;

        // Returns early only when the layout has none of the message and image views.
        if (messageView == null && upperImageView == null && lowerImageView == null) {
            return;
        }

        if (message != null) {
            messageView.setText(message);

            if (fullScreen) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Adds 6 dp of extra line spacing with a multiplier of 1 in the normal layout.
                messageView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics()), 1);
            }

            int messagePadding;
            // Top margin in dp: 36 with neither title nor upper image, 12 with a title but no
            // upper image, 24 with an upper image. For example, a titled dialog at density 3 gets
            // 12 dp = 36 px. This checks the title field for null, not whether the title is shown.
            if (title == null && upperImageResId == 0) {
                messagePadding = 36;
            } else if (upperImageResId == 0) {
                messagePadding = 12;
            } else {
                messagePadding = 24;
            }
            messageLayoutParam = (ConstraintLayout.LayoutParams) messageView.getLayoutParams();
            messageLayoutParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, messagePadding, context.getResources().getDisplayMetrics());
            messageView.setLayoutParams(messageLayoutParam);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (upperImageResId != 0) {
            upperImageView.setImageResource(upperImageResId);

            // A bottom sheet always uses a 36 dp margin for the upper image, overriding any
            // configured upper margin.
            if (bottomSheet) {
                upperImageLayoutParam = (ConstraintLayout.LayoutParams) upperImageView.getLayoutParams();
                upperImageLayoutParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
                upperImageView.setLayoutParams(upperImageLayoutParam);
            } else if (upperImageTopMargin != -1) {
                upperImageLayoutParam = (ConstraintLayout.LayoutParams) upperImageView.getLayoutParams();
                upperImageLayoutParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, upperImageTopMargin, context.getResources().getDisplayMetrics());
                upperImageView.setLayoutParams(upperImageLayoutParam);
            }
        } else {
            upperImageView.setVisibility(View.GONE);
        }

        if (lowerImageResId != 0) {
            lowerImageView.setImageResource(lowerImageResId);

            // The configured lower-image margin is applied only in full-screen mode.
            if (fullScreen && lowerImageTopMargin != -1) {
                lowerImageLayoutParam = (ConstraintLayout.LayoutParams) lowerImageView.getLayoutParams();
                lowerImageLayoutParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lowerImageTopMargin, context.getResources().getDisplayMetrics());
                lowerImageView.setLayoutParams(lowerImageLayoutParam);
            }
        } else {
            lowerImageView.setVisibility(View.GONE);
        }
    }

    protected void setupCustomView(View customViewPanel) {
        if (customView == null) {
            customViewPanel.setVisibility(View.GONE);
            return;
        }

        // In full-screen mode the custom view panel fills its parent.
        if (fullScreen) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) customViewPanel.getLayoutParams();
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
            customViewPanel.setLayoutParams(layoutParams);
        }

        customViewPanel.setVisibility(View.VISIBLE);
        FrameLayout customFrame = (FrameLayout) customViewPanel;
        // The panel must be a FrameLayout, and the custom view must not already have a parent, or
        // addView throws.
        customFrame.addView(customView);
    }

    protected void setupWindow(Window window) {
        if (fullScreen) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Full screen changes only height and animation; width stays as the window had it.
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
            params.windowAnimations = R.style.KNTDialogBottomSlideAnimation;
            window.setAttributes(params);

            window.setBackgroundDrawableResource(whiteBackground ? R.color.white : R.color.transparent);
        } else {
            WindowManager.LayoutParams params = window.getAttributes();
            // 90% of the display width, e.g. 1080 px becomes 972 px.
            params.width = (int) (context.getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    protected void setupHorizontalButtons() {
        if (verticalButtons) {
            window.findViewById(R.id.horizontalButton1).setVisibility(View.GONE);
            window.findViewById(R.id.horizontalButton2).setVisibility(View.GONE);
            window.findViewById(R.id.horizontalButton3).setVisibility(View.GONE);
        } else {
            // Horizontal mapping: horizontalButton3 is positive, horizontalButton1 negative,
            // horizontalButton2 neutral. The flags record visible buttons as 1 positive, 2
            // negative, 4 neutral.
            positiveButton = window.findViewById(R.id.horizontalButton3);
            positiveButton.setOnClickListener(buttonClickListener);
            int flags = 0;

            if (TextUtils.isEmpty(positiveText)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(positiveText);
                positiveButton.setVisibility(View.VISIBLE);
                flags |= 1;
            }

            negativeButton = window.findViewById(R.id.horizontalButton1);
            negativeButton.setOnClickListener(buttonClickListener);
            if (TextUtils.isEmpty(negativeText)) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeText);
                negativeButton.setVisibility(View.VISIBLE);
                flags |= 2;
            }

            neutralButton = window.findViewById(R.id.horizontalButton2);
            neutralButton.setOnClickListener(buttonClickListener);
            if (TextUtils.isEmpty(neutralText)) {
                neutralButton.setVisibility(View.GONE);
            } else {
                neutralButton.setText(neutralText);
                neutralButton.setVisibility(View.VISIBLE);
                flags |= 4;
            }

            // Exactly positive and negative with no neutral button: their horizontal weights are
            // set 5 to 2, so the positive button gets the larger share.
            if (flags == 3) {
                ConstraintLayout.LayoutParams positiveLayoutParam = (ConstraintLayout.LayoutParams) positiveButton.getLayoutParams();
                positiveLayoutParam.horizontalWeight = 5.0F;
                positiveButton.setLayoutParams(positiveLayoutParam);
                ConstraintLayout.LayoutParams negativeLayoutParam = (ConstraintLayout.LayoutParams) negativeButton.getLayoutParams();
                negativeLayoutParam.horizontalWeight = 2.0F;
                negativeButton.setLayoutParams(negativeLayoutParam);
            }
        }
    }

    protected void setupTitle() {
        iconView = window.findViewById(R.id.icon);
        titleView = window.findViewById(R.id.alertTitle);

        // The title is shown only when it is non-empty and showTitle is set; otherwise both the
        // icon and the title are hidden.
        if (!TextUtils.isEmpty(title) && showTitle) {
            titleView.setText(title);

            if (fullScreen) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                ConstraintLayout.LayoutParams titleLayoutParam = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
                // Full-screen titles are pushed 110 dp down from the top.
                titleLayoutParam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
                titleView.setLayoutParams(titleLayoutParam);
            } else {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            }

            // A resource id takes precedence over a drawable; with neither, the icon is hidden
            // even though the title shows.
            if (iconResId != 0) {
                iconView.setImageResource(iconResId);
            } else if (iconDrawable != null) {
                iconView.setImageDrawable(iconDrawable);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            iconView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
    }

    protected void setupVerticalButtons() {
        if (!verticalButtons) {
            window.findViewById(R.id.verticalButton1).setVisibility(View.GONE);
            window.findViewById(R.id.verticalButton2).setVisibility(View.GONE);
            window.findViewById(R.id.verticalButton3).setVisibility(View.GONE);
        } else {
            // Vertical mapping: verticalButton2 is positive, verticalButton1 neutral,
            // verticalButton3 negative, overwriting the horizontal assignments.
            positiveButton = window.findViewById(R.id.verticalButton2);
            positiveButton.setOnClickListener(buttonClickListener);
            neutralButton = window.findViewById(R.id.verticalButton1);
            neutralButton.setOnClickListener(buttonClickListener);
            negativeButton = window.findViewById(R.id.verticalButton3);
            negativeButton.setOnClickListener(buttonClickListener);

            if (TextUtils.isEmpty(positiveText)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(positiveText);
                positiveButton.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(negativeText)) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeText);
                negativeButton.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(neutralText)) {
                neutralButton.setVisibility(View.GONE);
            } else {
                neutralButton.setText(neutralText);
                neutralButton.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setupWebView(View webViewPanel) {
        webView = webViewPanel.findViewById(R.id.webview);
        ImageButton buttonWebViewClose = webViewPanel.findViewById(R.id.buttonWebViewClose);
        // Wired before the null checks, so the web-close button dismisses the dialog whenever it
        // exists.
        buttonWebViewClose.setOnClickListener(buttonClickListener);
        // A layout without a WebView leaves the panel untouched.
        if (webView == null) {
            return;
        }
        if (url == null) {
            webView.setVisibility(View.GONE);
            buttonWebViewClose.setVisibility(View.GONE);
            webViewPanel.setVisibility(View.GONE);
            return;
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webViewPanel.getLayoutParams();
        // Raw value from setWebView; a height of 0 leaves the panel with no height.
        layoutParams.height = webViewHeight;
        webViewPanel.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // JavaScript is enabled and caching disabled, so the page is fetched fresh on each load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (context != null) {
                    CustomDialog.Builder ab = new CustomDialog.Builder(context, R.style.KNTDialogStyle);
                    ab.setTitle(message);
                    ab.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    ab.setCancelable(false);
                    ab.create().show();
                    return true;
                }

                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Logger.logErrorMessage("KNTDialogcontroller", "shouldOverrideUrlLoading N");
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme.equals("banban") && host.equals("close")) {
                    DialogController.this.handler.obtainMessage(1, dialog).sendToTarget();
                    return true;
                }

                // Any other URL falls through to the default, letting the WebView load it itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logErrorMessage("KNTDialogcontroller", "shouldOverrideUrlLoading");
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme.equals("banban") && host.equals("close")) {
                    DialogController.this.handler.obtainMessage(1, dialog).sendToTarget();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Headers are attached only to this initial request, not to later navigations inside the
        // page.
        if (withHeaders) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", ApiClient.getInstance().getAuthHeader(context));
            headers.put("x-banban-web-ui", "2");
            headers.put("x-banban-app-version", AppStatus.Companion.getInstance(context).getAppVersion());
            headers.put("X-App-ID", ApiClient.getInstance().getAppId());
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    public int resolveAttributeResourceId(int resId) {
        TypedValue attr = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final resource id.
        this.context.getTheme().resolveAttribute(resId, attr, true);
        return attr.resourceId;
    }

    /**
     * Call once, after configuring; the views exist only after setContentView, and setupViews
     * reads every stored setting.
     */
    public void installContent() {
        this.window.setContentView(this.layoutResId);
        setupViews();
    }

    public void setBottomSheet(boolean value) {
        this.bottomSheet = value;
    }

    /**
     * whichButton is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A given msg wins over the listener. With neither, the button only
     * dismisses. Any other code throws. Calling again replaces the earlier text and message.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        // A listener is wrapped in a Message to the handler with what set to the button code and
        // obj set to the listener, which ButtonHandler casts back.
        if (msg == null && listener != null) {
            msg = this.handler.obtainMessage(whichButton, listener);
        }

        switch(whichButton) {
            case DialogInterface.BUTTON_NEUTRAL:
                this.neutralText = text;
                this.neutralMessage = msg;
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                this.negativeText = text;
                this.negativeMessage = msg;
                return;
            case DialogInterface.BUTTON_POSITIVE:
                this.positiveText = text;
                this.positiveMessage = msg;
                return;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public void setCloseButtonVisible(boolean value) {
        closeButtonVisible = value;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    /**
     * Both values are read only during installContent.
     */
    public void setFullScreen(boolean value, boolean whiteBackground) {
        this.fullScreen = value;
        this.whiteBackground = whiteBackground;
    }

    /**
     * Clears any drawable so only the resource id is used; after installContent it also updates
     * the live icon view and its visibility.
     */
    public void setIconResId(int resId) {
        this.iconDrawable = null;
        this.iconResId = resId;
        if(this.iconView != null) {
            if(resId != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconResId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the resource id because setupTitle prefers a resource id over a drawable.
     */
    public void setIcon(Drawable icon) {
        this.iconDrawable = icon;
        this.iconResId = 0;
        if(this.iconView != null) {
            if(iconDrawable != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(iconDrawable);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After installContent this only changes the image; a view hidden at install time stays
     * hidden.
     */
    public void setLowerImageResId(int resId) {
        this.lowerImageResId = resId;
        if (lowerImageView != null) {
            lowerImageView.setImageResource(lowerImageResId);
        }
    }

    public void setLowerImageTopMargin(int topMargin) {
        lowerImageTopMargin = topMargin;
    }

    /**
     * After installContent this changes only the text, not the view's visibility or margins.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if(this.messageView != null) {
            messageView.setText(message);
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if(this.titleView != null) {
            titleView.setText(title);
        }
    }

    public void setUpperImageResId(int resId) {
        this.upperImageResId = resId;
        if (upperImageView != null) {
            upperImageView.setImageResource(upperImageResId);
        }
    }

    public void setUpperImageTopMargin(int topMargin) {
        upperImageTopMargin = topMargin;
    }

    public void setVerticalButtons(boolean value) {
        this.verticalButtons = value;
    }

    /**
     * Holds the dialog only weakly, so a pending button message does not keep a closed dialog
     * alive. If the dialog was collected, the listener receives null. Message codes other than
     * the three button codes and 1 are ignored.
     */
    private static final class ButtonHandler extends Handler {
        private WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // For button codes obj is the OnClickListener from setButton; for code 1 obj is the
            // dialog itself, sent by the click listener and WebView close handling.
            switch(msg.what) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_POSITIVE:
                    ((DialogInterface.OnClickListener)msg.obj).onClick(this.dialogRef.get(), msg.what);
                    break;
                case 1:
                    ((DialogInterface)msg.obj).dismiss();
            }

        }
    }

    /**
     * Plain holder for builder values. apply copies only values that differ from their defaults,
     * so unset fields leave the controller's own defaults in place.
     */
    public static class AlertParams {
        public final Context context;
        public int iconResId = 0;
        public int iconAttr = 0;
        public Drawable icon;
        public int upperImageResId = 0;
        public int lowerImageResId = 0;
        public int upperImageTopMargin = -1;
        public int lowerImageTopMargin = -1;
        public CharSequence title;
        public CharSequence message;
        public String url;
        public int webViewHeight = 0;
        public boolean withHeaders = false;
        public View customView;
        public boolean cancelable;
        public DialogInterface.OnCancelListener cancelListener;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnKeyListener keyListener;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public CharSequence neutralText;
        public DialogInterface.OnClickListener neutralListener;
        public boolean bottomSheet;
        public boolean verticalButtons;
        public boolean fullScreen;
        public boolean whiteBackground;
        public boolean closeButtonVisible;

        public AlertParams(Context context) {
            this.context = context;
            this.cancelable = true;
            this.bottomSheet = false;
            this.verticalButtons = false;
            this.fullScreen = false;
            this.whiteBackground = false;
            this.closeButtonVisible = false;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void apply(DialogController dialog) {
            if(this.title != null) {
                dialog.setTitle(this.title);
            }

            if(this.icon != null) {
                dialog.setIcon(this.icon);
            }

            if(this.iconResId != 0) {
                dialog.setIconResId(this.iconResId);
            }

            // Applied after the drawable and the resource id, and each icon setter clears the
            // other, so a theme attribute wins over iconResId, which wins over icon.
            if(this.iconAttr != 0) {
                dialog.setIconResId(dialog.resolveAttributeResourceId(this.iconAttr));
            }

            if(this.message != null) {
                dialog.setMessage(this.message);
            }

            if (upperImageResId != 0) {
                dialog.setUpperImageResId(upperImageResId);
            }

            if (upperImageTopMargin != -1) {
                dialog.setUpperImageTopMargin(upperImageTopMargin);
            }

            if (lowerImageResId != 0) {
                dialog.setLowerImageResId(lowerImageResId);
            }

            if (lowerImageTopMargin != -1) {
                dialog.setLowerImageTopMargin(lowerImageTopMargin);
            }

            if (url != null) {
                dialog.setWebView(url, webViewHeight, withHeaders);
            }

            if (customView != null) {
                dialog.setCustomView(customView);
            }

            // A button is configured only when its text is non-null; a null listener leaves a
            // button that only dismisses.
            if(this.positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveText, this.positiveListener, null);
            }

            if(this.negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.negativeText, this.negativeListener, null);
            }

            if(this.neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralText, this.neutralListener, null);
            }

            // Flags are only ever switched on here, never reset to false.
            if (bottomSheet) {
                dialog.setBottomSheet(true);
            }

            if (verticalButtons) {
                dialog.setVerticalButtons(true);
            }

            if (fullScreen) {
                dialog.setFullScreen(true, whiteBackground);
            }

            if (closeButtonVisible) {
                dialog.setCloseButtonVisible(true);
            }

        }
    }
}
