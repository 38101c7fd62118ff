package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static standin.server.StandInServer.ApiError;
import static standin.server.StandInServer.Req;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.put;
import static standin.server.StandInServer.route;

/** Stand-in for the app's own backend: in-memory state per passenger and the replies computed from it. */
final class Backend {

    static final class Passenger {
        long id;
        String key, phone, name, birth, gender, state = "ACTIVE", inviteCode, device, token;
        JSONObject agreement = new JSONObject();
        boolean homo, usedInvite;
        int invites;
        Map<String, Boolean> prefs = new LinkedHashMap<>();
        List<JSONObject> cards = new ArrayList<>(), points = new ArrayList<>(), records = new ArrayList<>();
        List<String> usedCodes = new ArrayList<>();
        Call call;
        String lastOption = "NONE";
    }

    static final class Call {
        long id, matchingId;
        Passenger p;
        JSONObject req;
        String option, status = "REGISTERED";
        long cardId, registered = System.currentTimeMillis(), deadline, started;
        boolean extended, blamed;
        Call mate;
        Driver driver;

        double lat(String end) {
            return req.optDouble(end + "Lat");
        }

        double lon(String end) {
            return req.optDouble(end + "Lon");
        }

        double meters() {
            return MapServices.roadMeters(lat("start"), lon("start"), lat("end"), lon("end"));
        }
    }

    static final class Driver {
        long id;
        String name, phone, car, plate;
        double lat, lon;
        List<Integer> scores = new ArrayList<>();
    }

    private static final List<String> ACTIVE = Arrays.asList("REGISTERED", "MATE_MATCHED", "TAXI_MATCHED", "RUNNING");
    private static final String[] NAMES = {"김하늘", "이도윤", "박서진", "최민재", "정다온"};
    private static final String[] CARS = {"중형 세단", "전기 택시", "대형 세단"};
    private static final String[][] PREFS = {{"NO_SMOKING", "금연 차량", "true"}, {"QUIET", "조용히 가고 싶어요", "false"},
            {"SAFE_DRIVING", "안전 운전", "false"}, {"COOL", "시원하게 가고 싶어요", "false"}};
    private static final Object[][] ASSESSMENTS = {{1L, "KIND", "친절해요", 10, true}, {2L, "CLEAN", "차가 깨끗해요", 10, true},
            {3L, "SAFE", "안전하게 운전해요", 10, true}, {4L, "RUDE", "불친절해요", -30, false},
            {5L, "DETOUR", "길을 돌아갔어요", -30, false}, {6L, "SMELL", "차 안에 냄새가 나요", -20, false}};

    final Map<Long, Passenger> passengers = new HashMap<>();
    final Map<String, JSONObject> verifications = new HashMap<>();
    final Map<Long, Driver> drivers = new HashMap<>();
    final Map<Long, JSONObject> assessments = new HashMap<>();
    final Map<String, Integer> promotions = new HashMap<>(Map.of("WELCOME", 2000));
    final List<JSONObject> campaigns = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    String serverState = "RUNNING", serverDescription = "", minVersion = "0.0.0", lastCode;
    boolean prefsOffered = true;
    long seq = 1000;

    private static Backend b() {
        return StandInServer.backend;
    }

