/*
 * Holds a region's names, codes, selection flag, categories and js-prefixed chart values.
 * UserDatabaseHelper copies these values into offline chart rows.
 */
package sat.terrafin.classobjects;

public class Region {
    public boolean isSelected;
    public String regionCode;
    public String zoneCode;
    public String zoneName;
    public String regionName;
    public double jsChartHeight;
    public double jsChartWidth;
    public double jsHiLat;
    public double jsHiLon;
    public double jsLoLat;
    public double jsLoLon;
    public double jsMagVar;
    public double jsxFix;
    public String[] categories;
}
