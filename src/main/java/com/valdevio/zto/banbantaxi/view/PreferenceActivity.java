/*
 * Lets the user pick dispatch preferences, shown as a non-scrolling checklist backed by
 * PreferenceViewModel, and saves them. onCreate styles the screen, builds the list and starts the
 * fetch. A failed fetch switches to a no-data view and sets noData, which makes the send button
 * act as back instead of posting. A flag read once from AppPreferences (fromSettings) decides
 * whether the skip header is shown; it is cleared as soon as it is read. Every way out of this
 * screen sets RESULT_OK.
 */
package com.valdevio.zto.banbantaxi.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.PreferenceAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.PreferenceViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

/**
 * ユーザーの希望配車設定アクティビティ
 */
public class PreferenceActivity extends AppCompatActivity implements View.OnClickListener {

    private Group groupBody;
    private Group groupNoData;
    private ProgressBar progressBar;
    private TextView tvTitle;
    private TextView tvNoDataDesc;
    private Button btnSkip;
    private Button btnSend;
    private RecyclerView recyclerView;
    private PreferenceAdapter preferenceAdapter;

    /**
     * Copy of the one-shot AppPreferences flag taken in onCreate; it keeps controlling the header,
     * back and resume behaviour after the stored flag is cleared.
     */
    private boolean fromSettings = false;
    /**
     * True after a failed fetch; onClick then treats the send button as back rather than posting.
     */
    private boolean noData = false;

    private KntResourceConfig activityConfig;
    private AppUtil appHelper = new AppUtil();
    private UiComponents uiHelper = new UiComponents();

    private RecyclerView.LayoutManager layoutManager;

    private PreferenceViewModel mPreferenceViewModel;

    private void loadPreferences() {
        Logger.logDebugMessage("PreferenceActivity", "getPreferences");
        uiHelper.showProgress(this, progressBar);

        // The adapter was built over mPreferenceViewModel.getPreferences() in setupRecyclerView,
        // so onCreate must call that first for notifyDataSetChanged to have an adapter to refresh.
        mPreferenceViewModel.fetchPreferences(this, new ResultCallback() {
            @Override
            public void onSuccess() {
                noData = false;
                groupNoData.setVisibility(View.GONE);
                groupBody.setVisibility(View.VISIBLE);
                btnSend.setText(R.string.preference_send_button_default_label);
                preferenceAdapter.notifyDataSetChanged();
                uiHelper.hideProgress(PreferenceActivity.this, progressBar);
            }

            @Override
            public void onError(int code, int loggedIn, String statusDescription, String message) {
                // A fetch failure is not retried: the screen falls back to the no-data view, then
                // reports the error code.
                setDefaultPreferences();
                uiHelper.hideProgress(PreferenceActivity.this, progressBar);
                uiHelper.showUnknownErrorAlert(PreferenceActivity.this, code);
            }
        });
    }


    private void postPreferences() {
        Logger.logDebugMessage("PreferenceActivity", "postPreferenceSetting");
        uiHelper.showProgress(this, progressBar);

        mPreferenceViewModel.savePreferences(this, new ResultCallback() {
            @Override
            public void onSuccess() {
                uiHelper.hideProgress(PreferenceActivity.this, progressBar);
                // Only a successful save finishes the screen; the caller gets RESULT_OK.
                PreferenceActivity.this.setResult(Activity.RESULT_OK);
                PreferenceActivity.this.finish();
            }

            @Override
            public void onError(int code, int loggedIn, String statusDescription, String message) {
                // onClick disabled the send button before posting; it is re-enabled here so the
                // user can retry after the error alert.
                btnSend.setEnabled(true);
                uiHelper.hideProgress(PreferenceActivity.this, progressBar);
                uiHelper.showUnknownErrorAlert(PreferenceActivity.this, code);
            }
        });
    }

    /**
     * ユーザーに希望配車の項目がない場合は「デフォルト配車でOK」画面を表示する
     */
    private void setDefaultPreferences() {
        Logger.logDebugMessage("PreferenceActivity", "setDefaultPreferences");
        noData = true;
        groupBody.setVisibility(View.GONE);
        groupNoData.setVisibility(View.VISIBLE);
        btnSend.setText(R.string.preference_no_data_next_btn);
        uiHelper.hideProgress(this, progressBar);
    }


