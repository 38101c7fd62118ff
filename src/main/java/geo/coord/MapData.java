/*
 * Sends map-data requests as HTTP GETs with query parameters to the server at AppConfig.SERVER and
 * reads the XML answers. It fetches a car route as a list of points, autocomplete keywords, and an
 * address for a coordinate. Each public request builds its URL on the caller's thread, then starts
 * a new thread that fetches, parses and invokes the callback. Callbacks that update views
 * therefore have to switch to the main thread themselves.
 */
package geo.coord;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import geo.coord.http.HttpHelper;

/**
 * 지도 데이터 요청: car route, autocomplete and reverse geocoding against the map-data server.
 * Each request runs on its own thread and calls back there; a failed request calls back with an
 * empty result.
 */
public class MapData
{
	public enum PathType { CAR_PATH }

	public interface PathCallback
	{
		void onPath(RoutePoints route);
	}

	public interface AutoCompleteCallback
	{
		void onAutoComplete(ArrayList<String> items);
	}

	public interface AddressCallback
	{
		void onAddress(AddressInfo address);
	}

	public void findPath(GeoPoint start, GeoPoint end, PathCallback callback)
	{
		// The short form: car route, no via points, search option 0.
		findPath(PathType.CAR_PATH, start, end, null, 0, callback);
	}

	/** via may be null; the server draws the route start → via... → end. */
	public void findPath(PathType type, GeoPoint start, GeoPoint end, ArrayList<GeoPoint> via, int searchOption,
		PathCallback callback)
	{
		// Coordinates are added as latitude,longitude using the doubles' string forms and are not
		// URL-encoded.
		StringBuilder url = new StringBuilder(AppConfig.SERVER).append("/geo/route?searchOption=").append(searchOption)
			.append("&start=").append(start.getLatitude()).append(',').append(start.getLongitude())
			.append("&end=").append(end.getLatitude()).append(',').append(end.getLongitude());
		if (via != null)
			for (GeoPoint point : via)
				url.append("&via=").append(point.getLatitude()).append(',').append(point.getLongitude());
		new Thread(() -> {
			RoutePoints route = new RoutePoints();
			try
			{
				// "lat,lon lat,lon ..."
				for (String point : HttpHelper.getElementValue(request(url.toString()).getDocumentElement(), "coordinates").trim().split("\\s+"))
				{
					String[] latLon = point.split(",");
					route.addPoint(new GeoPoint(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
				}
			}
			catch (Exception exception)
			{
				// Any failure, such as a missing element or a malformed number, drops the points
				// already added, so the callback gets an empty route rather than a partial one.
				route.getPoints().clear();
			}
			callback.onPath(route);
		}).start();
	}

	public void autoComplete(String query, AutoCompleteCallback callback)
	{
		new Thread(() -> {
			ArrayList<String> items = new ArrayList<>();
			try
			{
				// The query is URL-encoded as UTF-8, and the text of each keyword element is added
				// in document order.
				NodeList names = request(AppConfig.SERVER + "/geo/autocomplete?query=" + URLEncoder.encode(query, "UTF-8"))
					.getElementsByTagName("keyword");
				for (int i = 0; i < names.getLength(); i++)
					items.add(names.item(i).getTextContent());
			}
			catch (Exception exception)
			{
				items.clear();
			}
			callback.onAutoComplete(items);
		}).start();
	}

	public void reverseGeocoding(double lat, double lon, String addressType, AddressCallback callback)
	{
		new Thread(() -> {
			AddressInfo address = new AddressInfo();
			try
			{
				Element info = request(AppConfig.SERVER + "/geo/reverse?lat=" + lat + "&lon=" + lon
					+ "&addressType=" + URLEncoder.encode(addressType, "UTF-8")).getDocumentElement();
				address.fullAddress = HttpHelper.getElementValue(info, "fullAddress");
				address.city = HttpHelper.getElementValue(info, "city");
				address.district = HttpHelper.getElementValue(info, "district");
				address.buildingName = HttpHelper.getElementValue(info, "buildingName");
			}
			catch (Exception exception)
			{
			}
			callback.onAddress(address);
		}).start();
	}

	private static Document request(String url)
	{
		URLConnection connection = HttpHelper.openGetConnection(url);
		return HttpHelper.parseXml(connection);
	}
}