    static void routes() {
        route("GET", "/app/server-state", r -> json("status", b().serverState, "appId", "BANBAN:PASSENGER:GLOBAL:ANDROID", "description", b().serverDescription));
        route("GET", "/app/version", r -> json("minVersion", b().minVersion));
        route("GET", "/app/resources/version", r -> json("version", "1.0.0", "url", "/app/resources/1.0.0.json"));
        route("GET", "/app/resources/1\\.0\\.0\\.json", r -> json("home_map_zoom_level", 17, "point_min_limit", 2000, "point_max_limit", 10000,
                "passenger_status_check_interval_at_matching", 5000, "passenger_status_check_interval_at_waitingqueue", 5000,
                "taxi_match_error_normal_title", "택시를 찾지 못했어요", "taxi_match_error_normal_body", "잠시 후 다시 호출해 주세요.",
                "taxi_match_error_banban_title", "동승 택시를 찾지 못했어요", "taxi_match_error_banban_body", "일반 호출로 바꿔 보세요.",
                "taxi_match_error_franchisee_title", "가맹 택시를 찾지 못했어요", "taxi_match_error_franchisee_body", "잠시 후 다시 호출해 주세요."));
        route("GET", "/passengers/(\\d+)", r -> json("state", b().own(r).state));
        route("GET", "/passengers/(\\d+)/terms-state", r -> b().termsState(b().own(r)));
        route("PUT", "/passengers/(\\d+)/agreement", r -> b().agree(b().own(r), r.body));
        route("PUT", "/devices", r -> {
            b().auth(r).device = r.body.toString();
            return json("result", "OK");
        });
        route("POST", "/push-tokens", r -> {
            b().auth(r).token = r.body.optString("token");
            return json("result", "OK");
        });
        route("POST", "/push-acks", r -> {
            b().auth(r);
            return json("result", "OK", "pushType", r.body.optString("pushType"));
        });
        route("POST", "/phone-verifications/request", r -> b().verifyRequest(r.body));
        route("POST", "/phone-verifications/confirm", r -> b().verifyConfirm(r.body));
        route("POST", "/passengers", r -> b().create(r.body));
        route("POST", "/promotion-codes", r -> b().promotion(b().auth(r), r.body.optString("code").trim()));
        route("GET", "/passengers/(\\d+)/preferences", r -> b().preferences(b().own(r)));
        route("POST", "/preferences", r -> b().postPreferences(b().auth(r), r.body.getJSONArray("preferences")));
        route("GET", "/passengers/(\\d+)/settings", r -> b().settings(b().own(r)));
        route("PUT", "/passengers/(\\d+)/settings", r -> b().putSettings(b().own(r), r.body));
        route("GET", "/passengers/(\\d+)/cards", r -> new JSONArray(b().own(r).cards));
        route("POST", "/cards", r -> b().addCard(b().auth(r), r.body));
        route("DELETE", "/cards/(\\d+)", r -> b().deleteCard(b().auth(r), r.id(1)));
        route("PUT", "/cards/(\\d+)", r -> b().selectCard(b().auth(r), r.id(1)));
        route("GET", "/passengers/(\\d+)/points", r -> b().pointSummary(b().own(r)));
        route("GET", "/passengers/(\\d+)/point-menus", r -> b().pointMenus(b().own(r)));
        route("GET", "/passengers/(\\d+)/point-history", r -> b().pointHistory(b().own(r), r.q("size"), r.q("lastId")));
        route("POST", "/call-options", r -> b().callOptions(b().auth(r), r.body));
        route("POST", "/awaiters", r -> b().register(b().auth(r), r.body));
        route("GET", "/awaiters/(\\d+)", r -> b().awaiter(b().own(r)));
        route("DELETE", "/awaiters/(\\d+)", r -> b().withdraw(b().own(r), r.body));
        route("GET", "/awaiters/(\\d+)/status", r -> b().status(b().own(r)));
        route("GET", "/passengers/(\\d+)/latest-call-option", r -> json("callOption", b().own(r).lastOption));
        route("GET", "/passengers/(\\d+)/matched-route", r -> b().matchedRoute(b().own(r)));
        route("DELETE", "/passengers/(\\d+)/matching", r -> b().clearMatching(b().own(r)));
        route("POST", "/blames", r -> b().blame(b().auth(r), r.body));
        route("GET", "/passengers/(\\d+)/waiting-queue", r -> b().waitingQueue(b().own(r)));
        route("POST", "/passengers/(\\d+)/waiting-queue/matching", r -> b().rideWith(b().own(r), r.body.getLong("mateCallId")));
        route("PUT", "/passengers/(\\d+)/waiting-queue/extension", r -> b().extend(b().own(r)));
        route("GET", "/calls-nearby", r -> b().nearby(b().auth(r), Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lon"))));
        route("GET", "/passengers/(\\d+)/matched-driver", r -> b().matchedDriver(b().own(r)));
        route("GET", "/drivers/(\\d+)/location", r -> b().driverLocation(b().auth(r), r.id(1)));
        route("GET", "/drivers/(\\d+)/photo", r -> png(new Color(0x30 + (int) (r.id(1) * 37 % 160), 0x80, 0xC0)));
        route("GET", "/calls/(\\d+)/assessment", r -> b().assessment(b().auth(r), r.id(1)));
        route("POST", "/assessments", r -> b().assess(b().auth(r), r.body));
        route("GET", "/passengers/(\\d+)/usage-records", r -> b().usageRecords(b().own(r), Integer.parseInt(r.q("page"))));
        route("DELETE", "/passengers/(\\d+)/usage-records/(\\d+)", r -> b().deleteRecord(b().own(r), r.id(2)));
        route("GET", "/passengers/(\\d+)/usage-records/recent", r -> b().recentRecord(b().own(r)));
        route("GET", "/calls/(\\d+)/usage-record", r -> b().record(b().auth(r), r.id(1)));
        route("GET", "/passengers/(\\d+)/campaigns", r -> {
            b().own(r);
            return new JSONArray(b().campaigns);
        });
        route("GET", "/web/img/.+", r -> png(new Color(0xF0, 0xB4, 0x28)));
        route("GET", "/web/(.+)", r -> b().page(r));
    }

    // ---- sessions ----

    Passenger auth(Req r) {
        String[] basic = r.basic();
        Passenger p = basic == null ? null : passengers.get(Long.parseLong(basic[0]));
        if (p == null || !p.key.equals(basic[1])) {
            throw new ApiError(401, 101, "로그인 정보가 없습니다. 다시 로그인해 주세요.");
        }
        return p;
    }

    /** The signed-in passenger, who must be the one the path names. */
    Passenger own(Req r) {
        Passenger p = auth(r);
        if (p.id != r.id(1)) {
            throw new ApiError(403, 105, "다른 사용자의 정보입니다.");
        }
        return p;
    }

    Passenger passenger(long id) {
        Passenger p = passengers.get(id);
        if (p == null) {
            throw new ApiError(404, 104, "no passenger " + id);
        }
        return p;
    }

    // ---- sign-up, terms ----

    JSONObject verifyRequest(JSONObject b) {
        String phone = b.optString("mobileNumber"), birth = b.optString("birthDay");
        if (!phone.matches("01[0-9]{8,9}") || !birth.matches("[0-9]{8}") || b.optString("name").trim().isEmpty()) {
            return json("returnCode", "0001");
        }
        String requestSeq = "RQ" + (++seq), responseSeq = "RS" + random.nextInt(1000000);
        lastCode = String.format("%06d", random.nextInt(1000000));
        verifications.put(requestSeq, json("responseSeq", responseSeq, "code", lastCode, "tries", 0, "phone", phone,
                "name", b.optString("name"), "birth", birth, "gender", b.optString("gender")));
        return json("returnCode", "0000", "requestSeq", requestSeq, "responseSeq", responseSeq);
    }

    JSONObject verifyConfirm(JSONObject b) throws Exception {
        JSONObject v = verifications.get(b.optString("requestSeq"));
        if (v == null || !v.getString("responseSeq").equals(b.optString("responseSeq"))) {
            return json("returnCode", "0002");
        }
        if (v.getInt("tries") >= 3) {
            return json("returnCode", "9097");
        }
        if (!v.getString("code").equals(b.optString("authNo"))) {
            v.put("tries", v.getInt("tries") + 1);
            if (v.getInt("tries") >= 3) {
                return json("returnCode", "9097");
            }
            throw new ApiError(400, 301, "인증번호가 올바르지 않습니다.");
        }
        verifications.remove(b.optString("requestSeq"));
        for (Passenger p : passengers.values()) {
            if (p.phone.equals(v.getString("phone")) && !"WITHDRAWAL".equals(p.state)) {
                p.key = newKey();
                return json("returnCode", "0000", "session", json("key", p.key, "userId", p.id, "phoneNumber", p.phone));
            }
        }
        long personalInfoId = ++seq;
        verifications.put("PI" + personalInfoId, v);
        return json("returnCode", "0000", "personalInfoId", personalInfoId);
    }

    JSONObject create(JSONObject b) throws Exception {
        JSONObject v = verifications.remove("PI" + b.optLong("personalInfoId"));
        if (v == null || !v.getString("phone").equals(b.optString("phoneNumber"))) {
            throw new ApiError(400, 302, "본인인증 정보가 없습니다. 다시 인증해 주세요.", "가입 실패");
        }
        Passenger p = new Passenger();
        p.id = passengers.size() + 1;
        p.key = newKey();
        p.phone = v.getString("phone");
        p.name = v.getString("name");
        p.birth = v.getString("birth");
        p.gender = v.getString("gender");
        p.inviteCode = "BB" + (7000 + p.id);
        for (String[] pref : PREFS) {
            p.prefs.put(pref[0], Boolean.parseBoolean(pref[2]));
        }
        agree(p, b.optJSONObject("agreement") == null ? new JSONObject() : b.getJSONObject("agreement"));
        passengers.put(p.id, p);
        return json("key", p.key, "userId", p.id, "phoneNumber", p.phone);
    }

    private String newKey() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    JSONObject agree(Passenger p, JSONObject b) {
        for (String k : new String[]{"ps", "lbs", "pi", "th", "adv", "aa"}) {
            if (b.has(k)) {
                put(p.agreement, k, b.optBoolean(k));
            }
        }
        return termsState(p);
    }

    JSONObject termsState(Passenger p) {
        boolean all = true;
        for (String k : new String[]{"ps", "lbs", "pi", "th"}) {
            all &= p.agreement.optBoolean(k);
        }
        return json("updatedTerms", !all, "updatedAdditionalTerms", !p.agreement.optBoolean("aa"));
    }

    // ---- promotion codes, preferences, settings ----

    JSONObject promotion(Passenger p, String code) {
        Passenger inviter = null;
        for (Passenger o : passengers.values()) {
            if (o.inviteCode.equalsIgnoreCase(code)) {
                inviter = o;
            }
        }
        if (inviter != null) {
            if (inviter == p) {
                throw new ApiError(400, 127, "본인의 코드는 입력할 수 없습니다.");
            } else if (p.usedInvite) {
                throw new ApiError(400, 123, "이미 초대 코드를 입력했습니다.");
            } else if (!p.usedCodes.isEmpty()) {
                throw new ApiError(400, 130, "이미 코드를 입력했습니다.");
            } else if (!p.records.isEmpty()) {
                throw new ApiError(400, 132, "이미 가입한 회원입니다.");
            }
            p.usedInvite = true;
            inviter.invites++;
            addPoints(inviter, "친구 초대", "ADD", p.name + " 님 가입", 2000);
            addPoints(p, "초대 코드", "ADD", inviter.inviteCode, 2000);
        } else {
            Integer points = promotions.get(code.toUpperCase(Locale.ROOT));
            if (points == null || p.usedCodes.contains(code.toUpperCase(Locale.ROOT))) {
                throw new ApiError(400, 124, "사용할 수 없는 코드입니다.", "코드 등록 실패");
            }
            addPoints(p, "프로모션 코드", "ADD", code, points);
        }
        p.usedCodes.add(code.toUpperCase(Locale.ROOT));
        return pointSummary(p);
    }

    JSONObject preferences(Passenger p) {
        JSONArray list = new JSONArray();
        for (boolean required : new boolean[]{true, false}) {
            for (String[] pref : prefsOffered ? PREFS : new String[0][]) {
                if (Boolean.parseBoolean(pref[2]) == required) {
                    list.put(json("prefType", pref[0], "label", pref[1], "value", required || p.prefs.get(pref[0]), "required", required));
                }
            }
        }
        return json("preferences", list);
    }

    JSONObject postPreferences(Passenger p, JSONArray list) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (p.prefs.containsKey(o.getString("prefType"))) {
                p.prefs.put(o.getString("prefType"), o.getBoolean("value"));
            }
        }
        return preferences(p);
    }

