/*
 * Shows a bottom dialog where the user picks a personal or public card and then confirms. The two
 * choice buttons act as a radio pair: each one sets publicSelected and swaps the on and off icons
 * between the buttons. Confirm calls the callback that matches the choice and then dismisses.
 * dismiss clears the listener, so no callback can fire after that.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.Logger;

public class SelectCardTypeDialog extends DialogFragment implements View.OnClickListener {

    public interface CardTypeListener {
        void onPersonalConfirmed();

        void onPublicConfirmed();
    }

    private CardTypeListener listener;
    /**
     * Defaults to false, which means personal. The icons shown at first come from the layout,
     * because onCreateView sets none.
     */
    private boolean publicSelected = false;
    private Button personalButton;
    private Button publicButton;

    /**
     * Instantiates a new Select card type dialog fragment.
     */
    public SelectCardTypeDialog(){

    }

    /**
     * New instance select card type dialog fragment.
     *
     * @param _listener the listener
     * @return the select card type dialog fragment
     */
    public static SelectCardTypeDialog newInstance(CardTypeListener _listener){

        SelectCardTypeDialog fragment= new SelectCardTypeDialog();
        // Confirm skips the callback when the listener is null, so an instance must be built here
        // with a non-null listener.
        fragment.listener = _listener;

        return fragment;
    }

    @Override
    public void dismiss() {
        // Clears the listener after the framework dismissal, so clicks that arrive later reach no
        // callback.
        super.dismiss();
        listener = null;
    }

    @Override
    public int getTheme() {
        // DialogFragment uses this theme when it builds the dialog.
        return R.style.KNTDialogBottomStyle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logDebugMessage("SelectCardTypeDlgFragment","onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window spans the full screen width and wraps its height, sits at the bottom and
        // slides in. Its transparent background lets the layout draw its own shape.
        int width = getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setWindowAnimations(R.style.KNTDialogBottomSlideAnimation);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSelectCardTypePersonal:
                // Each choice sets the flag and swaps the icons, so exactly one button shows the
                // on icon.
                publicSelected = false;
                personalButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_on_18,0,0,0);
                publicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_off_18,0,0,0);
                break;
            case R.id.btnSelectCardTypePublic:
                publicSelected = true;
                personalButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_off_18,0,0,0);
                publicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_on_18,0,0,0);
                break;
            case R.id.btnSelectCardTypeConfirm:
                // Public calls onPublicConfirmed. Personal, the default, calls
                // onPersonalConfirmed. With no listener, neither is called.
                if(listener != null && publicSelected){
                    listener.onPublicConfirmed();
                }else if(listener != null){
                    listener.onPersonalConfirmed();
                }
                // Runs after the callback because dismiss clears the listener. Reversing the order
                // would skip the callback.
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.logDebugMessage("SelectCardTypeDlgFragment","onCreateView");
        View view = inflater.inflate(R.layout.fragment_select_card_type_dlg, container, false);
        // The buttons are kept in fields so that onClick can swap their icons. onClick depends on
        // this having run.
        personalButton = view.findViewById(R.id.btnSelectCardTypePersonal);
        personalButton.setOnClickListener(this);
        publicButton = view.findViewById(R.id.btnSelectCardTypePublic);
        publicButton.setOnClickListener(this);
        view.findViewById(R.id.btnSelectCardTypeConfirm).setOnClickListener(this);
        return view;
    }
}
