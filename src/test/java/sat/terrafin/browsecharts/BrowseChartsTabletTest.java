/*
 * Tests BrowseCharts_Main_Tablet's all-regions view under a 1280x800 landscape tablet
 * configuration. Before each test the app is launched, the user is marked logged out and the
 * screen is built. Setup then waits until the chart list holds rows from the service, so each test
 * starts with charts listed. The tests cover a midnight chart's date text, a rotation, leaving
 * before the categories arrive, and the download button's text size.
 */
package sat.terrafin.browsecharts;

import static org.junit.Assert.assertEquals;
import static sat.terrafin.browsecharts.PhoneUi.tapChild;
import static sat.terrafin.browsecharts.PhoneUi.turn;

import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;
import sat.terrafin.classobjects.ImageData;

/** Browse charts, all regions, on a tablet, against the chart service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class BrowseChartsTabletTest {

	/**
	 * Kept so recreate() can be called; controller.get() then returns the new activity.
	 */
	private ActivityController<BrowseCharts_Main_Tablet> controller;
	private ListView charts;

	@Before
	public void openBrowseCharts() {
		Screens.launch();
		MainActivity.isUserAuthenticated = false;
		controller = Robolectric.buildActivity(BrowseCharts_Main_Tablet.class).setup();
		charts = controller.get().findViewById(R.id.listViewBrowseChartsAllRegionsChart);
		// The charts arrive from a background thread, so the test polls rather than reading once.
		Screens.waitFor(() -> charts.getAdapter().getCount() > 0);
		Screens.idle(1000);
	}

	private ExpandableListView regions() {
		return controller.get().findViewById(R.id.expandableListViewBrowseChartsAllRegionsRegion);
	}

	@Test
	public void aChartOfTheMidnightHourIsDatedAm() {
		// Group 0, child 1 selects the second region of the first zone.
		tapChild(regions(), 0, 1);
		// The list still holds the previous region's charts until the new ones arrive, so the test
		// waits for a GB1 name at the top.
		Screens.waitFor(() -> charts.getAdapter().getCount() > 0
				&& ((ImageData) charts.getAdapter().getItem(0)).imageName.startsWith("GB1"));
		assertEquals("GB1_261216_1205a_NE_noaa19_1.png", ((ImageData) charts.getAdapter().getItem(1)).imageName);
		// The name carries 1205a, so 12:05 in the morning must read 12:05 AM and not PM.
		assertEquals("Dec 16 2026 12:05 AM", ((ImageData) charts.getAdapter().getItem(1)).dateTimeString);
	}

	@Test
	public void aRotationWithOnlyTheAreaTurnedLeavesTheNextCategoryTurnReloading() {
		turn(controller.get().findViewById(R.id.wheelViewBrowseChartsAllRegionsArea), 1);
		// Switches to portrait and rebuilds the activity, as a rotation does.
		RuntimeEnvironment.setQualifiers("+port");
		controller.recreate();
		Screens.idle(1500);
		// After the rebuild the zones of the turned area are still listed, two groups.
		assertEquals(2, regions().getExpandableListAdapter().getGroupCount());
		turn(controller.get().findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory), 1);
		// The next category has no zone list at the service, so zero groups shows that the
		// category turn really reloaded.
		assertEquals(0, regions().getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void leavingBeforeTheCategoriesArriveIsNoCrash() throws InterruptedException {
		// With the list empty, the screen starts a category download when it is built.
		BrowseCharts_Main_Tablet.categoryListStatic.clear();
		ActivityController<BrowseCharts_Main_Tablet> leaving = Robolectric.buildActivity(BrowseCharts_Main_Tablet.class).setup().pause().stop();
		// Waits up to 20 s for the background download to finish.
		for (int i = 0; i < 200 && BrowseCharts_Main_Tablet.isCategoryDownloading; i++) {
			Thread.sleep(100);
		}
		// Destroyed after the download posted its result, before the main thread runs it.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(leaving.get());
		Screens.idle(200);
		// Destroying the screen cleared its static instance even though the download result was
		// still pending.
		assertEquals(null, BrowseCharts_Main_Tablet.staticInstance);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
	public void theDownloadButtonsTextIsATenthLargerOnADenseScreen() {
		// A Button made on the same screen gives the default text size to compare against.
		Button download = controller.get().findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts);
		// Expects the default size times 1.1, within half a pixel.
		assertEquals(new Button(controller.get()).getTextSize() * 1.1f, download.getTextSize(), 0.5f);
	}
}