    JSONObject settings(Passenger p) {
        return json("adv", p.agreement.optBoolean("adv"), "homo", p.homo);
    }

    JSONObject putSettings(Passenger p, JSONObject b) {
        p.homo = b.optBoolean("homo", p.homo);
        put(p.agreement, "adv", b.optBoolean("adv", p.agreement.optBoolean("adv")));
        return settings(p);
    }

    // ---- cards ----

    JSONObject addCard(Passenger p, JSONObject b) {
        String no = b.optString("cardNo"), exp = b.optString("expirePeriod");
        String now = new SimpleDateFormat("yyMM", Locale.ROOT).format(new java.util.Date());
        if (!no.matches("[0-9]{15,16}") || !exp.matches("[0-9]{2}(0[1-9]|1[0-2])") || exp.compareTo(now) < 0
                || !b.optString("cardPw").matches("[0-9]{2}") || !b.optString("cardAuth").matches("[0-9]{6}|[0-9]{8}|[0-9]{10}")) {
            throw new ApiError(400, 112, "카드 정보를 확인해 주세요.", "카드 등록 실패");
        }
        String masked = no.substring(0, 4) + "-****-****-" + no.substring(no.length() - 4);
        for (JSONObject c : p.cards) {
            if (c.optString("cardNo").equals(masked)) {
                throw new ApiError(400, 113, "이미 등록된 카드입니다.", "카드 등록 실패");
            }
        }
        String corp = b.optString("cardTypeCorp", "PRIVATE");
        JSONObject card = json("id", ++seq, "userId", p.id, "cardName", "PRIVATE".equals(corp) ? "신용카드" : "법인카드", "cardNo", masked,
                "regDate", new SimpleDateFormat("yyyy.MM.dd", Locale.ROOT).format(new java.util.Date()), "activated", p.cards.isEmpty(),
                "cardTypeCorp", corp, "imageUrl", StandInServer.serverUrl() + "/web/img/card.png");
        p.cards.add(card);
        if (p.cards.size() == 1 && p.points.stream().noneMatch(x -> "카드 등록".equals(x.optString("pointName")))) {
            addPoints(p, "카드 등록", "ADD", "첫 카드 등록", 1000);
        }
        return card;
    }

    private JSONObject card(Passenger p, long id) {
        for (JSONObject c : p.cards) {
            if (c.optLong("id") == id) {
                return c;
            }
        }
        throw new ApiError(404, 106, "카드가 없습니다.");
    }

    JSONObject deleteCard(Passenger p, long id) {
        JSONObject c = card(p, id);
        if (p.call != null && ACTIVE.contains(p.call.status) && p.call.cardId == id) {
            throw new ApiError(409, 114, "이용 중인 카드는 삭제할 수 없습니다.");
        }
        p.cards.remove(c);
        if (c.optBoolean("activated") && !p.cards.isEmpty()) {
            put(p.cards.get(0), "activated", true);
        }
        return json("id", id, "deleted", true);
    }

