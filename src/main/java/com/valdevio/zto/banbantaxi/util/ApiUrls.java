/*
 * Holds every server endpoint of the app as a static string. The base address is read once from
 * the banban.server system property when the class loads, and each URL appends a path to it.
 * Constants containing %d or %s are format templates whose arguments go in the order the
 * specifiers appear. Many names are aliases holding the same string as another constant, so
 * editing one path changes every alias. Pages shown in web views share the /web/ prefix.
 */
package com.valdevio.zto.banbantaxi.util;

/**
 * 서버 주소와 빌드 설정. Every URL is built from one setting, the system property "banban.server".
 */
public class ApiUrls {

    /**
     * Must stay the first field. Static fields are initialised in textual order, and a forward
     * reference to it by simple name from a later initialiser does not compile. A change to the
     * property after the class has loaded is not seen.
     */
    public static final String SERVER = System.getProperty("banban.server", "http://127.0.0.1:18080");

    /**
     * Fixed build flags, unlike SERVER and the map key, which come from properties; isDebug
     * follows isDev.
     */
    public static final boolean isDev = true;
    public static final boolean isDebug = isDev;
    public static final boolean DEBUG_MODE = false;
    public static final boolean analyticsEnabled = false;
    public static final boolean playServicesRequired = false;

    /** Map-data REST app key: a plain config value, empty unless set. */
    public static String getAppKey() {
        // Read on every call, so a property set later still takes effect; a caller gets the empty
        // default when it is unset.
        return System.getProperty("banban.mapAppKey", "");
    }

    // app
    public static final String SERVER_STATES_URL = SERVER + "/app/server-state";
    public static final String serverStateUrl = SERVER_STATES_URL;
    public static final String APP_VERSION_URL = SERVER + "/app/version";
    public static final String appVersionUrl = APP_VERSION_URL;
    public static final String resourcesVersionUrl = SERVER + "/app/resources/version";
    /**
     * The bare base address, with no path.
     */
    public static final String kntResourcesUrl = SERVER;

    // passenger, device, push
    public static final String PASSENGER_INFO_URL = SERVER + "/passengers/%d";
    /**
     * Same template as PASSENGER_INFO_URL; formatted with passenger id 7 it gives the base
     * followed by /passengers/7.
     */
    public static final String PASSENGER_INFO = PASSENGER_INFO_URL;
    public static final String TERMS_STATES_URL = SERVER + "/passengers/%d/terms-state";
    public static final String TERMS_STATE = TERMS_STATES_URL;
    public static final String PASSENGER_AGREEMENT = SERVER + "/passengers/%d/agreement";
    public static final String agreementUrl = PASSENGER_AGREEMENT;
    /**
     * Three names, PASSENGER_AGREEMENT, agreementUrl and USER_AGREEMENT_URL, hold one string.
     */
    public static final String USER_AGREEMENT_URL = PASSENGER_AGREEMENT;
    public static final String DEVICE = SERVER + "/devices";
    public static final String FCM_TOKEN = SERVER + "/push-tokens";
    public static final String pushAckUrl = SERVER + "/push-acks";

    // sign-up
    public static final String PHONE_VERIFY_STEP01 = SERVER + "/phone-verifications/request";
    public static final String PHONE_VERIFY_STEP02 = SERVER + "/phone-verifications/confirm";
    public static final String PASSENGER_CREATE = SERVER + "/passengers";
    public static final String promotionCodeUrl = SERVER + "/promotion-codes";

    // preferences, settings
    public static final String PREFERENCES = SERVER + "/passengers/%d/preferences";
    public static final String POST_PREFERENCES = SERVER + "/preferences";
    public static final String USER_SETTING_URL = SERVER + "/passengers/%d/settings";
    /**
     * Matching settings use the same per-passenger settings path.
     */
    public static final String MATCHING_SETTING_URL = USER_SETTING_URL;

    // cards
    public static final String GET_CREDIT_CARDS = SERVER + "/passengers/%d/cards";
    public static final String CREDIT_CARDS = SERVER + "/cards";
    public static final String DELETE_CREDIT_CARD = SERVER + "/cards/%d";
    /**
     * Updating and deleting a card share the /cards/{id} template.
     */
    public static final String PUT_CREDIT_CARD = DELETE_CREDIT_CARD;

    // points
    public static final String POINT_INFO = SERVER + "/passengers/%d/points";
    public static final String FREE_POINT_MENUS = SERVER + "/passengers/%d/point-menus";
    /**
     * The %s follows size=20 with nothing between, so any extra query part passed there needs its
     * own leading '&'; an empty string leaves just size=20.
     */
    public static final String POINT_HISTORY = SERVER + "/passengers/%d/point-history?size=20%s";

