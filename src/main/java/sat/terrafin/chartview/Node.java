package sat.terrafin.chartview;

/**
 * A point placed on a chart: a waypoint, the origin, the vessel, the live cursor or the target of
 * the go-to line.
 *
 * <p>Coordinates are chart image coordinates: pixels of the chart bitmap as scaled to
 * jsChartWidth x jsChartHeight (or the bitmap's own size when those are not set), x to the right
 * and y down from the top-left corner.
 *
 * <ul>
 * <li>Waypoints, the vessel, the cursor and the go-to target: (x, y) is the marked pixel itself;
 * width and height are a nominal marker size centred on it. A waypoint is stored with touchX = x
 * and touchY = y, and updated or deleted by those two values.</li>
 * <li>The origin: (x, y) is the top-left corner of a width x height pin whose bottom centre
 * (x + width / 2, y + height) is the origin pixel; UserDatabaseHelper stores that bottom centre.</li>
 * </ul>
 */
public class Node {

    private int nodeId;
    private int x;
    private int y;
    private int width;
    private int height;
    private String labelString = "";
    private double latitude;
    private double longitude;
    private String temperatureString = "";
    private String latitudeLongitudeString = "";

    public Node(int nodeId, int x, int y, int width, int height) {
        this.nodeId = nodeId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The note the user gave the waypoint ("" when none). */
    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString == null ? "" : labelString;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The temperature readout at the node, for example "21.5°C"; "" when there is no reading. */
    public String getTemperatureString() {
        return temperatureString;
    }

    public void setTemperatureString(String temperatureString) {
        this.temperatureString = temperatureString == null ? "" : temperatureString;
    }

    /** Latitude and longitude in degrees and decimal minutes, on two lines. */
    public String getLatitudeLongitudeString() {
        return latitudeLongitudeString;
    }

    public void setLatitudeLongitudeString(String latitudeLongitudeString) {
        this.latitudeLongitudeString = latitudeLongitudeString == null ? "" : latitudeLongitudeString;
    }
}
