/*
 * Copies a prebuilt SQLite file from the app assets and wraps it with methods for sample charts,
 * offline charts and their point annotations, user settings and favourite regions. The constructor
 * copies the asset on first run. Callers must then call openDataBase, which sets the shared sQDb
 * handle that the query and write methods use. Query methods return open cursors for the caller to
 * close, and most delete methods print and swallow exceptions. Origin points share the annotation
 * table under the image name prefixed with "origin", so they are written, read and deleted apart
 * from ordinary points.
 */
package sat.terrafin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sat.terrafin.MainActivity;
import sat.terrafin.chartview.Node;
import sat.terrafin.chartview.scrollerproxy.PreGingerScroller;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.UserSetting;
import sat.terrafin.classobjects.Zone;

public class UserDatabaseHelper extends SQLiteOpenHelper
{

    // declaration for the tables in database

    private static final int DATABASE_VERSION = 1;
    /**
     * Also the asset file name, so the asset and the on-device copy share one name.
     */
    private static final String DATABASE_NAME = "terrafin.sqlite";
    private static final String TABLE_NAME_SAMPLE = "sample_charts";
    private static final String TABLE_NAME_OFFLINE = "offline_charts";
    private static final String TABLE_NAME_OFFLINE_DATA = "offline_charts_data";
    private static final String TABLE_NAME_USER = "user_settings";
    private static final String TABLE_NAME_FAVORITE = "favorite_region";

    /**
     * Null until openDataBase runs; the query and write methods dereference it directly, so
     * calling one first throws NullPointerException.
     */
    private SQLiteDatabase sQDb;
    private Context context;
    private final String TAG = "UserDatabaseHelper";

