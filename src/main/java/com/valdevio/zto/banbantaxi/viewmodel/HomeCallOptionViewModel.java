/*
 * Requests ride options for the current route's departure and destination, both taken from a
 * PaymentViewModel. It builds a RideOption for each entry, with bundled button images, and stores
 * them in one shared static list. A flag records whether the raw response differs from the
 * previous successful one. Callers use getInstance for the shared instance, and results reach them
 * through ResultCallback.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.RideOption;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCallOptionViewModel extends ViewModel {
    private static HomeCallOptionViewModel instance;
    /**
     * Static, yet reassigned by each constructor call. getOptions returns this same object, so
     * holders see each refill.
     */
    private static ArrayList<RideOption> options;
    /**
     * False until the first successful response, which always sets it true because lastResponse
     * starts null.
     */
    private boolean changed = false;
    /**
     * Holds the re-serialized text of the last response that differed from its predecessor; equal
     * responses leave it untouched.
     */
    private String lastResponse;

    public HomeCallOptionViewModel() {
        this.options = new ArrayList<>();
    }

    public static synchronized HomeCallOptionViewModel getInstance() {
        if (instance == null) {
            instance = new HomeCallOptionViewModel();
        }
        return instance;
    }

    public ArrayList<RideOption> getOptions() { return options; }

    public boolean isChanged() { return changed; }

    /**
     * Starting point and destination must be non-null. Any exception while building the request,
     * including a NullPointerException, is only logged, and the listener is not called.
     */
    public void fetchHomeCallOptions(final Activity activity, final ResultCallback listener, PaymentViewModel paymentViewModel) {
        try {
            JSONObject departure = new JSONObject();
            departure.put("latitude", paymentViewModel.getStartingPoint().getLatitude());
            departure.put("longitude", paymentViewModel.getStartingPoint().getLongitude());
            // The point's address is sent as "poi", extra as "bizName" and memo as "address". Null
            // values are left out and others are trimmed, so " Main St " becomes "Main St".
            if (paymentViewModel.getStartingPoint().getAddress() != null) {
                departure.put("poi", paymentViewModel.getStartingPoint().getAddress().trim());
            }
            if (paymentViewModel.getStartingPoint().getExtra() != null) {
                departure.put("bizName", paymentViewModel.getStartingPoint().getExtra().trim());
            }
            if (paymentViewModel.getStartingPoint().getMemo() != null) {
                departure.put("address", paymentViewModel.getStartingPoint().getMemo().trim());
            }

            JSONObject destination = new JSONObject();
            destination.put("latitude", paymentViewModel.getDestination().getLatitude());
            destination.put("longitude", paymentViewModel.getDestination().getLongitude());
            if (paymentViewModel.getDestination().getAddress() != null) {
                destination.put("poi", paymentViewModel.getDestination().getAddress().trim());
            }
            if (paymentViewModel.getDestination().getExtra() != null) {
                destination.put("bizName", paymentViewModel.getDestination().getExtra().trim());
            }
            if (paymentViewModel.getDestination().getMemo() != null) {
                destination.put("address", paymentViewModel.getDestination().getMemo().trim());
            }

            JSONObject coordinate = new JSONObject();
            coordinate.put("departure", departure);
            coordinate.put("destination", destination);

            // Options are collected apart from the shared list, so the shared list keeps its old
            // contents until parsing finishes.
            final ArrayList<RideOption> newOptions = new ArrayList<>();
            ApiClient.getInstance().post(ApiUrls.GET_HOME_CALL_OPTION, 30012, coordinate.toString(), new ApiListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // 변경 감지
                        JSONArray responseArray = new JSONArray(response);
                        // The two texts are compared after re-serializing, so the same content in
                        // the same order counts as unchanged. The flag is set before the options
                        // are built.
                        if (lastResponse != null && lastResponse.equals(responseArray.toString())) {
                            changed = false;
                        } else {
                            lastResponse = responseArray.toString();
                            changed = true;
                        }

                        // 호출옵션 조립
                        for(int i = 0; i < responseArray.length(); i++) {
                            JSONObject option = responseArray.getJSONObject(i);
                            // A malformed option is logged and skipped while the others are kept.
                            // Three options with one bad entry leave two stored.
                            try {
                                RideOption rideOption = new RideOption(option);
                                // A requiredCount of 2 gives each option both its normal and its
                                // selected image.
                                applyOptionImages(activity, rideOption, rideOption.getCallOption(), 2);
                                newOptions.add(rideOption);
                            } catch (Exception e) {
                                Logger.logDebugMessage("HomeCallOptionVM", "getHomeCallOption.JSONException" + e.getMessage());
                            }
                        }

                        options.clear();
                        options.addAll(newOptions);
                        listener.onSuccess();
                    } catch (JSONException e) {
                        listener.onError(
                                30012,
                                1000,
                                activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }
                }

                @Override
                public void onError(int serviceCode, int errorCode, String message, String title) {
                    Logger.logWithPosition("HomeCallOptionVM", "getHomeCallOption", serviceCode, errorCode, message, title);
                    listener.onError(serviceCode, errorCode, message, title);
                }
            }, activity);
        } catch (Exception e) {
            Logger.logException("HomeCallOptionVM", "getHomeCallOption", e);
        }
    }

    /**
     * EE_SHARE and FRANCHISEE get their own images, and every other type gets the basic pair. A
     * null type makes the switch throw NullPointerException; during a fetch, that skips the
     * option.
     */
    public void applyOptionImages(Activity activity, RideOption rideOption, ServiceType type, int requiredCount) {
        Bitmap btn = null;
        Bitmap btnSelected = null;
        switch (type) {
            case EE_SHARE: {
                btn = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_banban_deselected)).getBitmap();
                btnSelected = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_banban_selected)).getBitmap();
                break;
            }
            case FRANCHISEE: {
                btn = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_franchisee_deselected)).getBitmap();
                btnSelected = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_franchisee_selected)).getBitmap();
                break;
            }
            default: {
                btn = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_basic_deselected)).getBitmap();
                btnSelected = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.img_call_option_basic_selected)).getBitmap();
                break;
            }
        }

        // 0: normal image only, 1: selected image only, otherwise both
        if (requiredCount == 0) {
            rideOption.setImage(btn);
        } else {
            // Images not set here keep whatever the RideOption already held.
            if (requiredCount != 1) {
                rideOption.setImage(btn);
            }
            rideOption.setSelectedImage(btnSelected);
        }
    }

}
