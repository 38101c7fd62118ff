/*
 * Receives a loaded item list on success, or the error details on failure.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import java.util.ArrayList;

public interface ListCallback {
    void onSuccess(ArrayList<?> items);
    void onError(int apiVersion, int errorCode, String errorMessage, String errorData);
}