    // call, matching, waiting queue
    public static final String GET_HOME_CALL_OPTION = SERVER + "/call-options";
    public static final String AWAITERS = SERVER + "/awaiters";
    public static final String AWAITERS_URL = SERVER + "/awaiters/%d";
    /**
     * The same /awaiters/{id} string as AWAITERS_URL.
     */
    public static final String DELETE_AWAITERS_URL = AWAITERS_URL;
    public static final String AWAITER_STATUS_URL = SERVER + "/awaiters/%d/status";
    public static final String LATEST_CALL_OPTION_URL = SERVER + "/passengers/%d/latest-call-option";
    public static final String MATCHED_ROUTE_URL = SERVER + "/passengers/%d/matched-route";
    public static final String DELETE_MATCHING_URL = SERVER + "/passengers/%d/matching";
    public static final String BLAMES_URL = SERVER + "/blames";
    public static final String waitingQueueUrl = SERVER + "/passengers/%d/waiting-queue";
    public static final String extendMatchingUrl = SERVER + "/passengers/%d/waiting-queue/extension";
    public static final String passengerMatchingUrl = SERVER + "/passengers/%d/waiting-queue/matching";
    /**
     * Longitude comes before latitude here, so format arguments must go in that order.
     */
    public static final String nearbyCallsUrl = SERVER + "/calls-nearby?lon=%s&lat=%s";

    // driver, assessment
    public static final String MATCHED_DRIVER_URL = SERVER + "/passengers/%d/matched-driver";
    public static final String driverLocationsUrl = SERVER + "/drivers/%d/location";
    public static final String DRIVER_IMAGE_URL = SERVER + "/drivers/%d/photo";
    public static final String API_GET_DRIVER_ASSESSMENT_V4 = SERVER + "/calls/%d/assessment";
    public static final String POST_DRIVER_ASSESSMENT = SERVER + "/assessments";

    // usage records, receipts, campaigns
    public static final String USAGE_RECORDS = SERVER + "/passengers/%d/usage-records?page=%d";
    /**
     * USAGE_RECORDS takes the passenger and then the page number; this one takes the passenger and
     * then the record id.
     */
    public static final String DELETE_USAGE_RECORDS = SERVER + "/passengers/%d/usage-records/%d";
    public static final String RECENT_USAGE_RECORDS = SERVER + "/passengers/%d/usage-records/recent";
    /**
     * A recent receipt is fetched from the same recent-usage path.
     */
    public static final String RECENT_RECEIPT = RECENT_USAGE_RECORDS;
    public static final String RECEIPT_BY_CALL_ID = SERVER + "/calls/%d/usage-record";
    public static final String CAMPAIGNS_URL = SERVER + "/passengers/%d/campaigns";

    // web pages
    private static final String WEB = SERVER + "/web/";
    public static final String registerPayMethodUrl = WEB + "register-pay-method";
    public static final String BANBAN_TAXI_INFO = WEB + "taxi-info";
    public static final String NOTICE_URL = WEB + "notice";
    public static final String noticeUrl = NOTICE_URL;
    public static final String REFERRAL_URL = WEB + "invite";
    public static final String inviteUrl = REFERRAL_URL;
    public static final String FAQ_URL = WEB + "faq";
    public static final String PERSONAL_INFO_URL = WEB + "terms/personal-info";
    public static final String personalInfoTermsUrl = PERSONAL_INFO_URL;
    public static final String LOCATION_URL = WEB + "terms/location";
    public static final String locationTermsUrl = LOCATION_URL;
    public static final String TOS_URL = WEB + "terms/service";
    public static final String banbantaxiTermsUrl = TOS_URL;
    public static final String OPEN_SOURCE_LICENSE_URL = WEB + "open-source-licenses";
    public static final String sandboxNotiUrl = WEB + "terms/sandbox";
    public static final String thirdPartyTermsUrl = WEB + "terms/third-party";
    public static final String eventTermsUrl = WEB + "terms/event";
    public static final String TOS_VERIFICATION = WEB + "terms/verification";
    public static final String TOS_IDENTIFICATION = WEB + "terms/identification";
    public static final String TOS_PERSONAL_INFO = WEB + "terms/verification-personal-info";
    public static final String TOS_CARRIER = WEB + "terms/carrier";
    public static final String TOS_THIRD_PARTY = WEB + "terms/verification-third-party";
}
