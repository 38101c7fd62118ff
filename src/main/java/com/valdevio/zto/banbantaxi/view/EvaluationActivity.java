/*
 * Runs the screen where a rider rates a driver: it loads assessment items through
 * EvaluationViewModel, shows them as a toggle list with a running score, records a free-text
 * comment and posts the result. On success it shows a full-screen popup whose title, image and
 * message depend on which items are checked, preferring texts and URLs from a KntResourceConfig
 * built from stored preferences and falling back to bundled resources. The fetch callback sets
 * hasNoData, which decides whether the send button submits or goes back. When opened with
 * fromTaxiGetOff, back presses open a "later" dialog instead of leaving.
 */
package com.valdevio.zto.banbantaxi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.binding.EvaluationActivityBinding;
import com.valdevio.zto.banbantaxi.binding.EvaluationResultPopupBinding;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.model.PreferenceItem;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.EvaluationAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.EvaluationViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

import java.util.ArrayList;
import java.util.Objects;

public final class EvaluationActivity extends AppCompatActivity {

    private EvaluationActivityBinding binding;

    private final String TAG = "EvaluationActivity";

    /**
     * Server-supplied popup texts and image URLs parsed from the string kept in AppPreferences;
     * any getter returning null makes the popup use the bundled resource instead.
     */
    private KntResourceConfig evaluationData;

    private EvaluationViewModel viewModel;

    private EvaluationAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;

    private final AppUtil analytics = new AppUtil();

    private final UiComponents uiHelper = new UiComponents();

    /**
     * True only when the intent carried the extra set to true; it hides the back button and routes
     * system back presses through showLaterDialog.
     */
    private boolean fromTaxiGetOff;

    /**
     * Written by the fetch callback; while true the send button behaves as back instead of
     * submitting.
     */
    private boolean hasNoData;

