/*
 * Public-field bean describing a region, where the ids, level and prefix are longs and createDate
 * stays a raw string.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class CommonRegion {

	public long commonRegionId;

	public long upRegionId;

	public long areaLevel;

	public String regionName;

	public String regionCode;

	public String regionDesc;

	public String zipCode;

	public long idPrefix;

	public String zoneNumber;

	public String regionType;

	public String createDate;
	
}
