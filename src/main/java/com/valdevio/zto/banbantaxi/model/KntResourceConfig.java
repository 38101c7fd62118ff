/*
 * Turns an optional JSON configuration string into display texts, point limits, status-check
 * intervals and a map setting. Each value is read once in the constructor and then exposed through
 * getters. Every key is optional: an absent, null or empty value leaves the field at its
 * initializer, which is null for texts and a fixed number for most numeric settings. Parsing runs
 * top to bottom inside one try block, so a JSONException partway through is logged and stops the
 * remaining reads. Later fields then keep their defaults, while earlier ones keep what was already
 * read.
 */
package com.valdevio.zto.banbantaxi.model;

import com.valdevio.zto.banbantaxi.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class KntResourceConfig {
    /**
     * Tag passed both to the debug log of the raw input and to the exception log in the
     * constructor.
     */
    private final String logTag = "KNTResources";

    /**
     * Numeric initializers such as this zoom level of 18 are what the getters return when the
     * input is null, empty, malformed or lacks the key.
     */
    private int homeMapZoomLevel = 18;
    /**
     * Text fields have no initializer, so their getters return null unless the matching key held a
     * non-empty string; callers must be ready for null.
     */
    private String homePointGuidePopupBody;
    private String menuAvailablePointGuidePopupBody;
    /**
     * The minimum and maximum are read separately with no check between them. For example, a
     * config with point_min_limit 12000 and no point_max_limit yields a minimum of 12000 and a
     * maximum of 10000.
     */
    private int pointMinLimit = 2000;
    private int pointMaxLimit = 10000;
    /**
     * Franchisee cancel texts come as a title and body pair, but each is read on its own, so one
     * can be set while the other stays null.
     */
    private String boardingCancelFranchiseePopupTitle;
    private String boardingCancelFranchiseePopupBody;
    private String taxiMatchErrorFranchiseeTitle;
    private String taxiMatchErrorFranchiseeBody;
    private String taxiMatchErrorBanbanTitle;
    private String taxiMatchErrorBanbanBody;
    private String taxiMatchErrorNormalTitle;
    private String taxiMatchErrorNormalBody;
    /**
     * Card management title and the two empty-state banners are independent keys; any subset may
     * be configured.
     */
    private String manageCardTitle;
    private String manageCardEmptyBanner01;
    private String manageCardEmptyBanner02;
    private String promotionMainBanner;
    private String promotionBodyDesc;
    /**
     * The with-point and without-point registration popups are four separate fields, so a caller
     * choosing one variant may get null even when the other variant was configured.
     */
    private String encourageRegistrationTitleWithPoint;
    private String encourageRegistrationBodyWithPoint;
    private String encourageRegistrationTitleWithoutPoint;
    private String encourageRegistrationBodyWithoutPoint;
    /**
     * The three status-check intervals share a default of 15000 and are overridden one by one, so
     * setting only one key changes only that interval.
     */
    private int matchingCheckInterval = 15000;
    private int boardingCheckInterval = 15000;
    private int waitingQueueCheckInterval = 15000;
    /**
     * Preference screen title, button label and image URL are optional and read independently of
     * each other.
     */
    private String preferenceTitle;
    private String preferenceBtnLabel;
    private String preferenceDescImageUrl;
    /**
     * Evaluation texts and images are graded best, good, bad and worst for messages and images,
     * but only good and bad for titles; each grade is a separate optional key.
     */
    private String evaluationResultTitleGood;
    private String evaluationResultTitleBad;
    private String evaluationResultMessageBest;
    private String evaluationResultMessageGood;
    private String evaluationResultMessageBad;
    private String evaluationResultMessageWorst;
    private String evaluationResultImageUrlBest;
    private String evaluationResultImageUrlGood;
    private String evaluationResultImageUrlBad;
    private String evaluationResultImageUrlWorst;
    private String evaluationResultImageBannerUrl;
    private String evaluationResultImageBannerDeepLink;
    /**
     * Has no initializer, so it stays 0 when the key is absent or the input is null, empty or not
     * valid JSON.
     */
    private int tmapPathSearchOption;

    /**
     * Never throws to the caller; any JSONException ends in the log and leaves a partly filled
     * object.
     */
    public KntResourceConfig(final String configString) {
        // Logs the raw input before any check, so even a null or empty string reaches the logger.
        Logger.logDebugMessage(logTag, configString);

        // Null or empty input returns at once, leaving every field at its initializer.
        if (configString == null || configString.equals("")) {
            return;
        }

        try {
            // Malformed JSON throws here, before any field is assigned, so the result matches the
            // empty-input case.
            JSONObject jsonObject = new JSONObject(configString);

            // These four numeric keys use has() rather than hasValue(). A JSON null or an empty
            // string under them still reaches getInt, which throws and skips every key read after
            // it.
            if (jsonObject.has("tmap_path_search_option")) {
                tmapPathSearchOption = jsonObject.getInt("tmap_path_search_option");
            }

            if (jsonObject.has("home_map_zoom_level")) {
                homeMapZoomLevel = jsonObject.getInt("home_map_zoom_level");
            }
            if (jsonObject.has("point_min_limit")) {
                pointMinLimit = jsonObject.getInt("point_min_limit");
            }
            if (jsonObject.has("point_max_limit")) {
                pointMaxLimit = jsonObject.getInt("point_max_limit");
            }
            if (hasValue(jsonObject, "promotion_desc")) {
                jsonObject.getString("promotion_desc");
            }
            // Text keys go through hasValue(), so a null or empty value is skipped and the field
            // stays null rather than becoming an empty string.
            if (hasValue(jsonObject, "home_point_guide_popup_body")) {
                homePointGuidePopupBody = jsonObject.getString("home_point_guide_popup_body");
            }
            if (hasValue(jsonObject, "menu_available_point_guide_popup_body")) {
                menuAvailablePointGuidePopupBody  = jsonObject.getString("menu_available_point_guide_popup_body");
            }
            if (hasValue(jsonObject, "boarding_cancel_franchisee_popup_title")) {
                boardingCancelFranchiseePopupTitle = jsonObject.getString("boarding_cancel_franchisee_popup_title");
            }
            if (hasValue(jsonObject, "boarding_cancel_franchisee_popup_body")) {
                boardingCancelFranchiseePopupBody = jsonObject.getString("boarding_cancel_franchisee_popup_body");
            }
            if (hasValue(jsonObject, "taxi_match_error_franchisee_title")) {
                taxiMatchErrorFranchiseeTitle = jsonObject.getString("taxi_match_error_franchisee_title");
            }
            if (hasValue(jsonObject, "taxi_match_error_franchisee_body")) {
                taxiMatchErrorFranchiseeBody = jsonObject.getString("taxi_match_error_franchisee_body");
            }
            if (hasValue(jsonObject, "taxi_match_error_banban_title")) {
                taxiMatchErrorBanbanTitle = jsonObject.getString("taxi_match_error_banban_title");
            }
            if (hasValue(jsonObject, "taxi_match_error_banban_body")) {
                taxiMatchErrorBanbanBody = jsonObject.getString("taxi_match_error_banban_body");
            }
            if (hasValue(jsonObject, "taxi_match_error_normal_title")) {
                taxiMatchErrorNormalTitle = jsonObject.getString("taxi_match_error_normal_title");
            }
            if (hasValue(jsonObject, "taxi_match_error_normal_body")) {
                taxiMatchErrorNormalBody = jsonObject.getString("taxi_match_error_normal_body");
            }
            if (hasValue(jsonObject, "assessment_popup_title_good")) {
                jsonObject.getString("assessment_popup_title_good");
            }
            if (hasValue(jsonObject, "assessment_popup_body_good")) {
                jsonObject.getString("assessment_popup_body_good");
            }
            if (hasValue(jsonObject, "assessment_popup_title_bad")) {
                jsonObject.getString("assessment_popup_title_bad");
            }
            if (hasValue(jsonObject, "assessment_popup_body_bad")) {
                jsonObject.getString("assessment_popup_body_bad");
            }
            if (hasValue(jsonObject, "assessment_popup_body_normal")) {
                jsonObject.getString("assessment_popup_body_normal");
            }
            // Assignments run in this fixed order. If an earlier getInt fails, none of the texts
            // from here down are read.
            if (hasValue(jsonObject, "manage_card_title")) {
                manageCardTitle = jsonObject.getString("manage_card_title");
            }
            if (hasValue(jsonObject, "manage_card_empty_banner01")) {
                manageCardEmptyBanner01 = jsonObject.getString("manage_card_empty_banner01");
            }
            if (hasValue(jsonObject, "manage_card_empty_banner02")) {
                manageCardEmptyBanner02 = jsonObject.getString("manage_card_empty_banner02");
            }
            if (hasValue(jsonObject, "promotion_main_banner")) {
                promotionMainBanner = jsonObject.getString("promotion_main_banner");
            }
            if (hasValue(jsonObject, "promotion_body_desc")) {
                promotionBodyDesc = jsonObject.getString("promotion_body_desc");
            }
            if (hasValue(jsonObject, "encourage_card_registration_popup_title_with_point")) {
                encourageRegistrationTitleWithPoint = jsonObject.getString("encourage_card_registration_popup_title_with_point");
            }
            if (hasValue(jsonObject, "encourage_card_registration_popup_body_with_point")) {
                encourageRegistrationBodyWithPoint = jsonObject.getString("encourage_card_registration_popup_body_with_point");
            }
            if (hasValue(jsonObject, "encourage_card_registration_popup_title_without_point")) {
                encourageRegistrationTitleWithoutPoint = jsonObject.getString("encourage_card_registration_popup_title_without_point");
            }
            if (hasValue(jsonObject, "encourage_card_registration_popup_body_without_point")) {
                encourageRegistrationBodyWithoutPoint = jsonObject.getString("encourage_card_registration_popup_body_without_point");
            }
            // Unlike the first numeric keys, the intervals are guarded by hasValue(), so null or
            // an empty string keeps 15000. Non-numeric text still makes getInt throw and ends
            // parsing.
            if (hasValue(jsonObject, "passenger_status_check_interval_at_matching")) {
                matchingCheckInterval = jsonObject.getInt("passenger_status_check_interval_at_matching");
            }
            if (hasValue(jsonObject, "passenger_status_check_interval_at_boarding")) {
                boardingCheckInterval = jsonObject.getInt("passenger_status_check_interval_at_boarding");
            }
            if (hasValue(jsonObject, "passenger_status_check_interval_at_waitingqueue")) {
                waitingQueueCheckInterval = jsonObject.getInt("passenger_status_check_interval_at_waitingqueue");
            }

            // Everything from here on is read only if the interval keys above parsed without
            // error.
            if (hasValue(jsonObject, "preference_title")) {
                preferenceTitle = jsonObject.getString("preference_title");
            }
            if (hasValue(jsonObject, "preference_btn_label")) {
                preferenceBtnLabel = jsonObject.getString("preference_btn_label");
            }
            if (hasValue(jsonObject, "preference_desc_image_url")) {
                preferenceDescImageUrl = jsonObject.getString("preference_desc_image_url");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_title_good")) {
                evaluationResultTitleGood = jsonObject.getString("evaluation_result_popup_title_good");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_title_bad")) {
                evaluationResultTitleBad = jsonObject.getString("evaluation_result_popup_title_bad");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_message_best")) {
                evaluationResultMessageBest = jsonObject.getString("evaluation_result_popup_message_best");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_message_good")) {
                evaluationResultMessageGood = jsonObject.getString("evaluation_result_popup_message_good");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_message_bad")) {
                evaluationResultMessageBad = jsonObject.getString("evaluation_result_popup_message_bad");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_message_worst")) {
                evaluationResultMessageWorst = jsonObject.getString("evaluation_result_popup_message_worst");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_image_url_best")) {
                evaluationResultImageUrlBest = jsonObject.getString("evaluation_result_popup_image_url_best");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_image_url_good")) {
                evaluationResultImageUrlGood = jsonObject.getString("evaluation_result_popup_image_url_good");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_image_url_bad")) {
                evaluationResultImageUrlBad = jsonObject.getString("evaluation_result_popup_image_url_bad");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_image_url_worst")) {
                evaluationResultImageUrlWorst = jsonObject.getString("evaluation_result_popup_image_url_worst");
            }
            // The banner URL and its deep link are read independently, so one can be present while
            // the other stays null.
            if (hasValue(jsonObject, "evaluation_result_popup_image_banner_url")) {
                evaluationResultImageBannerUrl = jsonObject.getString("evaluation_result_popup_image_banner_url");
            }
            if (hasValue(jsonObject, "evaluation_result_popup_image_banner_deep_link")) {
                evaluationResultImageBannerDeepLink = jsonObject.getString("evaluation_result_popup_image_banner_deep_link");
            }
        } catch (JSONException e) {
            // Logs the failure under the same tag. Fields assigned before the failing key keep
            // their new values, and the rest keep their initializers.
            Logger.logException(logTag, "KNTResources", e);
        }
    }

    /**
     * Returns true only when the key exists, its value is not JSON null and its string form is not
     * empty. For example, {"k":""} and {"k":null} both give false, while {"k":"x"} gives true.
     */
    private boolean hasValue(final JSONObject jsonObject, final String key) throws JSONException {
        return jsonObject.has(key) && !jsonObject.isNull(key) && !jsonObject.getString(key).equals("");
    }

    /**
     * Returns 15000 unless passenger_status_check_interval_at_waitingqueue held a usable value.
     * The value is not checked for sign or size.
     */
    public final int getWaitingQueueCheckInterval() {
        return waitingQueueCheckInterval;
    }

    /**
     * Defaults to 10000. It can be lower than getPointMinLimit(), because the two are never
     * compared.
     */
    public final int getPointMaxLimit() {
        return pointMaxLimit;
    }

    /**
     * Defaults to 2000 and comes from point_min_limit only when that key parsed without error.
     */
    public final int getPointMinLimit() {
        return pointMinLimit;
    }

    /**
     * Null unless preference_btn_label held non-empty text.
     */
    public final String getPreferenceBtnLabel() {
        return preferenceBtnLabel;
    }

    public final String getPreferenceDescImageUrl() {
        return preferenceDescImageUrl;
    }

    public final String getPreferenceTitle() {
        return preferenceTitle;
    }

    public final String getPromotionBodyDesc() {
        return promotionBodyDesc;
    }

    public final String getPromotionMainBanner() {
        return promotionMainBanner;
    }

    public final String getTaxiMatchErrorBanbanBody() {
        return taxiMatchErrorBanbanBody;
    }

    public final String getTaxiMatchErrorBanbanTitle() {
        return taxiMatchErrorBanbanTitle;
    }

    public final String getTaxiMatchErrorFranchiseeBody() {
        return taxiMatchErrorFranchiseeBody;
    }

    public final String getTaxiMatchErrorFranchiseeTitle() {
        return taxiMatchErrorFranchiseeTitle;
    }

    public final String getTaxiMatchErrorNormalBody() {
        return taxiMatchErrorNormalBody;
    }

    public final String getTaxiMatchErrorNormalTitle() {
        return taxiMatchErrorNormalTitle;
    }

    /**
     * Returns 0 when tmap_path_search_option was absent or the input was unusable. It is the first
     * key read, so a bad value here stops every later key from being read.
     */
    public final int getTmapPathSearchOption() {
        return tmapPathSearchOption;
    }

    public final String getBoardingCancelFranchiseePopupBody() {
        return boardingCancelFranchiseePopupBody;
    }

    public final String getBoardingCancelFranchiseePopupTitle() {
        return boardingCancelFranchiseePopupTitle;
    }

    /**
     * Null unless the matching with-point body key held non-empty text; see the field comment on
     * the variant pairs.
     */
    public final String getEncourageRegistrationBodyWithPoint() {
        return encourageRegistrationBodyWithPoint;
    }

    public final String getEncourageRegistrationBodyWithoutPoint() {
        return encourageRegistrationBodyWithoutPoint;
    }

    public final String getEncourageRegistrationTitleWithPoint() {
        return encourageRegistrationTitleWithPoint;
    }

    public final String getEncourageRegistrationTitleWithoutPoint() {
        return encourageRegistrationTitleWithoutPoint;
    }

    /**
     * Null when no deep link was configured, even if getEvaluationResultImageBannerUrl() returns a
     * URL.
     */
    public final String getEvaluationResultImageBannerDeepLink() {
        return evaluationResultImageBannerDeepLink;
    }

    public final String getEvaluationResultImageBannerUrl() {
        return evaluationResultImageBannerUrl;
    }

    public final String getEvaluationResultImageUrlBad() {
        return evaluationResultImageUrlBad;
    }

    public final String getEvaluationResultImageUrlBest() {
        return evaluationResultImageUrlBest;
    }

    public final String getEvaluationResultImageUrlGood() {
        return evaluationResultImageUrlGood;
    }

    public final String getEvaluationResultImageUrlWorst() {
        return evaluationResultImageUrlWorst;
    }

    public final String getEvaluationResultMessageBad() {
        return evaluationResultMessageBad;
    }

    public final String getEvaluationResultMessageBest() {
        return evaluationResultMessageBest;
    }

    public final String getEvaluationResultMessageGood() {
        return evaluationResultMessageGood;
    }

    public final String getEvaluationResultMessageWorst() {
        return evaluationResultMessageWorst;
    }

    public final String getEvaluationResultTitleBad() {
        return evaluationResultTitleBad;
    }

    public final String getEvaluationResultTitleGood() {
        return evaluationResultTitleGood;
    }

    /**
     * Defaults to 18. Any value from home_map_zoom_level is returned as read, with no range check.
     */
    public final int getHomeMapZoomLevel() {
        return homeMapZoomLevel;
    }

    /**
     * Null unless home_point_guide_popup_body held non-empty text.
     */
    public final String getHomePointGuidePopupBody() {
        return homePointGuidePopupBody;
    }

    public final String getManageCardEmptyBanner01() {
        return manageCardEmptyBanner01;
    }

    public final String getManageCardEmptyBanner02() {
        return manageCardEmptyBanner02;
    }

    public final String getManageCardTitle() {
        return manageCardTitle;
    }

    /**
     * Null unless menu_available_point_guide_popup_body held non-empty text.
     */
    public final String getMenuAvailablePointGuidePopupBody() {
        return menuAvailablePointGuidePopupBody;
    }

    /**
     * Returns 15000 unless passenger_status_check_interval_at_boarding held a usable value.
     */
    public final int getBoardingCheckInterval() {
        return boardingCheckInterval;
    }

    /**
     * Returns 15000 unless passenger_status_check_interval_at_matching held a usable value.
     */
    public final int getMatchingCheckInterval() {
        return matchingCheckInterval;
    }
}