    @Override
    public void onBackPressed() {
        // Logged on every system back press, even when the later dialog then keeps the user on
        // this screen.
        analytics.logEvent(this, "DO_RATING_AOSBACK");
        AppsFlyerLib.getInstance().trackEvent(this, "DO_RATING_AOSBACK", null);

        if (fromTaxiGetOff) {
            showLaterDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireNonNull throws if the theme supplies no action bar, so this screen needs an
        // action-bar theme.
        Objects.requireNonNull(getSupportActionBar()).hide();

        UiComponents.setStatusBarColor(this, R.color.white);

        binding = EvaluationActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        AppPreferences appPreferences = AppPreferences.getInstance(this);
        String resourcesKnt = appPreferences.getResourcesKnt();
        evaluationData = new KntResourceConfig(resourcesKnt);

        RoutePrefs routePrefs = new RoutePrefs(this);

        viewModel = new ViewModelProvider(this).get(EvaluationViewModel.class);
        // The call history id from RoutePrefs is the default; an intent extra below may replace
        // it.
        viewModel.setCallHistoryId(routePrefs.getCallHistoryId());

        // The branch order makes the extras exclusive: if fromTaxiGetOff is present,
        // evaluationCallHistoryId is ignored even when also supplied, and -1 is used only if that
        // extra is not a long.
        if (getIntent().hasExtra("fromTaxiGetOff")) {
            fromTaxiGetOff = getIntent().getBooleanExtra("fromTaxiGetOff", false);
        } else if (getIntent().hasExtra("evaluationCallHistoryId")) {
            viewModel.setCallHistoryId(getIntent().getLongExtra("evaluationCallHistoryId", -1));
        }

        // The click listener runs after the box toggles, so isChecked already holds the new state
        // passed to the view model.
        binding.neverSeeAgainCheckBox.setOnClickListener(v_1 ->
                viewModel.setNotMeetAgain(binding.neverSeeAgainCheckBox.isChecked()));

        binding.sendButton.setOnClickListener(v_2 -> {
            // Once the fetch has failed there is nothing to submit, so the same button only leaves
            // the screen.
            if (!hasNoData) {
                analytics.logEvent(this, "SUBMIT");
                AppsFlyerLib.getInstance().trackEvent(this, "SUBMIT", null);
                submitAssessment();
            } else {
                onBackPressed();
            }
        });

        if (fromTaxiGetOff) {
            binding.backButton.setVisibility(View.GONE);
        } else {
            binding.backButton.setOnClickListener(v_3 -> {
                analytics.logEvent(this, "DO_RATING_AOSBACK");
                AppsFlyerLib.getInstance().trackEvent(this, "DO_RATING_AOSBACK", null);
                // Calling super rather than this class's onBackPressed avoids logging the back
                // event a second time.
                super.onBackPressed();
            });
        }

        // The string resource carries markup that Html.fromHtml renders as styled text.
        binding.noDataDescText.setText(Html.fromHtml(getString(R.string.evaluation_no_data_desc)));

        setupOpinionWatcher();
        // The adapter must exist before loadEvaluationItems runs, because its success callback
        // calls adapter.notifyDataSetChanged.
        setupRecyclerView();

        loadEvaluationItems();

        analytics.logEvent(this, "DO_RATING");
        AppsFlyerLib.getInstance().trackEvent(this, "DO_RATING", null);
    }

    private void loadEvaluationItems() {
        Logger.logDebugMessage(TAG, "getEvaluationItems");

        // The adapter was built on the list returned by getAssessments, and the success path only
        // notifies it, so the rows shown are whatever that list holds after the fetch.
        viewModel.fetchDriverAssessment(this, new ResultCallback() {
            @Override
            public void onSuccess() {
                hasNoData = false;
                binding.bodyGroup.setVisibility(View.VISIBLE);
                binding.noDataGroup.setVisibility(View.GONE);
                binding.sendButton.setText(getString(R.string.evaluation_body_send_btn_label));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int resultCode, int apiCode, String apiMessage, String apiMessageType) {
                // Switches to the no-data view and relabels the send button; with hasNoData true,
                // pressing it then goes back.
                hasNoData = true;
                binding.noDataGroup.setVisibility(View.VISIBLE);
                binding.bodyGroup.setVisibility(View.GONE);
                binding.sendButton.setText(getString(R.string.evaluation_no_data_next_btn));
                uiHelper.showUnknownErrorAlert(EvaluationActivity.this, resultCode);
            }
        });
    }

    private void submitAssessment() {
        Logger.logDebugMessage(TAG, "postDriverAssessment");
        // On failure the error is only logged: no popup appears and the user stays on this screen.
        viewModel.postDriverAssessment(this, new ResultCallback() {
            @Override
            public void onSuccess() {
                AppPreferences preferences = AppPreferences.getInstance(EvaluationActivity.this);
                // The done flag is set before the popup opens, so it holds however the popup is
                // closed.
                preferences.setDoneEvaluation(true);

                showResultPopup();
            }

            @Override
            public void onError(int resultCode, int apiCode, String apiMessage, String apiMessageType) {
                Logger.logWithPosition(TAG, "postDriverAssessment",
                        resultCode, apiCode, apiMessage, apiMessageType);
            }
        });
    }

    private void showResultPopup() {
        // skip when the activity is already finishing
        if (isFinishing()) return;

        EvaluationResultPopupBinding popupBinding =
                EvaluationResultPopupBinding.inflate(getLayoutInflater());

        ConstraintLayout root = popupBinding.getRoot();
        bindResultPopup(popupBinding);

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogFullScreenStyle);

        dialogBuilder.setCustomView(root);
        // Not cancelable, so the popup is left only through its own close or confirm controls.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCloseButtonVisible(true);
        dialogBuilder.setFullScreen(true, false);
        dialogBuilder.create().show();
    }