    JSONObject selectCard(Passenger p, long id) {
        JSONObject c = card(p, id);
        for (JSONObject o : p.cards) {
            put(o, "activated", o == c);
        }
        return c;
    }

    // ---- points ----

    void addPoints(Passenger p, String name, String type, String description, int points) {
        long now = System.currentTimeMillis();
        p.points.add(json("id", ++seq, "passengerId", p.id, "pointName", name, "pointType", type, "description", description,
                "points", points, "regDate", now, "expDate", now + 365L * 86400000));
    }

    long available(Passenger p) {
        long sum = 0;
        for (JSONObject o : p.points) {
            sum += "ADD".equals(o.optString("pointType")) ? o.optLong("points") : -o.optLong("points");
        }
        return sum;
    }

    JSONObject pointSummary(Passenger p) {
        long total = 0, used = 0, expiring = 0, soon = System.currentTimeMillis() + 30L * 86400000;
        for (JSONObject o : p.points) {
            if ("ADD".equals(o.optString("pointType"))) {
                total += o.optLong("points");
                expiring += o.optLong("expDate") < soon ? o.optLong("points") : 0;
            } else if ("USE".equals(o.optString("pointType"))) {
                used += o.optLong("points");
            }
        }
        long available = available(p);
        return json("pointTotal", total, "pointBeingExpired", Math.min(expiring, available), "pointAvailable", available, "pointDiscount", used);
    }

    JSONObject pointMenus(Passenger p) {
        boolean carded = p.points.stream().anyMatch(x -> "카드 등록".equals(x.optString("pointName")));
        JSONArray menu = new JSONArray()
                .put(json("eventName", "카드 등록", "eventDesc", "첫 카드를 등록하면 포인트를 드려요", "buttonDesc", "카드 등록하기", "link", "MENU_CARD",
                        "autoAdded", true, "point", 1000, "pointRate", 0.0, "pointUnit", "P", "count", carded ? 1 : 0, "maxCount", 1,
                        "state", carded ? "DONE" : "AVAILABLE", "pointButtonType", "APP"))
                .put(json("eventName", "친구 초대", "eventDesc", "친구가 내 코드로 가입하면 둘 다 포인트를 받아요", "buttonDesc", "초대하기",
                        "link", StandInServer.serverUrl() + "/web/invite", "autoAdded", true, "point", 2000, "pointRate", 0.0, "pointUnit", "P",
                        "count", p.invites, "maxCount", 10, "state", p.invites < 10 ? "AVAILABLE" : "DONE", "pointButtonType", "INVITE"))
                .put(json("eventName", "포인트 코드", "eventDesc", "", "buttonDesc", "코드 입력", "link", StandInServer.serverUrl() + "/web/point-code",
                        "autoAdded", false, "point", 0, "pointRate", 0.0, "pointUnit", "P", "count", 0, "maxCount", 0, "state", "AVAILABLE",
                        "pointButtonType", "POINT_CODE"));
        return json("pointPassengerInfo", pointSummary(p), "pointMenu", menu);
    }

