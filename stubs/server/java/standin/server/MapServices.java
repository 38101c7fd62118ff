/*
 * Serves place search and two car-route replies shaped as the app reads them. Where a real routing
 * service follows roads, this one draws straight lines between the stops, sampled about every 100
 * m and capped at 60 segments per leg. It takes road distance as 1.3 times the great-circle
 * distance and time at a fixed 25 km/h, so traffic and the chosen route option never change the
 * result.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static standin.server.StandInServer.json;
import static standin.server.StandInServer.route;

/**
 * Stand-in for the map services the app calls directly (place search, two car-route providers), at the same paths
 * after the host. Places come from {@link Places}; a route is a straight polyline with road distance and time.
 */
final class MapServices {

    /** Road distance is taken as 1.3 times the straight distance; a taxi makes 25 km/h in town. */
    static double roadMeters(double lat1, double lon1, double lat2, double lon2) {
        return Places.distanceMeters(lat1, lon1, lat2, lon2) * 1.3;
    }

    static int seconds(double meters) {
        return (int) Math.round(meters / (25000 / 3600.0));
    }

    /** Points every ~100 m on the straight line between two points, both ends included (lat, lon pairs). */
    static List<double[]> line(double lat1, double lon1, double lat2, double lon2) {
        int n = (int) Math.max(1, Math.min(60, Places.distanceMeters(lat1, lon1, lat2, lon2) / 100));
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            out.add(new double[]{lat1 + (lat2 - lat1) * i / n, lon1 + (lon2 - lon1) * i / n});
        }
        return out;
    }

    static void routes() {
        route("GET", "/tmap/pois", MapServices::pois);
        route("GET", "/maps/searchRoute.json", MapServices::atlan);
        route("GET", "/map-direction/v1/driving", MapServices::naver);
    }

    /**
     * Results are every place whose name or address contains the keyword, sorted by distance from
     * the center. Only count limits them; page is always given as 1, and no further paging is
     * done.
     */
    private static Object pois(StandInServer.Req r) {
        double lat = Double.parseDouble(r.q("centerLat")), lon = Double.parseDouble(r.q("centerLon"));
        List<Places.Place> found = new ArrayList<>(Places.search(r.q("searchKeyword")));
        found.sort((a, b) -> Double.compare(Places.distanceMeters(lat, lon, a.lat, a.lon), Places.distanceMeters(lat, lon, b.lat, b.lon)));
        int count = r.q("count") == null ? 30 : Integer.parseInt(r.q("count"));
        JSONArray poi = new JSONArray();
        for (Places.Place p : found.subList(0, Math.min(count, found.size()))) {
            String[] a = p.address.split(" ");
            String[] no = a[a.length - 1].split("-");
            poi.put(json("id", p.id, "name", p.name, "telNo", "", "frontLat", String.valueOf(p.lat), "frontLon", String.valueOf(p.lon),
                    "noorLat", String.valueOf(p.lat), "noorLon", String.valueOf(p.lon), "upperAddrName", p.city,
                    "middleAddrName", p.district, "lowerAddrName", a[2], "detailAddrName", "", "mlClass", "1",
                    "firstNo", no[0], "secondNo", no.length > 1 ? no[1] : "", "roadName", "", "upperBizName", p.bizName,
                    "middleBizName", p.bizName, "lowerBizName", p.bizName, "rpFlag", "16", "parkFlag", "0", "detailInfoFlag", "0",
                    "desc", "", "radius", String.format("%.2f", Places.distanceMeters(lat, lon, p.lat, p.lon) / 1000)));
        }
        return json("searchPoiInfo", json("totalCount", String.valueOf(found.size()), "count", String.valueOf(poi.length()),
                "page", "1", "pois", json("poi", poi)));
    }

    /** The points of a route request: start, optional via, end, each as {lat, lon}. */
    private static List<double[]> stops(double[] start, double[] via, double[] end) {
        List<double[]> stops = new ArrayList<>();
        stops.add(start);
        if (via != null) {
            stops.add(via);
        }
        stops.add(end);
        return stops;
    }

    private static double legMeters(double[] a, double[] b) {
        return roadMeters(a[0], a[1], b[0], b[1]);
    }

    private static Object atlan(StandInServer.Req r) {
        double[] via = r.q("via0PosX") == null ? null : new double[]{Double.parseDouble(r.q("via0PosY")), Double.parseDouble(r.q("via0PosX"))};
        List<double[]> stops = stops(new double[]{Double.parseDouble(r.q("origPosY")), Double.parseDouble(r.q("origPosX"))}, via,
                new double[]{Double.parseDouble(r.q("destPosY")), Double.parseDouble(r.q("destPosX"))});
        JSONArray vertex = new JSONArray();
        double meters = 0;
        for (int i = 1; i < stops.size(); i++) {
            meters += legMeters(stops.get(i - 1), stops.get(i));
            for (double[] p : line(stops.get(i - 1)[0], stops.get(i - 1)[1], stops.get(i)[0], stops.get(i)[1])) {
                vertex.put(json("x", p[1], "y", p[0]));
            }
        }
        return json("rpresults", json("items", new JSONArray().put(json("time", String.valueOf(seconds(meters)),
                "distance", String.valueOf(Math.round(meters)), "vertex", vertex))));
    }

    private static double[] lonLat(String value) {
        String[] p = value.split(",");
        if (p.length == 4) { // %f in a locale with a decimal comma
            p = new String[]{p[0] + "." + p[1], p[2] + "." + p[3]};
        }
        return new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[0])};
    }

    private static Object naver(StandInServer.Req r) {
        List<double[]> stops = stops(lonLat(r.q("start")), r.q("waypoints") == null ? null : lonLat(r.q("waypoints")), lonLat(r.q("goal")));
        JSONArray path = new JSONArray();
        double meters = 0;
        JSONArray waypoints = new JSONArray();
        for (int i = 1; i < stops.size(); i++) {
            double leg = legMeters(stops.get(i - 1), stops.get(i));
            meters += leg;
            if (i < stops.size() - 1) {
                waypoints.put(json("distance", Math.round(leg), "duration", seconds(leg) * 1000));
            }
            for (double[] p : line(stops.get(i - 1)[0], stops.get(i - 1)[1], stops.get(i)[0], stops.get(i)[1])) {
                path.put(new JSONArray(List.of(p[1], p[0])));
            }
        }
        JSONObject summary = json("distance", Math.round(meters), "duration", seconds(meters) * 1000);
        if (waypoints.length() > 0) {
            StandInServer.put(summary, "waypoints", waypoints);
        }
        return json("code", 0, "message", "ok", "route", json("traoptimal", new JSONArray().put(json("summary", summary, "path", path))));
    }
}