    private void bindResultPopup(EvaluationResultPopupBinding binding) {
        String bodyTitle = null;
        // The title has two cases: bad when any required item is unchecked or the rider chose not
        // to meet this driver again, otherwise good.
        if (!viewModel.isAllRequiredChecked() || viewModel.isNotMeetAgain()) {
            if (evaluationData != null && evaluationData.getEvaluationResultTitleBad() != null) {
                bodyTitle = evaluationData.getEvaluationResultTitleBad();
            } else {
                bodyTitle = getString(R.string.evaluation_result_popup_body_title_default_bad);
            }
        } else {
            if (evaluationData != null && evaluationData.getEvaluationResultTitleGood() != null) {
                bodyTitle = evaluationData.getEvaluationResultTitleGood();
            } else {
                bodyTitle = getString(R.string.evaluation_result_popup_body_title_default_good);
            }
        }

        Integer drawableId;
        String imageUrl = null;
        // Four image cases, tested in this order: worst for not-meet-again, bad for an unchecked
        // required item, best when every item is checked, else good. For example, all required
        // items checked, one optional item unchecked and not-meet-again off gives good;
        // not-meet-again with every item checked still gives worst.
        if (viewModel.isNotMeetAgain()) {
            drawableId = R.drawable.img_evaluation_worst;
            if (evaluationData != null && evaluationData.getEvaluationResultImageUrlWorst() != null) {
                imageUrl = evaluationData.getEvaluationResultImageUrlWorst();
            }
        } else if (!viewModel.isAllRequiredChecked()) {
            drawableId = R.drawable.img_evaluation_bad;
            if (evaluationData != null && evaluationData.getEvaluationResultImageUrlBad() != null) {
                imageUrl = evaluationData.getEvaluationResultImageUrlBad();
            }
        } else if (viewModel.isAllChecked()) {
            drawableId = R.drawable.img_evaluation_best;
            if (evaluationData != null && evaluationData.getEvaluationResultImageUrlBest() != null) {
                imageUrl = evaluationData.getEvaluationResultImageUrlBest();
            }
        } else {
            drawableId = R.drawable.img_evaluation_good;
            if (evaluationData != null && evaluationData.getEvaluationResultImageUrlGood() != null) {
                imageUrl = evaluationData.getEvaluationResultImageUrlGood();
            }
        }

        // The bundled drawable is only a placeholder; a configured URL replaces it once loaded,
        // and with a null URL and no fallback or error drawable set, Glide leaves the placeholder
        // showing.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(drawableId)
                .into(binding.popupImage);


        String bodyMessage = null;
        // The message follows the same four-way order as the image, so the two always match.
        if (viewModel.isNotMeetAgain()) {
            if (evaluationData != null && evaluationData.getEvaluationResultMessageWorst() != null) {
                bodyMessage = evaluationData.getEvaluationResultMessageWorst();
            } else {
                bodyMessage = getString(R.string.evaluation_result_popup_body_message_default_worst);
            }
        } else if (!viewModel.isAllRequiredChecked()) {
            if (evaluationData != null && evaluationData.getEvaluationResultMessageBad() != null) {
                bodyMessage = evaluationData.getEvaluationResultMessageBad();
            } else {
                bodyMessage = getString(R.string.evaluation_result_popup_body_message_default_bad);
            }
        } else if (viewModel.isAllChecked()) {
            if (evaluationData != null && evaluationData.getEvaluationResultMessageBest() != null) {
                bodyMessage = evaluationData.getEvaluationResultMessageBest();
            } else {
                bodyMessage = getString(R.string.evaluation_result_popup_body_message_default_best);
            }
        } else {
            if (evaluationData != null && evaluationData.getEvaluationResultMessageGood() != null) {
                bodyMessage = evaluationData.getEvaluationResultMessageGood();
            } else {
                bodyMessage = getString(R.string.evaluation_result_popup_body_message_default_good);
            }
        }

        binding.bodyTitleText.setText(bodyTitle);
        binding.bodyMessageText.setText(bodyMessage);

        // The banner is shown only when a banner URL is configured.
        if (evaluationData != null && evaluationData.getEvaluationResultImageBannerUrl() != null) {
            binding.bannerImage.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(evaluationData != null
                            ? evaluationData.getEvaluationResultImageBannerUrl() : null)
                    .into(binding.bannerImage);
        } else {
            binding.bannerImage.setVisibility(View.GONE);
        }

        binding.confirmButton.setOnClickListener(v -> {
            AppPreferences preferences = AppPreferences.getInstance(EvaluationActivity.this);
            preferences.setDoneEvaluation(true);
            // super skips this class's back handling, so the confirm button never opens the later
            // dialog.
            super.onBackPressed();
        });

        binding.bannerImage.setOnClickListener(v -> {
            String deepLink = (evaluationData != null
                    ? evaluationData.getEvaluationResultImageBannerDeepLink() : null);
            // A banner without a deep link ignores taps.
            if (deepLink != null) {
                handleAction(deepLink);
            }
        });
    }

