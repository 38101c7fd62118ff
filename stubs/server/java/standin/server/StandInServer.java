package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own backend and the three map services it calls directly, on 127.0.0.1 at the port of
 * the "banban.server" setting. State lives in {@link Backend}; the driver's side is played through the control
 * methods below (and /_control/...), which the app never calls.
 */
public final class StandInServer {

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A non-2xx reply with the error body the app reads. */
    static final class ApiError extends RuntimeException {
        final int http, code;
        final String title;

        ApiError(int http, int code, String message, String title) {
            super(message);
            this.http = http;
            this.code = code;
            this.title = title;
        }

        ApiError(int http, int code, String message) {
            this(http, code, message, null);
        }
    }

    static final class Req {
        String method, path;
        Matcher m;
        Map<String, String> query = new HashMap<>();
        JSONObject body;
        HttpExchange ex;

        long id(int group) {
            return Long.parseLong(m.group(group));
        }

        String q(String name) {
            return query.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The passenger id and secret of an "Authorization: Basic base64(id:P:secret)" header, or null. */
        String[] basic() {
            String h = header("Authorization");
            if (h == null || !h.startsWith("Basic ")) {
                return null;
            }
            try {
                String[] p = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 3);
                return p.length == 3 && "P".equals(p[1]) ? new String[]{p[0], p[2]} : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static HttpServer server;
    static Backend backend = new Backend();

    static String serverUrl() {
        return System.getProperty("banban.server", "http://127.0.0.1:18080");
    }

    static void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        URI uri = URI.create(serverUrl());
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        if (routes.isEmpty()) {
            Backend.routes();
            MapServices.routes();
            control();
        }
        s.createContext("/", StandInServer::serve);
        try {
            Class.forName("standin.server.GeoData").getDeclaredMethod("register", HttpServer.class).invoke(null, s);
        } catch (ClassNotFoundException e) {
            // geo.coord's own endpoints are not on the class path
        }
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on " + serverUrl());
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = path;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        r.query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            r.body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            synchronized (backend) {
                backend.requests.add(r.method + " " + path + (text.isEmpty() ? "" : " " + text));
            }
            Object out = null;
            boolean pathFound = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (m.matches()) {
                    pathFound = true;
                    if (route.method.equals(r.method)) {
                        r.m = m;
                        synchronized (backend) {
                            out = route.handler.handle(r);
                        }
                        break;
                    }
                }
            }
            if (out == null) {
                throw pathFound ? new ApiError(405, 1405, "method not allowed") : new ApiError(404, 1404, "not found: " + path);
            }
            if (out instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) out);
            } else if (out instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JSONObject err = json("errorCode", e.code, "message", e.getMessage());
            if (e.title != null) {
                put(err, "alert", json("title", e.title, "message", e.getMessage()));
            }
            send(ex, e.http, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "application/json; charset=utf-8",
                    json("errorCode", 1400, "message", "bad request: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            os.write(body);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    /** A JSON object from key, value pairs. */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- control: the driver's and the operator's side, for tests and tries only ----

    /** Moves the passenger's call to its next status (REGISTERED → [MATE_MATCHED →] TAXI_MATCHED → RUNNING → ARRIVED). */
    public static String advance(long userId) {
        synchronized (backend) {
            return backend.advance(userId);
        }
    }

    /** The passenger's call of this option between two places of the list by name, sent as the app sends it (by the
     *  active card if any, else paid directly); returns the call id. */
    public static long callFrom(long userId, String option, String from, String to) {
        synchronized (backend) {
            Backend.Passenger p = backend.passenger(userId);
            Places.Place a = Places.search(from).get(0), b = Places.search(to).get(0);
            long card = p.cards.stream().filter(c -> c.optBoolean("activated")).mapToLong(c -> c.optLong("id")).findFirst().orElse(0);
            return backend.register(p, json("callOption", option, "payMethod", card == 0 ? "DIRECT" : "CREDIT_CARD", "creditCardId", card,
                    "startLat", a.lat, "startLon", a.lon, "startLocationName", a.name + "_" + a.address,
                    "endLat", b.lat, "endLon", b.lon, "endLocationName", b.name + "_" + b.address, "pointUsingFlag", false)).optLong("callId");
        }
    }

    /** Sets the passenger's call to any RideStatus name, e.g. TAXI_MATCH_ERROR. */
    public static void setRideStatus(long userId, String status) {
        synchronized (backend) {
            backend.setStatus(userId, status);
        }
    }

    /** Moves the driver of the passenger's call. */
    public static void moveDriver(long userId, double lat, double lon) {
        synchronized (backend) {
            backend.moveDriver(userId, lat, lon);
        }
    }

    /** RUNNING, MAINTENANCE or CLOSED, as the app's ServiceOperationState names them. */
    public static void setServerState(String status, String description) {
        synchronized (backend) {
            backend.serverState = status;
            backend.serverDescription = description;
        }
    }

    public static void setMinVersion(String version) {
        synchronized (backend) {
            backend.minVersion = version;
        }
    }

    /** The code of the last phone-verification request, as the phone would receive it. */
    public static String lastVerificationCode() {
        synchronized (backend) {
            return backend.lastCode;
        }
    }

    /** Adds another passenger with a waiting shared call near the passenger's own; returns that call's id. */
    public static long addMate(long userId) {
        synchronized (backend) {
            return backend.addMate(userId).id;
        }
    }

    /** Adds another passenger's waiting shared call from the place nearest (lat, lon); returns that call's id. */
    public static long addWaitingCall(double lat, double lon) {
        synchronized (backend) {
            return backend.addCall(lat, lon, lat - 0.02, lon + 0.03, "EE_SHARE", 0).id;
        }
    }

    /** The passenger of a waiting call rides with another waiting call, as the queue's ride button does. */
    public static void rideWith(long callId, long mateCallId) {
        synchronized (backend) {
            backend.rideWith(call(callId).p, mateCallId);
        }
    }

    /** The passenger of a call cancels it. */
    public static void withdraw(long callId) {
        synchronized (backend) {
            backend.withdraw(call(callId).p, new JSONObject());
        }
    }

    private static Backend.Call call(long id) {
        return backend.calls.stream().filter(c -> c.id == id).findFirst().orElseThrow();
    }

    /** The passenger's cards are deleted on another phone. */
    public static void removeCards(long userId) {
        synchronized (backend) {
            backend.passenger(userId).cards.clear();
        }
    }

    public static void setPassengerState(long userId, String state) {
        synchronized (backend) {
            backend.passenger(userId).state = state;
        }
    }

    /** The terms change: the passenger has to agree to them again. */
    public static void updateTerms(long userId) {
        synchronized (backend) {
            backend.passenger(userId).agreement = new JSONObject();
        }
    }

    /** The invite code the passenger's invite page shows. */
    public static String inviteCode(long userId) {
        synchronized (backend) {
            return backend.passenger(userId).inviteCode;
        }
    }

    /** The passenger entered this code earlier (on another phone); an invite code counts as the invite. */
    public static void usedCode(long userId, String code) {
        synchronized (backend) {
            Backend.Passenger p = backend.passenger(userId);
            p.usedCodes.add(code.toUpperCase(java.util.Locale.ROOT));
            p.usedInvite |= backend.passengers.values().stream().anyMatch(o -> code.equalsIgnoreCase(o.inviteCode));
        }
    }

    public static long addCampaign(String title, String deeplink, int invisibleDays) {
        synchronized (backend) {
            return backend.addCampaign(title, deeplink, invisibleDays);
        }
    }

    /** Adds a finished ride to the passenger's usage records; returns its call id. */
    public static long addRide(long userId, int daysAgo) {
        synchronized (backend) {
            return backend.addRide(userId, daysAgo);
        }
    }

    /** Registers a card for the passenger as the card form would; returns its id. */
    public static long addCard(long userId) {
        synchronized (backend) {
            return backend.addCard(backend.passenger(userId), json("cardNo", "9410" + (100000000000L + backend.seq), "expirePeriod", "3012",
                    "cardPw", "12", "cardAuth", "900101")).optLong("id");
        }
    }

    /** The passenger has called a taxi paid with this card, between two known places; returns the call id. */
    public static long callTaxi(long userId, long cardId) {
        synchronized (backend) {
            Places.Place a = Places.all().get(0), b = Places.all().get(1);
            return backend.register(backend.passenger(userId), json("callOption", "BASIC_NORMAL", "payMethod", "CREDIT_CARD",
                    "creditCardId", cardId, "startLat", a.lat, "startLon", a.lon, "startLocationName", a.name,
                    "endLat", b.lat, "endLon", b.lon, "endLocationName", b.name)).optLong("callId");
        }
    }

    /** Whether the service offers ride preferences at all (else every passenger gets an empty list). */
    public static void offerPreferences(boolean offered) {
        synchronized (backend) {
            backend.prefsOffered = offered;
        }
    }

    /** Gives (ADD) or takes (USE, EXP) points, an ADD expiring in the given days. */
    public static void addPoints(long userId, String type, int points, int expiresInDays) {
        synchronized (backend) {
            Backend.Passenger p = backend.passenger(userId);
            backend.addPoints(p, "이벤트", type, "테스트", points);
            put(p.points.get(p.points.size() - 1), "expDate", System.currentTimeMillis() + expiresInDays * 86400000L);
        }
    }

    /** Signs up a passenger as the app's sign-up would (verification, all terms agreed); returns its session
     *  {key, userId, phoneNumber}. */
    public static JSONObject newPassenger(String phone, String name) {
        synchronized (backend) {
            try {
                JSONObject seq = backend.verifyRequest(new JSONObject().put("mobileNumber", phone)
                        .put("birthDay", "19900101").put("name", name).put("gender", "M"));
                JSONObject ok = backend.verifyConfirm(new JSONObject(seq.toString()).put("authNo", backend.lastCode));
                JSONObject agreement = new JSONObject();
                for (String k : new String[]{"ps", "lbs", "pi", "th", "adv"}) agreement.put(k, true);
                return ok.has("session") ? ok.getJSONObject("session") : backend.create(new JSONObject()
                        .put("phoneNumber", phone).put("personalInfoId", ok.getLong("personalInfoId")).put("agreement", agreement));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The requests the app made since the last reset, each as "METHOD path body". */
    public static List<String> requests() {
        synchronized (backend) {
            return new ArrayList<>(backend.requests);
        }
    }

    /** Forgets every passenger, call and setting. */
    public static void reset() {
        synchronized (backend) {
            backend = new Backend();
        }
    }

    private static void control() {
        route("GET", "/_control/advance", r -> json("status", advance(Long.parseLong(r.q("userId")))));
        route("GET", "/_control/status", r -> {
            setRideStatus(Long.parseLong(r.q("userId")), r.q("status"));
            return json("status", r.q("status"));
        });
        route("GET", "/_control/driver", r -> {
            moveDriver(Long.parseLong(r.q("userId")), Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lon")));
            return json("lat", r.q("lat"), "lon", r.q("lon"));
        });
        route("GET", "/_control/server-state", r -> {
            setServerState(r.q("status"), r.q("description") == null ? "" : r.q("description"));
            return json("status", r.q("status"));
        });
        route("GET", "/_control/min-version", r -> {
            setMinVersion(r.q("version"));
            return json("minVersion", r.q("version"));
        });
        route("GET", "/_control/code", r -> json("code", lastVerificationCode()));
        route("GET", "/_control/mate", r -> json("mateCallId", addMate(Long.parseLong(r.q("userId")))));
        route("GET", "/_control/passenger-state", r -> {
            setPassengerState(Long.parseLong(r.q("userId")), r.q("state"));
            return json("state", r.q("state"));
        });
        route("GET", "/_control/campaign", r -> json("id", addCampaign(r.q("title"), r.q("deeplink"),
                r.q("invisibleDays") == null ? 0 : Integer.parseInt(r.q("invisibleDays")))));
        route("GET", "/_control/reset", r -> {
            reset();
            return new JSONArray();
        });
    }
}
