/*
 * Holds a small fixed place list, read once from places.json on first use and then cached, in
 * place of real place data. Search is a plain substring match on name or address with no ranking,
 * and a blank keyword matches every place.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the map services' place data: a small invented place list (places.json beside this class). */
public final class Places {

    public static final class Place {
        public String id, name, address, city, district, bizName;
        public double lat, lon;
    }

    private static List<Place> all;

    public static synchronized List<Place> all() {
        if (all == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.json")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                JSONArray arr = new JSONArray(buf.toString(StandardCharsets.UTF_8.name()));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Place p = new Place();
                    p.id = o.getString("id");
                    p.name = o.getString("name");
                    p.address = o.getString("address");
                    p.city = o.getString("city");
                    p.district = o.getString("district");
                    p.bizName = o.getString("bizName");
                    p.lat = o.getDouble("lat");
                    p.lon = o.getDouble("lon");
                    list.add(p);
                }
            } catch (Exception e) {
                throw new IllegalStateException("places.json", e);
            }
            all = list;
        }
        return all;
    }

    /** Places whose name or address contains the keyword. */
    public static List<Place> search(String keyword) {
        List<Place> found = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim();
        for (Place p : all()) {
            if (p.name.contains(k) || p.address.contains(k)) {
                found.add(p);
            }
        }
        return found;
    }

    public static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place p : all()) {
            if (best == null || distanceMeters(lat, lon, p.lat, p.lon) < distanceMeters(lat, lon, best.lat, best.lon)) {
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance in meters. */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
