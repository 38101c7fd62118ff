/*
 * Loads the assessment items for one ride, identified by callHistoryId, together with the driver's
 * id and name. It lets the screen set the score, comment and flags, then posts everything back.
 * setCallHistoryId must be called before fetchDriverAssessment or postDriverAssessment, or both
 * use the initial -1. A fetch replaces the items inside the one final list, and the check methods
 * and the post read that same list. Results reach the caller through ResultCallback.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.PreferenceItem;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EvaluationViewModel extends ViewModel {
    private long callHistoryId;
    private String driverName;
    private int score;
    private String comment;
    private long driverId;
    private final ArrayList<PreferenceItem> assessments;
    private boolean notMeetAgain;

    /**
     * callHistoryId stays -1 until set. The score starts at 100, the top of the range that
     * postDriverAssessment clamps to.
     */
    public EvaluationViewModel() {
        this.callHistoryId = -1L;
        this.score = 100;
        this.assessments = new ArrayList();
    }

    public final void fetchDriverAssessment(final Activity activity, final ResultCallback listener) {
        String API_GET_DRIVER_ASSESSMENT_V4 = ApiUrls.API_GET_DRIVER_ASSESSMENT_V4;
        // Copying a one-element array yields that same single element, so callHistoryId is the
        // only format argument; an id of 42 builds the URL from 42.
        String getDriverAssessmentUrl = String.format(API_GET_DRIVER_ASSESSMENT_V4, Arrays.copyOf(new Object[]{this.callHistoryId}, 1));

        ApiListener apiListener = new ApiListener() {
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Each optional key overwrites its field only when present and not null;
                    // otherwise the value from an earlier fetch stays.
                    if (responseObject.has("driverId") && !responseObject.isNull("driverId")) {
                        EvaluationViewModel.this.driverId = responseObject.getLong("driverId");
                    }

                    if (responseObject.has("driverName") && !responseObject.isNull("driverName")) {
                        EvaluationViewModel.this.driverName = responseObject.getString("driverName");
                    }

                    if (responseObject.has("assessmentCount") && !responseObject.isNull("assessmentCount")) {
                        // Both setters called here have empty bodies, so the count and total score
                        // are read but not kept.
                        EvaluationViewModel.this.setAssessmentCount(responseObject.getInt("assessmentCount"));
                    }

                    if (responseObject.has("assessmentTotalScore") && !responseObject.isNull("assessmentTotalScore")) {
                        EvaluationViewModel.this.setAssessmentTotalScore(responseObject.getInt("assessmentTotalScore"));
                    }

                    // "assessments" is required. If it is missing, a JSONException goes to onError
                    // with 30017 and 1000, and the old items are kept, although driverId and
                    // driverName may already be updated.
                    JSONArray evaluations = responseObject.getJSONArray("assessments");
                    ArrayList<PreferenceItem> dataSet = new ArrayList();

                    for(int index = 0; index < evaluations.length(); ++index) {
                        JSONObject evaluationObject = evaluations.getJSONObject(index);
                        dataSet.add(new PreferenceItem(evaluationObject));
                    }

                    // The list is refilled in place, after the whole array has parsed, so
                    // references obtained earlier from getAssessments stay current.
                    EvaluationViewModel.this.getAssessments().clear();
                    EvaluationViewModel.this.getAssessments().addAll(dataSet);
                    listener.onSuccess();
                } catch (JSONException e) {
                    Logger.logException("EvaluationVM", "getDriverAssessment", e);
                    listener.onError(30017, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), (String)null);
                }
            }

            public void onError(int serviceCode, int errorCode, String message, String title) {
                Logger.logWithPosition("EvaluationVM", "getDriverAssessment", serviceCode, errorCode, message, title);
                listener.onError(serviceCode, errorCode, message, title);
            }
        };
        ApiClient.getInstance().get(getDriverAssessmentUrl, 30017, apiListener, activity);

    }

    public final ArrayList<PreferenceItem> getAssessments() {
        return this.assessments;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Returns true for an empty list. Any unchecked item makes the result false, and the loop
     * still visits every item.
     */
    public final boolean isAllChecked() {
        boolean checked = true;

        for (PreferenceItem item : this.assessments) {
            if (!item.isChecked()) {
                checked = false;
            }
        }

        return checked;
    }

    /**
     * Only items whose isPreferred is true must be checked; isRequired is not consulted. An empty
     * list returns true.
     */
    public final boolean isAllRequiredChecked() {
        boolean checked = true;

        for (PreferenceItem item : this.assessments) {
            if (!item.isChecked() && item.isPreferred()) {
                checked = false;
            }
        }

        return checked;
    }

    public final boolean isNotMeetAgain() {
        return this.notMeetAgain;
    }

    /**
     * Sends the current score within 0..100, flags, comment and every item's state.
     */
    public final void postDriverAssessment(final Activity activity, final ResultCallback listener) {
        try {
            JSONObject assess = new JSONObject();
            assess.put("callHistoryId", this.callHistoryId);
            // A score of 130 is sent as 100 and -5 is sent as 0. The stored score itself is not
            // changed.
            assess.put("assessmentScore", Math.max(0, Math.min(100, this.score)));
            assess.put("notMeetAgain", this.notMeetAgain);
            // org.json's put removes the key for a null value, so an unset comment is left out of
            // the body.
            assess.put("comment", this.comment);

            JSONArray assessArray = new JSONArray();
            int assessItemCount = assessments.size();
            // Each item's full state is sent, whether or not it is checked.
            for(int i = 0; i < assessItemCount; i++) {
                JSONObject assessObject = new JSONObject();
                assessObject.put("id", assessments.get(i).getId());
                assessObject.put("type", assessments.get(i).getType());
                assessObject.put("label", assessments.get(i).getLabel());
                assessObject.put("absoluteScore", assessments.get(i).getAbsoluteScore());
                assessObject.put("checked", assessments.get(i).isChecked());
                assessObject.put("preferred", assessments.get(i).isPreferred());
                assessObject.put("required", assessments.get(i).isRequired());
                assessArray.put(assessObject);
            }

            assess.put("assessments", assessArray);

            ApiClient.getInstance().post(ApiUrls.POST_DRIVER_ASSESSMENT, 30010, assess.toString(), new PostAssessmentCallback(listener), activity);
        } catch (Exception e) {
            Logger.logException("EvaluationVM", "postDriverAssessment", e);
        }
    }

    public final void setCallHistoryId(long callHistoryId) {
        this.callHistoryId = callHistoryId;
    }

    /**
     * Stores any int as given; clamping happens only when the score is posted.
     */
    public final void setScore(int score) {
        this.score = score;
    }

    /**
     * Ignores its argument, so the value parsed in fetchDriverAssessment is discarded.
     */
    public final void setAssessmentTotalScore(int assessmentTotalScore) {
    }

    /**
     * Ignores its argument as well.
     */
    public final void setAssessmentCount(int assessmentCount) {
    }

    public final void setNotMeetAgain(boolean notMeetAgain) {
        this.notMeetAgain = notMeetAgain;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

}
