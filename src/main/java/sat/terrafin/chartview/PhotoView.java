package sat.terrafin.chartview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.classobjects.Chart;

/**
 * The chart view of both chart screens: shows the chart image (zoomed and moved by its
 * {@link PhotoViewAttacher}) and draws over it the vessel track, the go-to line, the waypoints,
 * the origin, the vessel and the live cursor.
 *
 * <p>Coordinate systems: view coordinates (MotionEvents), drawable coordinates (the drawable's
 * intrinsic pixels, what the attacher's display matrix maps) and chart coordinates (the chart
 * bitmap scaled to jsChartWidth x jsChartHeight, or the drawable's size when those are not set),
 * which is what {@link Node} holds and the database stores.
 *
 * <p>The chart state is static, shared with both controllers, and comes back from the database
 * for the selected chart when the view is made. Readouts go to the tablet controller's static
 * setters when MainActivity.isTablet, to the phone controller's otherwise.
 */
public class PhotoView extends ImageView implements PhotoViewAttacher.OnChartTouchListener {

    private static final String TAG = "PhotoView";

    /** Request code of the location permission asked for by MOB (the controllers answer it). */
    public static final int REQUEST_CODE_MOB_LOCATION_PERMISSION = 103;
    /** Origin pin size in chart pixels: the origin is the pin's bottom centre. */
    public static final int ORIGIN_NODE_WIDTH = 20;
    public static final int ORIGIN_NODE_HEIGHT = 30;
    /** Nominal marker size in chart pixels of waypoints, vessel and cursor (centred on the point). */
    public static final int WAYPOINT_NODE_SIZE = 20;
    /** Mean earth radius, 6371 km, in nautical miles. */
    public static final double EARTH_RADIUS_NM = 6371.0 / 1.852;
    /** A tap this close to a waypoint marker (in dp on screen) opens that waypoint. */
    public static final float WAYPOINT_TOUCH_RADIUS_DP = 24f;

    // ------------------------------------------------------------------ static chart state

    /** The context (the chart activity) of the most recently made PhotoView. */
    public static Context mContext;
    /** The origin pin and its position; null when no origin is set. */
    public static Node originNode;
    public static Location originLocation;
    /** The vessel's last GPS fix and its node; null while no fix has come. */
    public static Node vesselNode;
    public static Location vesselLocation;
    /** The waypoint the go-to line leads to; null when there is no go-to line. */
    public static Node lineNode;
    /** The live cursor; null until the cursor is first placed. */
    public static Node markNode;
    /** The waypoints of the selected chart, in the order they were made (ids 0, 1, ...). */
    public static ArrayList<Node> nodesList = new ArrayList<Node>();
    /** The vessel track (GPS fixes while user.vesselTrackShow is 1). */
    public static ArrayList<Node> vesselTrackList = new ArrayList<Node>();
    /** The chart the static state above belongs to. */
    private static Chart loadedChart;

    // ------------------------------------------------------------------ tool states

    /** True while the cursor follows the finger (live cursor, mark points, set origin). */
    public boolean isCursorOn;
    /** The live cursor toggle's own choice, restored after set origin and mark points. */
    public boolean isCursorOnInitalState;
    /** True after Set Origin until the next release on the chart sets the origin there. */
    public boolean isOriginEnabled;

    private PhotoViewAttacher photoViewAttacher;
    private boolean isSameChartAsBefore;
    private boolean isRotationChecked;
    private boolean isStatePublished;
    private LocationListener mobLocationListener;

