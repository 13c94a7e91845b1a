/*
 * Plain holder for an area's name, code and note, plus its zones.
 */
package sat.terrafin.classobjects;

import java.util.ArrayList;

public class Area {
    public String areaName;
    public String areaCode;
    public String note;
    public ArrayList<Zone> zonesList;
}
