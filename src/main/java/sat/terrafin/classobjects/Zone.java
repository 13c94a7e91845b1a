/*
 * Plain holder for a zone's name and code with its regions.
 */
package sat.terrafin.classobjects;

import java.util.ArrayList;

public class Zone {
    public String zoneName;
    public String zoneCode;
    public ArrayList<Region> regionsList;
}
