/*
 * Tests StoredCharts_Main on both tabs through real clicks: list order, the preview dialog,
 * opening DiagramDesignViewController, downloading a missing or broken chart again, and deleting.
 * download records a chart as a row plus a file: it inserts the offline row and copies the
 * matching image from the served data folder into TerrafinCharts under the app's files directory.
 * served points at the bytes the chart service answers with, so a new download can be compared
 * byte for byte. Every test seeds its rows and files before it builds the screen.
 */
package sat.terrafin.storedcharts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;
import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.chartview.Node;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;

/** Stored charts, both tabs, through the real screen: list, sort, preview, open, download again, delete. */
@RunWith(RobolectricTestRunner.class)
public class StoredChartsTest {

	/**
	 * File names follow region_date_time_zone_source_stars, the pattern the chart service lists
	 * by; GOM_OLD and GOM_NEW share region and zone and differ only in time.
	 */
	private static final String GOM_OLD = "GOM1_261214_0730a_NE_noaa19_3.png";
	private static final String GOM_NEW = "GOM1_261215_0145p_NE_noaa18_4.png";
	private static final String CH = "CH1_261214_1230p_GS_noaa19_5.png";

	private File dir;

	@Before
	public void launch() {
		Screens.launch();
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		// The folder that download copies into and that the delete test expects to end up empty.
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TerrafinCharts");
	}

	/** A downloaded chart as the browse screen keeps it: a row in offline_charts and its file. */
	private void download(String imageName, String regionName, String dateTime) throws Exception {
		Category category = new Category();
		category.categoryName = "SST";
		Zone zone = new Zone();
		zone.zoneName = "New England";
		Region region = new Region();
		region.regionName = regionName;
		// Bounds are given in minutes of arc: 2670 / 60 = 44.5 degrees, which the opened chart's
		// jsHiLat must show.
		region.jsHiLat = 2670;
		region.jsLoLat = 2490;
		ImageData image = new ImageData();
		image.imageName = imageName;
		image.dateTimeString = dateTime;
		MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(category, zone, region, image);
		// mkdirs does nothing once the folder exists, so several downloads in one test work;
		// Files.copy without REPLACE_EXISTING fails if the target file is already there.
		dir.mkdirs();
		Files.copy(served(imageName).toPath(), new File(dir, imageName).toPath());
	}

	private static File served(String imageName) {
		// standin.dir is a system property of the test run; the path follows the service's
		// data/<category path>/<image> layout.
		return new File(System.getProperty("standin.dir"), "data/sstcharts/" + imageName);
	}

	private static String[] column(ListView list, int textId) {
		// Inflates every row through the adapter instead of reading the list's children, so rows
		// that are not drawn are included.
		String[] texts = new String[list.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
		}
		return texts;
	}

