package com.valdevio.zto.banbantaxi.api;

/**
 * tag is the requestId given to ApiClient.
 */
public interface ApiListener {
    void onSuccess(String response);       // API 성공시 리스너
    /**
     * errorCode is the server's errorCode, or one of 1000, 1001, 1005 or 1006. alertTitle may be
     * null or "".
     */
    void onError(int tag, int errorCode, String message, String alertTitle);        // API 호출 에러시 리스너
}
