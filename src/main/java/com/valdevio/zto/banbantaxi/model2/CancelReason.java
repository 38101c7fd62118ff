/*
 * Pairs each cancel reason with a string resource ID that getCode returns. NO_SHOW holds 0 and
 * NONE holds -1; neither is a generated resource ID, so check them before any string lookup.
 */
package com.valdevio.zto.banbantaxi.model2;

import com.valdevio.zto.banbantaxi.R;

public enum CancelReason {
    CHANGE_ROUTE(R.string.select_cancel_reason_alert_btn_label_change_route),
    DRUNKEN(R.string.select_cancel_reason_alert_btn_label_drunken),
    NO_SHOW(0),
    WITH_SOMEONE(R.string.select_cancel_reason_alert_btn_label_has_party),
    FAR_AWAY(R.string.select_cancel_reason_alert_btn_label_far_away),
    CHANGE_HEART(R.string.select_cancel_reason_alert_btn_label_etc),
    NONE(-1);

    // 취소 사유 문자열 리소스 ID
    private final int code;
    CancelReason(int code) {
        this.code = code;
    }
    public final int getCode() {
        return this.code;
    }
}
