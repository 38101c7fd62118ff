package geo.coord;

/** Reverse-geocoding result; a field is null when the server did not send it. */
public class AddressInfo
{
	/** Comma-separated addresses of the point, e.g. "legal-dong address, admin-dong address" */
	public String fullAddress;
	public String city;
	public String district;
	public String buildingName;
}
