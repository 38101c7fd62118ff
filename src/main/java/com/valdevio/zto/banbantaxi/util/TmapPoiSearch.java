/*
 * Looks up points of interest near a coordinate by keyword, through the app server's tmap pois
 * endpoint. It builds a GET URL with WGS84 coordinates, the result count, the app key and the
 * UTF-8 encoded keyword, and sends it with ApiClient under request code 120002. A successful reply
 * is parsed from searchPoiInfo.pois.poi into PoiItem objects that are passed to the callback. Any
 * parse or request-building error is reported as error 120002 with the generic unknown-error
 * message.
 */
package com.valdevio.zto.banbantaxi.util;

import android.app.Activity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import geo.coord.GeoPoint;
import geo.coord.PoiItem;

public class TmapPoiSearch {

    public void searchPois(Activity activity, String searchKeyword, GeoPoint geoPoint, int mapsize, ListCallback callback) {

        // mapsize is passed straight through as the count query parameter.
        int count = mapsize;
        StringBuilder serverRequestUrl = new StringBuilder();

        try {
            // Only the keyword is URL-encoded; the coordinates and app key are appended as they
            // are.
            serverRequestUrl
                    .append(ApiUrls.SERVER + "/tmap/")
                    .append("pois?version=1&")
                    .append("reqCoordType=WGS84GEO&")
                    .append("resCoordType=WGS84GEO&")
                    .append("centerLat=").append(geoPoint.getLatitude()).append("&")
                    .append("centerLon=").append(geoPoint.getLongitude()).append("&")
                    .append("searchtypCd=A&")
                    .append("radius=").append(0).append("&")
                    .append("count=").append(count)
                    .append("&appKey=").append(ApiUrls.getAppKey())
                    .append("&searchKeyword=").append(URLEncoder.encode(searchKeyword, "UTF-8"));

            // The activity is handed to ApiClient together with the listener, which forwards every
            // result to the callback.
            ApiClient.getInstance().get(serverRequestUrl.toString(), 120002, new ApiListener() {
                @Override
                public void onError(int errorType, int retCode, String message, String retData) {
                    // Request errors are forwarded unchanged, keeping the client's own error type
                    // and code.
                    callback.onError(errorType, retCode, message, retData);
                }

                @Override
                public void onSuccess(String result) {

                    try {
                        Logger.logDebugMessage("TmapUtil", "tmapPOISearch \n" + result);
                        ArrayList<PoiItem> poiItemArrayList = new ArrayList<>();

                        // Any missing level of searchPoiInfo.pois.poi throws JSONException and
                        // ends in the catch below.
                        JSONObject Object = new JSONObject(result);
                        JSONObject searchPoiInfo = Object.getJSONObject("searchPoiInfo");
                        JSONObject pois = searchPoiInfo.getJSONObject("pois");
                        JSONArray poiList = pois.getJSONArray("poi");

                        for (int i = 0; i < poiList.length(); i++) {
                            JSONObject poi = poiList.getJSONObject(i);
                            PoiItem poiItem = new PoiItem();
                            poiItem.id = poi.getString("id");
                            poiItem.name = poi.getString("name");
                            // fields that are not kept are still read, so a missing one fails the parse
                            poi.getString("telNo");
                            poiItem.frontLat = poi.getString("frontLat");
                            poiItem.frontLon = poi.getString("frontLon");
                            poiItem.noorLat = poi.getString("noorLat");
                            poiItem.noorLon = poi.getString("noorLon");
                            poiItem.upperAddrName = poi.getString("upperAddrName");
                            poiItem.middleAddrName = poi.getString("middleAddrName");
                            poiItem.lowerAddrName = poi.getString("lowerAddrName");
                            poiItem.detailAddrName = poi.getString("detailAddrName");
                            // When mlClass is "2", the marker "산" is put in front of the lot
                            // number; any other value keeps firstNo unchanged.
                            poiItem.firstNo = poi.getString("mlClass").equals("2") ? "산" + poi.getString("firstNo") : poi.getString("firstNo"); // 지번주소일 경우 번지
                            poiItem.secondNo = poi.getString("secondNo"); // 지번주소일 경우 호수
                            poi.getString("roadName"); // 도로명
                            poi.getString("upperBizName");
                            poi.getString("middleBizName");
                            poiItem.lowerBizName = poi.getString("lowerBizName");

                            poi.getString("rpFlag");
                            poi.getString("parkFlag");
                            poi.getString("detailInfoFlag");
                            poi.getString("desc");
                            poi.getString("radius");

                            poiItemArrayList.add(poiItem);

                        }
                        // The list is in the same order as the poi array, and an empty array gives
                        // an empty list.
                        callback.onSuccess(poiItemArrayList);

                    } catch (Exception ex) {
                        // One bad poi fails the whole reply, so no partial list is delivered.
                        callback.onError(120002, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }
                }
            }, activity);

        } catch (Exception ex) {
            // Catches failures while building the URL, such as a null geoPoint or keyword, so the
            // callback still gets an error.
            callback.onError(120002, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
        }



    }
}
