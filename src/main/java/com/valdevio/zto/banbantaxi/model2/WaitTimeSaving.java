/*
 * Three levels, declared from HIGH to LOW, each holding a string resource ID that getCode returns
 * for display through Resources.
 */
package com.valdevio.zto.banbantaxi.model2;

import com.valdevio.zto.banbantaxi.R;

/**
 * 대기시간 절약 정도
 */
public enum WaitTimeSaving {
    HIGH(R.string.waiting_queue_matching_list_summary_time_save_high),
    MEDIUM(R.string.waiting_queue_matching_list_summary_time_save_medium),
    LOW(R.string.waiting_queue_matching_list_summary_time_save_low);

    // 문자열 리소스 ID
    private final int code;
    WaitTimeSaving(int code) {
        this.code = code;
    }
    public final int getCode() { return code; }
}
