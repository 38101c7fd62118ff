/*
 * Collects route points into two ordered lists that accept duplicates; only the first list has a
 * getter.
 */
package geo.coord;

import java.util.ArrayList;

/**
 * 경로
 */
public class RoutePoints
{
	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	private ArrayList<GeoPoint> secondPoints = new ArrayList<GeoPoint>();

	public RoutePoints()
	{
	}

	public void addPoint(GeoPoint point)
	{
		this.points.add(point);
	}

	public void addSecondPoint(GeoPoint point)
	{
		this.secondPoints.add(point);
	}
	
	public ArrayList<GeoPoint> getPoints()
	{
		// Returns the internal list itself, so any change a caller makes shows up in this object.
		return this.points;
	}
}
