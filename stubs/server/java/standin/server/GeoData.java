/*
 * Answers reverse-geocode, autocomplete and route requests from the small place list instead of
 * real map data, so an address comes back only within 5 km of a listed place, and a route is a
 * straight polyline through its stops, not a path along roads.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the map-data server of geo.coord.MapData: reverse geocoding to the nearest place, autocomplete over
 * place names, car route as a straight polyline through the stops. Replies are XML, which geo.coord's HttpHelper
 * parses; non-ASCII text goes as character references, so any reader charset decodes it.
 */
public final class GeoData {

    public static void register(HttpServer server) {
        context(server, "/geo/reverse", q -> {
            double lat = Double.parseDouble(one(q, "lat")), lon = Double.parseDouble(one(q, "lon"));
            Places.Place p = Places.nearest(lat, lon);
            if (Places.distanceMeters(lat, lon, p.lat, p.lon) > 5000) {
                return "<addressInfo/>"; // no address this far from every known place (sea, unmapped land)
            }
            // addressType A10: legal-dong and admin-dong address, which are the same in the place list
            return "<addressInfo>" + tag("fullAddress", p.address + "," + p.address) + tag("city", p.city)
                    + tag("district", p.district) + tag("buildingName", p.name) + "</addressInfo>";
        });
        context(server, "/geo/autocomplete", q -> {
            StringBuilder out = new StringBuilder("<autoComplete>");
            for (Places.Place p : Places.all()) {
                if (p.name.contains(one(q, "query").trim())) {
                    out.append(tag("keyword", p.name));
                }
            }
            return out.append("</autoComplete>").toString();
        });
        context(server, "/geo/route", q -> {
            List<String> stops = new ArrayList<>(q.get("start"));
            stops.addAll(q.get("via"));
            stops.addAll(q.get("end"));
            StringBuilder line = new StringBuilder();
            for (int i = 1; i < stops.size(); i++) {
                String[] a = stops.get(i - 1).split(","), b = stops.get(i).split(",");
                List<double[]> leg = MapServices.line(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(b[0]), Double.parseDouble(b[1]));
                for (double[] p : leg.subList(i == 1 ? 0 : 1, leg.size())) {
                    line.append(line.length() == 0 ? "" : " ").append(p[0]).append(',').append(p[1]);
                }
            }
            return "<route>" + tag("coordinates", line.toString()) + "</route>";
        });
    }

    /**
     * Unlike HashMap, get gives an empty list for an absent key, so a route with no via works;
     * one() on an absent key then throws IndexOutOfBoundsException, which context turns into a 400
     * reply.
     */
    private static final class Query extends java.util.HashMap<String, List<String>> {
        @Override
        public List<String> get(Object key) {
            return getOrDefault(key, new ArrayList<>());
        }
    }

    private static String one(Query q, String key) {
        return q.get(key).get(0);
    }

    private static void context(HttpServer server, String path, Function<Query, String> handler) {
        server.createContext(path, ex -> {
            int status = 200;
            String body;
            try {
                Query q = new Query();
                synchronized (StandInServer.backend) {
                    StandInServer.backend.requests.add("GET " + path);
                }
                String raw = ex.getRequestURI().getRawQuery();
                for (String kv : raw == null ? new String[0] : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        q.computeIfAbsent(URLDecoder.decode(kv.substring(0, i), "UTF-8"), k -> new ArrayList<>())
                                .add(URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
                body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + handler.apply(q);
            } catch (RuntimeException e) {
                status = 400;
                body = "<error>" + tag("message", String.valueOf(e)) + "</error>";
            }
            send(ex, status, body.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange ex, int status, byte[] body) {
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            os.write(body);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String tag(String name, String text) {
        StringBuilder out = new StringBuilder("<").append(name).append('>');
        text.codePoints().forEach(c -> {
            if (c > 126 || c == '&' || c == '<' || c == '>') {
                out.append("&#").append(c).append(';');
            } else {
                out.append((char) c);
            }
        });
        return out.append("</").append(name).append('>').toString();
    }
}
