/*
 * Shows a full-width bottom dialog with a title, a body and two buttons, and reports the user's
 * choice to an EncourageCardListener. Companion.newInstance stores the title and body in static
 * fields that onCreateView reads later, so every instance shares them and the latest call wins.
 * onCreateDialog shapes the window and hooks the back key. onCreateView fills the texts and
 * buttons through a view binding that is kept only until onDestroyView. Each button notifies the
 * listener and then dismisses.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.binding.EncourageCardDialogBinding;
import com.valdevio.zto.banbantaxi.click.ClickGate;
import com.valdevio.zto.banbantaxi.util.Logger;

import kotlin.Unit;

public final class EncourageCardDlgFragment extends DialogFragment {

    /**
     * This is the single factory holder; its constructor is private, so no other instance can be
     * made.
     */
    public static final EncourageCardDlgFragment.Companion Companion = new EncourageCardDlgFragment.Companion();
    private EncourageCardListener mListener;

    /**
     * Set this before the dialog can receive input: the button and back-key callbacks skip
     * mListener while it is null, as on a dialog the system recreated.
     */
    public final void setListener(@NonNull EncourageCardListener buttonClickListener) {
        mListener = buttonClickListener;
    }

    private final String tag;

    /**
     * Because it is static, the text is still there for a dialog recreated in the same process. A
     * later newInstance call replaces it for any dialog whose view has not yet been created.
     */
    public static String encourageCardPopuptitle;

    public static String encourageCardPopupbody;

    private EncourageCardDialogBinding binding;

    /**
     * Returns a usable binding only between onCreateView and onDestroyView; outside that span it
     * returns null.
     */
    private final EncourageCardDialogBinding getBinding() {
        return this.binding;
    }

    @Override
    public int getTheme() {
        // DialogFragment builds its dialog with this style inside super.onCreateDialog.
        return R.style.KNTDialogBottomStyle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Logger.logDebugMessage(this.tag, "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Resources resources = this.getResources();

        // The screen width in pixels becomes the window width, so the dialog spans the display.
        int width = resources.getDisplayMetrics().widthPixels;
        // 화면 하단에 가로 전체 폭으로 표시
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        window.setWindowAnimations(R.style.KNTDialogBottomSlideAnimation);

        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // 뒤로 가기 키를 뗐을 때 리스너에 알림
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (EncourageCardDlgFragment.this.mListener != null) EncourageCardDlgFragment.this.mListener.onConfirm();
                    }
                }

                // Returning false leaves the key unconsumed, so the dialog still handles back
                // itself after the listener has been told.
                return false;
            }
        });
        return dialog;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = EncourageCardDialogBinding.inflate(inflater, container, false);

        FrameLayout root = this.getBinding().getRoot();

        this.getBinding().titleText.setText(encourageCardPopuptitle);
        this.getBinding().bodyText.setText(encourageCardPopupbody);

        Button directPaymentButton = this.getBinding().directPaymentButton;
        // The callback returns Unit.INSTANCE because ClickGate takes a Kotlin function. The
        // listener is notified before dismiss() runs.
        ClickGate.setOnSingleClickListener(directPaymentButton, it -> {
            if (EncourageCardDlgFragment.this.mListener != null) EncourageCardDlgFragment.this.mListener.onPayment();
            EncourageCardDlgFragment.this.dismiss();
            return Unit.INSTANCE;
        });

        Button registerCardButton = this.getBinding().registerCardButton;
        ClickGate.setOnSingleClickListener(registerCardButton, it -> {
            if (EncourageCardDlgFragment.this.mListener != null) EncourageCardDlgFragment.this.mListener.onRegisterCard();
            EncourageCardDlgFragment.this.dismiss();
            return Unit.INSTANCE;
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the destroyed view tree is not held while the fragment instance
        // still exists.
        this.binding = null;
    }

    public EncourageCardDlgFragment() {
        this.tag ="EncourageCardDlgFragment";
    }

    public interface EncourageCardListener {
        void onPayment();

        void onRegisterCard();

        void onConfirm();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized on the Companion, so two concurrent calls set title and body as a pair. The
         * new fragment carries no arguments; it reads the static values when its view is created.
         */
        public final synchronized EncourageCardDlgFragment newInstance(@NonNull String encourageCardPopuptitle, @NonNull String encourageCardPopupbody) {
            setEncourageCardPopuptitle(encourageCardPopuptitle);
            setEncourageCardPopupbody(encourageCardPopupbody);
            return new EncourageCardDlgFragment();
        }

        public final void setEncourageCardPopupbody(@NonNull String value) {
            EncourageCardDlgFragment.encourageCardPopupbody = value;
        }

        public final void setEncourageCardPopuptitle(@NonNull String value) {
            EncourageCardDlgFragment.encourageCardPopuptitle = value;
        }
    }

}
