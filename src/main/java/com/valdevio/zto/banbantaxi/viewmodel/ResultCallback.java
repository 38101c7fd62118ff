/*
 * Signals completion with no payload, or error details on failure.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

public interface ResultCallback {
    void onSuccess();
    void onError(int apiVersion, int errorCode, String errorMessage, String errorData);
}
