/*
 * Helpers that change an activity's window and action bar, the soft keyboard, progress indicators
 * and simple alert dialogs. The status-bar helpers are static and chain together:
 * setStatusBarColor calls setTranslucentStatusBar, which first calls setLayoutNoLimits, so setting
 * a color also turns translucency and the no-limits layout off. setCustomActionBar picks a layout
 * and a status-bar color from one theme flag. showProgress and hideProgress share the window's
 * FLAG_NOT_TOUCHABLE state, so each show needs a matching hide or the screen stays blocked. Alerts
 * are built through CustomDialog.Builder.
 */
package com.valdevio.zto.banbantaxi.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.valdevio.zto.banbantaxi.R;

public class UiComponents {

    // ============================== 상태바, 키보드, 팝업 ==============================

    // 상태바 색상 변경
    public static void setStatusBarColor(final Activity activity, int colorResId) {
        // Below Lollipop nothing happens. Any exception is logged, not thrown.
        try {
            int currentVersion = android.os.Build.VERSION.SDK_INT;
            if (currentVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setTranslucentStatusBar(activity, false);

                Window window = activity.getWindow();
                // The window must draw the system bar backgrounds and must not be translucent, or
                // setStatusBarColor has no visible effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(activity.getResources().getColor(colorResId));


                // On M and later, the three dark color resources clear every system UI flag and
                // keep light status-bar icons. Any other color sets LIGHT_STATUS_BAR for dark
                // icons. Passing 0 also clears any other visibility flags set earlier.
                if (currentVersion >= android.os.Build.VERSION_CODES.M) {
                    // 상태바 글자색을 흰색 또는 검정색으로 변경한다.
                    if (colorResId == R.color.black1E || colorResId == R.color.colorPrimary || colorResId == android.R.color.black)
                        window.getDecorView().setSystemUiVisibility(0);
                    else
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

            }
        } catch (Exception e) {
            Logger.logException("Components", "changeStatusBarColor", e);
        }
    }


    // 레이아웃 화면 제한 해제 플래그 설정
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setLayoutNoLimits(Activity activity, boolean on) {
        // Toggles FLAG_LAYOUT_NO_LIMITS. This is a no-op below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
    }

    // KITKAT 이상 버전에서 스테이터스바 투명하게 설정 및 레이아웃을 설정
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatusBar(Activity activity, boolean on) {
        // 레이아웃 화면 제한 해제 플래그를 끈다
        setLayoutNoLimits(activity, false);

        // 스테이터스바 투명하게 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    // 키보드 숨기기
    public void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus. The resulting exception is
            // caught and logged, so the keyboard is simply left alone.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Logger.logException("Components", "hideKeyboard", e);
        }
    }

    // 프로그래스 제거
    public void hideProgress(final Activity activity, final ProgressBar progressBar) {
        // Posted to the UI thread so that background callbacks can call this.
        activity.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // Clears the touch block set by showProgress, so the window takes input again.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    // 프래그먼트 프로그래스 제거
    public void hideFragmentProgress(Fragment fragment, final ProgressBar progressBar) {
        // Does nothing unless fragment.isAdded() is true and fragment.getActivity() is non-null; fragment.getActivity() is
        // the activity handed on.
        if (!fragment.isAdded() || fragment.getActivity() == null)
            return;

        hideProgress(fragment.getActivity(), progressBar);
    }

    // 액션바 title 설정(string resource)
    public void setCustomActionBarRes(Activity activity, LayoutInflater myInflater, ActionBar actionBar, int title, boolean useLightTheme) {
        // Resolves the string resource, then uses the same path as the String version.
        setCustomActionBar(activity, myInflater, actionBar, activity.getString(title), useLightTheme);
    }

    // 액션바 title 설정(string)
    public void setCustomActionBar(final Activity activity, LayoutInflater myInflater, ActionBar actionBar, String title, boolean useLightTheme) {
        // The light theme pairs the light layout with a white status bar. The dark theme uses
        // black1E, which setStatusBarColor maps to light status-bar icons.
        final int layoutResId = (useLightTheme) ? R.layout.component_custom_light_action_bar : R.layout.component_custom_dark_action_bar;
        final int statusBarColor = (useLightTheme) ? R.color.white : R.color.black1E;

        setStatusBarColor(activity, statusBarColor);

        // Inflated with no parent, so the layout params passed to setCustomView below decide its
        // size.
        View customAbView = myInflater.inflate(layoutResId, null);
        ActionBar.LayoutParams layout =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);

        ((TextView) customAbView.findViewById(R.id.tvActionBarTitle)).setText(title);
        final ImageButton backButton = customAbView.findViewById(R.id.ibtnActionBarBack);
        // If the activity implements View.OnClickListener, it receives the back-button click
        // itself. Otherwise the cast throws, and the button calls onBackPressed instead.
        try {
            backButton.setOnClickListener((View.OnClickListener) activity);
        } catch (ClassCastException cce) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onBackPressed();
                }
            });
        }

        // Hides the default title and shadow so that only the custom view shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customAbView, layout);
    }

    // 키보드 보여주기
    public void showKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput switches the keyboard's current state rather than only showing it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            Logger.logException("Components", "showKeyboard", e);
        }
    }

    // 팝업(알람) 설정
    public void showNoActionErrorAlert(Context context, String title, String alertText) {
        try {
            // alertText is set as the dialog's title and title as its message.
            // showUnknownErrorAlert relies on this order.
            CustomDialog.Builder alertDialogBuilder = new CustomDialog.Builder(context, R.style.KNTDialogStyle);
            // An empty alertText leaves the title unset. A null one throws, which is caught and
            // logged, and no dialog appears.
            if (!alertText.isEmpty()) {
                alertDialogBuilder.setTitle(alertText);
            }

            // title is null when coming from showUnknownErrorAlert.
            alertDialogBuilder.setMessage(title);
            // Builder.setNeutralButton stores this as the builder's positive text and listener.
            // With a null listener, no caller code runs on click.
            alertDialogBuilder.setNeutralButton(R.string.common_alert_btn_ok, null);
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            Logger.logException("Components", "showNoActionErrorAlert", e);
        }
    }

    // 프로그래스 설정
    public void showProgress(final Activity activity, final ProgressBar progressBar) {
        activity.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                // Blocks touches on the whole window until hideProgress clears the flag.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    // 프래그먼트 프로그래스 설정
    public void showFragmentProgress(Fragment fragment, final ProgressBar progressBar) {
        // A fragment that is detached or has no activity is skipped, so there is no window to
        // change.
        if (!fragment.isAdded() || fragment.getActivity() == null)
            return;

        showProgress(fragment.getActivity(), progressBar);
    }

    // 서버 팝업 정보 알람
    public void showUnknownErrorAlert(Context context, int statusCode) {
        // For statusCode 500, the text is the unknown-error string followed by "(500)". It becomes
        // the dialog title, and the message stays null.
        String errorMessage = context.getString(R.string.common_error_alert_msg_unknown_error) + "(" + statusCode + ")";
        showNoActionErrorAlert(context, null, errorMessage);
    }
}
