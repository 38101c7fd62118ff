/*
 * Holds a latitude/longitude pair whose equality and hash use the exact bit patterns of both
 * doubles; the constructor also passes the pair through GeodeticConverter.transform.
 */
package geo.coord;

/**
 * Lat-Lon 지점 정보
 */
public class GeoPoint
{
	private double latitude = 0;
	private double longitude = 0;
	
	/**
	 * constructor
	 */
	public GeoPoint(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		GeodeticConverter converter = new GeodeticConverter();		
		converter.transform(latitude, longitude);
	}
	
	public double getLatitude()
	{
		return this.latitude;
	}
	
	public double getLongitude()
	{
		return this.longitude;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
	    }
	    if (obj == null)
	    {
	      return false;
	    }
	    // Because the classes are compared exactly, a subclass instance never equals a GeoPoint,
	    // even with the same coordinates.
	    if (GeoPoint.class != obj.getClass())
	    {
	      return false;
	    }
	    GeoPoint other = (GeoPoint) obj;
	    // Comparing raw bits makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals
	    // consistent with hashCode.
	    if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(other.latitude))
	    {
	      return false;
	    }
	    return Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(this.latitude);
		// Gives the same result as the usual 31*(31+h(lat))+h(lon) form; for (0.0, 0.0) both bit
		// patterns are 0, so the result is 961.
		int result = 31 * ((int)(bits ^ bits >>> 32) + 31);
		bits = Double.doubleToLongBits(this.longitude);
		return result + (int)(bits ^ bits >>> 32);
	}

	@Override
	public String toString() {
		return "Lat " + this.latitude + " Lon " + this.longitude;
	}
}
