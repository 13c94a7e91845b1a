/*
 * Plain holder for a category's name, code and path, with its zones.
 */
package sat.terrafin.classobjects;

import java.util.ArrayList;

public class Category {
    public String categoryName;

    public String categoryCode;

    public String categoryPath;
    public ArrayList<Zone> zonesList;
}
