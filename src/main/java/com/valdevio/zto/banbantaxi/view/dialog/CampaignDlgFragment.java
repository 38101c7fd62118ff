/*
 * Shows a campaign popup whose image, deep link and hide period come from fragment arguments, and
 * records what the user chose. onCreate reads the arguments, onCreateView loads the image with
 * Glide and sets up the due-date button from invisibleDays, and onClick handles the three tappable
 * views. A due-date tap updates the matching campaign in the list stored in AppPreferences. An
 * image tap sends the deep link either to the listener or to an external activity. Each exit path
 * notifies the listener and dismisses, and each event is logged to both AppUtil and AppsFlyer
 * under the same name.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.CampaignSetting;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CampaignDlgFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The listener is kept only in a field, not in the arguments, so a dialog that the system
     * rebuilds through the no-argument constructor has a null listener; every use below checks for
     * null. Callers still have to set arguments under the keys that onCreate reads.
     */
    public static CampaignDlgFragment newInstance(CampaignListener listener) {
        CampaignDlgFragment dlg = new CampaignDlgFragment();
        dlg.listener = listener;
        return dlg;
    }

    private CampaignListener listener;

    private ImageView imageView;

    /**
     * These are filled from the arguments in onCreate. invisibleDays chooses how the due-date
     * button behaves: -1 hides it, 0 means never show again, and a positive value hides the
     * campaign for that many days.
     */
    private long campaignId;
    private String imageUrl;
    private String deepLink;
    private int invisibleDays;

    public interface CampaignListener {
        void onDismissed();
        void onDeepLinkClick(MenuType deeplink);
    }


    AppUtil analytics = new AppUtil();

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCampaignDueDate:
                // The whole stored list is loaded so that the changed entry can be written back
                // with setCampaigns below.
                ArrayList<CampaignSetting> campaigns = AppPreferences.getInstance(getActivity()).getCampaigns();

                // If no stored campaign has campaignId, this stays empty, the empty name is still
                // logged, and the unchanged list is still saved.
                String action = "";
                for (int i = 0; i < campaigns.size(); i++) {
                    if (campaigns.get(i).getId() == campaignId) {

                        if (invisibleDays == 0) {
                            campaigns.get(i).setNeverShownAgain(true);
                            action = "CAMPAIGN_POPUP_DONTSHOW";
                        }else {
                            // The 24L makes the product a long, because 25 days is 2,160,000,000
                            // ms, which would overflow an int. With invisibleDays 3 the due date
                            // is now plus 259,200,000 ms.
                            campaigns.get(i).setExposureDueDate(System.currentTimeMillis() + invisibleDays * 24L * 60 * 60 * 1000);
                            action = "CAMPAIGN_POPUP_CLOSENDAYS";
                        }
                    }
                }

                analytics.logEvent(getActivity(), action);
                AppsFlyerLib.getInstance().trackEvent(getActivity(), action, null);

                AppPreferences.getInstance(getActivity()).setCampaigns(campaigns);

                dismiss();

                if (listener != null) listener.onDismissed();
                break;
            case R.id.btnCampaignClose:
                analytics.logEvent(getActivity(), "CAMPAIGN_POPUP_CLOSE");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "CAMPAIGN_POPUP_CLOSE", null);

                dismiss();

                if (listener != null) listener.onDismissed();
                break;
            case R.id.ivCampaignImage:
                // A tap on the image with no deep link does nothing and leaves the dialog open.
                if (deepLink != null) {
                    analytics.logEvent(getActivity(), "CAMPAIGN_POPUP_DIRECT_TO_LINK");
                    AppsFlyerLib.getInstance().trackEvent(getActivity(), "CAMPAIGN_POPUP_DIRECT_TO_LINK", null);

                    // 업무 메뉴 설정에서 등록된 형식의 딥링크인 경우
                    try {
                        // valueOf throws IllegalArgumentException when deepLink is not the name of
                        // a MenuType constant, and that sends control to the URI branch. An
                        // IllegalArgumentException thrown by onDeepLinkClick itself lands there
                        // too. With a null listener valueOf is never evaluated, so nothing opens.
                        if (listener != null) listener.onDeepLinkClick(MenuType.valueOf(deepLink));
                    } catch (IllegalArgumentException e) {
                        Logger.logErrorMessage("CampaignDlgFragment", e.toString());

                        Uri adUri = Uri.parse(deepLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(adUri);
                        // Asks the package manager which activities can view the URI.
                        // startActivity runs only when at least one can, so a link nothing can
                        // handle just closes the dialog.
                        List list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                        Logger.logDebugMessage("CampaignDlgFragment", "onClick : ivCampaignImage : available intent = " + list.size());

                        if(list.size() > 0){
                            startActivity(intent);
                        }
                    }

                    if (listener != null) listener.onDismissed();

                    dismiss();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: id 0, a null image URL and deep link,
        // and invisibleDays 0, which shows the never-show-again label.
        if (getArguments() != null) {
            campaignId = getArguments().getLong("campaignID");
            String title = getArguments().getString("campaignTitle");
            imageUrl = getArguments().getString("campaignImageUrl");
            deepLink = getArguments().getString("campaignDeepLink");
            invisibleDays = getArguments().getInt("campaignInvisibleDays");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.logDebugMessage("CampaignDlgFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment_campaign, container, false);

        imageView = view.findViewById(R.id.ivCampaignImage);
        imageView.setOnClickListener(this);

        // 만약 이미지 로딩 실패 시 광고 종료하고 메시지 없이 화면 이동하도록 리스너 설정. - s
        RequestBuilder<Drawable> builder = Glide.with(this).load(imageUrl);

        // Both callbacks return false, so Glide still applies its own handling to the target after
        // this listener runs.
        builder.addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                             boolean isFirstResource) {

                if (listener != null) listener.onDismissed();
                dismiss();

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                             Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                return false;
            }
        });

        builder.into(imageView);
        // 만약 이미지 로딩 실패 시 광고 종료하고 메시지 없이 화면 이동하도록 리스너 설정. - e

        Group groupDueDateBtn = view.findViewById(R.id.gCampaignDueDateBtn);
        Button dueDateBtn = view.findViewById(R.id.btnCampaignDueDate);
        dueDateBtn.setOnClickListener(this);
        view.findViewById(R.id.btnCampaignClose).setOnClickListener(this);

        if (invisibleDays == -1) {
            groupDueDateBtn.setVisibility(View.GONE);
        } else {
            groupDueDateBtn.setVisibility(View.VISIBLE);

            if (invisibleDays == 0) {
                dueDateBtn.setText(R.string.campaign_btn_label_never_shown);
            } else {
                // The resource string is a format that takes the day count as a string; for 7 the
                // argument is "7".
                dueDateBtn.setText(String.format(getString(R.string.campaign_btn_label_due_date), invisibleDays + ""));
            }
        }

        // This is counted each time the view is created, so a recreated view logs the popup again.
        analytics.logEvent(getActivity(), "CAMPAIGN_POPUP");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "CAMPAIGN_POPUP", null);

        return view;
    }
}
