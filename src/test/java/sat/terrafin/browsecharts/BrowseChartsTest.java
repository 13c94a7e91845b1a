/*
 * Tests BrowseCharts_Main on a phone against the chart service, through its all-regions and
 * favorite-regions tabs. Before each test the app is launched and the screen is opened on the
 * all-regions category wheel; the region list and chart list are looked up once per test.
 * showCharts taps a region and asks for its charts. Other tests check logging in before a download
 * or preview, chart files saved under TerrafinCharts together with rows in the offline charts
 * table, and what is saved when the service refuses a remembered login.
 */
package sat.terrafin.browsecharts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sat.terrafin.browsecharts.PhoneUi.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syranex.androidwheel.WheelView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;
import sat.terrafin.chartview.DiagramDesignViewController;

/** Browse charts, all regions, on a phone, against the chart service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseChartsTest {

	/**
	 * The screen and the two lists every test reads.
	 */
	private BrowseCharts_Main browse;
	private ExpandableListView regions;
	private ListView charts;

	@Before
	public void openBrowseCharts() {
		launch();
		browse = browse(R.id.wheelViewBrowseChartsAllRegionsCategory);
		regions = browse.findViewById(R.id.expandableListViewBrowseChartsAllRegionsRegion);
		charts = browse.findViewById(R.id.listViewBrowseChartsAllRegionsChart);
	}

	/**
	 * zone is the group index and region the child index in the expandable list. The 2 s idle lets
	 * the chart list come back from the service.
	 */
	private void showCharts(int zone, int region) {
		tapChild(regions, zone, region);
		browse.findViewById(R.id.buttonBrowseChartsAllRegionsShowAvailableCharts).performClick();
		Screens.idle(2000);
	}

	@Test
	public void theWheelsHoldTheServiceListsAndARegionListsItsChartsNewestFirst() {
		// The wheels show the three categories and two areas that the service lists.
		assertEquals(Arrays.asList("SST", "Chlorophyll", "Currents"), wheelItems(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory)));
		WheelView areas = browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea);
		assertEquals(Arrays.asList("North Atlantic", "Southeast"), wheelItems(areas));
		assertEquals(Arrays.asList("New England: Gulf of Maine, Georges Bank", "Gulf Stream: Cape Hatteras, Blake Plateau"),
				groups(regions, R.id.textViewRegionName));

		// Zone 0, region 0 is Gulf of Maine. Its charts list newest first: Dec 16, then 15, then
		// 14.
		showCharts(0, 0);
		assertEquals("Gulf of Maine", text(browse.getWindow().getDecorView(), R.id.textViewBrowseChartsAllRegionsTopBarRegion));
		assertEquals(Arrays.asList("Dec 16 2026 12:15 PM, 2 stars", "Dec 15 2026 01:45 PM, 4 stars", "Dec 14 2026 07:30 AM, 3 stars"),
				chartRows(charts));
	}

	@Test
	public void turningTheWheelsReloadsTheZonesAndARegionWithoutChartsListsNone() {
		// Turning one step selects Southeast, whose zones replace the North Atlantic ones.
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea), 1);
		assertEquals(Arrays.asList("Gulf Stream: Cape Hatteras, Blake Plateau", "Florida Keys: Key West, Dry Tortugas"),
				groups(regions, R.id.textViewRegionName));
		// Zone 1, child 1 is Dry Tortugas, which has no charts.
		showCharts(1, 1);
		assertEquals("Dry Tortugas", text(browse.getWindow().getDecorView(), R.id.textViewBrowseChartsAllRegionsTopBarRegion));
		assertEquals(0, charts.getAdapter().getCount());

		// Chlorophyll has no zone list at the service: no regions, and nothing to show.
		browse.findViewById(R.id.buttonBrowseChartsAllRegionsChangeSearch).performClick();
		// One step moves the category wheel to Chlorophyll.
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory), 1);
		assertEquals(browse.getString(R.string.unable_to_get_zones_list), ShadowToast.getTextOfLatestToast());
		assertEquals(0, regions.getExpandableListAdapter().getGroupCount());
		// With no region to pick, the show button is hidden.
		assertEquals(View.INVISIBLE, browse.findViewById(R.id.buttonBrowseChartsAllRegionsShowAvailableCharts).getVisibility());
	}

	@Test
	public void aDownloadAsksForLoginThenFetchesTheSelectedChartsWhichOpenInTheChartView() {
		showCharts(0, 0);
		// Selects rows 0 and 2: the Dec 16 chart and the Dec 14 chart.
		row(charts, 0).findViewById(R.id.imageViewBrowseChartSelect).performClick();
		row(charts, 2).findViewById(R.id.imageViewBrowseChartSelect).performClick();
		View download = browse.findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts);
		// Logged out, the first download click only opens the login dialog.
		download.performClick();
		logIn("captain", "seatemp42");
		assertTrue(MainActivity.isUserAuthenticated);

		// Once logged in, the second click fetches both charts.
		download.performClick();
		Screens.waitFor(() -> MainActivity.dbHelper.getOfflineCharts().getCount() == 2);
		String[] names = {"GOM1_261214_0730a_NE_noaa19_3.png", "GOM1_261216_1215p_NE_metopb_2.png"};
		String[] files = new File(browse.getFilesDir(), "TerrafinCharts").list((dir, name) -> name.endsWith(".png"));
		// Sorting makes the check independent of download order. 261214_0730a (row 2) sorts before
		// 261216_1215p (row 0).
		Arrays.sort(files);
		assertArrayEquals(names, files);
		Cursor rows = MainActivity.dbHelper.getOfflineCharts();
		rows.moveToFirst();
		// The zone is saved as the part of the group title before the colon.
		assertEquals("Gulf of Maine", rows.getString(rows.getColumnIndex("region")));
		assertEquals("New England", rows.getString(rows.getColumnIndex("zone")));
		rows.close();
		for (int position : new int[] {0, 2}) {
			ImageView mark = row(charts, position).findViewById(R.id.imageViewBrowseChartSelect);
			// Both downloaded rows now show the downloaded icon.
			assertEquals(R.drawable.icon_downloaded, shadowOf(mark.getDrawable()).getCreatedFromResId());
		}

		// Clears earlier intents so the next one read comes from the row tap.
		Screens.drainStarted(browse);
		charts.performItemClick(row(charts, 2), 2, 2);
		Intent open = shadowOf(browse).getNextStartedActivity();
		assertEquals(DiagramDesignViewController.class.getName(), open.getComponent().getClassName());
		// Row 2 is the Dec 14 07:30 AM chart, which is names[0].
		assertEquals(names[0], MainActivity.selectedChart.imageName);
		Activity chart = Screens.open(open);
		assertFalse(chart.isFinishing());
		// The chart view finds the saved file and shows it.
		assertNotNull(((ImageView) chart.findViewById(R.id.photoView)).getDrawable());
	}

	@Test
	public void aWrongPasswordGivesTheAlertAndStaysLoggedOut() {
		showCharts(0, 0);
		// A preview tap while logged out asks for a login first.
		row(charts, 0).findViewById(R.id.linearLayoutBrowseChartPreview).performClick();
		logIn("captain", "wrong");
		assertEquals(browse.getString(R.string.invalid_username_or_password), alertMessage());
		assertFalse(MainActivity.isUserAuthenticated);
		// A refused login saves no remember flag.
		assertEquals(0, MainActivity.user.remember);
		// Still logged out: the next preview asks again.
		row(charts, 0).findViewById(R.id.linearLayoutBrowseChartPreview).performClick();
		// Expects a dialog holding the login button again.
		dialogWith(R.id.buttonLoginDialogLogin);
	}

	@Test
	public void aPreviewShowsTheChartFromTheServiceAndSaveKeepsIt() {
		showCharts(0, 0);
		row(charts, 0).findViewById(R.id.linearLayoutBrowseChartPreview).performClick();
		logIn("captain", "seatemp42");
		// Row 1 is Dec 15 01:45 PM, 4 stars, so its file is 0145p with _4.
		row(charts, 1).findViewById(R.id.linearLayoutBrowseChartPreview).performClick();
		// The preview image loads in the background, so the test waits for the dialog to appear.
		Screens.waitFor(() -> shownWith(R.id.imageViewDialogChartPreview) != null);
		ImageView preview = dialogWith(R.id.imageViewDialogChartPreview).findViewById(R.id.imageViewDialogChartPreview);
		assertNotNull(preview.getDrawable());

		dialogWith(R.id.buttonDialogChartPreviewSelect).findViewById(R.id.buttonDialogChartPreviewSelect).performClick();
		assertTrue(new File(browse.getFilesDir(), "TerrafinCharts/GOM1_261215_0145p_NE_noaa18_4.png").isFile());
		// Select saves the file and adds exactly one offline row.
		assertEquals(1, MainActivity.dbHelper.getOfflineCharts().getCount());
	}

	@Test
	public void newListsWhileOnlyTheAreaWheelIsTurnedLeaveTheNextCategoryTurnReloading() {
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea), 1);
		// Tapping the all-regions tab builds new lists while only the area wheel has moved.
		browse.findViewById(R.id.buttonBrowseChartsTabAllRegions).performClick();
		Screens.idle(1000);
		assertEquals(2, regions.getExpandableListAdapter().getGroupCount());
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory), 1);
		// Chlorophyll lists no zones, so zero groups shows that the category turn reloaded.
		assertEquals(0, regions.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aRememberedLoginThatTheServiceRefusesSavesNoChart() {
		MainActivity.user.userName = "captain";
		MainActivity.user.userPassword = "changed";
		// A remembered login means the download goes to the service without a dialog, and the
		// changed password is refused there.
		MainActivity.user.remember = 1;
		showCharts(0, 0);
		row(charts, 0).findViewById(R.id.imageViewBrowseChartSelect).performClick();
		browse.findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts).performClick();
		// Waits until the fragment's download flag drops, whatever the result.
		Screens.waitFor(() -> !browse.allRegionsFragment.isChartDownloading);
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getOfflineCharts()));
		// Row 0 is the Dec 16 12:15 PM chart; no file was written for it.
		assertFalse(new File(browse.getFilesDir(), "TerrafinCharts/GOM1_261216_1215p_NE_metopb_2.png").exists());
	}

	@Test
	public void leavingBeforeTheCategoriesArriveIsNoCrash() throws InterruptedException {
		// With the list empty, building the screen starts a category download.
		BrowseCharts_Main.categoryListStatic.clear();
		ActivityController<BrowseCharts_Main> leaving = Robolectric.buildActivity(BrowseCharts_Main.class).setup().pause().stop();
		// Waits up to 20 s for the download thread to finish.
		for (int i = 0; i < 200 && BrowseCharts_Main.isCategoryDownloading; i++) {
			Thread.sleep(100);
		}
		// Destroyed after the download posted its result, before the main thread runs it.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(leaving.get());
		Screens.idle(200);
		// Destroying the screen cleared its static instance before the posted result ran.
		assertEquals(null, BrowseCharts_Main.staticInstance);
	}

	/** Browse charts again, on its favorite regions tab with one favorite, listing that region's charts. */
	private ListView favoriteCharts(String zone, String region) {
		// The favorite is inserted before the new screen is built, so its favorite tab lists it.
		MainActivity.dbHelper.insertFavoriteRegion(zone, region);
		BrowseCharts_Main favorites = browse(R.id.wheelViewBrowseChartsFavoriteRegionsCategory);
		favorites.findViewById(R.id.buttonBrowseChartsFavoriteRegionsShowAvailableCharts).performClick();
		ListView list = favorites.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);
		// The charts come from the service in the background, so the test polls for them.
		Screens.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void aFavoriteChartOfTheMidnightHourIsDatedAm() {
		// Georges Bank's 1205a chart reads 12:05 AM and sorts between the evening and the previous
		// day's charts.
		assertEquals(Arrays.asList("Dec 16 2026 08:45 PM, 3 stars", "Dec 16 2026 12:05 AM, 1 stars", "Dec 15 2026 06:15 AM, 4 stars"),
				chartRows(favoriteCharts("New England", "Georges Bank")));
	}

	@Test
	public void aRememberedLoginThatTheServiceRefusesSavesNoFavoriteChart() {
		MainActivity.user.userName = "captain";
		MainActivity.user.userPassword = "changed";
		MainActivity.user.remember = 1;
		ListView favorites = favoriteCharts("Florida Keys", "Key West");
		row(favorites, 0).findViewById(R.id.imageViewBrowseChartSelect).performClick();
		// favoriteCharts returns only the list, so the screen is taken from its context.
		BrowseCharts_Main screen = (BrowseCharts_Main) favorites.getContext();
		screen.findViewById(R.id.buttonBrowseChartsFavoriteRegionsDownloadSelectedCharts).performClick();
		// The favorite tab's fragment keeps its own download flag.
		Screens.waitFor(() -> !screen.favoriteRegionsFragment.isChartDownloading);
		assertEquals(0, Screens.rows(MainActivity.dbHelper.getOfflineCharts()));
		// KW1_261216_1205p_FK_metopb_5 is the Key West chart in row 0; no file was written for it.
		assertFalse(new File(screen.getFilesDir(), "TerrafinCharts/KW1_261216_1205p_FK_metopb_5.png").exists());
	}

	@Test
	public void aCategoryWithFewerGroupsDropsTheKeptRegionAndItsOtherAreaShowsCharts() {
		// Keeps Blake Plateau, child 1 of Gulf Stream, as the selected region.
		tapChild(regions, 1, 1);
		// Currents has only the Gulf Stream zone, with Cape Hatteras.
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory), 2);
		// Currents' single group has one region, so the kept child index 1 has no row and is
		// dropped.
		assertEquals(Arrays.asList("Gulf Stream: Cape Hatteras"), groups(regions, R.id.textViewRegionName));
		// Turning the area wheel lists the Cape Hatteras region for Currents, and show then opens
		// its charts.
		turn(browse.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea), 1);
		browse.findViewById(R.id.buttonBrowseChartsAllRegionsShowAvailableCharts).performClick();
		Screens.idle(1000);
		assertEquals("Cape Hatteras", text(browse.getWindow().getDecorView(), R.id.textViewBrowseChartsAllRegionsTopBarRegion));
	}
}
