/*
 * Dialog without a title that explains prepayment, with a "never show again" checkbox and an OK
 * button. The checkbox's change listener mirrors its state into neverShowAgain. OK reads that
 * flag: when it is set, OK turns off the prepayment guide in AppStatus and logs a skip. OK then
 * logs confirm, calls onConfirmed and dismisses. The host-called onBackPressed instead calls
 * onDismissed, which is how the two-method Listener tells confirm from back.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.AppStatus;

public class PrePaymentDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private AppUtil analytics = new AppUtil();
    private long lastClickTime = 0;
    /**
     * Mirrors the checkbox through its change listener and is read only when OK is tapped, so
     * unchecking before OK leaves the guide setting untouched.
     */
    private boolean neverShowAgain = false;
    private Listener listener;

    public static PrePaymentDialog newInstance(Listener listener) {
        PrePaymentDialog f = new PrePaymentDialog();

        f.listener = listener;
        return f;
    }

    public PrePaymentDialog() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logDebugMessage("PrePaymentDlgFragment", "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested here, before the fragment's view is set as the
        // dialog's content, as requestWindowFeature requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onBackPressed(){
        analytics.logEventWithBundle(getActivity(),"PREPAYMENT_AOSBACK", null);
        AppsFlyerLib.getInstance().trackEvent(getActivity(),"PREPAYMENT_AOSBACK", null);
        if (this.listener != null) {
            this.listener.onDismissed();
        }

        dismiss();
    }

    @Override
    public void onClick(View v) {
        // The checkbox also routes taps here, so it shares this window. For example, checking at
        // 10000 ms and tapping OK at 10500 ms drops the OK tap.
        if(lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)){ //중복클릭을 막는다.
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnPrePaymentOk:
                if(this.neverShowAgain){
                    // The preference is written before the listener runs, so the host already sees
                    // the guide disabled when onConfirmed fires.
                    AppStatus.Companion.getInstance(getActivity()).setShowPrePaymentGuide(false);
                    analytics.logEvent(getActivity(),"PREPAYMENT_SKIP");
                    AppsFlyerLib.getInstance().trackEvent(getActivity(),"PREPAYMENT_SKIP", null);
                }

                analytics.logEvent(getActivity(),"PREPAYMENT_CONFIRM");
                AppsFlyerLib.getInstance().trackEvent(getActivity(),"PREPAYMENT_CONFIRM", null);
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
        Logger.logDebugMessage("PrePaymentDlgFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("PrePaymentDlgFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment_pre_payment, container, false);

        //메세지 설정
        TextView tvDesc = view.findViewById(R.id.tvPrePaymentDesc);
        // Both strings are parsed as HTML, so markup in the resources renders as styled text.
        tvDesc.setText(Html.fromHtml(getString(R.string.prepayment_desc)));
        TextView tvImgDesc = view.findViewById(R.id.tvPrePaymentImgDesc);
        tvImgDesc.setText(Html.fromHtml(getString(R.string.prepayment_img_desc)));

        CheckBox cbNeverShowAgain = view.findViewById(R.id.cbPrePaymentNeverShowAgain);
        cbNeverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                neverShowAgain = isChecked;
            }
        });
        // Beyond its change listener, a tap on the checkbox goes to onClick. There it only resets
        // the debounce timestamp, because no case matches its id.
        cbNeverShowAgain.setOnClickListener(this);

        // Despite its name, this variable holds the OK button.
        Button btnCancel = view.findViewById(R.id.btnPrePaymentOk);
        btnCancel.setOnClickListener(this);

        analytics.logEvent(getActivity(),"PREPAYMENT");
        AppsFlyerLib.getInstance().trackEvent(getActivity(),"PREPAYMENT", null);

        return view;
    }

    /**
     * onDismissed is used only by the back path, and onConfirmed only by OK.
     */
    public interface Listener {
        void onDismissed();
        void onConfirmed();
    }
}
