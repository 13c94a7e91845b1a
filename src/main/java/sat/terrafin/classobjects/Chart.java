/*
 * Plain holder for one chart's image name, its category, region and zone names and codes, its date
 * and time fields, its js-prefixed chart values, an id and a star count. The database helper keys
 * annotation rows by imageName.
 */
package sat.terrafin.classobjects;

import java.util.Date;

public class Chart {

	public String imageName;
	public String category;
	public String region;
	public String zone;
	public Date dateObject;
	public String dateTime;
	public String regionCode;
	public String zoneCode;
	
	public double jsChartHeight;
	public double jsChartWidth;
	public double jsHiLat;
	public double jsHiLong;
	public double jsLoLat;
	public double jsLoLong;
	public double jsMagVar;
	public double xJsFix;
	
	public int id;
	public int stars;

	public String date;
	public String time;
}