    JSONObject pointHistory(Passenger p, String size, String lastId) {
        int n = size == null ? 20 : Integer.parseInt(size);
        long last = lastId == null ? Long.MAX_VALUE : Long.parseLong(lastId);
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ROOT);
        JSONArray rows = new JSONArray();
        for (int i = p.points.size() - 1; i >= 0 && rows.length() < n; i--) {
            JSONObject o = p.points.get(i);
            if (o.optLong("id") < last) {
                JSONObject row = new JSONObject();
                for (String k : new String[]{"id", "passengerId", "pointName", "pointType", "description", "points"}) {
                    put(row, k, o.opt(k));
                }
                rows.put(put(put(row, "regDate", f.format(o.optLong("regDate"))), "expDate", f.format(o.optLong("expDate"))));
            }
        }
        return json("pointPassengerInfo", pointSummary(p), "pointHistory", rows);
    }

    // ---- fares and call options ----

    static boolean inArea(double lat, double lon) {
        double cLat = 0, cLon = 0;
        for (Places.Place pl : Places.all()) {
            cLat += pl.lat / Places.all().size();
            cLon += pl.lon / Places.all().size();
        }
        return Places.distanceMeters(lat, lon, cLat, cLon) < 30000;
    }

    /** The meter fare: 4,800 won for the first 1.6 km, then 100 won every 131 m. */
    static long fare(double meters) {
        return 4800 + (long) Math.ceil(Math.max(0, meters - 1600) / 131) * 100;
    }

    static long round100(double won) {
        return Math.round(won / 100) * 100;
    }

    static long serviceFee(String option) {
        return "FRANCHISEE".equals(option) ? 1000 : "BASIC_NORMAL".equals(option) ? 0 : 500;
    }

    /** The share discount of a shared ride: 30% of the meter fare. */
    static long shareDiscount(String option, long fare) {
        return option.endsWith("_SHARE") ? round100(fare * 0.3) : 0;
    }

    JSONArray callOptions(Passenger p, JSONObject b) throws Exception {
        JSONObject d = b.getJSONObject("departure"), e = b.getJSONObject("destination");
        double meters = MapServices.roadMeters(d.getDouble("latitude"), d.getDouble("longitude"), e.getDouble("latitude"), e.getDouble("longitude"));
        boolean area = inArea(d.getDouble("latitude"), d.getDouble("longitude")) && inArea(e.getDouble("latitude"), e.getDouble("longitude"));
        long fare = fare(meters);
        int time = MapServices.seconds(meters);
        JSONArray out = new JSONArray();
        Object[][] options = {{"EE_SHARE", "SHARE", "동승 호출", "같은 방향 손님과 요금을 나눠요", 1.25},
                {"BASIC_NORMAL", "NORMAL", "일반 호출", "가까운 택시를 바로 불러요", 1.0},
                {"FRANCHISEE", "NORMAL", "가맹 택시", "가맹 택시를 불러요", 1.0}};
        for (Object[] o : options) {
            String option = (String) o[0];
            long min = fare + serviceFee(option) - shareDiscount(option, fare), max = round100(min * 1.2);
            boolean share = "SHARE".equals(o[1]), active = area && (!share || meters >= 2000);
            out.put(json("callType", o[1], "callOption", option, "title", o[2], "subtitle", o[3], "maxFee", max, "minFee", min,
                    "totalTime", (int) (time * (double) o[4]), "estimatedFee", String.format(Locale.ROOT, "%,d~%,d원", min, max), "active", active,
                    "stateMessage", !area ? "서비스 지역이 아니에요" : active ? "" : "2km 이상 이동할 때 이용할 수 있어요",
                    "imageUrl", StandInServer.serverUrl() + "/web/img/" + option.toLowerCase(Locale.ROOT) + ".png",
                    "selectedImageUrl", StandInServer.serverUrl() + "/web/img/" + option.toLowerCase(Locale.ROOT) + "_selected.png",
                    "infoUrl", StandInServer.serverUrl() + "/web/option/" + option.toLowerCase(Locale.ROOT),
                    "recommend", active && (share || meters < 2000)));
        }
        return out;
    }

    // ---- the call ----

    JSONObject register(Passenger p, JSONObject b) {
        if (p.call != null && ACTIVE.contains(p.call.status)) {
            throw new ApiError(409, 211, "이미 호출 중입니다. 호출을 취소한 뒤 다시 시도해 주세요.", "이미 호출 중");
        }
        if ("CLOSED".equals(serverState) || "MAINTENANCE".equals(serverState)) {
            throw new ApiError(409, 118, "지금은 호출할 수 없는 시간입니다.");
        }
        if (!inArea(b.optDouble("startLat"), b.optDouble("startLon")) || !inArea(b.optDouble("endLat"), b.optDouble("endLon"))) {
            throw new ApiError(409, 117, "서비스 지역이 아닙니다.");
        }
        String option = b.optString("callOption"), pay = b.optString("payMethod", "CREDIT_CARD");
        boolean cardOk = p.cards.stream().anyMatch(c -> c.optLong("id") == b.optLong("creditCardId"));
        if ("CREDIT_CARD".equals(pay) && !cardOk) {
            throw new ApiError(409, 307, "결제 수단을 사용할 수 없습니다.");
        }
        if (!Arrays.asList("BASIC_NORMAL", "FRANCHISEE", "EE_SHARE", "EXPRESS_SHARE", "ECONOMY_LONG_SHARE", "ECONOMY_CAMPUS_SHARE").contains(option)
                || !"CREDIT_CARD".equals(pay) && !"BASIC_NORMAL".equals(option)) {
            throw new ApiError(409, 207, "호출 정보를 확인해 주세요.");
        }
        Call c = new Call();
        c.id = ++seq;
        c.matchingId = ++seq;
        c.p = p;
        c.req = b;
        c.option = option;
        c.cardId = "CREDIT_CARD".equals(pay) ? b.optLong("creditCardId") : 0;
        c.deadline = c.registered + 600000;
        p.call = c;
        p.lastOption = option;
        calls.add(c);
        return json("callId", c.id, "status", c.status);
    }

    JSONObject status(Passenger p) {
        Call c = p.call;
        if (c != null && "REGISTERED".equals(c.status) && "EE_SHARE".equals(c.option) && System.currentTimeMillis() > c.deadline) {
            c.status = "MATE_MATCH_ERROR";
        }
        return json("status", c == null ? "NONE" : c.status);
    }

    private Call matched(Passenger p) {
        if (p.call == null || p.call.driver == null || !ACTIVE.contains(p.call.status) && !"ARRIVED".equals(p.call.status)) {
            throw new ApiError(404, 204, "배차 정보가 없습니다.");
        }
        return p.call;
    }

    JSONObject awaiter(Passenger p) {
        Call c = matched(p);
        return json("startLocationName", c.req.optString("startLocationName"), "startLat", c.lat("start"), "startLon", c.lon("start"),
                "endLocationName", c.req.optString("endLocationName"), "endLat", c.lat("end"), "endLon", c.lon("end"),
                "driverId", c.driver.id, "callHistoryId", c.id, "soloPredictTime", MapServices.seconds(c.meters()),
                "payMethod", c.cardId == 0 ? "DIRECT" : "CREDIT_CARD");
    }

    JSONObject matchedRoute(Passenger p) {
        Call c = p.call;
        if (c == null || c.mate == null || !ACTIVE.contains(c.status) && !"ARRIVED".equals(c.status)) {
            throw new ApiError(404, 204, "동승 정보가 없습니다.");
        }
        Call first = c.id < c.mate.id ? c : c.mate, second = first == c ? c.mate : c;
        JSONArray seq = new JSONArray();
        for (Call x : new Call[]{first, second}) {
            seq.put(json("userId", x.p.id, "seat", x == first ? "REAR" : "FRONT", "startLocationName", x.req.optString("startLocationName"),
                    "startLat", x.lat("start"), "startLon", x.lon("start"), "endLocationName", x.req.optString("endLocationName"),
                    "endLat", x.lat("end"), "endLon", x.lon("end")));
        }
        Call off = MapServices.roadMeters(second.lat("start"), second.lon("start"), first.lat("end"), first.lon("end"))
                <= MapServices.roadMeters(second.lat("start"), second.lon("start"), second.lat("end"), second.lon("end")) ? first : second;
        seq.put(json("userId", off.p.id));
        double meters = MapServices.roadMeters(first.lat("start"), first.lon("start"), second.lat("start"), second.lon("start"))
                + MapServices.roadMeters(second.lat("start"), second.lon("start"), off.lat("end"), off.lon("end"))
                + MapServices.roadMeters(off.lat("end"), off.lon("end"), (off == first ? second : first).lat("end"), (off == first ? second : first).lon("end"));
        return json("getOnOffUserSeq", seq, "predictTime", MapServices.seconds(meters), "totalDistance", Math.round(meters),
                "driverId", c.driver == null ? 0 : c.driver.id, "callHistoryId", c.id, "matchingHistoryId", c.matchingId);
    }

    JSONObject withdraw(Passenger p, JSONObject b) {
        Call c = p.call;
        if (c == null || !ACTIVE.contains(c.status) && !c.status.startsWith("MATE_CANCEL")) {
            throw new ApiError(404, 203, "등록된 호출이 없습니다.");
        }
        if (c.status.startsWith("MATE_CANCEL")) {
            throw new ApiError(409, 209, "동승 손님이 먼저 취소했습니다.");
        }
        c.status = "CANCELED";
        put(c.req, "cancelReason", b.optString("reason", ""));
        if (c.mate != null && ACTIVE.contains(c.mate.status)) {
            c.mate.status = "MATE_CANCEL_REQUEST";
        }
        p.call = null;
        return json("status", "CANCELED");
    }

    JSONObject clearMatching(Passenger p) {
        String was = p.call == null ? "NONE" : p.call.status;
        if (p.call != null && ACTIVE.contains(was)) {
            p.call.status = "CANCELED";
        }
        p.call = null;
        return json("status", "NONE", "was", was);
    }

    JSONObject blame(Passenger p, JSONObject b) {
        Call c = p.call;
        if (c == null || c.driver == null || (c.id != b.optLong("callHistoryId") && c.matchingId != b.optLong("matchingHistoryId"))) {
            throw new ApiError(404, 204, "신고할 호출이 없습니다.");
        }
        if (c.blamed || c.mate != null && c.mate.blamed) {
            throw new ApiError(409, 209, "동승 손님이 먼저 신고했습니다.");
        }
        c.blamed = true;
        c.status = "TAXI_NO_SHOW";
        if (c.mate != null) {
            c.mate.status = "TAXI_NO_SHOW";
        }
        return json("status", c.status);
    }

    // ---- shared-ride waiting queue ----

    private Call waiting(Passenger p) {
        status(p);
        if (p.call == null || !"REGISTERED".equals(p.call.status)) {
            throw new ApiError(404, 203, "대기열에 등록된 호출이 없습니다.");
        }
        return p.call;
    }

    JSONObject waitingQueue(Passenger p) {
        Call c = waiting(p);
        JSONArray list = new JSONArray();
        long fare = fare(c.meters());
        double best = Double.MAX_VALUE;
        int total = 0;
        for (Call o : calls) {
            if ("REGISTERED".equals(o.status) && "EE_SHARE".equals(o.option)) {
                total++;
                if (o != c) {
                    double detour = MapServices.roadMeters(c.lat("start"), c.lon("start"), o.lat("start"), o.lon("start"))
                            + MapServices.roadMeters(o.lat("start"), o.lon("start"), c.lat("end"), c.lon("end")) - c.meters();
                    int extra = MapServices.seconds(Math.max(0, detour));
                    best = Math.min(best, extra);
                    list.put(json("matePassengerId", o.p.id, "mateCallId", o.id, "headingLocation", o.req.optString("endLocationName").split("_")[0],
                            "predictTotalFee", (int) round100(fare * 0.6), "predictDiscountRate", 40,
                            "timePerformance", extra < 300 ? "HIGH" : extra < 900 ? "MEDIUM" : "LOW", "additionalTime", extra,
                            "boosterType", "NONE", "bestCase", false));
                }
            }
        }
        for (int i = 0; i < list.length(); i++) {
            put(list.optJSONObject(i), "bestCase", list.optJSONObject(i).optInt("additionalTime") == (int) best);
        }
        int left = (int) Math.max(0, (c.deadline - System.currentTimeMillis()) / 1000);
        return json("matchingInfo", json("matchingInfoUrl", StandInServer.serverUrl() + "/web/matching-info",
                        "myCallDeparture", c.req.optString("startLocationName").split("_")[0],
                        "myCallDestination", c.req.optString("endLocationName").split("_")[0], "myCallId", c.id, "secondsLeft", left,
                        "extendButtonTitle", "5분 더 기다리기", "extendable", !c.extended && left > 0),
                "waitingListInfo", json("totalWaitingUsers", total, "count", list.length(), "list", list));
    }

    /** Ride with the chosen mate: refused when the mate's call is no longer waiting (214) or already matched (215). */
    JSONObject rideWith(Passenger p, long mateCallId) {
        Call c = waiting(p), m = calls.stream().filter(x -> x.id == mateCallId && x.p != p).findFirst().orElse(null);
        if (m == null || !"EE_SHARE".equals(m.option) || !ACTIVE.contains(m.status)) {
            throw new ApiError(409, 214, "동승 손님이 아직 준비되지 않았습니다.");
        }
        if (!"REGISTERED".equals(m.status)) {
            throw new ApiError(409, 215, "동승 손님이 이미 다른 손님과 매칭되었습니다.");
        }
        pair(c, m);
        c.status = m.status = "MATE_MATCHED";
        return json("status", "OK");
    }

    /** Wait five minutes more (once). */
    JSONObject extend(Passenger p) {
        Call c = waiting(p);
        if (c.extended) {
            throw new ApiError(409, 216, "대기 시간은 한 번만 늘릴 수 있습니다.");
        }
        c.extended = true;
        c.deadline += 300000;
        return json("status", "OK");
    }

    JSONObject nearby(Passenger p, double lat, double lon) {
        JSONArray list = new JSONArray();
        for (Call o : calls) {
            if ("REGISTERED".equals(o.status) && o.p != p && Places.distanceMeters(lat, lon, o.lat("start"), o.lon("start")) < 3000) {
                list.put(json("headingLocation", o.req.optString("endLocationName").split("_")[0], "boosterType", "NONE"));
            }
        }
        return json("infoUrl", StandInServer.serverUrl() + "/web/nearby-info", "callsNearByDetailInfo", json("count", list.length(), "list", list));
    }

    // ---- driver ----

    JSONObject matchedDriver(Passenger p) {
        Driver d = matched(p).driver;
        return json("id", d.id, "phoneNumber", d.phone, "personalInfo", json("name", d.name), "taxi", json("carModelName", d.car, "taxiNum", d.plate));
    }

    JSONObject driverLocation(Passenger p, long driverId) {
        Driver d = drivers.get(driverId);
        if (d == null) {
            throw new ApiError(404, 204, "기사 정보가 없습니다.");
        }
        return json("lat", d.lat, "lon", d.lon);
    }

    static byte[] png(Color color) throws Exception {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, (x - 48) * (x - 48) + (y - 36) * (y - 36) < 400 || y > 66 && Math.abs(x - 48) < 36 - (96 - y) / 3 ? 0xFFFFFF : color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- control: ride progress ----

    private Call current(long userId) {
        Call c = passenger(userId).call;
        if (c == null) {
            throw new ApiError(404, 203, "passenger " + userId + " has no call");
        }
        return c;
    }

    String advance(long userId) {
        Call c = current(userId);
        String next;
        switch (c.status) {
            case "REGISTERED":
                next = c.option.endsWith("_SHARE") ? "MATE_MATCHED" : "TAXI_MATCHED";
                break;
            case "MATE_MATCHED":
                next = "TAXI_MATCHED";
                break;
            case "TAXI_MATCHED":
                next = "RUNNING";
                break;
            case "RUNNING":
                next = "ARRIVED";
                break;
            default:
                throw new ApiError(409, 1409, "no next status after " + c.status);
        }
        setStatus(userId, next);
        return next;
    }

    void setStatus(long userId, String status) {
        Call c = current(userId);
        boolean share = c.option.endsWith("_SHARE");
        if (share && c.mate == null && Arrays.asList("MATE_MATCHED", "TAXI_MATCHED", "RUNNING", "ARRIVED").contains(status)) {
            Call m = calls.stream().filter(x -> x.p != c.p && "REGISTERED".equals(x.status) && x.option.equals(c.option)).findFirst()
                    .orElseGet(() -> addMate(userId));
            pair(c, m);
        }
        if (c.driver == null && Arrays.asList("TAXI_MATCHED", "RUNNING", "ARRIVED").contains(status)) {
            Driver d = new Driver();
            d.id = 500 + drivers.size() + 1;
            d.name = NAMES[(int) (d.id % NAMES.length)];
            d.car = CARS[(int) (d.id % CARS.length)];
            d.phone = String.format("0105550%04d", d.id);
            d.plate = String.format("서울%d바%04d", 10 + d.id % 80, 1000 + d.id * 7 % 9000);
            d.lat = c.lat("start") + 0.008;
            d.lon = c.lon("start") + 0.006;
            drivers.put(d.id, d);
            c.driver = d;
        }
        for (Call x : c.mate == null ? new Call[]{c} : new Call[]{c, c.mate}) {
            if (x.mate == null || ACTIVE.contains(x.status) || x == c) {
                x.driver = c.driver;
                enter(x, status);
            }
        }
    }

    private void enter(Call c, String status) {
        if ("RUNNING".equals(status) && c.driver != null) {
            c.started = System.currentTimeMillis();
            c.driver.lat = c.lat("start");
            c.driver.lon = c.lon("start");
        } else if ("ARRIVED".equals(status) && !"ARRIVED".equals(c.status)) {
            if (c.started == 0) {
                c.started = System.currentTimeMillis() - MapServices.seconds(c.meters()) * 1000L;
            }
            c.driver.lat = c.lat("end");
            c.driver.lon = c.lon("end");
            c.p.records.add(makeRecord(c));
        }
        c.status = status;
    }

    private void pair(Call c, Call m) {
        c.mate = m;
        m.mate = c;
    }

    Call addMate(long userId) {
        Call c = current(userId);
        return addCall(c.lat("start") + 0.004, c.lon("start") - 0.004, c.lat("end") - 0.004, c.lon("end") + 0.004, c.option, c.matchingId);
    }

    /** Another passenger's waiting call between the places nearest the two points. */
    Call addCall(double fromLat, double fromLon, double toLat, double toLon, String option, long matchingId) {
        Passenger mate = new Passenger();
        mate.id = 1000 + passengers.size(); // ids below 1000 are event mates to the app
        mate.key = newKey();
        mate.phone = String.format("0105551%04d", mate.id);
        mate.name = NAMES[(int) (mate.id % NAMES.length)];
        mate.inviteCode = "BB" + (7000 + mate.id);
        passengers.put(mate.id, mate);
        Places.Place from = Places.nearest(fromLat, fromLon), to = Places.nearest(toLat, toLon);
        Call m = new Call();
        m.id = ++seq;
        m.matchingId = matchingId;
        m.p = mate;
        m.option = option;
        m.req = json("startLat", from.lat, "startLon", from.lon, "startLocationName", from.name + "_" + from.address,
                "endLat", to.lat, "endLon", to.lon, "endLocationName", to.name + "_" + to.address, "callOption", option, "payMethod", "CREDIT_CARD");
        m.deadline = m.registered + 600000;
        mate.call = m;
        mate.lastOption = m.option;
        calls.add(m);
        return m;
    }

    void moveDriver(long userId, double lat, double lon) {
        Call c = current(userId);
        if (c.driver == null) {
            throw new ApiError(404, 204, "no driver yet");
        }
        c.driver.lat = lat;
        c.driver.lon = lon;
    }

    long addCampaign(String title, String deeplink, int invisibleDays) {
        long id = ++seq;
        campaigns.add(json("id", id, "title", title, "imageUrl", StandInServer.serverUrl() + "/web/img/campaign-" + id + ".png",
                "deeplink", deeplink, "invisibleDays", invisibleDays));
        return id;
    }

    // ---- ride records, receipts, assessments ----

    /** A ride the passenger finished daysAgo days ago between two known places, paid with the active card if any. */
    long addRide(long userId, int daysAgo) {
        Passenger p = passenger(userId);
        Call keep = p.call, c = new Call();
        List<Places.Place> all = Places.all();
        Places.Place from = all.get((int) (seq % all.size())), to = all.get((int) ((seq + 7) % all.size()));
        c.id = ++seq;
        c.matchingId = ++seq;
        c.p = p;
        c.option = "BASIC_NORMAL";
        c.cardId = p.cards.stream().filter(x -> x.optBoolean("activated")).mapToLong(x -> x.optLong("id")).findFirst().orElse(0);
        c.req = json("startLat", from.lat, "startLon", from.lon, "startLocationName", from.name + "_" + from.address,
                "endLat", to.lat, "endLon", to.lon, "endLocationName", to.name + "_" + to.address);
        p.call = c;
        setStatus(userId, "ARRIVED");
        p.call = keep;
        JSONObject r = p.records.get(p.records.size() - 1);
        for (String k : new String[]{"startTimestamp", "endTimestamp", "regDate"}) {
            put(r, k, r.optLong(k) - daysAgo * 86400000L);
        }
        return c.id;
    }

    private JSONObject makeRecord(Call c) {
        long fare = fare(c.meters()), service = serviceFee(c.option), discount = shareDiscount(c.option, fare);
        long pointUsed = 0;
        if (c.req.optBoolean("pointUsingFlag") && c.cardId != 0) {
            pointUsed = Math.min(Math.min(available(c.p), 10000), fare + service - discount);
            if (pointUsed > 0) {
                addPoints(c.p, "택시 이용", "USE", c.req.optString("endLocationName").split("_")[0], (int) pointUsed);
            }
        }
        String cardName = "";
        for (JSONObject card : c.p.cards) {
            cardName = card.optLong("id") == c.cardId ? card.optString("cardName") : cardName;
        }
        long now = System.currentTimeMillis();
        return json("id", ++seq, "passengerId", c.p.id, "mateId", c.mate == null ? 0 : c.mate.p.id, "billingHistoryId", ++seq,
                "callHistoryId", c.id, "pointPassengerId", c.p.id, "matchingHistoryId", c.matchingId,
                "startLocationName", c.req.optString("startLocationName"), "endLocationName", c.req.optString("endLocationName"),
                "serviceFee", service, "taxiFee", fare, "startTimestamp", c.started, "endTimestamp", now, "deleted", false,
                "pointUsed", pointUsed, "shareDiscount", discount, "totalTaxiFee", fare, "extraFee", 0,
                "regDate", now, "cardName", cardName, "driverName", c.driver.name, "carNum", c.driver.plate, "carModelName", c.driver.car,
                "payMethod", c.cardId == 0 ? "DIRECT" : "CREDIT_CARD", "callOption", c.option, "serviceFeeDiscount", 0,
                "hasDiscountServiceFee", false, "driverAssessmentStatus", "NOT_ASSESSED", "driverId", c.driver.id);
    }

    private JSONObject withDays(JSONObject record) {
        JSONObject r = new JSONObject();
        for (java.util.Iterator<String> it = record.keys(); it.hasNext(); ) {
            String k = it.next();
            put(r, k, record.opt(k));
        }
        int days = 7 - (int) ((System.currentTimeMillis() - record.optLong("endTimestamp")) / 86400000);
        put(r, "remainingDays", Math.max(0, days));
        if (days < 0 && "NOT_ASSESSED".equals(record.optString("driverAssessmentStatus"))) {
            put(r, "driverAssessmentStatus", "EXPIRED");
        }
        return r;
    }

    private JSONObject recordOf(Passenger p, long callHistoryId) {
        for (JSONObject r : p.records) {
            if (r.optLong("callHistoryId") == callHistoryId) {
                return r;
            }
        }
        throw new ApiError(404, 204, "이용 내역이 없습니다.");
    }

    JSONObject record(Passenger p, long callHistoryId) {
        return withDays(recordOf(p, callHistoryId));
    }

    JSONObject recentRecord(Passenger p) {
        for (int i = p.records.size() - 1; i >= 0; i--) {
            if (!p.records.get(i).optBoolean("deleted")) {
                return withDays(p.records.get(i));
            }
        }
        throw new ApiError(404, 204, "이용 내역이 없습니다.");
    }

    JSONArray usageRecords(Passenger p, int page) {
        List<JSONObject> shown = new ArrayList<>();
        for (int i = p.records.size() - 1; i >= 0; i--) {
            if (!p.records.get(i).optBoolean("deleted")) {
                shown.add(withDays(p.records.get(i)));
            }
        }
        return new JSONArray(shown.subList(Math.min(shown.size(), page * 20), Math.min(shown.size(), page * 20 + 20)));
    }

    JSONObject deleteRecord(Passenger p, long id) {
        for (JSONObject r : p.records) {
            if (r.optLong("id") == id) {
                return put(r, "deleted", true);
            }
        }
        throw new ApiError(404, 204, "이용 내역이 없습니다.");
    }

    JSONObject assessment(Passenger p, long callHistoryId) {
        JSONObject record = recordOf(p, callHistoryId), done = assessments.get(callHistoryId);
        Driver d = drivers.get(record.optLong("driverId"));
        JSONArray items = new JSONArray();
        for (Object[] a : ASSESSMENTS) {
            boolean checked = done == null && (boolean) a[4];
            JSONArray prev = done == null ? new JSONArray() : done.optJSONArray("assessments");
            for (int i = 0; i < prev.length(); i++) {
                checked |= prev.optJSONObject(i).optLong("id") == (long) a[0] && prev.optJSONObject(i).optBoolean("checked");
            }
            items.put(json("id", a[0], "type", a[1], "label", a[2], "absoluteScore", a[3], "checked", checked,
                    "preferred", a[4], "required", false));
        }
        return json("driverId", d.id, "driverName", d.name, "assessmentCount", d.scores.size(),
                "assessmentTotalScore", d.scores.stream().mapToInt(Integer::intValue).sum(), "assessments", items);
    }

    JSONObject assess(Passenger p, JSONObject b) {
        JSONObject record = recordOf(p, b.optLong("callHistoryId"));
        int score = Math.max(0, Math.min(100, b.optInt("assessmentScore")));
        if (!assessments.containsKey(record.optLong("callHistoryId"))) {
            drivers.get(record.optLong("driverId")).scores.add(score);
        }
        assessments.put(record.optLong("callHistoryId"), b);
        put(record, "driverAssessmentStatus", "ASSESSED");
        return put(record, "driverScore", score);
    }

    // ---- web pages ----

    String page(Req r) {
        String name = r.m.group(1), body = "<p>" + name + "</p>";
        if ("invite".equals(name)) {
            String[] basic = r.basic();
            String uid = r.header("X-User-ID") != null ? r.header("X-User-ID") : basic == null ? null : basic[0];
            Passenger p = uid == null ? null : passengers.get(Long.parseLong(uid.trim()));
            body = p == null ? "<p>로그인 후 초대 코드를 확인할 수 있어요.</p>" : "<p>내 초대 코드</p><h2>" + p.inviteCode + "</h2>"
                    + "<a href=\"banban://share?title=invite&text=" + p.inviteCode + "\">공유하기</a>";
        } else if ("register-pay-method".equals(name)) {
            body = "<p>결제 수단을 등록해 주세요.</p><a href=\"banban://move_native?target=MENU_CARD\">카드 등록</a>";
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + body + "</body></html>";
    }
}
