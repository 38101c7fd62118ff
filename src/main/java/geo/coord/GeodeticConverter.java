/*
 * Converts a WGS84 latitude/longitude into transverse Mercator easting and northing, in meters, on
 * the Bessel ellipsoid. transform first calls projectInverse, which writes the datum-shifted
 * latitude and longitude, in degrees, into the public easting and northing fields. It then passes
 * those values into projectForward, which overwrites the same fields with projected meters. The
 * two fields therefore act as scratch state between the steps and hold meters only after transform
 * returns.
 */
package geo.coord;

/** Class to handle map transformations between latitude and longitude values, and transverse Mercator x,y values (meters) */
public class GeodeticConverter {
	double PI = 3.141592653589793;
	double semiMajorAxis = 6377397.155;			// Bessel 1841 ellipsoid semi major axis
	double eccentricitySquared = 0.006674372231315;
	double falseEasting = 400000.0;
	double falseNorthing = 600000.0;
	/**
	 * Scale on the central meridian: projected distances there are 0.9999 of the ellipsoid
	 * distance.
	 */
	double scaleFactor = 0.9999;

	double originLongitude = 128.0;					// in degrees

    public double easting;
    public double northing;

	/* default constructor */
	public GeodeticConverter(){
	}

	double meridianCoef1 = 1.005037306048555;
	double meridianCoef2 = 0.0050478492403;
	double meridianCoef3 = 1.0563786831e-05;
	double meridianCoef4 = 2.0633322e-08;

	double toRadians( double angle ){
		return (angle * PI / 180);
	}


	/**
	 * Returns the meridian arc length in meters from the equator to the given latitude in radians,
	 * using a truncated sine series with the fixed coefficients above; a latitude of zero gives
	 * zero.
	 */
	double meridianArc(double radianLatitude){
		return semiMajorAxis * (1 - eccentricitySquared) * (meridianCoef1 * radianLatitude - meridianCoef2 * (1f / 2) * Math.sin(2 * radianLatitude) + meridianCoef3 * (1f / 4) * Math.sin(4 * radianLatitude) - meridianCoef4 * (1.0 / 6) * Math.sin(6 * radianLatitude));
	}


	void projectForward(double dLat, double dLong)	{
		double originRadianLatitude = toRadians(38.0);	// latitude of origin, in degrees
		double radianLatitude = toRadians(dLat);
		double radianDLongitude = toRadians(dLong - originLongitude);
		// Northward arc distance measured from the origin latitude, so a point at 38 degrees gives
		// 0 here.
		double radianDLatitude = meridianArc(radianLatitude) - meridianArc(originRadianLatitude);
		double nu = semiMajorAxis / Math.sqrt(1 - eccentricitySquared * Math.pow(Math.sin(radianLatitude), 2));
		double eta2 = eccentricitySquared / (1 - eccentricitySquared) * Math.pow(Math.cos(radianLatitude), 2);
		// The easting and northing below are series in the longitude difference, up to its fifth
		// and fourth powers. When dLong equals originLongitude the difference is 0, so easting is
		// exactly falseEasting, 400000; at latitude 38, northing is also exactly falseNorthing,
		// 600000.
		double t = Math.tan(radianLatitude);
		/* Compute the easting */
				easting = scaleFactor
				* (radianDLongitude * nu * Math.cos(radianLatitude) + Math.pow(radianDLongitude,
				3) / 6 * nu * Math.pow(Math.cos(radianLatitude), 3) * ( 1 - Math.pow(t,2) + eta2) + Math.pow(
				radianDLongitude, 5) / 120 * nu
				* Math.pow(Math.cos(radianLatitude), 5) * ( 5 - 18 * Math.pow(t,2) + Math.pow(
				t, 4)));
		// Add the false easting.
		easting += falseEasting;
		/* Compute the northing */
		northing = scaleFactor
				* (radianDLatitude + Math.pow(radianDLongitude, 2) / 2 * nu * Math.sin(radianLatitude)
				* Math.cos(radianLatitude) + Math.pow(radianDLongitude, 4) / 24 * nu * Math.sin(radianLatitude)
				* Math.pow(Math.cos(radianLatitude), 3) * (5 - Math.pow(t,2) + 9 * eta2));
		northing += falseNorthing;
	}
	
	public void transform(double dLat, double dLong) {
        // Order matters: projectInverse fills easting and northing with shifted degrees, and
        // projectForward reads those as its arguments before overwriting the fields with meters.
        projectInverse(dLat, dLong);
		projectForward( easting, northing );
	}

	/* Shifts a WGS84 latitude/longitude (degrees) by a fixed datum offset; the results are stored in easting/northing in degrees */
	void projectInverse(double dLat, double dLong) {
        // Computes latitude and longitude corrections in radians from fixed axis offsets and the
        // WGS84 radii of curvature, then adds them, converted to degrees, to the inputs.
        double radianLatitude = PI / 180 * dLat;
        double radianLongitude = PI / 180 * dLong;

        // WGS84 radii of curvature
        double nu = 6378137.0 / Math.pow(1 - Math.sin(radianLatitude) * Math.sin(radianLatitude) * 0.0066943799901413165, 0.5);
        double rho = 6335439.3272928195 / Math.pow(1 - 0.0066943799901413165 * (Math.sin(radianLatitude) * Math.sin(radianLatitude)), 1.5);

        double deltaZ = -664;
        double deltaX = 128;
        double deltaY = -481;

        double latitude = (deltaZ * Math.cos(radianLatitude) - Math.sin(radianLatitude) * deltaX * Math.cos(radianLongitude)
            - Math.sin(radianLatitude) * deltaY * Math.sin(radianLongitude) + -66.50099918989025 * Math.sin(2 * radianLatitude)) / rho;

        double longitude = (deltaY * Math.cos(radianLongitude) - deltaX * Math.sin(radianLongitude)) / (nu * Math.cos(radianLatitude));

            // The fields hold degrees here, with shifted latitude in easting and shifted longitude
            // in northing, until projectForward replaces them.
            easting = dLat + latitude * (180/PI);
            northing = dLong + longitude * (180/PI);   
 
	}
}