    private void setupRecyclerView() {
        Logger.logDebugMessage(TAG, "setEvaluationRecyclerView");

        // This layout manager never scrolls in either direction.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        binding.bodyListView.setLayoutManager(layoutManager);

        Context context = getBaseContext();
        ArrayList<PreferenceItem> assessments = Objects.requireNonNull(viewModel).getAssessments();

        adapter = new EvaluationAdapter(context, assessments);
        Objects.requireNonNull(adapter).setListener(new EvaluationAdapter.OnEvaluationItemClickListener() {
            @Override
            public void onItemClick(int position, View v, boolean isChecked) {
                // isChecked is the state before the tap and the item stores its negation; for
                // example, tapping an unchecked item worth 10 stores true, and updateScore then
                // adds 10.
                Objects.requireNonNull(viewModel).getAssessments().get(position).setChecked(!isChecked);
                Objects.requireNonNull(adapter).notifyItemChanged(position);

                // Must run after the item is updated, because updateScore reads the new checked
                // state to decide between adding and subtracting.
                updateScore(position);
            }
        });

        binding.bodyListView.setAdapter(adapter);
    }

    /**
     * A checked item adds its absolute score and an unchecked item subtracts it. The result is
     * kept unclamped, so unchecking restores the earlier score, and shown clamped. For example, 95
     * plus an item worth 10 gives 105, which is shown as 100.
     */
    private void updateScore(int position) {
        int score;
        if (Objects.requireNonNull(viewModel)
                .getAssessments().get(position).isChecked()) {
            // Uses the stored, unclamped score, so adding and removing the same item returns
            // exactly to the earlier value.
            score = Objects.requireNonNull(viewModel).getScore()
                    + Objects.requireNonNull(viewModel)
                    .getAssessments().get(position).getAbsoluteScore();
        } else {
            score = Objects.requireNonNull(viewModel).getScore()
                    - Objects.requireNonNull(viewModel)
                    .getAssessments().get(position).getAbsoluteScore();
        }

        Objects.requireNonNull(viewModel).setScore(score);

        // keep the shown score within 0..100
        int actualScore = Objects.requireNonNull(viewModel).getScore() < 0
                ? 0 : Objects.requireNonNull(viewModel).getScore() > 100
                ? 100 : Objects.requireNonNull(viewModel).getScore();

        binding.scoreText.setText(String.valueOf(actualScore));
    }

    private void setupOpinionWatcher() {
        binding.opinionEditText.addTextChangedListener(new TextWatcher( ) {
                @SuppressLint("SetTextI18n")
                @Override
                public void afterTextChanged(Editable s) {
                    // The count is shown against 300, but this watcher does not cut the text; it
                    // only reports the length.
                    binding.opinionTextCountText.setText(binding.opinionEditText.getText().length() + "/300");

                    // The comment is copied on every edit, so the view model holds the current
                    // text whenever submit is pressed.
                    Objects.requireNonNull(viewModel).setComment(binding.opinionEditText.getText().toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            }
        );
    }

    private void showLaterDialog() {
        // skip when the activity is already finishing
        if (isFinishing()) return;

        CustomDialog.Builder builder =
                new CustomDialog.Builder(this, R.style.KNTDialogStyle);

        builder.setMessage(R.string.taxi_get_off_driver_evaluation_later_popup_body);
        builder.setTitle(R.string.taxi_get_off_driver_evaluation_later_popup_title);
        // The neutral button just closes the dialog, leaving the user on the rating screen.
        builder.setNeutralButton(R.string.taxi_get_off_driver_evaluation_later_popup_now_btn_label,
                (dialog, which) -> {
                    // Nothing to do here just close the dialog
                });
        builder.setPositiveButton(R.string.taxi_get_off_driver_evaluation_later_popup_later_btn_label,
                (dialog, which) -> {
                    AppPreferences preferences = AppPreferences.getInstance(this);
                    preferences.setDoneEvaluation(true);
                    // Calls super directly; going through this class's onBackPressed would open
                    // this dialog again while fromTaxiGetOff is true.
                    EvaluationActivity.super.onBackPressed();
                });
        builder.create().show();
    }

    private void handleAction(String deepLink) {
        AppPreferences preferences = AppPreferences.getInstance(this);
        // Following the banner counts as finishing the evaluation, whatever happens with the link.
        preferences.setDoneEvaluation(true);

        if (deepLink != null) {
            try {
                // The link is first read as the name of a MenuType constant; valueOf throws
                // IllegalArgumentException when no constant has that exact name.
                analytics.openMenu(MenuType.valueOf(deepLink), this);
            } catch (IllegalArgumentException e) {
                // A link that is neither a menu name nor a valid URL opens nothing.
                if (URLUtil.isValidUrl(deepLink)) {
                    analytics.openWebView(this, deepLink);
                }
            } finally {
                // In the finally block, so the activity finishes whether a menu opened, a web view
                // opened or nothing matched.
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }
}
