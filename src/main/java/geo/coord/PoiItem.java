package geo.coord;

/** POI 검색 결과 항목 */
public class PoiItem
{
	public String id, name, frontLat, frontLon, noorLat, noorLon, upperAddrName, middleAddrName, lowerAddrName,
		detailAddrName, firstNo, secondNo, lowerBizName;

	/** upper, middle, lower and detail names joined by spaces; a missing part shows as "null" */
	public String getAddress()
	{
		return upperAddrName + " " + middleAddrName + " " + lowerAddrName + " " + detailAddrName;
	}

	public String getName()
	{
		return name;
	}
}