    private float density = 1f;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        density = getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.MATRIX);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.BLACK);
        trackPaint.setStrokeWidth(2f * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.MAGENTA);
        linePaint.setStrokeWidth(2f * density);
        linePaint.setPathEffect(new DashPathEffect(new float[]{8f * density, 5f * density}, 0));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Chart chart = MainActivity.selectedChart;
        isSameChartAsBefore = chart != null && chart == loadedChart;
        if (!isSameChartAsBefore) {
            vesselNode = null;
            vesselLocation = null;
            lineNode = null;
            markNode = null;
            vesselTrackList.clear();
        }
        loadedChart = chart;
        loadChartData();
    }

    void setPhotoViewAttacher(PhotoViewAttacher attacher) {
        photoViewAttacher = attacher;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (photoViewAttacher != null) {
            photoViewAttacher.update();
        }
    }

    // ------------------------------------------------------------------ loading

    /**
     * Loads the selected chart's waypoints (nodesList) and origin from the database. The go-to
     * target, if any, is matched to the reloaded waypoint at the same pixel.
     */
    public void loadChartData() {
        nodesList.clear();
        originNode = null;
        originLocation = null;
        Cursor cursor = MainActivity.dbHelper.getOfflineChartsData();
        while (cursor.moveToNext()) {
            int x = getInt(cursor, "touchX");
            int y = getInt(cursor, "touchY");
            Node node = new Node(nodesList.size(), x, y, WAYPOINT_NODE_SIZE, WAYPOINT_NODE_SIZE);
            fillNodeFromRow(node, cursor);
            nodesList.add(node);
        }
        cursor.close();
        cursor = MainActivity.dbHelper.getOfflineChartsOriginData();
        if (cursor.moveToLast()) {
            int touchX = getInt(cursor, "touchX");
            int touchY = getInt(cursor, "touchY");
            Node node = new Node(0, touchX - ORIGIN_NODE_WIDTH / 2, touchY - ORIGIN_NODE_HEIGHT,
                    ORIGIN_NODE_WIDTH, ORIGIN_NODE_HEIGHT);
            fillNodeFromRow(node, cursor);
            originNode = node;
            originLocation = newLocation(node.getLatitude(), node.getLongitude());
        }
        cursor.close();
        if (lineNode != null) {
            Node match = null;
            for (Node node : nodesList) {
                if (node.getX() == lineNode.getX() && node.getY() == lineNode.getY()) {
                    match = node;
                    break;
                }
            }
            lineNode = match;
        }
    }

    private static void fillNodeFromRow(Node node, Cursor cursor) {
        node.setLabelString(getString(cursor, "note"));
        node.setLatitude(getDouble(cursor, "lat"));
        node.setLongitude(getDouble(cursor, "long"));
        node.setTemperatureString(getString(cursor, "temp"));
        node.setLatitudeLongitudeString(getString(cursor, "latLongStr"));
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0.0 : cursor.getDouble(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The controllers' readout views exist once the window is attached: show the reloaded
        // origin's position.
        if (!isStatePublished) {
            isStatePublished = true;
            if (originNode != null) {
                uiSetOriginLocationText(originNode.getLatitudeLongitudeString());
            }
        }
    }

    /**
     * Called by the attacher each time it has fitted the chart into the view. The first time, on
     * the tablet after a rotation of the same chart, the zoom and readouts saved by
     * DiagramDesignViewController_Tablet.onSaveInstanceState come back.
     */
    void onChartFitted() {
        if (isRotationChecked) {
            return;
        }
        isRotationChecked = true;
        if (!MainActivity.isTablet || !DiagramDesignViewController_Tablet.isRotated) {
            return;
        }
        DiagramDesignViewController_Tablet.isRotated = false;
        if (!isSameChartAsBefore) {
            return;
        }
        final float scale = DiagramDesignViewController_Tablet.savedScaleFactor;
        final String cursorText = DiagramDesignViewController_Tablet.savedCursorLocationText;
        final String temperatureText = DiagramDesignViewController_Tablet.savedTemperatureReadoutText;
        final String distanceOriginText = DiagramDesignViewController_Tablet.savedDistanceOriginText;
        final String gotoText = DiagramDesignViewController_Tablet.savedDistanceGotoWaypointText;
        final String originText = DiagramDesignViewController_Tablet.savedOriginLocationText;
        post(new Runnable() {
            @Override
            public void run() {
                if (photoViewAttacher != null && scale > 0f) {
                    photoViewAttacher.setScale(scale);
                }
                try {
                    if (cursorText != null) {
                        DiagramDesignViewController_Tablet.setCursorLocationText(cursorText);
                    }
                    if (temperatureText != null) {
                        DiagramDesignViewController_Tablet.setTemperatureReadoutText(temperatureText);
                    }
                    if (distanceOriginText != null) {
                        DiagramDesignViewController_Tablet.setDistanceOriginText(distanceOriginText,
                                distanceOriginText.length() == 0 ? 0f : 1f);
                    }
                    if (gotoText != null) {
                        DiagramDesignViewController_Tablet.setDistanceGoToWayPointText(gotoText);
                    }
                    if (originText != null && originText.length() > 0) {
                        DiagramDesignViewController_Tablet.setOriginLocationText(originText);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "onChartFitted :: readouts not restored", e);
                }
            }
        });
    }

    // ------------------------------------------------------------------ zoom

    /** One zoom step in (x1.5), at most PhotoViewAttacher.MAX_SCALE. */
    public void zoomIn() {
        if (photoViewAttacher != null) {
            photoViewAttacher.zoomIn();
        }
    }

    /** One zoom step out (/1.5), at least PhotoViewAttacher.MIN_SCALE (the fitted chart). */
    public void zoomOut() {
        if (photoViewAttacher != null) {
            photoViewAttacher.zoomOut();
        }
    }

    // ------------------------------------------------------------------ coordinates

    /** The chart's width in chart pixels: jsChartWidth when set, else the drawable's width. */
    public double getChartWidth() {
        Chart chart = MainActivity.selectedChart;
        if (chart != null && chart.jsChartWidth > 0) {
            return chart.jsChartWidth;
        }
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    /** The chart's height in chart pixels: jsChartHeight when set, else the drawable's height. */
    public double getChartHeight() {
        Chart chart = MainActivity.selectedChart;
        if (chart != null && chart.jsChartHeight > 0) {
            return chart.jsChartHeight;
        }
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    /** Drawable coordinates to the chart pixel there, or null outside the chart. */
    public int[] drawableToChartPixel(float drawableX, float drawableY) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        if (drawableX < 0 || drawableY < 0 || drawableX >= drawable.getIntrinsicWidth()
                || drawableY >= drawable.getIntrinsicHeight()) {
            return null;
        }
        double chartWidth = getChartWidth();
        double chartHeight = getChartHeight();
        int x = (int) Math.floor(drawableX * chartWidth / drawable.getIntrinsicWidth());
        int y = (int) Math.floor(drawableY * chartHeight / drawable.getIntrinsicHeight());
        x = Math.max(0, Math.min((int) Math.ceil(chartWidth) - 1, x));
        y = Math.max(0, Math.min((int) Math.ceil(chartHeight) - 1, y));
        return new int[]{x, y};
    }

    /**
     * Chart coordinates to view coordinates (as in a MotionEvent). Chart pixel (x, y) is covered
     * by the view point chartToView(x + 0.5, y + 0.5).
     */
    public float[] chartToView(double chartX, double chartY) {
        Drawable drawable = getDrawable();
        double chartWidth = getChartWidth();
        double chartHeight = getChartHeight();
        if (photoViewAttacher == null || drawable == null || chartWidth <= 0 || chartHeight <= 0) {
            return null;
        }
        float drawableX = (float) (chartX * drawable.getIntrinsicWidth() / chartWidth);
        float drawableY = (float) (chartY * drawable.getIntrinsicHeight() / chartHeight);
        return photoViewAttacher.drawableToView(drawableX, drawableY);
    }

    /**
     * Latitude and longitude of a chart point: x runs across the chart width from jsLoLong to
     * jsHiLong, y down its height from jsHiLat to jsLoLat.
     */
    public double[] chartPixelToLatLon(double chartX, double chartY) {
        Chart chart = MainActivity.selectedChart;
        double chartWidth = getChartWidth();
        double chartHeight = getChartHeight();
        if (chart == null || chartWidth <= 0 || chartHeight <= 0) {
            return new double[]{0.0, 0.0};
        }
        double longitude = chart.jsLoLong + chartX / chartWidth * (chart.jsHiLong - chart.jsLoLong);
        double latitude = chart.jsHiLat - chartY / chartHeight * (chart.jsHiLat - chart.jsLoLat);
        return new double[]{latitude, longitude};
    }

    /** The chart point (not rounded) of a latitude and longitude; NaN when the chart has no bounds. */
    public double[] latLonToChartPixel(double latitude, double longitude) {
        Chart chart = MainActivity.selectedChart;
        double chartWidth = getChartWidth();
        double chartHeight = getChartHeight();
        if (chart == null || chart.jsHiLong == chart.jsLoLong || chart.jsHiLat == chart.jsLoLat) {
            return new double[]{Double.NaN, Double.NaN};
        }
        double x = (longitude - chart.jsLoLong) / (chart.jsHiLong - chart.jsLoLong) * chartWidth;
        double y = (chart.jsHiLat - latitude) / (chart.jsHiLat - chart.jsLoLat) * chartHeight;
        return new double[]{x, y};
    }

    /** Whether a chart point lies on the chart: 0 <= x < width and 0 <= y < height. */
    public boolean isOnChart(double chartX, double chartY) {
        return !Double.isNaN(chartX) && !Double.isNaN(chartY) && chartX >= 0 && chartY >= 0
                && chartX < getChartWidth() && chartY < getChartHeight();
    }

    // ------------------------------------------------------------------ texts

    /**
     * Degrees and decimal minutes, latitude over longitude, for example "41° 05.500' N\n70° 07.404' W":
     * "%d° %06.3f' N|S" and "%d° %06.3f' E|W", minutes rounded to thousandths.
     */
    public static String formatLatitudeLongitude(double latitude, double longitude) {
        return formatCoordinate(latitude, "N", "S") + "\n" + formatCoordinate(longitude, "E", "W");
    }

    private static String formatCoordinate(double value, String positive, String negative) {
        long thousandths = Math.round(Math.abs(value) * 60000.0);
        long degrees = thousandths / 60000L;
        double minutes = (thousandths % 60000L) / 1000.0;
        String hemisphere = value < 0 && thousandths > 0 ? negative : positive;
        return String.format(Locale.US, "%d\u00B0 %06.3f' %s", degrees, minutes, hemisphere);
    }

    /** Great-circle (haversine) distance in nautical miles. */
    public static double distanceNauticalMiles(double latitude1, double longitude1,
                                               double latitude2, double longitude2) {
        double phi1 = Math.toRadians(latitude1);
        double phi2 = Math.toRadians(latitude2);
        double deltaPhi = phi2 - phi1;
        double deltaLambda = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
        return 2.0 * EARTH_RADIUS_NM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** One decimal, for example "12.3". */
    public static String formatDistance(double nauticalMiles) {
        return String.format(Locale.US, "%.1f", nauticalMiles);
    }

    /**
     * Sea temperature in Celsius from a chart colour, or NaN for no reading: saturation or
     * brightness under 0.2 (grey, black, white: land or no data). Otherwise the hue maps linearly
     * from 240 (blue) = 0 C to 0 (red) = 30 C.
     */
    public static double celsiusFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] < 0.2f || hsv[2] < 0.2f) {
            return Double.NaN;
        }
        return (240.0 - hsv[0]) / 240.0 * 30.0;
    }

    /**
     * "21.5°C", or "70.7°F" (F = C * 9 / 5 + 32) when MainActivity.user.isTemperatureCelsius is
     * false; "" for NaN.
     */
    public static String formatTemperature(double celsius) {
        if (Double.isNaN(celsius)) {
            return "";
        }
        if (!MainActivity.user.isTemperatureCelsius) {
            return String.format(Locale.US, "%.1f\u00B0F", celsius * 9.0 / 5.0 + 32.0);
        }
        return String.format(Locale.US, "%.1f\u00B0C", celsius);
    }

    /** The temperature text at a chart pixel; "" with no reading or when user.showTemp is not 1. */
    public String temperatureTextAt(int chartX, int chartY) {
        if (MainActivity.user.showTemp != 1) {
            return "";
        }
        Bitmap bitmap = getChartBitmap();
        double chartWidth = getChartWidth();
        double chartHeight = getChartHeight();
        if (bitmap == null || chartWidth <= 0 || chartHeight <= 0 || !isOnChart(chartX, chartY)) {
            return "";
        }
        int bitmapX = (int) Math.floor((chartX + 0.5) * bitmap.getWidth() / chartWidth);
        int bitmapY = (int) Math.floor((chartY + 0.5) * bitmap.getHeight() / chartHeight);
        bitmapX = Math.max(0, Math.min(bitmap.getWidth() - 1, bitmapX));
        bitmapY = Math.max(0, Math.min(bitmap.getHeight() - 1, bitmapY));
        return formatTemperature(celsiusFromColor(bitmap.getPixel(bitmapX, bitmapY)));
    }

    private Bitmap getChartBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /** A node at a chart pixel with its position, position text and temperature. */
    public Node createNodeAt(int chartX, int chartY) {
        Node node = new Node(nodesList.size(), chartX, chartY, WAYPOINT_NODE_SIZE, WAYPOINT_NODE_SIZE);
        double[] latLon = chartPixelToLatLon(chartX, chartY);
        node.setLatitude(latLon[0]);
        node.setLongitude(latLon[1]);
        node.setLatitudeLongitudeString(formatLatitudeLongitude(latLon[0], latLon[1]));
        node.setTemperatureString(temperatureTextAt(chartX, chartY));
        return node;
    }

    /** A node at a GPS position (pixel from the position, possibly off the chart). */
    private Node createNodeForPosition(double latitude, double longitude) {
        double[] point = latLonToChartPixel(latitude, longitude);
        int x = Double.isNaN(point[0]) ? 0 : (int) Math.floor(point[0]);
        int y = Double.isNaN(point[1]) ? 0 : (int) Math.floor(point[1]);
        Node node = new Node(nodesList.size(), x, y, WAYPOINT_NODE_SIZE, WAYPOINT_NODE_SIZE);
        node.setLatitude(latitude);
        node.setLongitude(longitude);
        node.setLatitudeLongitudeString(formatLatitudeLongitude(latitude, longitude));
        node.setTemperatureString(isOnChart(point[0], point[1]) ? temperatureTextAt(x, y) : "");
        return node;
    }

    private static Location newLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // ------------------------------------------------------------------ touches

    @Override
    public boolean isTrackingFinger() {
        return isCursorOn;
    }

    @Override
    public void onFingerTrack(float drawableX, float drawableY) {
        if (!isCursorOn) {
            return;
        }
        int[] pixel = drawableToChartPixel(drawableX, drawableY);
        if (pixel != null) {
            moveCursorTo(pixel[0], pixel[1]);
        }
    }

    /**
     * The finger was lifted (while the cursor is on), or the chart was tapped (cursor off). In
     * that order: with the cursor on, the cursor goes there; with isOriginEnabled the origin is set
     * there; a tap on a waypoint opens it; with mark points on, the new waypoint's note dialog
     * opens.
     */
    @Override
    public void onFingerRelease(float drawableX, float drawableY, boolean wasTap) {
        int[] pixel = drawableToChartPixel(drawableX, drawableY);
        if (pixel == null) {
            return;
        }
        if (isCursorOn) {
            moveCursorTo(pixel[0], pixel[1]);
        }
        if (isOriginEnabled) {
            setOriginAt(pixel[0], pixel[1]);
            return;
        }
        if (wasTap) {
            Node hit = findWaypointNear(drawableX, drawableY);
            if (hit != null) {
                showExistingNodeDialog(hit);
                return;
            }
        }
        if (isMarkPointsOn()) {
            showNewWaypointDialog(createNodeAt(pixel[0], pixel[1]));
        }
    }

    private Node findWaypointNear(float drawableX, float drawableY) {
        if (photoViewAttacher == null) {
            return null;
        }
        float[] touch = photoViewAttacher.drawableToView(drawableX, drawableY);
        float radius = WAYPOINT_TOUCH_RADIUS_DP * density;
        Node nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Node node : nodesList) {
            float[] point = chartToView(node.getX() + 0.5, node.getY() + 0.5);
            if (point == null) {
                continue;
            }
            double distance = Math.hypot(point[0] - touch[0], point[1] - touch[1]);
            if (distance <= radius && distance < nearestDistance) {
                nearest = node;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** Mark points is on when the controller's Mark Points toggle carries the tag "CHECKED". */
    private static boolean isMarkPointsOn() {
        Button button = MainActivity.isTablet ? DiagramDesignViewController_Tablet.buttonMarkPoints
                : DiagramDesignViewController.buttonMarkPoints;
        return button != null && "CHECKED".equals(String.valueOf(button.getTag()));
    }

    /** The live cursor goes to a chart pixel: cursor position, temperature and distance texts. */
    public void moveCursorTo(int chartX, int chartY) {
        Node node = createNodeAt(chartX, chartY);
        node.setNodeId(-1);
        markNode = node;
        uiSetCursorLocationText(node.getLatitudeLongitudeString());
        uiSetTemperatureReadoutText(node.getTemperatureString());
        updateDistanceText(false);
        invalidate();
    }

    /**
     * The distance readout. The reference is the origin, else the vessel; the measured point is
     * the vessel when preferVessel and a fix exists, else the cursor, else the vessel. Nothing to
     * measure clears it.
     */
    private void updateDistanceText(boolean preferVessel) {
        Location reference = originLocation != null ? originLocation : vesselLocation;
        double[] target = null;
        boolean vesselIsTarget = vesselLocation != null && reference != vesselLocation;
        if (preferVessel && vesselIsTarget) {
            target = new double[]{vesselLocation.getLatitude(), vesselLocation.getLongitude()};
        } else if (markNode != null) {
            target = new double[]{markNode.getLatitude(), markNode.getLongitude()};
        } else if (vesselIsTarget) {
            target = new double[]{vesselLocation.getLatitude(), vesselLocation.getLongitude()};
        }
        if (reference == null || target == null) {
            uiSetDistanceOriginText("", 0f);
            return;
        }
        double distance = distanceNauticalMiles(reference.getLatitude(), reference.getLongitude(), target[0], target[1]);
        int format = reference == originLocation ? R.string.chart_distance_from_origin : R.string.chart_distance_from_vessel;
        uiSetDistanceOriginText(getContext().getString(format, formatDistance(distance)), (float) distance);
    }

    // ------------------------------------------------------------------ origin and waypoints

    /** Sets the origin at a chart pixel, saves it (replacing the old one) and shows its position. */
    public void setOriginAt(int chartX, int chartY) {
        Node node = createNodeAt(chartX, chartY);
        node.setNodeId(0);
        node.setX(chartX - ORIGIN_NODE_WIDTH / 2);
        node.setY(chartY - ORIGIN_NODE_HEIGHT);
        node.setWidth(ORIGIN_NODE_WIDTH);
        node.setHeight(ORIGIN_NODE_HEIGHT);
        originNode = node;
        originLocation = newLocation(node.getLatitude(), node.getLongitude());
        isOriginEnabled = false;
        MainActivity.dbHelper.deleteOriginFromChartData(MainActivity.selectedChart);
        MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE_DATA(node, MainActivity.selectedChart, true);
        uiSetOriginLocationText(node.getLatitudeLongitudeString());
        updateDistanceText(true);
        if (lineNode != null) {
            calculateGoToDistance(lineNode);
        }
        invalidate();
    }

    /**
     * Adds a waypoint to nodesList and saves it. A waypoint on the very pixel of another one is
     * moved right by a pixel until its pixel is free (the database finds waypoints by pixel).
     */
    public void addWaypoint(Node node) {
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Node other : nodesList) {
                if (other.getX() == node.getX() && other.getY() == node.getY()) {
                    node.setX(node.getX() + 1);
                    taken = true;
                    break;
                }
            }
        }
        node.setNodeId(nodesList.size());
        nodesList.add(node);
        MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE_DATA(node, MainActivity.selectedChart, false);
        invalidate();
    }

    /** Deletes a waypoint from nodesList and the database; the go-to line to it goes too. */
    public void deleteWaypoint(Node node) {
        MainActivity.dbHelper.deleteOneRecordFromChartData(node, MainActivity.selectedChart);
        nodesList.remove(node);
        for (int i = 0; i < nodesList.size(); i++) {
            nodesList.get(i).setNodeId(i);
        }
        if (lineNode == node) {
            lineNode = null;
            uiSetDistanceGoToWayPointText("");
        } else if (lineNode != null) {
            calculateGoToDistance(lineNode);
        }
        invalidate();
    }

    /** The note dialog of a new waypoint: Save adds it (with the note), Cancel drops it. */
    private void showNewWaypointDialog(final Node node) {
        Context context = getContext();
        final EditText editText = new EditText(context);
        editText.setHint(R.string.chart_note_hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.chart_new_waypoint, nodesList.size() + 1));
        builder.setMessage(describeNode(node));
        builder.setView(editText);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                node.setLabelString(editText.getText().toString().trim());
                addWaypoint(node);
            }
        });
        builder.setNegativeButton(R.string.chart_cancel, null);
        builder.show();
    }

    private String describeNode(Node node) {
        String text = node.getLatitudeLongitudeString();
        String temperature = node.getTemperatureString();
        if (temperature != null && temperature.length() > 0) {
            text += "\n" + getContext().getString(R.string.chart_temperature, temperature);
        }
        return text;
    }

    /**
     * A waypoint's dialog: its position, temperature and note. Save stores a changed note
     * (updateOfflineChartsData), Delete removes the waypoint (deleteOneRecordFromChartData); both
     * then lead to the waypoint list (showWayPointsListStatic). Cancel only closes.
     */
    public void showExistingNodeDialog(final Node node) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding / 2, padding, 0);
        TextView textViewNote = new TextView(context);
        textViewNote.setText(R.string.chart_note_hint);
        layout.addView(textViewNote);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setText(node.getLabelString());
        layout.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.chart_waypoint, node.getNodeId() + 1));
        builder.setMessage(describeNode(node));
        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                node.setLabelString(editText.getText().toString().trim());
                MainActivity.dbHelper.updateOfflineChartsData(node, MainActivity.selectedChart);
                invalidate();
                uiShowWayPointsList();
            }
        });
        builder.setNegativeButton(R.string.chart_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteWaypoint(node);
                uiShowWayPointsList();
            }
        });
        builder.setNeutralButton(R.string.chart_cancel, null);
        builder.show();
    }

    // ------------------------------------------------------------------ go-to line

    /** The go-to line from the vessel (else the origin) to the node, and its distance text. */
    public void drawLineForSelectedNode(Node node) {
        lineNode = node;
        calculateGoToDistance(node);
        invalidate();
    }

    /**
     * Writes the go-to distance text ("To waypoint 2: 12.3 nm") from the vessel's fix, else the
     * origin, to the node, and returns the distance in nautical miles (NaN, text cleared, with
     * neither).
     */
    public double calculateGoToDistance(Node node) {
        Location start = vesselLocation != null ? vesselLocation : originLocation;
        if (node == null || start == null) {
            uiSetDistanceGoToWayPointText("");
            return Double.NaN;
        }
        double distance = distanceNauticalMiles(start.getLatitude(), start.getLongitude(),
                node.getLatitude(), node.getLongitude());
        uiSetDistanceGoToWayPointText(getContext().getString(R.string.chart_goto_distance,
                node.getNodeId() + 1, formatDistance(distance)));
        return distance;
    }

    // ------------------------------------------------------------------ vessel

    /**
     * A GPS fix: the vessel goes there (its track grows while user.vesselTrackShow is 1), the
     * show-vessel text says whether it is on the chart (code 1) or not (code 2), the cursor
     * readouts show the vessel while there is no cursor, and the distance and go-to texts follow.
     */
    public void drawVesselAndPath(double latitude, double longitude) {
        vesselLocation = newLocation(latitude, longitude);
        double[] point = latLonToChartPixel(latitude, longitude);
        boolean onChart = isOnChart(point[0], point[1]);
        Node node = createNodeForPosition(latitude, longitude);
        node.setNodeId(-1);
        vesselNode = node;
        if (onChart && MainActivity.user.vesselTrackShow == 1) {
            Node last = vesselTrackList.isEmpty() ? null : vesselTrackList.get(vesselTrackList.size() - 1);
            if (last == null || last.getLatitude() != latitude || last.getLongitude() != longitude) {
                vesselTrackList.add(node);
            }
        }
        uiSetShowVesselText(getContext().getString(onChart ? R.string.chart_vessel_on_chart
                : R.string.chart_vessel_off_chart), onChart ? 1 : 2);
        if (markNode == null) {
            uiSetCursorLocationText(node.getLatitudeLongitudeString());
            uiSetTemperatureReadoutText(node.getTemperatureString());
        }
        updateDistanceText(true);
        if (lineNode != null) {
            calculateGoToDistance(lineNode);
        }
        invalidate();
    }

    // ------------------------------------------------------------------ MOB

    /**
     * MOB: needs ACCESS_FINE_LOCATION, else asks for it with request code 103 (the controller
     * calls this again on grant). Takes the last GPS fix and adds it as a waypoint noted "MOB",
     * saved like the others. Without a fix a toast says it is waiting for location, and the next
     * GPS fix becomes the MOB waypoint.
     */
    public void setLocationManager(Context context) {
        if (Build.VERSION.SDK_INT >= 23
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_MOB_LOCATION_PERMISSION);
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation != null) {
            addMobWaypoint(lastKnownLocation);
            return;
        }
        Toast.makeText(context, context.getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
        if (mobLocationListener != null) {
            return;
        }
        mobLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                mobLocationListener = null;
                addMobWaypoint(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                mobLocationListener, Looper.getMainLooper());
    }

    private void addMobWaypoint(Location location) {
        Node node = createNodeForPosition(location.getLatitude(), location.getLongitude());
        node.setLabelString(getContext().getString(R.string.chart_mob));
        addWaypoint(node);
        Toast.makeText(getContext(), getContext().getString(R.string.chart_mob_added), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mobLocationListener != null) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mobLocationListener);
            mobLocationListener = null;
        }
        super.onDetachedFromWindow();
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photoViewAttacher == null || getDrawable() == null) {
            return;
        }
        float d = density;

        // vessel track
        if (MainActivity.user.vesselTrackShow == 1 && vesselTrackList.size() > 1) {
            Path path = new Path();
            boolean first = true;
            for (Node node : vesselTrackList) {
                float[] p = pointOf(node);
                if (p == null) {
                    continue;
                }
                if (first) {
                    path.moveTo(p[0], p[1]);
                    first = false;
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            canvas.drawPath(path, trackPaint);
        }

        // go-to line from the vessel, else the origin
        if (lineNode != null) {
            float[] start = null;
            if (vesselLocation != null && vesselNode != null) {
                start = pointOf(vesselNode);
            } else if (originNode != null) {
                start = originPointOf(originNode);
            }
            float[] end = pointOf(lineNode);
            if (start != null && end != null) {
                canvas.drawLine(start[0], start[1], end[0], end[1], linePaint);
            }
        }

        // waypoints
        for (Node node : nodesList) {
            float[] p = pointOf(node);
            if (p == null) {
                continue;
            }
            fillPaint.setColor(node == lineNode ? Color.YELLOW : Color.WHITE);
            canvas.drawCircle(p[0], p[1], 7f * d, fillPaint);
            strokePaint.setColor(Color.BLACK);
            canvas.drawCircle(p[0], p[1], 7f * d, strokePaint);
            canvas.drawText(String.valueOf(node.getNodeId() + 1), p[0], p[1] + 3.5f * d, textPaint);
        }

        // origin: a pin whose point is the origin
        if (originNode != null) {
            float[] p = originPointOf(originNode);
            if (p != null) {
                strokePaint.setColor(Color.BLACK);
                canvas.drawLine(p[0], p[1], p[0], p[1] - 14f * d, strokePaint);
                fillPaint.setColor(Color.BLACK);
                canvas.drawCircle(p[0], p[1] - 18f * d, 5f * d, fillPaint);
                strokePaint.setColor(Color.WHITE);
                canvas.drawCircle(p[0], p[1] - 18f * d, 5f * d, strokePaint);
                fillPaint.setColor(Color.BLACK);
                canvas.drawCircle(p[0], p[1], 2f * d, fillPaint);
            }
        }

        // vessel (only on the chart)
        if (vesselNode != null && vesselLocation != null && isOnChart(vesselNode.getX(), vesselNode.getY())) {
            float[] p = pointOf(vesselNode);
            if (p != null) {
                fillPaint.setColor(Color.MAGENTA);
                canvas.drawCircle(p[0], p[1], 6f * d, fillPaint);
                strokePaint.setColor(Color.BLACK);
                canvas.drawCircle(p[0], p[1], 6f * d, strokePaint);
            }
        }

        // live cursor: a cross hair
        if (markNode != null && isCursorOn) {
            float[] p = pointOf(markNode);
            if (p != null) {
                strokePaint.setColor(Color.BLACK);
                float inner = 4f * d;
                float outer = 16f * d;
                canvas.drawLine(p[0] - outer, p[1], p[0] - inner, p[1], strokePaint);
                canvas.drawLine(p[0] + inner, p[1], p[0] + outer, p[1], strokePaint);
                canvas.drawLine(p[0], p[1] - outer, p[0], p[1] - inner, strokePaint);
                canvas.drawLine(p[0], p[1] + inner, p[0], p[1] + outer, strokePaint);
                canvas.drawCircle(p[0], p[1], inner, strokePaint);
            }
        }
    }

    /** View point of a point node: the centre of its chart pixel. */
    private float[] pointOf(Node node) {
        return chartToView(node.getX() + 0.5, node.getY() + 0.5);
    }

    /** View point of the origin: the bottom centre of the pin node. */
    private float[] originPointOf(Node node) {
        return chartToView(node.getX() + node.getWidth() / 2 + 0.5, node.getY() + node.getHeight() + 0.5);
    }

    // ------------------------------------------------------------------ controllers' setters

    private static void uiSetCursorLocationText(String text) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setCursorLocationText(text);
        } else {
            DiagramDesignViewController.setCursorLocationText(text);
        }
    }

    private static void uiSetTemperatureReadoutText(String text) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setTemperatureReadoutText(text);
        } else {
            DiagramDesignViewController.setTemperatureReadoutText(text);
        }
    }

    private static void uiSetOriginLocationText(String text) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setOriginLocationText(text);
        } else {
            DiagramDesignViewController.setOriginLocationText(text);
        }
    }

    private static void uiSetDistanceOriginText(String text, float distance) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setDistanceOriginText(text, distance);
        } else {
            DiagramDesignViewController.setDistanceOriginText(text, distance);
        }
    }

    private static void uiSetDistanceGoToWayPointText(String text) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setDistanceGoToWayPointText(text);
        } else {
            DiagramDesignViewController.setDistanceGoToWayPointText(text);
        }
    }

    private static void uiSetShowVesselText(String text, int code) {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.setShowVesselText(text, code);
        } else {
            DiagramDesignViewController.setShowVesselText(text, code);
        }
    }

    private static void uiShowWayPointsList() {
        if (MainActivity.isTablet) {
            DiagramDesignViewController_Tablet.showWayPointsListStatic();
        } else {
            DiagramDesignViewController.showWayPointsListStatic();
        }
    }
}
