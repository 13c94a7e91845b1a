/*
 * Robolectric tests that use the chart screen as a user would. Each test opens a chart by clicking
 * its row in Stored charts, then taps chart pixels, presses buttons and answers dialogs. It checks
 * the screen's text views, PhotoView's static nodesList and the rows of the offline charts table.
 * open sets controller, chart and pv, and every helper after it reads them, so open comes first in
 * each test. Taps are placed through PhotoView.chartToView, so they land on the same chart pixel
 * whatever the view's fit and zoom. Expected positions and temperatures follow from the mapping
 * given on the class.
 */
package sat.terrafin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.chartview.Node;
import sat.terrafin.chartview.PhotoView;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.storedcharts.StoredCharts_Main;

/**
 * The chart view (job 12) on the phone, opened from Stored charts as a user opens it. The sample
 * chart and the downloaded GOM1 chart are 400x300 px, 41.5-44.5 N, 66-71 W: chart pixel (x, y)
 * lies at 44.5 - y / 100 N, 71 - x / 80 W; land is grey at x 0-79, y 0-59; elsewhere the hue
 * gives 30 * x / 399 C.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

	private static final String SAMPLE = "sample_chart1.png";
	private static final String DOWNLOADED = "GOM1_261214_0730a_NE_noaa19_3.png";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<DiagramDesignViewController> controller;
	private DiagramDesignViewController chart;
	private PhotoView pv;

	@Before
	public void launch() {
		Screens.launch();
		// Only storage is granted to every test; location is granted by the tests that need it,
		// which lets the MOB test see the permission being requested.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void leave() {
		// A test that reopens a chart has already destroyed its first controller by hand, so only
		// the last one opened is torn down here; it stays null if open never ran.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Opens a chart by clicking its row in Stored charts (My charts when mine, else the samples). */
	private void open(String imageName, boolean mine) {
		StoredCharts_Main stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		ListView list = (ListView) stored.findViewById(mine ? R.id.listViewStoredCharts5MyCharts : R.id.listViewStoredCharts5SampleCharts);
		// Started activities are drained before the click, so getNextStartedActivity below returns
		// the chart screen the row click starts.
		Screens.drainStarted(stored);
		// Every row whose image name matches is clicked, not only the first.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Chart) list.getAdapter().getItem(i)).imageName.equals(imageName)) {
				list.performItemClick(null, i, i);
			}
		}
		// The chart screen is built from the very intent the click started, so it receives
		// whatever Stored charts put in it.
		controller = Robolectric.buildActivity(DiagramDesignViewController.class, shadowOf(stored).getNextStartedActivity()).setup();
		chart = controller.get();
		Screens.idle(200);
		pv = (PhotoView) chart.findViewById(R.id.photoView);
	}

	/** A downloaded chart: its row in offline_charts and its image in the TerrafinCharts folder. */
	private void download() throws Exception {
		File dir = new File(app.getFilesDir(), "TerrafinCharts");
		dir.mkdirs();
		// Files.copy without a replace option fails if the file is already there, so each test
		// that calls this needs a fresh files folder.
		Files.copy(Paths.get("stubs/chartservice/data/sstcharts", DOWNLOADED), new File(dir, DOWNLOADED).toPath());
		Category category = new Category();
		category.categoryName = "SST";
		Zone zone = new Zone();
		zone.zoneName = "New England";
		Region region = new Region();
		region.regionName = "Gulf of Maine";
		region.regionCode = "GOM1";
		// Each bound is a chart edge from the class comment times 60: 44.5 * 60 = 2670, 41.5 * 60
		// = 2490, -66 * 60 = -3960, -71 * 60 = -4260; width and height match the 400x300 image.
		region.jsHiLat = 2670;
		region.jsLoLat = 2490;
		region.jsHiLon = -3960;
		region.jsLoLon = -4260;
		region.jsChartHeight = 300;
		region.jsChartWidth = 400;
		ImageData image = new ImageData();
		image.imageName = DOWNLOADED;
		image.dateTimeString = "Dec 14 2026 07:30 AM";
		MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(category, zone, region, image);
	}

	private void click(int id) {
		chart.findViewById(id).performClick();
		Screens.idle(100);
	}

	private void tap(int cx, int cy) {
		// Adding 0.5 aims at the centre of pixel (cx, cy), so truncating the point mapped back to
		// the drawable gives cx, cy despite float error. Down and up at one point never move
		// beyond the touch slop, so PhotoViewAttacher reports a release with wasTap true; with the
		// live cursor on it also reports a track at down.
		float[] p = pv.chartToView(cx + 0.5, cy + 0.5);
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		Screens.idle(100);
	}

	private String text(int id) {
		return ((TextView) chart.findViewById(id)).getText().toString();
	}

	/** Presses a button of the waypoint dialog a tap opened, after typing the note when given. */
	private static void answer(int button, String note) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (note != null) {
			// The custom view is either the EditText itself or a group holding it as its second
			// child.
			View view = ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
			((EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(1))).setText(note);
		}
		dialog.getButton(button).performClick();
		Screens.idle(100);
	}

	private void markWaypoint(int cx, int cy, String note) {
		tap(cx, cy);
		answer(AlertDialog.BUTTON_POSITIVE, note);
	}

	private void setOrigin(int cx, int cy) {
		click(R.id.buttonDiagramDesignView5OptionsMenuSetOrigin);
		tap(cx, cy);
	}

	/** Clicks the open or go-to icon of a row of the waypoint list dialog. */
	private static void waypointListRow(int position, int icon) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialogShowWaypointsList);
		list.getAdapter().getView(position, null, list).findViewById(icon).performClick();
		Screens.idle(100);
	}

	private static int rows() {
		return Screens.rows(MainActivity.dbHelper.getOfflineChartsData());
	}

	private void originAndWaypointsComeBack(String imageName, boolean mine) {
		open(imageName, mine);
		setOrigin(100, 100);
		// Pixel (100, 100) lies at 44.5 - 100 / 100 = 43.5 N and 71 - 100 / 80 = 69.75 W, shown as
		// 43° 30.000' and 69° 45.000'.
		assertEquals("43° 30.000' N\n69° 45.000' W", text(R.id.textViewDiagramDesignView5OptionsMenuOriginLocation));
		click(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
		markWaypoint(200, 150, "first");
		markWaypoint(300, 200, "second");
		click(R.id.buttonDiagramDesignView5Back);
		// The first screen is gone, so the second open must read origin and waypoints back from
		// storage.
		controller.pause().stop().destroy();

		open(imageName, mine);
		assertEquals("43° 30.000' N\n69° 45.000' W", text(R.id.textViewDiagramDesignView5OptionsMenuOriginLocation));
		assertEquals(2, PhotoView.nodesList.size());
		Node first = PhotoView.nodesList.get(0);
		Node second = PhotoView.nodesList.get(1);
		// Nodes keep chart pixel coordinates; (200, 150) gives 44.5 - 1.5 = 43.0 N and 71 - 2.5 =
		// 68.5 W.
		assertEquals("first 200 150 43° 00.000' N\n68° 30.000' W", first.getLabelString() + " " + first.getX() + " " + first.getY() + " " + first.getLatitudeLongitudeString());
		// (300, 200) gives 44.5 - 2 = 42.5 N and 71 - 3.75 = 67.25 W.
		assertEquals("second 300 200 42° 30.000' N\n67° 15.000' W", second.getLabelString() + " " + second.getX() + " " + second.getY() + " " + second.getLatitudeLongitudeString());
		// The go-to distance is measured from the reloaded origin.
		tap(300, 200);
		// After the positive answer the waypoint list is the latest dialog; its row 1 is waypoint
		// 2.
		answer(AlertDialog.BUTTON_POSITIVE, null);
		waypointListRow(1, R.id.imageViewWaypointsListGotoWaypoint);
		assertEquals("To waypoint 2: 125.1 nm", text(R.id.textViewDiagramDesignView5DistanceGoToWaypoint));
	}

	@Test
	public void originAndWaypointsOfASampleChartComeBackWhenItReopens() {
		originAndWaypointsComeBack(SAMPLE, false);
	}

	@Test
	public void originAndWaypointsOfADownloadedChartComeBackWhenItReopens() throws Exception {
		// The image file and its table row must exist before open looks for the chart under My
		// charts.
		download();
		originAndWaypointsComeBack(DOWNLOADED, true);
	}

	@Test
	public void theLiveCursorShowsPositionTemperatureAndDistanceFromOrigin() {
		open(SAMPLE, false);
		setOrigin(100, 100);
		click(R.id.buttonDiagramDesignView5OptionsMenuLiveCursor);
		// With the live cursor on, the readouts follow the tapped pixel (200, 150) instead of
		// marking a waypoint.
		tap(200, 150);
		assertEquals("43° 00.000' N\n68° 30.000' W", text(R.id.textViewDiagramDesignView5CursorLocation));
		// The hue there gives 30 * 200 / 399 = 15.04 C, and 15.04 * 9 / 5 + 32 = 59.07, shown as
		// 59.1°F.
		assertEquals("59.1°F", text(R.id.textViewDiagramDesignView5TemperatureReadout));
		assertEquals("From origin: 62.4 nm", text(R.id.textViewDiagramDesignView5DistanceOrigin));
		// The unit flag is read at each reading, so the same pixel now shows 15.0°C.
		MainActivity.user.isTemperatureCelsius = true;
		tap(200, 150);
		assertEquals("15.0°C", text(R.id.textViewDiagramDesignView5TemperatureReadout));
		// (40, 30) is land (x 0-79, y 0-59): the position still shows, 44.5 - 0.3 = 44.2 N and 71
		// - 0.5 = 70.5 W, but the temperature is blank.
		tap(40, 30);
		assertEquals("44° 12.000' N\n70° 30.000' W", text(R.id.textViewDiagramDesignView5CursorLocation));
		assertEquals("", text(R.id.textViewDiagramDesignView5TemperatureReadout));
		// With showTemp 0 even a sea pixel shows no temperature.
		MainActivity.user.showTemp = 0;
		tap(200, 150);
		assertEquals("", text(R.id.textViewDiagramDesignView5TemperatureReadout));
	}

	@Test
	public void gpsFixesShowTheVesselOnOrOffTheChartAndItsDistance() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		open(SAMPLE, false);
		click(R.id.buttonDiagramDesignView5OptionsMenuShowVessel);
		// A fix arrives while the first screen shows the vessel; destroying that screen must leave
		// no location listener behind.
		Screens.gps(42.0, -70.0);
		controller.pause().stop().destroy();
		// Leaving the chart stops its GPS updates.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		// On the next chart opened, the status of a fix on the chart is green and blinks.
		open(SAMPLE, false);
		setOrigin(100, 100);
		click(R.id.buttonDiagramDesignView5OptionsMenuShowVessel);
		// 43.0 N, 68.5 W is pixel (200, 150), on the chart, so its distance from the origin
		// matches the live cursor test, 62.4 nm.
		Screens.gps(43.0, -68.5);
		TextView vessel = (TextView) chart.findViewById(R.id.textViewDiagramDesignView5OptionsMenuShowVessel);
		assertEquals("Vessel on chart", vessel.getText().toString());
		assertEquals(Color.GREEN, vessel.getCurrentTextColor());
		// The blinking is seen as the status turning invisible at some point.
		Screens.waitFor(() -> vessel.getVisibility() == View.INVISIBLE);
		assertEquals("From origin: 62.4 nm", text(R.id.textViewDiagramDesignView5DistanceOrigin));
		// 30.0 N is south of the chart's 41.5 N edge.
		Screens.gps(30.0, -68.5);
		assertEquals("Vessel off chart", vessel.getText().toString());
		assertEquals(Color.RED, vessel.getCurrentTextColor());
	}

	@Test
	public void goToNeedsAnOriginOrTheVessel() {
		open(SAMPLE, false);
		click(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
		markWaypoint(300, 200, "target");
		// With neither an origin set nor the vessel shown, go-to shows a message instead of a
		// distance, and the list dialog stays open behind it.
		tap(300, 200);
		answer(AlertDialog.BUTTON_POSITIVE, null);
		Dialog list = ShadowDialog.getLatestDialog();
		waypointListRow(0, R.id.imageViewWaypointsListGotoWaypoint);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlertDialogMessage);
		assertEquals(chart.getString(R.string.set_origin_to_calculate_goto_distance), message.getText().toString());
		assertEquals("", text(R.id.textViewDiagramDesignView5DistanceGoToWaypoint));
		assertTrue(list.isShowing());
	}

	@Test
	public void aWaypointsNoteIsEditedAndTheWaypointDeleted() {
		open(SAMPLE, false);
		click(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
		markWaypoint(200, 150, "first");
		markWaypoint(300, 200, "second");
		tap(200, 150);
		// Tapping an existing waypoint opens its dialog: the positive button keeps it with the
		// typed note, the negative one deletes it.
		answer(AlertDialog.BUTTON_POSITIVE, "edited");
		tap(300, 200);
		answer(AlertDialog.BUTTON_NEGATIVE, null);
		// One row is left in the table, holding the edited note; the deleted waypoint's row is
		// gone.
		Cursor cursor = MainActivity.dbHelper.getOfflineChartsData();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("edited", cursor.getString(cursor.getColumnIndex("note")));
		cursor.close();
		assertEquals(1, PhotoView.nodesList.size());
		assertEquals("edited", PhotoView.nodesList.get(0).getLabelString());
	}

	@Test
	public void clearPointsEmptiesTheListAndTheTable() {
		open(SAMPLE, false);
		click(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
		markWaypoint(200, 150, "first");
		markWaypoint(300, 200, "second");
		click(R.id.buttonDiagramDesignView5OptionsMenuClearPointsButton);
		// Clearing asks first; only the Delete button empties the list and the table.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteDialogDelete).performClick();
		assertEquals(0, PhotoView.nodesList.size());
		assertEquals(0, rows());
	}

	private void mob() {
		click(R.id.buttonDiagramDesignView5OptionsMenuMobButton);
		// The MOB button's alert must be confirmed with OK before the waypoint is handled.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAlertDialogOk).performClick();
		Screens.idle(100);
	}

	@Test
	public void mobAsksForLocationThenAddsTheLastFixAsAWaypoint() {
		open(SAMPLE, false);
		// No location permission yet, so MOB requests it and adds nothing even though a fix was
		// given.
		Screens.gps(43.0, -68.5);
		mob();
		assertEquals(0, PhotoView.nodesList.size());
		assertEquals(PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION, shadowOf(chart).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The grant is fed back by hand; the waypoint then uses the fix given before, 43.0 N, 68.5
		// W.
		chart.onRequestPermissionsResult(PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, PhotoView.nodesList.size());
		Node mob = PhotoView.nodesList.get(0);
		assertEquals("MOB 43° 00.000' N\n68° 30.000' W", mob.getLabelString() + " " + mob.getLatitudeLongitudeString());
		assertEquals(1, rows());
	}

	@Test
	public void mobWithoutAFixWaitsForTheNextOne() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open(SAMPLE, false);
		// The permission is held but no fix has come, so MOB shows a toast and waits; the next
		// fix, 42.5 N, 67.25 W, becomes the MOB waypoint.
		mob();
		assertEquals(chart.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PhotoView.nodesList.size());
		Screens.gps(42.5, -67.25);
		Node mob = PhotoView.nodesList.get(0);
		assertEquals("MOB 42° 30.000' N\n67° 15.000' W", mob.getLabelString() + " " + mob.getLatitudeLongitudeString());
		assertEquals(1, rows());
	}
}
