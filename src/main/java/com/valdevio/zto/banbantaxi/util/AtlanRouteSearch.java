/*
 * Requests a car route from the server's route-search endpoint and turns the reply into a list of
 * map points and a travel time for a LatLngCallback. searchRoute builds a GET query from the
 * departure, the destination and an optional via point, passes it to the ApiClient singleton, and
 * parses the reply in the listener when it arrives. searchRouteDirect is the same call with no via
 * point. Failures while building the request, failures while parsing the reply, and errors from
 * ApiClient all reach the caller through listener.onError.
 */
package com.valdevio.zto.banbantaxi.util;

import android.app.Activity;
import android.location.Location;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.viewmodel.LatLngCallback;
import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AtlanRouteSearch {

    private final String tag = "AtlanMapUtil";

    // 경로 검색
    public final void searchRoute(Activity activity, Location departure, Location destination, Location via, LatLngCallback listener) {
        StringBuilder uri = new StringBuilder();

        try {
            uri.append(ApiUrls.SERVER + "/maps/searchRoute.json");
            uri.append("?rpType=1");
            uri.append("&coordType=0");
            uri.append("&rpOpt=1");
            uri.append("&carType=1");
            uri.append("&carType2=1");
            uri.append("&authKey=").append("YOUR_ATLAN_AUTH_KEY");
            uri.append("&privateKey=");
            uri.append("&version=");
            uri.append("&trafficOpt=0");
            // Query coordinates send longitude as X and latitude as Y. The reply's vertices use
            // the same axes, so parsing swaps them back below.
            uri.append("&origPosX=").append(departure.getLongitude());
            uri.append("&origPosY=").append(departure.getLatitude());
            uri.append("&destPosX=").append(destination.getLongitude());
            uri.append("&destPosY=").append(destination.getLatitude());

            // With via null, no viaCnt or via0 fields are sent, and the server is asked for a
            // direct route.
            if( via != null ) {
                uri.append("&viaCnt=1");
                uri.append("&via0PosX=").append(via.getLongitude());
                uri.append("&via0PosY=").append(via.getLatitude());
            }

            // Both catch blocks below report this same request id, 120003.
            ApiClient.getInstance().get(uri.toString(), 120003, new ApiListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Logger.logDebugMessage(tag, "getAtlanMapSearchRoute " + "\n" + response);

                        int routeTime;
                        List<LatLng> routue = new ArrayList<>();

                        JSONObject responseJsonObject = new JSONObject(response);
                        JSONObject resultsJsonObject = responseJsonObject.getJSONObject("rpresults");
                        JSONArray itemsJsonArray = resultsJsonObject.getJSONArray("items");

                        // Only the first route item is read. An empty items array, a missing key
                        // or a non-numeric time string throws here, and the catch reports a
                        // generic unknown-error message instead of a partial route.
                        routeTime = Integer.parseInt(itemsJsonArray.getJSONObject(0).getString("time"));
                        JSONArray vertexJsonArray = itemsJsonArray.getJSONObject(0).getJSONArray("vertex");
                        for (int i = 0; i < vertexJsonArray.length(); i++) {
                            JSONObject vertexJsonObject = vertexJsonArray.getJSONObject(i);
                            // The vertex's "y" value becomes the LatLng latitude and "x" its
                            // longitude. For example, {x:127.0, y:37.5} gives LatLng(37.5, 127.0).
                            // The local names are the reverse of the JSON keys.
                            double x = vertexJsonObject.getDouble("y");
                            double y = vertexJsonObject.getDouble("x");
                            routue.add(new LatLng(x, y));
                        }

                        // Reached only after every vertex has parsed, so the callback never gets a
                        // partly built list.
                        listener.onRouteUpdated(routue, routeTime);

                    } catch (Exception ex) {
                        listener.onError(120003, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }
                }

                @Override
                public void onError(int Url, int serverErrorCode, String errorMessage, String errorTitle) {
                    listener.onError(Url, serverErrorCode, errorMessage, errorTitle);
                }
            }, activity);

        } catch (Exception e) {
            // Catches failures while building or sending the request, such as a null departure or
            // destination throwing on getLongitude. They are reported with the same id and message
            // as a parse failure.
            listener.onError(120003, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
        }
    }


    // 출발지 - 목적지 간 경로 검색
    public final void searchRouteDirect(Activity activity, Location departure, Location destination, LatLngCallback listener) {
        searchRoute(activity, departure, destination, null, listener);
    }

}
