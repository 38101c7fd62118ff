/*
 * Full-screen dialog that tells the user about a no-show reward and waits for one acknowledgement.
 * Showing the view logs NO_SHOW_REWARD to both analytics services. The OK button and onBackPressed
 * each log their own event, call Listener.onConfirmed, and then dismiss. onBackPressed is not a
 * DialogFragment callback, so it runs only when host code calls it. dismiss() clears the listener,
 * so whichever path runs first is the only one that notifies.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

public class NoShowRewardDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Helper through which the Firebase-style analytics events are logged, next to the matching
     * AppsFlyer calls.
     */
    private AppUtil analytics = new AppUtil();
    /**
     * SystemClock.elapsedRealtime() of the last accepted click. A value of 0 means no click has
     * been accepted yet, so the first tap always passes the debounce check.
     */
    private long lastClickTime = 0;
    private Listener listener;

    /**
     * The listener is set only here. A dialog built with the no-arg constructor has a null
     * listener, and confirm or back then notify no one.
     */
    public static NoShowRewardDialog newInstance(Listener listener) {
        NoShowRewardDialog f = new NoShowRewardDialog();

        f.listener = listener;
        return f;
    }

    public NoShowRewardDialog() {
    }

    @Override
    public int getTheme() {
        return R.style.KNTDialogFullScreenStyle;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is cleared right after super.dismiss(). Every caller in this class notifies the
        // listener first and calls dismiss() last.
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logDebugMessage("NoShowRewardDlgFragment", "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The window takes the full display width in pixels and the full parent height, which
        // matches the full-screen theme returned by getTheme().
        int width = getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setWindowAnimations(R.style.KNTDialogBottomSlideAnimation);
        return dialog;
    }

    public void onBackPressed(){
        analytics.logEvent(getActivity(),"NO_SHOW_REWARD_AOSBACK");
        AppsFlyerLib.getInstance().trackEvent(getActivity(),"NO_SHOW_REWARD_AOSBACK", null);
        // This must stay before dismiss(), because dismiss() sets the listener to null.
        if (this.listener != null) {
            this.listener.onConfirmed();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Example: a tap accepted at 5000 ms sets lastClickTime, a tap at 5600 ms (600 ms later)
        // is dropped, and a tap at 6100 ms is accepted.
        if(lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)){ //중복클릭을 막는다.
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // Only btnNoShowOk has this class as its click listener. Any other id would still have
        // reset lastClickTime above.
        switch (v.getId()) {
            case R.id.btnNoShowOk:
                analytics.logEvent(getActivity(),"NO_SHOW_REWARD_CONFIRM");
                AppsFlyerLib.getInstance().trackEvent(getActivity(),"NO_SHOW_REWARD_CONFIRM", null);
                if (this.listener != null) {
                    this.listener.onConfirmed();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebugMessage("NoShowRewardDlgFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_no_show_reward, container, false);

        View btnNoShowOk = view.findViewById(R.id.btnNoShowOk);
        btnNoShowOk.setOnClickListener(this);

        // This runs each time the view is inflated, so a view recreated after a configuration
        // change logs NO_SHOW_REWARD again.
        analytics.logEvent(getActivity(),"NO_SHOW_REWARD");
        AppsFlyerLib.getInstance().trackEvent(getActivity(),"NO_SHOW_REWARD", null);

        return view;
    }

    /**
     * Single callback. Both the OK button and the back path use it, so the host cannot tell them
     * apart.
     */
    public interface Listener {
        void onConfirmed();
    }
}
