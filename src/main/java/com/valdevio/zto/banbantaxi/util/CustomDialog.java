package com.valdevio.zto.banbantaxi.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.valdevio.zto.banbantaxi.R;

/**
 * Layout and button handling live in DialogController; Builder collects AlertParams and applies
 * them to a new dialog in create().
 */
public class CustomDialog extends Dialog implements DialogInterface {
    private DialogController controller;

    public static class Builder {
        private final DialogController.AlertParams params;

        /**
         * Constructor using a context for this builder and the {@link CustomDialog} it creates.
         */
        public Builder(@NonNull Context context) {
            this(context, R.style.KNTDialogStyle);
        }

        /**
         * Constructor using a context and theme for this builder and
         * the {@link CustomDialog} it creates. The
         * theme determines the appearance of the dialog.
         *
         * @param context  the parent context
         * @param themeResId the resource ID of the theme against which to inflate
         *                   this dialog
         */
        public Builder(@NonNull Context context, @StyleRes int themeResId) {
            // Wrapping the context in the theme makes getText and the dialog built from
            // params.context use themeResId.
            params = new DialogController.AlertParams(new ContextThemeWrapper(context, themeResId));
        }

        /**
         * Creates a {@link CustomDialog} with the arguments supplied to this builder.
         * <p>
         * Calling this method does not display the dialog.
         *
         * @return a new {@link CustomDialog} created with the parameters supplied
         *         to this builder
         */
        public CustomDialog create() {
            // Each call makes a new dialog from the same params, which are never reset, so a
            // builder can create several equal dialogs.
            final CustomDialog dialog = new CustomDialog(params.context, params.cancelable, params.cancelListener);
            // Params are applied to the controller before onCreate, which later calls
            // installContent.
            params.apply(dialog.controller);
            dialog.setCancelable(params.cancelable);
            // Touching outside cancels only when the dialog is cancelable; otherwise the Dialog
            // default stays.
            if (params.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.cancelListener);
            dialog.setOnDismissListener(params.dismissListener);
            // A null keyListener leaves the Dialog's key handling unchanged.
            if (params.keyListener != null) {
                dialog.setOnKeyListener(params.keyListener);
            }
            return dialog;
        }

        /**
         * Sets the bottom sheet option.
         */
        @NonNull
        public CustomDialog.Builder setBottomSheet(boolean bottomSheet) {
            params.bottomSheet = bottomSheet;
            return this;
        }

        /**
         * Sets whether the dialog is cancelable or not.
         */
        @NonNull
        public CustomDialog.Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * 닫기 버튼 유무
         */
        @NonNull
        public CustomDialog.Builder setCloseButtonVisible(boolean closeButtonVisible) {
            // Sets only closeButtonVisible; full-screen mode comes from setFullScreen.
            params.closeButtonVisible = closeButtonVisible;
            return this;
        }

        /**
         * Sets the custom view of the dialog.
         */
        @NonNull
        public CustomDialog.Builder setCustomView(View view) {
            params.customView = view;
            return this;
        }

        /**
         * 전체 화면 여부 설정 (closeButton 값은 사용하지 않는다)
         */
        @NonNull
        public CustomDialog.Builder setFullScreen(boolean fullScreen, boolean closeButton) {
            // The closeButton argument is ignored; visibility is set through setCloseButtonVisible.
            params.fullScreen = fullScreen;
            return this;
        }


        /**
         * Set the resource id of the lower image.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setLowerImageResId(@DrawableRes int resId) {
            params.lowerImageResId = resId;
            return this;
        }

        /**
         * Set the top margin of the lower image.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setLowerImageTopMargin(int topMargin) {
            params.lowerImageTopMargin = topMargin;
            return this;
        }

        /**
         * Set the message using the given resource id.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setMessage(@StringRes int messageId) {
            params.message = params.context.getText(messageId);
            return this;
        }

        /**
         * Set the message displayed in the {@link Dialog}.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         *
         */
        @NonNull
        public CustomDialog.Builder setPositiveButton(@StringRes int textId,
                                                      final DialogInterface.OnClickListener listener) {
            // setPositiveButton fills the negative fields, setNegativeButton the neutral ones and
            // setNeutralButton the positive ones. Changing any mapping moves the buttons of every
            // existing caller.
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         *
         */
        @NonNull
        public CustomDialog.Builder setPositiveButton(CharSequence text,
                                                      final DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setNegativeButton(@StringRes int textId,
                                                      final DialogInterface.OnClickListener listener) {
            params.neutralText = params.context.getText(textId);
            params.neutralListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setNegativeButton(CharSequence text,
                                                      final DialogInterface.OnClickListener listener) {
            params.neutralText = text;
            params.neutralListener = listener;
            return this;
        }

        /**
         * Sets the callback that will be called if a key is dispatched to the dialog.
         */
        @NonNull
        public CustomDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            params.keyListener = onKeyListener;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setNeutralButton(@StringRes int textId,
                                                     final DialogInterface.OnClickListener listener) {
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setNeutralButton(CharSequence text,
                                                     final DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        /**
         * Set the title using the given resource id.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setTitle(@StringRes int titleId) {
            params.title = params.context.getText(titleId);
            return this;
        }

        /**
         * Set the title displayed in the {@link Dialog}.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }


        /**
         * Set the resource id of the upper image of the dialog.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setUpperImageResId(@DrawableRes int resId) {
            params.upperImageResId = resId;
            return this;
        }

        /**
         * Set the top margin of the upper image, in dp.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setUpperImageTopMargin(int topMargin) {
            params.upperImageTopMargin = topMargin;
            return this;
        }

        /**
         * Sets whether this dialog's buttons should be laid out
         * vertically as opposed to horizontally.
         *
         * @param allow {@code true} to allow vertical buttons, {@code false} to
         *              disallow vertical buttons
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setVerticalButtons(boolean allow) {
            params.verticalButtons = allow;
            return this;
        }

        /**
         * Sets the web view url, height and header option.
         *
         * @return this Builder object to allow for chaining of calls to set methods
         */
        @NonNull
        public CustomDialog.Builder setWebView(String url, int webViewHeight, boolean withHeaders) {
            // Sets the URL and height for the dialog's web view and whether the request carries
            // headers.
            params.url = url;
            params.webViewHeight = webViewHeight;
            params.withHeaders = withHeaders;
            return this;
        }
    }

    CustomDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        // The controller exists from construction, so create() can apply params to it before the
        // dialog is shown.
        controller = DialogController.create(getContext(), this, getWindow());
    }

    protected CustomDialog(@NonNull Context context, boolean cancelable,
                           OnCancelListener cancelListener) {
        // Theme 0 lets Dialog take its theme from the context, which Builder passes already
        // wrapped in the chosen theme.
        this(context, 0);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is installed on first show, after create() has applied all params.
        controller.installContent();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the window title and the controller's title in step.
        super.setTitle(title);
        controller.setTitle(title);
    }
}
