/*
 * Bottom sheet for choosing a trip cancel reason. onCreateView builds the reason list, using
 * RoutePrefs to decide whether three extra reasons appear before the two shown in every case, and
 * hands it to CancelReasonAdapter, which tracks the selected row. On OK, the selected position is
 * mapped back into that list, and the reason's enum name is logged to both analytics services. The
 * listener is told next, and the container then slides down before dismiss() runs.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.CancelReason;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.view.adapter.CancelReasonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bottom sheet for picking a cancel reason. On confirm it reports the choice, then slides the list
 * off screen before calling dismiss().
 */
public class SelectCancelReasonDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * List order is the contract with the adapter: a selected position p means reasons.get(p). It
     * is filled only in onCreateView.
     */
    private ArrayList<CancelReason> reasons = new ArrayList<>();
    private CancelReasonAdapter reasonAdapter;
    private LinearLayout reasonContainer;

    /**
     * Initial value only; onClick overwrites it from the adapter before anything reads it.
     */
    private CancelReason selectedReason = CancelReason.CHANGE_ROUTE;
    private AppUtil analytics = new AppUtil();
    private long lastClickTime = 0;

    /**
     * The listener field declared below is set only here, so a dialog the system recreates through
     * the no-arg constructor reports to no one.
     */
    public static SelectCancelReasonDialog newInstance(Listener listener) {
        SelectCancelReasonDialog f = new SelectCancelReasonDialog();

        f.listener = listener;
        return f;
    }

    /**
     * Set only through newInstance. dismiss() clears it.
     */
    private Listener listener;

    public SelectCancelReasonDialog() {
    }

    @Override
    public int getTheme() {
        return R.style.KNTDialogBottomStyle;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logDebugMessage("SelectCancelReasonDlgFragment", "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Pinned to the bottom at full screen width and content height. The transparent window
        // background leaves only the layout's own background visible behind the sliding container.
        dialog.getWindow().setGravity(Gravity.BOTTOM  );
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setWindowAnimations(R.style.KNTDialogBottomSlideAnimation);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The 1000 ms window covers the 200 ms slide, so a second OK cannot fire the listener
        // twice before dismiss.
        if(lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)){ //중복클릭을 막는다.
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnSelectCancelReasonOk:
                // The selected position indexes reasons in the order built in onCreateView, so it must be
                // between 0 and size - 1.
                selectedReason = reasons.get(reasonAdapter.getSelectedPosition());

                Logger.logDebugMessage("SelectCancelReasonDlgFragment", "Cancel Reason: " + selectedReason.name());

                // Both analytics calls carry the same PARAM_ASK_CANCEL value, the enum constant
                // name, such as "FAR_AWAY".
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_ASK_CANCEL", selectedReason.name());
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("PARAM_ASK_CANCEL", selectedReason.name());

                analytics.logEventWithBundle(getActivity(),"SELECT_CANCEL_REASON_CONFIRM", bundle);
                AppsFlyerLib.getInstance().trackEvent(getActivity(),"SELECT_CANCEL_REASON_CONFIRM", eventValues);

                // The listener hears the choice before the animation starts. dismiss() runs only when
                // the 200 ms slide ends, and a repeat tap in that time is dropped by the 1000 ms
                // check.
                if (this.listener != null) {
                    this.listener.onReasonSelected(selectedReason);
                }

                //slide down animation
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, getActivity().getResources().getDisplayMetrics().heightPixels);
                anim.setDuration(200);
                // fillAfter keeps the container at the end position, so it does not jump back into
                // view between the animation ending and the dialog closing.
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                reasonContainer.startAnimation(anim);

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("SelectCancelReasonDlgFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment_select_cancel_reason, container, false);

        reasonContainer = view.findViewById(R.id.llCancelReasonContainer);

        Button btnCancel = view.findViewById(R.id.btnSelectCancelReasonOk);
        btnCancel.setOnClickListener(this);

        // Find the ListView resource.
        ListView lvReason = view.findViewById(R.id.lvSelectCancelReason);
        RoutePrefs tripInfo = new RoutePrefs(getActivity());
        // If isBasicOrFranchisee() is true, the list is [FAR_AWAY, CHANGE_HEART] at positions 0
        // and 1. Otherwise it has five entries, with FAR_AWAY at position 3.
        if(!tripInfo.isBasicOrFranchisee()){
            reasons.add(CancelReason.CHANGE_ROUTE);
            reasons.add(CancelReason.DRUNKEN);
            reasons.add(CancelReason.WITH_SOMEONE);
        }
        reasons.add(CancelReason.FAR_AWAY);
        reasons.add(CancelReason.CHANGE_HEART);

        // The adapter gets this same list object, so the positions it reports line up with
        // reasons.
        reasonAdapter = new CancelReasonAdapter(getContext(), reasons);
        lvReason.setAdapter(reasonAdapter);

        // This runs on every view inflation and logs that the reason picker was shown.
        analytics.logEvent(getActivity(),"BOARDING_SELECT_CANCEL_REASON");
        AppsFlyerLib.getInstance().trackEvent(getActivity(),"BOARDING_SELECT_CANCEL_REASON", null);

        return view;
    }

    /**
     * Gets the reason before the slide-out starts, so the host can act on it while the sheet is
     * still closing.
     */
    public interface Listener {
        void onReasonSelected(CancelReason reason);
    }
}
