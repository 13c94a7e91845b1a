/*
 * Exercises the UserDatabaseHelper that MainActivity opens at launch, through the same static
 * entry points the screens use. It covers user settings saved with updateUser and rebuilt with
 * loadUser, favorite regions being inserted and deleted, and offline charts with their waypoint
 * rows. Each test starts with Screens.launch() and takes MainActivity.dbHelper, so it works on the
 * database the app itself opened.
 */
package sat.terrafin.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sat.terrafin.MainActivity;
import sat.terrafin.Screens;
import sat.terrafin.chartview.Node;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;

/** The database that MainActivity opens, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseHelperTest {

	private UserDatabaseHelper db;

	@Before
	public void launch() {
		Screens.launch();
		db = MainActivity.dbHelper;
	}

	@Test
	public void userSettingsAreSavedAndReadBack() {
		MainActivity.user.distanceFilter = 5000;
		MainActivity.user.vesselTrackShow = 1;
		MainActivity.user.userName = "captain";
		MainActivity.user.userPassword = "seatemp42";
		MainActivity.user.remember = 1;
		MainActivity.updateUser();
		// Cleared so that loadUser must rebuild the user from the database rather than reuse the
		// object in memory.
		MainActivity.user = null;
		MainActivity.loadUser();
		assertEquals(5000, MainActivity.user.distanceFilter);
		assertEquals(1, MainActivity.user.vesselTrackShow);
		assertEquals("captain", MainActivity.user.userName);
		// With remember set and credentials saved, the reloaded user counts as authenticated.
		assertEquals(true, MainActivity.isUserAuthenticated);
	}

	@Test
	public void favoriteRegionIsInsertedAndDeleted() {
		db.insertFavoriteRegion("NE", "GOM1");
		db.insertFavoriteRegion("NE", "GB1");
		// Deletes by both zone and region, leaving only GB1.
		db.deleteFavoriteRegion("NE", "GOM1");
		Cursor cursor = db.getFavoriteRegions();
		cursor.moveToFirst();
		assertEquals("GB1", cursor.getString(cursor.getColumnIndex("region")));
		assertEquals(1, Screens.rows(cursor));
	}

	@Test
	public void offlineChartGoesWithItsWaypointRows() {
		Category category = new Category();
		category.categoryName = "SST";
		Zone zone = new Zone();
		zone.zoneName = "New England";
		zone.zoneCode = "NE";
		Region region = new Region();
		region.regionName = "Gulf of Maine";
		region.regionCode = "GOM1";
		ImageData image = new ImageData();
		image.imageName = "GOM1_261214_0730a_NE_noaa19_3.png";
		db.insertintoTABLE_NAME_OFFLINE(category, zone, region, image);
		Chart chart = new Chart();
		chart.imageName = image.imageName;
		MainActivity.selectedChart = chart;
		db.insertintoTABLE_NAME_OFFLINE_DATA(new Node(1, 40, 50, 20, 20), chart, false);
		// The row inserted with true is the one the origin query returns; its stored touch values
		// differ from the raw 100 and 100 given to Node.
		db.insertintoTABLE_NAME_OFFLINE_DATA(new Node(0, 100, 100, 20, 30), chart, true);
		Cursor origin = db.getOfflineChartsOriginData();
		origin.moveToFirst();
		assertEquals(110, origin.getInt(origin.getColumnIndex("touchX")));
		assertEquals(130, origin.getInt(origin.getColumnIndex("touchY")));
		origin.close();
		// Of the two inserts, this query returns one row.
		assertEquals(1, Screens.rows(db.getOfflineChartsData()));
		assertEquals(1, Screens.rows(db.getOfflineCharts()));

		// Deleting by image name removes the chart along with its data rows.
		db.deleteOfflineChart(image.imageName);
		assertEquals(0, Screens.rows(db.getOfflineCharts()));
		assertEquals(0, Screens.rows(db.getOfflineChartsData()));
	}
}
