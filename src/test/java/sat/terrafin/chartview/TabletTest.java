/*
 * Runs the app at tablet qualifiers, landscape by default and portrait where a test says so, and
 * checks the tablet browse screen, login, download, preview and the tablet chart view. @Before
 * relaunches the app, resets the static login flag and asserts tablet mode, so every test starts
 * logged out on tablet layouts. Small helpers fill the latest login dialog, read ImageData items,
 * turn chart pixels into touch events and open the first sample chart through Stored charts.
 * Rotations are done with RuntimeEnvironment.setQualifiers followed by controller.recreate(). The
 * checks then compare static state, such as DiagramDesignViewController_Tablet.photoViewAttacher
 * and PhotoView.nodesList, and the text views before and after.
 */
package sat.terrafin.chartview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;
import sat.terrafin.browsecharts.BrowseCharts_Main_Tablet;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

/** Job 13: the app on a tablet, landscape and portrait. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TabletTest {

	/**
	 * The same screen size as the class default, with width and height swapped and the orientation
	 * set to portrait.
	 */
	private static final String PORTRAIT = "w800dp-h1280dp-xlarge-port-mdpi";

	@Before
	public void launch() {
		Screens.launch();
		// A new app process starts logged out; the static outlives a test.
		MainActivity.isUserAuthenticated = false;
		// Every id used below belongs to a tablet layout, so the test fails here if the qualifiers
		// did not select tablet mode.
		assertTrue(MainActivity.isTablet);
	}

	private static int offlineCharts() {
		// Counts the rows of the offline-charts table through Screens.rows.
		return Screens.rows(MainActivity.dbHelper.getOfflineCharts());
	}

	private static void logIn(String password) {
		// Takes the most recently shown dialog, so the click that asks for a login must come just
		// before this call.
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.editTextLoginDialogUsername)).setText("captain");
		((EditText) login.findViewById(R.id.editTextLoginDialogPassword)).setText(password);
		login.findViewById(R.id.buttonLoginDialogLogin).performClick();
		// A fixed idle rather than a wait, because a refused login never sets isUserAuthenticated;
		// callers check the outcome themselves.
		Screens.idle(1500);
	}

	private static ImageData chart(ListView charts, int position) {
		// Adapter items are ImageData, so the fields parsed from the image name can be asserted
		// directly.
		return (ImageData) charts.getAdapter().getItem(position);
	}

	@Test
	public void theLeftMenuReachesTheTabletBrowseScreenAndTheTabletManual() {
		Activity settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		// choose returns the Intent the left menu would start; on a tablet it must name
		// BrowseCharts_Main_Tablet.
		Intent browse = Screens.choose(settings, MainActivity.LEFT_MENU_BROWSE_CHARTS);
		assertEquals(BrowseCharts_Main_Tablet.class.getName(), browse.getComponent().getClassName());
		// Opens Browse from that intent, then picks Help from its own left menu.
		Activity help = Screens.open(Screens.choose(Screens.open(browse), MainActivity.LEFT_MENU_HELP));
		WebView webView = (WebView) help.findViewById(R.id.webViewHelp);
		// The tablet build loads the tablet manual from the assets.
		assertEquals("file:///android_asset/tablet_help/antabletmanual.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void allRegionsListsChartsLogsInDownloadsAndOpensTheChart() {
		Activity browse = Robolectric.buildActivity(BrowseCharts_Main_Tablet.class).setup().get();
		ListView charts = (ListView) browse.findViewById(R.id.listViewBrowseChartsAllRegionsChart);
		// Waits until the first region's three charts are listed.
		Screens.waitFor(() -> charts.getAdapter().getCount() == 3);
		ExpandableListAdapter regions = ((ExpandableListView) browse.findViewById(R.id.expandableListViewBrowseChartsAllRegionsRegion)).getExpandableListAdapter();
		assertEquals(2, regions.getGroupCount());
		// Gulf Stream is group 1, which pins down the order of the zones.
		assertEquals("Gulf Stream", ((Zone) regions.getGroup(1)).zoneName);
		// The first region's charts, newest first, date and stars from the image name.
		assertEquals("GOM1_261216_1215p_NE_metopb_2.png", chart(charts, 0).imageName);
		// For "GOM1_261216_1215p_NE_metopb_2.png", the 261216 part shows as Dec 16 2026 and the
		// 1215p part as 12:15 PM.
		assertEquals("Dec 16 2026 12:15 PM", chart(charts, 0).dateTimeString);
		// The trailing 2 of the image name gives the star count.
		assertEquals(2, chart(charts, 0).stars);
		// The Dec 14 chart is last, which confirms the newest-first order.
		assertEquals("GOM1_261214_0730a_NE_noaa19_3.png", chart(charts, 2).imageName);
		View row = charts.getAdapter().getView(0, null, charts);
		assertEquals("SST", ((TextView) row.findViewById(R.id.textViewBrowseChartCategory)).getText().toString());

		row.findViewById(R.id.imageViewBrowseChartSelect).performClick();
		View download = browse.findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts);
		// Clicked while logged out, the button shows the login dialog instead of downloading, so
		// after logging in it is clicked a second time.
		download.performClick();
		logIn("seatemp42");
		Screens.waitFor(() -> MainActivity.isUserAuthenticated);
		download.performClick();
		Screens.waitFor(() -> offlineCharts() == 1);
		// The item's isAlreadyDownloaded becomes 2 once the file is saved.
		assertEquals(2, chart(charts, 0).isAlreadyDownloaded);
		assertTrue(new File(browse.getFilesDir(), "TerrafinCharts/GOM1_261216_1215p_NE_metopb_2.png").exists());

		// A downloaded chart opens in the tablet chart view, with its image.
		Screens.drainStarted(browse);
		// The downloaded chart row opens the chart view, which follow() then brings up.
		charts.performItemClick(row, 0, 0);
		Activity chart = Screens.follow(browse);
		assertTrue(chart instanceof DiagramDesignViewController_Tablet);
		assertFalse(chart.isFinishing());
		PhotoView photoView = (PhotoView) chart.findViewById(R.id.photoViewTabletLandscape);
		// An intrinsic width of 400 shows the downloaded image really loaded into the view.
		assertEquals(400, photoView.getDrawable().getIntrinsicWidth());
	}

	@Test
	@Config(qualifiers = PORTRAIT)
	public void favoriteRegionsListOnlyTheFavoritesPreviewSavesAndTheTabSurvivesRotation() {
		// With one favorite seeded, the tablet opens on the favorites list, limited to Key West.
		MainActivity.dbHelper.insertFavoriteRegion("Florida Keys", "Key West");
		ActivityController<BrowseCharts_Main_Tablet> controller = Robolectric.buildActivity(BrowseCharts_Main_Tablet.class).setup();
		Activity browse = controller.get();
		ListView charts = (ListView) browse.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);
		// Key West has two charts.
		Screens.waitFor(() -> charts.getAdapter().getCount() == 2);
		ExpandableListAdapter regions = ((ExpandableListView) browse.findViewById(R.id.expandableListViewBrowseChartsFavoriteRegionsRegion)).getExpandableListAdapter();
		assertEquals(1, regions.getGroupCount());
		assertEquals(1, regions.getChildrenCount(0));
		assertEquals("KW1_261216_1205p_FK_metopb_5.png", chart(charts, 0).imageName);

		// Preview asks for a login; a wrong password is refused with the alert.
		View preview = charts.getAdapter().getView(0, null, charts).findViewById(R.id.linearLayoutBrowseChartPreview);
		preview.performClick();
		// A wrong password produces the invalid-credentials alert and leaves the user logged out.
		logIn("wrong");
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlertDialogMessage);
		assertEquals(browse.getString(R.string.invalid_username_or_password), message.getText().toString());
		assertFalse(MainActivity.isUserAuthenticated);
		// Preview asks for a login again, since the refusal did not authenticate.
		preview.performClick();
		logIn("seatemp42");
		Screens.waitFor(() -> MainActivity.isUserAuthenticated);
		preview.performClick();
		// The preview dialog appears asynchronously; the wait ends when the latest dialog has a
		// Select button.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogChartPreviewSelect) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogChartPreviewSelect).performClick();
		// Select in the preview saves the chart offline, just as a download does.
		assertEquals(1, offlineCharts());
		assertEquals(2, chart(charts, 0).isAlreadyDownloaded);

		// Rotates this portrait test to landscape.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		Activity rotated = controller.get();
		ListView chartsAfter = (ListView) rotated.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);
		Screens.idle(1000);
		// The favorites fragment is still the one shown after rotation, so the selected tab
		// survives.
		assertTrue(rotated.findViewById(R.id.fragmentBrowseChartsFavoriteRegions).isShown());
		assertEquals(2, chartsAfter.getAdapter().getCount());
	}

	private static void tap(PhotoView photoView, int chartX, int chartY) {
		// Maps a chart pixel to view coordinates; the +0.5 aims at the pixel's center so that any
		// zoom or offset rounds to the same pixel.
		float[] point = photoView.chartToView(chartX + 0.5, chartY + 0.5);
		long time = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart act as a single tap.
		photoView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		photoView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		Screens.idle(200);
	}

	private static String readouts(Activity chart) {
		StringBuilder texts = new StringBuilder();
		// Joins four readouts with '|' so that one string equality compares them all across
		// rotation.
		for (int id : new int[] {R.id.textViewDiagramDesignView5CursorLocation, R.id.textViewDiagramDesignView5TemperatureReadout,
				R.id.textViewDiagramDesignView5DistanceOrigin, R.id.textViewDiagramDesignView5OptionsMenuOriginLocation}) {
			texts.append(((TextView) chart.findViewById(id)).getText()).append('|');
		}
		return texts.toString();
	}

	private static Activity storedSamples() {
		// The static menu position is set before Stored charts is built.
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		Activity stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		// Switches to the sample-charts tab, which the other helper reads from.
		stored.findViewById(R.id.buttonStoredChartsTabSampleCharts).performClick();
		return stored;
	}

	/** Opens the first sample chart from Stored charts in the tablet chart view. */
	private static ActivityController<DiagramDesignViewController_Tablet> openFirstSample(Activity stored) {
		ListView samples = (ListView) stored.findViewById(R.id.listViewStoredCharts5SampleCharts);
		Screens.drainStarted(stored);
		samples.performItemClick(samples.getAdapter().getView(0, null, samples), 0, 0);
		// The chart view is built from the started intent, so the test holds its controller for
		// recreate() and lifecycle steps.
		Intent intent = shadowOf(stored).getNextStartedActivity();
		ActivityController<DiagramDesignViewController_Tablet> controller = Robolectric.buildActivity(DiagramDesignViewController_Tablet.class, intent).setup();
		Screens.idle(500);
		return controller;
	}

	@Test
	public void theChartViewKeepsZoomWaypointAndReadoutsAcrossRotation() {
		// Location permissions let Show vessel register for GPS updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<DiagramDesignViewController_Tablet> controller = openFirstSample(storedSamples());
		Activity chart = controller.get();
		PhotoView photoView = (PhotoView) chart.findViewById(R.id.photoViewTabletLandscape);

		chart.findViewById(R.id.buttonDiagramDesignView5OptionsMenuSetOrigin).performClick();
		// Sets the origin at chart pixel (100,100); the next tap, in mark mode, adds a waypoint
		// and raises a note dialog.
		tap(photoView, 100, 100);
		chart.findViewById(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints).performClick();
		tap(photoView, 300, 200);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		View noteView = ((ViewGroup) note.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) (noteView instanceof EditText ? noteView : ((ViewGroup) noteView).getChildAt(1))).setText("buoy");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		chart.findViewById(R.id.buttonDiagramDesignView5ZoomIn).performClick();
		Screens.idle(500);
		// The zoom is read from the static attacher, which the recreated screen must carry over.
		float scale = DiagramDesignViewController_Tablet.photoViewAttacher.getScale();
		String readouts = readouts(chart);
		assertTrue(scale > 1f);
		assertTrue(readouts, readouts.contains("From origin"));
		chart.findViewById(R.id.buttonDiagramDesignView5OptionsMenuShowVessel).performClick();
		Screens.gps(35.0, -74.5);
		// Captured after the fake GPS fix, so the vessel's readouts are part of the comparison.
		readouts = readouts(chart);

		RuntimeEnvironment.setQualifiers("+port");
		controller.recreate();
		// The rotated-away screen's GPS updates stop with it.
		assertTrue(shadowOf((LocationManager) chart.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		chart = controller.get();
		Screens.idle(1000);
		photoView = (PhotoView) chart.findViewById(R.id.photoViewTabletPortrait);
		// The zoom and the readouts must match their values before rotation.
		assertEquals(scale, DiagramDesignViewController_Tablet.photoViewAttacher.getScale(), 0.001f);
		assertEquals(readouts, readouts(chart));
		// The single waypoint survives, still labeled "buoy".
		assertEquals(1, PhotoView.nodesList.size());
		assertEquals("buoy", PhotoView.nodesList.get(0).getLabelString());
		// The vessel's status blinks again on the recreated screen.
		chart.findViewById(R.id.buttonDiagramDesignView5OptionsMenuShowVessel).performClick();
		Screens.gps(35.0, -74.5);
		TextView vessel = (TextView) chart.findViewById(R.id.textViewDiagramDesignView5OptionsMenuShowVessel);
		assertEquals("Vessel on chart", vessel.getText().toString());
		// The status text hides again once it has shown, which is the blink being checked.
		Screens.waitFor(() -> vessel.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aChartLeftByBackAfterTheHomeButtonReopensUnzoomed() {
		Activity stored = storedSamples();
		ActivityController<DiagramDesignViewController_Tablet> controller = openFirstSample(stored);
		controller.get().findViewById(R.id.buttonDiagramDesignView5ZoomIn).performClick();
		Screens.idle(500);
		assertTrue(DiagramDesignViewController_Tablet.photoViewAttacher.getScale() > 1f);
		// Home, back to the app, then Back out of the chart.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
		controller.get().onBackPressed();
		// Finishes tearing down the chart view that was left by Back.
		controller.pause().stop().destroy();
		openFirstSample(stored);
		// Reopening must start at scale 1 despite the zoom set earlier.
		assertEquals(1f, DiagramDesignViewController_Tablet.photoViewAttacher.getScale(), 0.001f);
	}
}
