package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.model2.RegistrationStep;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

/**
 * Enrollment step that shows the payment-method web page. The host activity must implement
 * OnRegisterPayMethodListener. The step is left either through showAddCardDialog or through a card
 * link inside the page.
 */
public class RegisterPayMethodFragment extends Fragment implements View.OnClickListener {

    /* OnRegisterPayMethodListener: 이 Fragment에서 Parent Activity에게 Event를 전달할 때 사용 */
    public interface OnRegisterPayMethodListener { void onPayMethodSelected(RegistrationStep nextStep); }

    /* instances */
    private AppUtil appHelper = new AppUtil();
    private OnRegisterPayMethodListener listener;   // 부모 Activity의 Listener (onAttach에서 등록)


    private long lastClickTime = 0;
    private UiComponents viewHelper = new UiComponents();

    public static RegisterPayMethodFragment newInstance() {
        return new RegisterPayMethodFragment();
    }

    /**
     * Back and skip both end here, so the user has to choose. The neutral button moves on to card
     * registration, and the positive button skips it.
     */
    private void showAddCardDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext(), R.style.KNTDialogStyle);
        builder.setMessage(R.string.reg_card_alert_message_reg_card_back_btn);

        builder.setNeutralButton(R.string.reg_card_alert_btn_register, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* 카드 등록 Step으로 이동 */
                notifyListener(RegistrationStep.CARD);
            }
        });
        builder.setPositiveButton(R.string.reg_card_alert_btn_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* 카드 등록을 하지 않고 스킵 */
                notifyListener(RegistrationStep.SKIP);
            }
        });

        builder.create().show();
    }

    /* notifyListener: 다음 Step으로 진행 (associated with parent activity's pages) */
    private void notifyListener(RegistrationStep nextStep) {
        // Nothing happens when no listener is set.
        if (listener != null)
            listener.onPayMethodSelected(nextStep);
    }

    /* handleBackPress: Back Key Event Handler (to parent activity) */
    public void handleBackPress() {
        // 로그 전송
        appHelper.logEvent(getActivity(), "ASK_TO_ADD_PAYMENT_AOSBACK");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ASK_TO_ADD_PAYMENT_AOSBACK", null);
        showAddCardDialog();
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated. It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state. It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance. This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebugMessage("RegisterPayMethodFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // 결제수단 등록 플래그 해제
        AppPreferences.getInstance(getActivity()).setRegistrationPaymentMethod(false);

        appHelper.logEvent(getActivity(), "ASK_TO_ADD_PAYMENT");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ASK_TO_ADD_PAYMENT", null);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.logDebugMessage("RegisterPayMethodFragment", "onAttach");

        if (context instanceof OnRegisterPayMethodListener)
            listener = (OnRegisterPayMethodListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnRegisterPayMethodListener");

        UiComponents.setStatusBarColor(getActivity(), R.color.white);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

        // Same 1000 ms guard as elsewhere. The first click always passes, and a quick double tap
        // cannot stack two dialogs.
        if (lastClickTime > 0 &&
            SystemClock.elapsedRealtime() - lastClickTime < 1000L)
            return;

        lastClickTime = SystemClock.elapsedRealtime();

        // Only the skip button is wired to this listener, so every accepted click is logged as a
        // skip.
        appHelper.logEvent(getActivity(), "ASK_TO_ADD_PAYMENT_SKIP");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ASK_TO_ADD_PAYMENT_SKIP", null);

        showAddCardDialog();
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * <p>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugMessage("RegisterPayMethodFragment", "onCreate");

        super.onCreate(savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_pay_method, container, false);

        Button btnSkip = view.findViewById(R.id.btnRegPayMethodSkip);
        btnSkip.setOnClickListener(this);

        WebView wvRegPayMethodWebPage = view.findViewById(R.id.wvRegPayMethodWebPage);
        WebSettings ws = wvRegPayMethodWebPage.getSettings();

        // Fits the page to the view width. JavaScript is on, and caching is off, so each visit
        // fetches the page fresh.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvRegPayMethodWebPage.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wvRegPayMethodWebPage.setScrollbarFadingEnabled(false);

        wvRegPayMethodWebPage.loadUrl(ApiUrls.registerPayMethodUrl);
        wvRegPayMethodWebPage.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Logger.logErrorMessage("RegisterPayMethodFragment", "shouldOverrideUrlLoading Url N : " + (request.getUrl().toString() != null  ? request.getUrl().toString() : "null"));

                String scheme = request.getUrl().getScheme();
                String host = request.getUrl().getHost();

                MenuType target = null;

                if ((scheme != null & host != null) && scheme.equals("banban") && host.equals("move_native")) {
                    if (request.getUrl().getQueryParameter("target") != null) {
                        try {
                            // valueOf needs an exact, case-sensitive constant name. An unknown
                            // name throws, is logged here and leaves target null, so the link
                            // falls through.
                            target = MenuType.valueOf(request.getUrl().getQueryParameter("target"));
                        } catch (IllegalArgumentException e) {
                            Logger.logErrorMessage("RegisterPayMethodFragment", "shouldOverrideUrlLoading : moveToNative Exception" + e.toString());
                        }
                    }
                    if (target == MenuType.MENU_CARD) {

                        appHelper.logEvent(getActivity(), "ASK_TO_ADD_PAYMENT_ADD");
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ASK_TO_ADD_PAYMENT_ADD", null);

                        notifyListener(RegistrationStep.CARD);
                        // Returning true stops the WebView from trying to load the custom-scheme
                        // link.
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Logger.logErrorMessage("RegisterPayMethodFragment", "shouldOverrideUrlLoading Url : " + (url != null  ? url : "null"));

                Uri request = Uri.parse(url);
                String scheme = request.getScheme();
                String host = request.getHost();

                MenuType target = null;

                if ((scheme != null & host != null) && scheme.equals("banban") && host.equals("move_native")) {
                    if (request.getQueryParameter("target") != null) {
                        try {
                            target = MenuType.valueOf(request.getQueryParameter("target"));
                        } catch (IllegalArgumentException e) {
                            Logger.logErrorMessage("RegisterPayMethodFragment", "shouldOverrideUrlLoading : moveToNative Exception" + e.toString());
                        }
                    }
                    if (target == MenuType.MENU_CARD) {

                        appHelper.logEvent(getActivity(), "ASK_TO_ADD_PAYMENT_ADD");
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ASK_TO_ADD_PAYMENT_ADD", null);

                        notifyListener(RegistrationStep.CARD);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        return view;
    }
}