    /**
     * 希望配車設定のリスト表示用の RecyclerView を設定する
     */
    private void setupRecyclerView() {
        Logger.logDebugMessage("PreferenceActivity", "setPreferenceRecyclerView");

        recyclerView = findViewById(R.id.rvPreferenceList);
        // Both scroll directions are disabled, so the list does not scroll on its own.
        layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }  // 横スクロールしない場合はfalse
            @Override
            public boolean canScrollVertically() {
                return false;
            }  // 縦スクロールしない場合はfalse
        };
        recyclerView.setLayoutManager(layoutManager);

        // 希望配車設定のアダプターにクリックリスナーを設定する
        preferenceAdapter = new PreferenceAdapter(this.getBaseContext(), mPreferenceViewModel.getPreferences());
        preferenceAdapter.setClickListener(new PreferenceAdapter.PreferenceClickListener() {
            @Override
            public void onItemClick(int position, View view, boolean checkStatus) {
                // Required items cannot be toggled. For an optional item the new value is the
                // inverse of checkStatus: an item at position 2 reported as checked (true) is set
                // to false and only row 2 is rebound.
                if (!mPreferenceViewModel.getPreferences().get(position).isRequired()) {
                    mPreferenceViewModel.getPreferences().get(position).setValue(!checkStatus);
                    preferenceAdapter.notifyItemChanged(position);
                }
            }
        });
        recyclerView.setAdapter(preferenceAdapter);
    }


    // ----------------- Activity lifecycle ----------------- //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        activityConfig = new KntResourceConfig(AppPreferences.getInstance(this).getResourcesKnt());

        btnSkip = findViewById(R.id.btnPreferenceHeaderSkip);
        View vUnderLine = findViewById(R.id.vPreferenceHeaderUnderLine);

        // Read and then, in the else branch, reset to false, so the skip header appears only on
        // the first launch after the flag is set.
        fromSettings = AppPreferences.getInstance(this).getPreferenceSetting();

        if (!fromSettings) {
            btnSkip.setVisibility(View.GONE);
            vUnderLine.setVisibility(View.GONE);
            // Without the flag the screen uses the app's custom action bar with a title and hides
            // the skip button and its underline.
            uiHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.preference_header_title, true);
        }
        else {
            AppPreferences.getInstance(this).setPreferenceSetting(false);
            // AppCompat 仕様のツールバーを非表示
            getSupportActionBar().hide();
            UiComponents.setStatusBarColor(this, R.color.white);
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(this);
        }

        tvTitle = findViewById(R.id.tvPreferenceTitle);
        // Each config value (title, button label, image URL) overrides the layout default only
        // when it is non-null.
        if (activityConfig.getPreferenceTitle() != null) {
            tvTitle.setText(activityConfig.getPreferenceTitle());
        }

        btnSend = findViewById(R.id.btnPreferenceSend);
        btnSend.setOnClickListener(this);
        if (activityConfig.getPreferenceBtnLabel() != null) {
            btnSend.setText(activityConfig.getPreferenceBtnLabel());
        }

        if (activityConfig.getPreferenceDescImageUrl() != null) {
            ImageView ivDescImage = findViewById(R.id.ivPreferenceDescImage);
            Glide.with(this)
                    .load(activityConfig.getPreferenceDescImageUrl())
                    .into(ivDescImage);
        }

        tvNoDataDesc = findViewById(R.id.tvPreferenceBodyNoDataDesc);
        tvNoDataDesc.setText(Html.fromHtml(getString(R.string.preference_no_data_desc)));

        groupBody = findViewById(R.id.gPreferenceBody);
        groupNoData = findViewById(R.id.gPreferenceBodyNoData);
        progressBar = findViewById(R.id.progressBar);

        // Must be created before setupRecyclerView and loadPreferences, both of which dereference
        // the view model.
        mPreferenceViewModel = new ViewModelProvider(this).get(PreferenceViewModel.class);

        setupRecyclerView();
        loadPreferences();

        // アプリ内のアクション
        String eventName = "BANBAN_DELIVERY";
        appHelper.logEvent(this, eventName);
        //セグメントとして使います
        AppsFlyerLib.getInstance().trackEvent(this, eventName, null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores buttons that onClick disables; the skip button is touched only when
        // fromSettings, the only case in which it is shown and has a listener.
        btnSend.setEnabled(true);
        if (fromSettings) btnSkip.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // アプリ内のアクション
        String eventName = "BANBAN_DELIVERY_AOSBACK";
        appHelper.logEvent(this, eventName);
        //セグメントとして使います
        AppsFlyerLib.getInstance().trackEvent(this, eventName, null);

        // Backing out also reports RESULT_OK, the same result as a save or a skip.
        setResult(Activity.RESULT_OK);

        if (!fromSettings) {
            // Normal back navigation with the slide animation is used only when the screen was not
            // opened with the settings flag; otherwise the activity just finishes.
            super.onBackPressed();
            //開閉アニメーションを指定する
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            // 通常の戻る処理を行わず、画面を終了する場合に使う。
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ibtnActionBarBack:
                onBackPressed();
                break;
            case R.id.btnPreferenceSend:
                if (!noData) {
                    // Disabled before the request to block duplicate posts; postPreferences
                    // re-enables it on error and onResume on return.
                    btnSend.setEnabled(false);
                    postPreferences();
                    break;
                }
                // With no data there is nothing to post, so the send button leaves the screen the
                // same way back does.
                onBackPressed();
                break;
            case R.id.btnPreferenceHeaderSkip:
                // アプリ内のアクション
                String eventName = "BANBAN_DELIVERY_SKIP";
                appHelper.logEvent(this, eventName);
                //セグメントとして使います
                AppsFlyerLib.getInstance().trackEvent(this, eventName, null);

                // Disabled so a second tap cannot repeat the event or finish call; the screen
                // closes with RESULT_OK without saving anything.
                btnSkip.setEnabled(false);
                PreferenceActivity.this.setResult(Activity.RESULT_OK);
                PreferenceActivity.this.finish();
        }
    }

}
