/*
 * Runs the enrollment step where a passenger may enter a promotion code, with a banner sized to
 * the screen width and a body description. onAttach takes the host activity as the listener,
 * onCreate builds the resource config, and onCreateView wires the views; postCodes,
 * handleBackPress and showResultDialog use those views, so they need onCreateView to have run.
 * Accepted clicks are at least one second apart. A submitted code goes to the server with the
 * stored user id, and the answer opens a dialog. A confirmed success, a skip or a back exit clears
 * the show-promotion preference and tells the host the step is over.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionFragment extends Fragment implements View.OnClickListener{

    /**
     * Called by a confirmed success dialog, the skip button, or a back press when the code field
     * is empty and unfocused.
     */
    public interface OnPromotionFragmentListener { void onPromotionFinished(); }

    /**
     * Set in onAttach from the host context; onAttach throws if the host does not implement the
     * interface.
     */
    private OnPromotionFragmentListener listener;

    private AppUtil appHelper = new AppUtil();
    private ScrollView scrollView;
    private UiComponents viewHelper = new UiComponents();
    private EditText codeInput;
    private Button codeButton;
    private ProgressBar progressBar;
    private ImageView mainBannerView;
    /**
     * Bundled banner decoded in onCreateView; shown first, and used again when the download fails
     * or returns a null entry.
     */
    private Bitmap mainBannerBitmap;

    /**
     * Zero means nothing has been clicked yet, so the first click always passes the check in
     * onClick.
     */
    private long lastClickTime = 0;

    /**
     * Built in onCreate from stored preferences; gives the banner URL and an optional body text,
     * and either may be null.
     */
    private KntResourceConfig promotionConfig;

    public static PromotionFragment newInstance() {
        return new PromotionFragment();
    }

    /**
     * Shows progress before the request. Both callbacks and the catch block hide it again, except
     * when a callback finds the fragment detached; onDetach covers that case.
     */
    private void postCodes() {
        viewHelper.showFragmentProgress(this, progressBar);

        try {
            JSONObject params = new JSONObject();
            params.put("passengerId", AppPreferences.getInstance(getContext()).getUserId());
            params.put("code", codeInput.getText().toString());

            // The listener is anonymous, so it reaches this fragment through
            // PromotionFragment.this and rechecks getContext() before touching any view.
            ApiClient.getInstance().post(ApiUrls.promotionCodeUrl, 110001, params.toString(), new ApiListener() {
                @Override
                public void onError(int requestCode, int errorType, String errorMessage, String possibleSolution) {
                    // The answer can arrive after the user has left the step; nothing is shown
                    // then.
                    if(getContext() == null)
                        return;

                    viewHelper.hideFragmentProgress(PromotionFragment.this, progressBar);

                    // Only the four listed codes get their own dialog, and that dialog leaves the
                    // user on this step. Any other error is logged and shown as an expired-code
                    // alert.
                    switch(errorType) {
                        case 123: // 123: 이미 친구초대 코드를 입력한 유저
                        case 127: // 127: 접속 유저와 동일한 코드를 입력할 때
                        case 130: // 130: 이미 코드를 입력한 유저가 추천라이더의 코드를 입력할 때
                        case 132: // 132: 이미 앱에 가입한 유저가 초대코드를 입력할 때
                            showResultDialog(errorType);
                            break;

                        default:
                            Logger.logWithPosition("PromotionFragment", "postCodes", requestCode, errorType, errorMessage, possibleSolution);
                            viewHelper.showNoActionErrorAlert(getContext(), getString(R.string.promotion_alert_msg_expired_code), getString(R.string.promotion_alert_title_expired_code));
                            break;
                    }



                }

                @Override
                public void onSuccess(String result) {
                    if(getContext() == null)
                        return;

                    // The code is read from the field here, before showResultDialog empties it;
                    // doing these steps the other way round would log an empty code.
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_ENTER_CODE", codeInput.getText().toString());

                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("PARAM_ENTER_CODE", codeInput.getText().toString());

                    appHelper.logEventWithBundle(getActivity(), "ENTER_CODE_ADD", bundle);
                    AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_CODE_ADD", eventValues);

                    viewHelper.hideFragmentProgress(PromotionFragment.this, progressBar);

                    /* 성공 시 성공 Dialog를 띄우고, 다음 Step으로 이동 */
                    showResultDialog(-1);
                }
            }, getActivity());
        } catch (Exception e) {
            // Reached when building the JSON or starting the request throws; no listener callback
            // follows, so progress is hidden here.
            Logger.logException("PromotionFragment", "postCodes", e);
            viewHelper.hideFragmentProgress(this, progressBar);
            viewHelper.showUnknownErrorAlert(getContext(), 80001);
        }
    }

    /**
     * Sends a one-element list; a missing banner URL is sent as an empty string, so the list never
     * holds null.
     */
    private void loadPromotionBanner() {
        Logger.logDebugMessage("PromotionFragment", "setPromotionMainBannerContents");

        ArrayList<String> imgUrl = new ArrayList<>();
        imgUrl.add(promotionConfig.getPromotionMainBanner() != null ? promotionConfig.getPromotionMainBanner() : "");

        appHelper.downloadImages(getContext(), imgUrl, new ListCallback() {

            @Override
            public void onError(int requestCode, int errorType, String errorMessage, String possibleSolution) {
                Logger.logWithPosition("PromotionFragment", "setPromotionMainBannerContents", requestCode, errorType, errorMessage, possibleSolution);
                // Puts the bundled bitmap back; it was already shown in onCreateView, so a failed
                // download keeps the default banner.
                setBannerImage(mainBannerView, mainBannerBitmap);
            }

            @Override
            public void onSuccess(ArrayList<?> result) {
                // Each entry replaces the image in turn, so the last entry wins; a null entry
                // falls back to the bundled bitmap.
                for(int i = 0; i < result.size(); i++) {
                    Bitmap bitmap = result.get(i) != null ? (Bitmap) result.get(i) : mainBannerBitmap;
                    setBannerImage(mainBannerView, bitmap);
                }
            }
        });
    }

    private void setBannerImage(ImageView imageView, Bitmap bitmap) {
        Logger.logDebugMessage("PromotionFragment", "setPromotionMainBannerImage");

        // The download callbacks can arrive after the fragment is detached, and the sizing below
        // needs a context.
        if(getContext() == null)
            return;

        // The height is scaled so the image keeps its aspect ratio across the screen width minus
        // 32 dp. With a 1080 px screen, 32 dp as 96 px and a 900x450 bitmap: (1080 − 96) × 450 /
        // 900 = 492 px.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int screenWidth = getContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        float newHeight = (screenWidth - new AppUtil().dpToPixels(getContext(), 32.0F)) * height / width;
        imageView.getLayoutParams().height = (int) newHeight;

        imageView.setImageBitmap(bitmap);
    }

    /**
     * -1 means success. The four error codes replace the success title and text. Emptying the
     * field also disables the code button through codeTextWatcher.
     */
    private void showResultDialog(int resultCode) {
        codeInput.setText("");

        CustomDialog.Builder builder = new CustomDialog.Builder(getContext(), R.style.KNTDialogStyle);

        String message = getString(R.string.promotion_alert_title_success);
        String detailedMessage = getString(R.string.promotion_alert_msg_success);

        if(resultCode == 123) {
            message = getString(R.string.promotion_alert_title_already_invite_code);
            detailedMessage = getString(R.string.promotion_alert_msg_already_invite_code);
        }
        else if(resultCode == 127) {
            message = getString(R.string.promotion_alert_title_same_code);
            detailedMessage = getString(R.string.promotion_alert_msg_same_code);
        }
        else if(resultCode == 130) {
            message = getString(R.string.promotion_alert_title_driver_code_already_exists);
            detailedMessage = getString(R.string.promotion_alert_msg_driver_code_already_exists);
        }
        else if(resultCode == 132) {
            message = getString(R.string.promotion_alert_title_already_reg_user);
            detailedMessage = getString(R.string.promotion_alert_msg_already_reg_user);
        }

        builder.setTitle(message);
        builder.setMessage(detailedMessage);
        builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the success dialog ends the step; the error dialogs just close.
                if (resultCode == -1) {
                    AppPreferences.getInstance(getActivity()).setShowPromotion(false);
                    PromotionFragment.this.listener.onPromotionFinished();
                }
            }
        });
        builder.create().show();
    }

    /**
     * With text: clears the text and focus. Empty and focused: drops focus only. Empty and
     * unfocused: leaves the step. Typed text therefore takes two presses to exit: the first clears
     * it, the second leaves.
     */
    public void handleBackPress() {
        if(codeInput.getText().length() > 0)
            codeInput.setText("");
        else if(!codeInput.isFocused()) {
            AppPreferences.getInstance(getActivity()).setShowPromotion(false);
            appHelper.logEvent(getActivity(), "ENTER_CODE_AOSBACK");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_CODE_AOSBACK", null);
            this.listener.onPromotionFinished();

            return;
        }

        codeInput.clearFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebugMessage("PromotionFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Logged once the host activity exists, so each entry into the step records one event.
        appHelper.logEvent(getActivity(), "ENTER_CODE");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_CODE", null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.logDebugMessage("PromotionFragment", "onAttach");

        // A host without the interface fails here at attach time, not later at a finishing call.
        if (context instanceof OnPromotionFragmentListener)
            listener = (OnPromotionFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnPromotionFragmentListener");

        UiComponents.setStatusBarColor(getActivity(), R.color.white);
    }

    @Override
    public void onDetach() {
        // A code request still out when the user leaves hides no progress once its answer comes,
        // so the touch block it put on the window is lifted here.
        viewHelper.hideProgress(getActivity(), progressBar);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        // A click at 5000 ms followed by one at 5600 ms is dropped, because 600 < 1000. A dropped
        // click does not update lastClickTime, so the window counts from the last accepted click.
        if (lastClickTime > 0 &&
                SystemClock.elapsedRealtime() - lastClickTime < 1000L)
            return;

        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnPromotionCode:
                postCodes();
                break;
            // Same exit as a back press from an empty field, but logged under the skip event name.
            case R.id.btnPromotionSkip:
                AppPreferences.getInstance(getActivity()).setShowPromotion(false);
                appHelper.logEvent(getActivity(), "ENTER_CODE_SKIP");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_CODE_SKIP", null);
                this.listener.onPromotionFinished();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugMessage("PromotionFragment", "onCreate");

        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads the banner URL and body text from this config.
        promotionConfig = new KntResourceConfig(AppPreferences.getInstance(getActivity()).getResourcesKnt());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("PromotionFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_promotion, container, false);

        final ConstraintLayout constraintLayout = view.findViewById(R.id.clPromotion);

        // 레이아웃 높이 변화로 키패드가 올라온 것을 감지
        constraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if(getContext() == null)
                            return;

                        // When the keyboard resizes the window, the layout shrinks while the root
                        // keeps its height. For example, root 2000 px and layout 1300 px give diff
                        // 700; that is above 200 dp at 600 px, so the view scrolls to the bottom.
                        // A smaller diff is treated as the keyboard being closed, so the field
                        // loses focus.
                        int diff = constraintLayout.getRootView().getHeight() - constraintLayout.getHeight();

                        // 200dp 이상 줄어들면, 키패드가 올라온 것으로 보고, 스크롤을 해 줌
                        if (diff > appHelper.dpToPixels(getContext(), 200.0F)){
                            scrollView.setSmoothScrollingEnabled(true);
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        else {
                            codeInput.clearFocus();
                        }
                    }
                });

        Button btnSkip = view.findViewById(R.id.btnPromotionSkip);
        btnSkip.setOnClickListener(this);

        scrollView = view.findViewById(R.id.svPromotion);

        mainBannerView = view.findViewById(R.id.ivPromotionMainBanner);
        mainBannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_promotion_main_banner);
        // Sizes and fills the banner at once from the bundled image, before the download can
        // replace it.
        setBannerImage(mainBannerView, mainBannerBitmap);
        loadPromotionBanner();

        /* 리소스 설정에 content가 있으면 바디부분의 설명을 치환함 */
        String bodyDesc = promotionConfig.getPromotionBodyDesc() != null
                ? "<![CDATA[" + promotionConfig.getPromotionBodyDesc() + "]]>"
                : getString(R.string.promotion_body_desc);

        TextView tvPromotionBodyDesc = view.findViewById(R.id.tvPromotionBodyDesc);

        // The config text, when present, takes the place of the string resource; either is parsed
        // as HTML.
        tvPromotionBodyDesc.setText(Html.fromHtml(bodyDesc));

        // Assigned before the watcher is attached, because codeTextWatcher dereferences codeButton
        // on every change.
        codeButton = view.findViewById(R.id.btnPromotionCode);
        codeButton.setOnClickListener(this);

        codeInput = view.findViewById(R.id.etPromotionCode);
        codeInput.addTextChangedListener(codeTextWatcher);

        // Needed by postCodes and onDetach, which pass it to show and hide the progress.
        progressBar = view.findViewById(R.id.progressBar);

        return view;
    }

    /**
     * Enables the code button only when the trimmed text has at least two characters: " a " trims
     * to length 1 and disables it, while "ab" enables it. The button's starting state comes from
     * the layout, since the watcher runs only when the text changes.
     */
    private TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.logDebugMessage("PromotionFragment", "onTextChanged: " + s);

            codeButton.setEnabled(s.toString().trim().length() > 1);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