	private static View row(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void sampleChartsAreSortedPreviewedOpenedAndDeleted() {
		// One inserted row; the four names expected below mean the table already held three sample
		// charts.
		ContentValues capeCod = new ContentValues();
		capeCod.put("imageName", "sample_chart1.png");
		capeCod.put("category", "SST");
		capeCod.put("region", "Cape Cod");
		capeCod.put("dateTime", "12-Dec-2026 03:00:00 PM");
		// A separate connection writes straight to terrafin.sqlite and is closed before the screen
		// is built, so the screen reads the new row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("terrafin.sqlite").getPath(), null, 0);
		db.insert("sample_charts", null, capeCod);
		db.close();

		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		stored.findViewById(R.id.buttonStoredChartsTabSampleCharts).performClick();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5SampleCharts);
		// By the region's first letter, then newest first.
		assertArrayEquals(new String[] {"Cape Cod", "Cape Hatteras", "Gulf of Maine", "Key West"},
				column(list, R.id.textViewSampleChartName));

		// Row 1 is Cape Hatteras, so selecting from its preview must open sample_chart2.png.
		row(list, 1, R.id.linearLayoutSampleChartPreview).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) preview.findViewById(R.id.imageViewDialogChartPreview)).getDrawable());
		preview.findViewById(R.id.buttonDialogChartPreviewSelect).performClick();
		Activity chart = Screens.follow(stored);
		assertTrue(chart instanceof DiagramDesignViewController);
		assertEquals("sample_chart2.png", MainActivity.selectedChart.imageName);
		assertTrue(MainActivity.isSampleChart);
		assertEquals(36.5, MainActivity.selectedChart.jsHiLat, 1e-9);

		stored.findViewById(R.id.buttonStoredCharts5SampleChartsDeleteAll).performClick();
		// Delete all first asks in a dialog; only its Delete button empties the list, shows the
		// no-records text and clears the sample_charts table.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteDialogDelete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, stored.findViewById(R.id.textViewStoredCharts5SampleChartsNoRecordsFound).getVisibility());
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getSampleCharts()));
	}

	@Test
	public void myChartsAreSortedPreviewedAndOpened() throws Exception {
		// Inserted out of order, so the order checked below comes from the screen's sort and not
		// from insertion.
		download(GOM_OLD, "Gulf of Maine", "Dec 14 2026 07:30 AM");
		download(CH, "Cape Hatteras", "Dec 14 2026 12:30 PM");
		download(GOM_NEW, "Gulf of Maine", "Dec 15 2026 01:45 PM");
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5MyCharts);
		// Cape Hatteras comes first by its letter C, then the two Gulf of Maine rows newest first:
		// GOM_NEW before GOM_OLD.
		assertArrayEquals(new String[] {"Dec 14 2026 12:30 PM", "Dec 15 2026 01:45 PM", "Dec 14 2026 07:30 AM"},
				column(list, R.id.textViewMyChartDate));

		// Row 1 is GOM_NEW by the order above.
		row(list, 1, R.id.linearLayoutMyChartPreview).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) preview.findViewById(R.id.imageViewDialogChartPreview)).getDrawable());
		preview.findViewById(R.id.buttonDialogChartPreviewSelect).performClick();
		assertTrue(Screens.follow(stored) instanceof DiagramDesignViewController);
		assertEquals(GOM_NEW, MainActivity.selectedChart.imageName);
		assertFalse(MainActivity.isSampleChart);
		// The stored bounds are in minutes of arc; the chart view gets degrees.
		assertEquals(44.5, MainActivity.selectedChart.jsHiLat, 1e-9);
	}

	@Test
	public void aChartWhoseFileIsGoneIsDownloadedAgainForALoggedInUserOnly() throws Exception {
		download(CH, "Cape Hatteras", "Dec 14 2026 12:30 PM");
		File file = new File(dir, CH);
		file.delete();
		// While logged out, the click must only show the login message and bring back no file.
		MainActivity.isUserAuthenticated = false;
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5MyCharts);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stored.getString(R.string.you_need_to_be_logged_in_to_download_charts),
				shadowOf(login).getMessage().toString());
		// Lets pending work run for a while, so the check below would catch a download that
		// started anyway.
		Screens.idle(1000);
		assertFalse(file.exists());

		MainActivity.user.userName = "captain";
		MainActivity.user.userPassword = "seatemp42";
		MainActivity.user.remember = 1;
		// This name and password match an account in accounts.txt, so the next click counts as a
		// logged-in user.
		MainActivity.updateUser();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(stored.getString(R.string.image_of_chart_deleted_from_device_downloading_now),
				ShadowToast.getTextOfLatestToast());
		// An earlier AlertDialog is still on record, so the wait holds out for a dialog with the
		// alert message view, the one the download ends with.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlertDialogMessage) != null);
		assertArrayEquals(Files.readAllBytes(served(CH).toPath()), Files.readAllBytes(file.toPath()));
		// With the file back, the same click opens the chart instead of downloading it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(Screens.follow(stored) instanceof DiagramDesignViewController);
	}

	/** A saved account, as Settings keeps it. */
	private static void logIn(String password) {
		MainActivity.user.userName = "captain";
		MainActivity.user.userPassword = password;
		MainActivity.user.remember = 1;
		MainActivity.updateUser();
	}

	/** The message of the alert that the download ends with. */
	private static String downloadAlert() {
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlertDialogMessage) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlertDialogMessage)).getText().toString();
	}

	@Test
	public void previewOfABrokenOffDownloadDownloadsTheChartAgain() throws Exception {
		download(CH, "Cape Hatteras", "Dec 14 2026 12:30 PM");
		File file = new File(dir, CH);
		// A zero-byte file: it exists on disk but holds no image.
		Files.write(file.toPath(), new byte[0]);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: a file that is no image decodes to null
		// The right password, so the service serves the image and the download can complete.
		logIn("seatemp42");
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5MyCharts);

		// Here it is the preview, not opening the chart, that meets the unreadable file and starts
		// the download.
		row(list, 0, R.id.linearLayoutMyChartPreview).performClick();
		assertEquals(stored.getString(R.string.image_of_chart_deleted_from_device_downloading_now),
				ShadowToast.getTextOfLatestToast());
		assertEquals(stored.getString(R.string.chart_download_complete_try_it_now), downloadAlert());
		assertArrayEquals(Files.readAllBytes(served(CH).toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aDownloadTheServiceRefusesIsReportedAndKeepsNoFile() throws Exception {
		download(CH, "Cape Hatteras", "Dec 14 2026 12:30 PM");
		File file = new File(dir, CH);
		file.delete();
		// The service rejects this password: the image request gets a 401 whose body is "bad
		// password".
		logIn("oldpassword");
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5MyCharts);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(stored.getString(R.string.unable_to_download_chart_preview), downloadAlert());
		// A refused download leaves no file behind, not even an empty one.
		assertFalse(file.exists());
	}

	@Test
	public void deleteOneThenDeleteAllClearRowsAndFiles() throws Exception {
		download(GOM_OLD, "Gulf of Maine", "Dec 14 2026 07:30 AM");
		download(CH, "Cape Hatteras", "Dec 14 2026 12:30 PM");
		download(GOM_NEW, "Gulf of Maine", "Dec 15 2026 01:45 PM");
		Chart chart = new Chart();
		chart.imageName = CH;
		MainActivity.selectedChart = chart;
		// Two data rows for CH, one with the flag false and one with it true; after CH is deleted,
		// both getOfflineChartsData and getOfflineChartsOriginData must be empty.
		MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE_DATA(new Node(1, 40, 50, 20, 20), chart, false);
		MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE_DATA(new Node(0, 100, 100, 20, 30), chart, true);
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = stored.findViewById(R.id.listViewStoredCharts5MyCharts);

		// Row 0 is CH by the letter-first order, so this delete icon removes Cape Hatteras.
		row(list, 0, R.id.imageViewMyChartDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteDialogDelete).performClick();
		assertArrayEquals(new String[] {"Gulf of Maine", "Gulf of Maine"}, column(list, R.id.textViewMyChartName));
		assertFalse(new File(dir, CH).exists());
		// Its waypoints and its origin go with it: a later download of the same chart starts clean.
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getOfflineChartsData()));
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getOfflineChartsOriginData()));

		stored.findViewById(R.id.buttonStoredCharts5MyChartsDeleteAll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteDialogDelete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getOfflineCharts()));
		// dir.list() returns null if dir is no longer a directory, so this also requires the
		// folder to remain, only emptied.
		assertEquals(0, dir.list().length);
	}
}
