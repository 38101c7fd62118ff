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

    public static void setPassengerState(long userId, String state) {
        synchronized (backend) {
            backend.passenger(userId).state = state;
        }
    }

    public static long addCampaign(String title, String deeplink, int invisibleDays) {
        synchronized (backend) {
            return backend.addCampaign(title, deeplink, invisibleDays);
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
