/*
 * Receives a route result as a coordinate path with duration and distance, an update without
 * distance, or an error.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import com.naver.maps.geometry.LatLng;

import java.util.List;

public interface LatLngCallback {
    void onRouteFound(List<LatLng> path, int duration, int distance);
    void onRouteUpdated(List<LatLng> path, int duration);
    void onError(int apiVersion, int errorCode, String errorMessage, String errorData);
}