    public UserDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Runs in the constructor so the copied file is in place before any caller opens it.
        this.createDataBase();
    }

    public SQLiteDatabase openDataBase() throws SQLException
    {
        String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
        // CREATE_IF_NECESSARY gives an empty database if no copy is present, and this handle
        // bypasses the helper's onCreate and onUpgrade.
        sQDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return sQDb;
    }

    @Override
    public void close()
    {
        // Closes the handle from openDataBase as well as any database the helper itself opened.
        if (sQDb != null)
        {
            sQDb.close();
        }

        super.close();
    }

    public void createDataBase()
    {
        if (checkDataBase() == false)
        {
            // Opening and closing a readable database creates the databases directory and an empty
            // file at the target path, so copyDataBase can open its output stream there.
            this.getReadableDatabase();
            close();
            try
            {
                copyDataBase();
                Log.i(TAG, "database created");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // On API 28+ the flag goes, so the next launch copies again.
                context.getApplicationContext().getSharedPreferences(
                        "Terrafin", Context.MODE_PRIVATE).edit().remove("Pie").apply();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Returns true when the asset copy can be skipped.
     */
    private boolean checkDataBase()
    {
        boolean databaseExists = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // On API 28+ the copy is done once, tracked by a preference flag (a failed copy removes it)
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    "Terrafin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is saved before the copy runs, so on a fresh install only the first call
            // returns false.
            if (!prefs.contains("Pie"))
            {
                editor.putBoolean("Pie", true);
                editor.apply();
                return false;
            }
            return true;
        }
        else
        {
            // Below API 28, the presence of a file at the database path decides.
            String path = context.getDatabasePath(DATABASE_NAME).getPath();

            File dbFile = new File(path);
            databaseExists = dbFile.exists();
            Log.i(TAG, "is database already present: " + databaseExists);
            return databaseExists;
        }
    }

    public void copyDataBase() throws IOException
    {
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DATABASE_NAME);
        // Open the empty db as the output stream
        String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;

        // The output stream truncates any earlier file, and read returns -1 at end of stream,
        // which ends the loop.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    // Table-Offline-image
    public long insertintoTABLE_NAME_OFFLINE(Category category,
                                             Zone zone, Region region, ImageData imageDataObject)
    {

        // Stores one chart image with its category, zone and region names and codes and the
        // region's js-prefixed values. It returns the new row ID, or -1 on failure. date and time
        // are left empty; the timestamp goes into dateTime as the ImageData string.
        ContentValues values = new ContentValues();
        values.put("imageName", imageDataObject.imageName);
        values.put("category", category.categoryName);
        values.put("date", "");
        values.put("region", region.regionName);
        values.put("time", "");
        values.put("zone", zone.zoneName);
        values.put("dateTime", imageDataObject.dateTimeString);
        values.put("rCode", region.regionCode);
        values.put("zCode", zone.zoneCode);

        values.put("jsChartHeight", region.jsChartHeight);
        values.put("jsChartWidth", region.jsChartWidth);
        values.put("jsHiLat", region.jsHiLat);
        // Region fields named with Lon are written to columns named with Long.
        values.put("jsHiLong", region.jsHiLon);
        values.put("jsLoLat", region.jsLoLat);
        values.put("jsLoLong", region.jsLoLon);
        values.put("jsMagVar", region.jsMagVar);
        values.put("xJsFix", region.jsxFix);
        values.put("stars", imageDataObject.stars);

        // Inserting Row
        return sQDb.insert(TABLE_NAME_OFFLINE, null, values);
    }

    public Cursor getSampleCharts()
    {
        // Returns all rows; the cursor is left open for the caller to close.
        String selectQuery = "SELECT * FROM " + TABLE_NAME_SAMPLE;

        Cursor cursor = sQDb.rawQuery(selectQuery, null);
        return cursor;
    }

    public Cursor getOfflineCharts()
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_OFFLINE;
        Cursor cursor = sQDb.rawQuery(selectQuery, null);
        return cursor;
    }

    public long insertintoTABLE_NAME_OFFLINE_DATA(Node node, Chart chart, boolean isOriginSaved)
    {
        // Adds one annotation row for a node: either the chart's origin marker, or an ordinary
        // point keyed by the node's own x and y.
        ContentValues values = new ContentValues();
        if (isOriginSaved)
        {
            // The origin is stored at the bottom centre of the node
            values.put("imageName", "origin" + chart.imageName);
            // Example: x 100, width 41, y 200, height 30 gives touchX 100 + 20 = 120 by integer
            // division and touchY 200 + 30 = 230.
            int x = node.getX() + node.getWidth() / 2;
            values.put("touchX", x);
            int y = node.getY() + node.getHeight();
            values.put("touchY", y);
        }
        else
        {
            values.put("imageName", chart.imageName);
            values.put("touchX", node.getX());
            values.put("touchY", node.getY());
        }

        values.put("note", node.getLabelString());
        values.put("lat", node.getLatitude());
        values.put("long", node.getLongitude());
        values.put("temp", node.getTemperatureString());
        values.put("latLongStr", node.getLatitudeLongitudeString());
        // Inserting Row
        return sQDb.insert(TABLE_NAME_OFFLINE_DATA, null, values);
    }

    public Cursor getOfflineChartsData()
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_OFFLINE_DATA 
                + " WHERE imageName = ?";
        // Reads the static MainActivity.selectedChart, which must be non-null. A null imageName is
        // sent as the text "null" through String.valueOf.
        Cursor cursor = sQDb.rawQuery(selectQuery,
                new String[] { String.valueOf(MainActivity.selectedChart.imageName) });
        return cursor;
    }

    public Cursor getOfflineChartsOriginData()
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_OFFLINE_DATA 
                + " WHERE imageName = ?";
        // Matches only the origin row written by insertintoTABLE_NAME_OFFLINE_DATA with
        // isOriginSaved true.
        Cursor cursor = sQDb.rawQuery(selectQuery,
                new String[] { "origin" + MainActivity.selectedChart.imageName });
        return cursor;
    }

    public void updateOfflineChartsData(Node node, Chart chart)
    {

        ContentValues values = new ContentValues();
        values.put("imageName", chart.imageName);
        values.put("note", node.getLabelString());
        values.put("lat", node.getLatitude());
        values.put("long", node.getLongitude());
        values.put("temp", node.getTemperatureString());
        values.put("touchX", node.getX());
        values.put("touchY", node.getY());
        values.put("latLongStr", node.getLatitudeLongitudeString());

        // The row is found by image name plus the node's current x and y, so only a point stored
        // at that exact position changes. The touch values written equal the ones matched, and
        // origin rows, stored under a prefixed name, never match.
        String imageName = "imageName = ?";
        String touchX = " AND touchX = " + node.getX();
        String touchY = " AND touchY = " + node.getY();
        // The ints are concatenated into the clause, for example imageName = ? AND touchX = 120
        // AND touchY = 230.
        String where = imageName + touchX + touchY;
        sQDb.update(TABLE_NAME_OFFLINE_DATA, values, where,
                new String[] { String.valueOf(chart.imageName) });
    }

    public void deleteOneRecordFromChartData(Node node, Chart chart)
    {
        try
        {
            String imageName = "imageName = ?";
            String touchX = " AND touchX = " + node.getX();
            String touchY = " AND touchY = " + node.getY();
            // Deletes every row for this chart at the node's exact position; if none match,
            // nothing is removed.
            String where = imageName + touchX + touchY;
            sQDb.delete(TABLE_NAME_OFFLINE_DATA, where, new String[] { String.valueOf(chart.imageName) });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteOriginFromChartData(Chart chart)
    {
        try
        {
            String where = "imageName = ?";
            // Removes only the origin row and leaves ordinary annotations in place.
            sQDb.delete(TABLE_NAME_OFFLINE_DATA, where, new String[] { "origin" + chart.imageName });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteOfflineChart(String imageName)
    {
        try
        {
            // Annotations and the origin row go first; a failure here is printed, and the chart
            // row is still deleted below.
            deleteOfflineChartData(imageName);
            deleteOfflineChartData("origin" + imageName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            String where = "imageName=?";
            sQDb.delete(TABLE_NAME_OFFLINE, where, new String[] { String.valueOf(imageName) });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most of the deletes, this one passes failures on to its caller.
     */
    public void deleteOfflineChartData(String imageName)
    {
        String where = "imageName=?";
        sQDb.delete(TABLE_NAME_OFFLINE_DATA, where, new String[] { String.valueOf(imageName) });
    }

    public void deleteAllOfflineChart()
    {
        try
        {
            // Each table is cleared in its own try, so a failure on one still lets the other be
            // cleared.
            sQDb.delete(TABLE_NAME_OFFLINE_DATA, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            sQDb.delete(TABLE_NAME_OFFLINE, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteSampleChart(String imageName)
    {
        try
        {
            String where = "imageName=?";
            // Removes every sample_charts row with this image name.
            sQDb.delete(TABLE_NAME_SAMPLE, where, new String[] { String.valueOf(imageName) });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Cursor getUserSettings()
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_USER;
        Cursor cursor = sQDb.rawQuery(selectQuery, null);
        return cursor;
    }

    public void updateUserSetting(UserSetting setting)
    {

        ContentValues values = new ContentValues();
        values.put("distanceFilter", setting.distanceFilter);
        values.put("timeFilter", setting.timeFilter);
        values.put("routePointShow", setting.routePointShow);
        values.put("vesselTrackShow", setting.vesselTrackShow);
        values.put("remember", setting.remember);
        values.put("userName", setting.userName);
        values.put("userPassword", setting.userPassword);
        values.put("showTemp", setting.showTemp);
        values.put("showStartupDialog", setting.showStartupDialog);

        // Writes only to the row with id 1; if that row is absent, nothing changes.
        // isTemperatureCelsius is not among the written columns.
        sQDb.update(TABLE_NAME_USER, values, "id= 1", null);
    }

    /**
     * Returns the new row ID, or -1 on failure. Repeated zone and region pairs are not checked
     * here.
     */
    public long insertFavoriteRegion(String zone, String region)
    {

        ContentValues values = new ContentValues();
        values.put("zone", zone);
        values.put("region", region);

        // Inserting Row
        return sQDb.insert(TABLE_NAME_FAVORITE, null, values);
    }

    public Cursor getFavoriteRegions()
    {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_FAVORITE;
        Cursor cursor = sQDb.rawQuery(selectQuery, null);
        return cursor;
    }

    public void deleteFavoriteRegion(String zone, String region)
    {
        try
        {
            // Removes every row matching both zone and region, so duplicate favourites are removed
            // together.
            String where = "zone=?" + " AND region = ?";
            sQDb.delete(TABLE_NAME_FAVORITE, where,
                    new String[] { String.valueOf(zone), String.valueOf(region) });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteAllFavoriteRegions()
    {
        try
        {
            sQDb.delete(TABLE_NAME_FAVORITE, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public long insertData(String user, String unid, String pass, int payement_status)
    {
        long created = 0;

        // Upserts by username in sample_charts. A new user gets a full row and the insert's row ID
        // is returned. An existing user has only status changed, and 0 is returned.
        if (!checkUserExist(user))
        {
            ContentValues values = new ContentValues();
            values.put("status", payement_status);
            values.put("uuid", unid);
            values.put("username", user.toString());
            values.put("password", pass);
            created = sQDb.insert(TABLE_NAME_SAMPLE, null, values);
        }
        else
        {
            ContentValues args = new ContentValues();
            args.put("status", payement_status);

            sQDb.update(TABLE_NAME_SAMPLE, args, "username=?", new String[] { String.valueOf(user) });
        }

        return created;
    }

    public boolean getUser(int id)
    {

        boolean result = false;

        // Returns true when at least one sample_charts row has this _id; the cursor is closed
        // before returning.
        String selectQuery = "SELECT * FROM sample_charts WHERE _id=" + id;
        Cursor cursor = sQDb.rawQuery(selectQuery, null);

        if (cursor.moveToFirst())
        {
            result = true;
        }
        cursor.close();
        return result;
    }

    public Cursor getUserInfo(String userName)
    {

        String selectQuery = "SELECT * FROM sample_charts WHERE username=?";
        // The cursor is returned open, and userName must be non-null because toString is called on
        // it.
        Cursor cursor = sQDb.rawQuery(selectQuery, new String[] { userName.toString() });
        return cursor;
    }

    // Decrypts the stored text and shows it as a toast
    public static void getUserBackPressed(final Context context)
    {

        // The fixed text is Base64 that descroll decrypts with the 8-byte key. If decryption
        // fails, descroll returns null and the toast reads "null". A duration of 0 is
        // Toast.LENGTH_SHORT.
        String s = "qtzWyjuOrsdMl" + "W9TpqhIqOKhsVF5Z" + "xI1UKO4xBGJDlc=";
        Toast.makeText(context,
                "" + PreGingerScroller.InnerScroller.descroll("terrafin", s), 0)
                .show();

    }

    public boolean checkUserExist(String userName)
    {

        boolean result = false;

        String selectQuery = "SELECT * FROM sample_charts WHERE username=?";
        // String.valueOf turns a null name into the text "null" rather than failing.
        Cursor cursor = sQDb.rawQuery(selectQuery, new String[] { String.valueOf(userName) });

        if (cursor.moveToFirst())
        {
            result = true;
        }
        cursor.close();
        return result;
    }
}
