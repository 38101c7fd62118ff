/*
 * Fetches a driving route between two points, with an optional waypoint, from the app server's
 * direction endpoint. The reply becomes a list of map coordinates plus durations, delivered
 * through LatLngCallback. The other methods build what a map screen shows from such a route: pin
 * labels from a duration, balloon views holding those labels, a coloured path overlay, and padded
 * bounds that frame the whole path. The class holds no fields, so its methods can be called in any
 * order on any instance.
 */
package com.valdevio.zto.banbantaxi.util;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.viewmodel.LatLngCallback;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaverMapUtil {
    /**
     * Makes the same request with no waypoint, so no waypoints parameter is added.
     */
    public void getDirection(Location startLocation, Location endLocation, LatLngCallback latLngCallback, Context context) {
        getDirection(startLocation, endLocation, null, latLngCallback, context);
    }

    public void getDirection(Location startLocation, Location endLocation, Location waypointLocation, LatLngCallback latLngCallback, Context context) {
        // Passed along with the request and reused as the error code when the reply cannot be
        // parsed.
        int errorCode = 120001;
        // Coordinates go in longitude,latitude order, the reverse of LatLng; %f writes six
        // decimals, such as 127.027610,37.497950.
        String url = String.format(ApiUrls.SERVER + "/map-direction/v1/driving?start=%f,%f&goal=%f,%f", startLocation.getLongitude(), startLocation.getLatitude(), endLocation.getLongitude(), endLocation.getLatitude());
        if (waypointLocation != null) {
            url += String.format("&waypoints=%f,%f", waypointLocation.getLongitude(), waypointLocation.getLatitude());
        }
        ApiClient.getInstance().requestNaverDirection(url, errorCode, new ApiListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the first traoptimal route is read. Its summary gives the total
                    // duration, and the waypoint leg's duration is read only when the summary has
                    // waypoints; otherwise it stays 0.
                    int duration = jsonObject.getJSONObject("route").getJSONArray("traoptimal").getJSONObject(0).getJSONObject("summary").getInt("duration");
                    int waypointDuration = 0;
                    if (jsonObject.getJSONObject("route").getJSONArray("traoptimal").getJSONObject(0).getJSONObject("summary").has("waypoints")) {
                        waypointDuration = jsonObject.getJSONObject("route").getJSONArray("traoptimal").getJSONObject(0).getJSONObject("summary").getJSONArray("waypoints").getJSONObject(0).getInt("duration");
                    }
                    JSONArray jsonArray = jsonObject.getJSONObject("route").getJSONArray("traoptimal").getJSONObject(0).getJSONArray("path");
                    List<LatLng> paths = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each path entry is [longitude, latitude], so index 1 becomes the
                        // latitude: [127.0, 37.5] gives LatLng(37.5, 127.0).
                        paths.add(new LatLng(jsonArray.getJSONArray(i).getDouble(1), jsonArray.getJSONArray(i).getDouble(0)));
                    }
                    latLngCallback.onRouteFound(paths, duration, waypointDuration);
                } catch (JSONException e) {
                    Logger.logException("NaverMapUtil", "getDirection", e);
                    latLngCallback.onError(errorCode, 1000, context.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int errorCode, int subCode, String errorMessage, String trxCode) {
                // Server and network errors are logged and passed on unchanged; trxCode fills the
                // log's response slot.
                Logger.logWithPosition("NaverMapUtil", "getDirection", errorCode, subCode, errorMessage, trxCode);
                latLngCallback.onError(errorCode, subCode, errorMessage, trxCode);
            }
        }, context);
    }

    /**
     * @param context        컨텍스트
     * @param duration       예상 소요시간
     * @param addRemainAddMin  1분 미만일 때 도착 대신 1분으로 표시할지 여부
     * @return 목적지 마커 텍스트
     */
    public String getDestinationPinText(Context context, int duration, boolean addRemainAddMin) {

        // Duration is handled as milliseconds, at 3,600,000 per hour and 60,000 per minute, and
        // leftover seconds are dropped. For 5,430,000 the label gets 1 hour 30 min; for 150,000 it
        // gets 2 min.
        if (duration >= 3600000) {

            int hour = duration / 3600000;
            int min = duration % 3600000 / 60000;
            return String.format(context.getString(R.string.home_label_hour_min_destination_map_pin), hour, min);
        } else if (duration >= 60000) {
            // Duration is below an hour here, so the modulo leaves it unchanged.
            int min = duration % 3600000 / 60000;
            return String.format(context.getString(R.string.home_label_min_destination_map_pin), min);
        } else {
            // Under a minute, zero and negative values included, the flag picks a 1-minute label
            // over the arrived label; 45,000 shows 1 min when the flag is set.
            if(addRemainAddMin) {
                return String.format(context.getString(R.string.home_label_min_destination_map_pin), 1);
            } else {
                return context.getString(R.string.boarding_taxi_location_map_pin_arrived);
            }

        }
    }

    /**
     * @param context  컨텍스트
     * @param duration 예상 소요시간
     * @return 택시 위치 마커 텍스트
     */
    public String getTaxiArrivalPinText(Context context, float duration) {
        // Thresholds step down from 20. Values of 20 or more show 20, 10 up to 20 show 10, 5 up to
        // 10 show 5, and below 1 shows arrived. Values from 1 up to 5 show the number cut to an
        // int, so 3.7 shows 3; NaN fails every test and shows 0.
        if (duration >= 20) {
            return String.format(context.getString(R.string.boarding_taxi_location_map_pin_overtime), 20);
        } else if (duration >= 10 && duration < 20) {
            return String.format(context.getString(R.string.boarding_taxi_location_map_pin_overtime), 10);
        } else if (duration >= 5 && duration < 10) {
            return String.format(context.getString(R.string.boarding_taxi_location_map_pin_overtime), 5);
        }else if (duration < 1) {
            return context.getString(R.string.boarding_taxi_location_map_pin_arrived);
        } else {
            return String.format(context.getString(R.string.boarding_min_taxi_location_map_pin), (int) duration);
        }
    }

    /**
     * Builds the smallest box around every path point, then grows each side by half of the box's
     * larger dimension. A box 4,000 wide and 2,000 tall in distanceTo's units is buffered by
     * 2,000, leaving the route inside a frame with margin.
     */
    public LatLngBounds getBounds(ArrayList<LatLng> paths) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < paths.size(); i++) {
            boundsBuilder.include(paths.get(i));
        }
        LatLngBounds latLngBounds = boundsBuilder.build();
        double x = latLngBounds.getNorthWest().distanceTo(latLngBounds.getNorthEast()) / 2;
        double y = latLngBounds.getNorthEast().distanceTo(latLngBounds.getSouthEast()) / 2;
        return latLngBounds.buffer(Math.max(x, y));
    }

    public View createDestinationPin(Context context, int duration) {
        // Inflated without a parent, so layout params from the layout's root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.view_balloon_destination, null);
        TextView tvHomeDestinationMapPin = view.findViewById(R.id.tvHomeDestinationMapPin);
        // Passing true makes a route under one minute read as 1 min instead of arrived.
        String text = getDestinationPinText(context, duration, true);
        tvHomeDestinationMapPin.setText(text);
        return view;
    }

    public View createTaxiLocationPin(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_balloon_taxi_location, null);
        TextView tvHomeTaxiLocationMapPin = view.findViewById(R.id.tvHomeTaxiLocationMapPin);
        tvHomeTaxiLocationMapPin.setText(text);
        return view;
    }

    public PathOverlay createPathOverlay(List<LatLng> paths) {
        PathOverlay pathOverlay = new PathOverlay();
        pathOverlay.setCoords(paths);
        // The colour is opaque ARGB; width 10 with zero outline draws a plain line, and map
        // symbols that collide with the path are hidden.
        pathOverlay.setColor(0xff07e372);
        pathOverlay.setWidth(10);
        pathOverlay.setOutlineWidth(0);
        pathOverlay.setHideCollidedSymbols(true);
        return pathOverlay;
    }
}
