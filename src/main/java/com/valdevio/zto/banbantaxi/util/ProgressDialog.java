/*
 * Shows the custom progress layout in a dialog that back and outside touches cannot dismiss, with
 * no title and a transparent window background.
 */
package com.valdevio.zto.banbantaxi.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.valdevio.zto.banbantaxi.R;

/**
 * 취소할 수 없는 Progress Dialog
 */
public final class ProgressDialog extends Dialog {

    /**
     * @param context 인스턴스 컨텍스트
     */
    public ProgressDialog(Context context) {
        super(context);
        // This must run before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.custom_progress_bar);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
