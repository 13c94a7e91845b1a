/*
 * Drives the phone's Settings favorite-regions editor and then Browse charts through Robolectric,
 * checking each step against both the database and the on-screen lists. The tests share static app
 * state such as MainActivity.dbHelper and isUserAuthenticated, so each one begins with
 * PhoneUi.launch(), which resets the login and waits for the category download. Lists are compared
 * as "zone: region, region" lines built by groups(), and the database as "zone/region" strings
 * built by favorites(), so a single assertEquals checks both the order and the grouping.
 */
package sat.terrafin.browsecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sat.terrafin.browsecharts.PhoneUi.*;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import sat.terrafin.settings.Settings_Main;

/** Settings/Favorite regions, then Browse charts' favorite regions tab, on a phone. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRegionsTest {

	/**
	 * Reads every favorite row, in cursor order, as "zone/region"; an empty table gives an empty
	 * list.
	 */
	private static List<String> favorites() {
		List<String> rows = new ArrayList<>();
		Cursor cursor = MainActivity.dbHelper.getFavoriteRegions();
		while (cursor.moveToNext()) {
			// Columns are looked up by name, so the result does not depend on the column order of
			// the query.
			rows.add(cursor.getString(cursor.getColumnIndex("zone")) + "/" + cursor.getString(cursor.getColumnIndex("region")));
		}
		// Closing here keeps repeated calls within one test from leaving cursors open.
		cursor.close();
		return rows;
	}

	@Test
	public void savedFavoritesLimitBrowseChartsToThoseRegions() {
		launch();
		// setup() takes Settings straight to resumed, without going through the left menu.
		Settings_Main settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		((TextView) settings.findViewById(R.id.editTextSettings5Username)).setText("captain");
		((TextView) settings.findViewById(R.id.editTextSettings5Password)).setText("seatemp42");
		settings.findViewById(R.id.buttonSettings5UserSaveLoginInfo).performClick();
		// Blocks until saving the login info has authenticated, so the later steps run as a
		// logged-in user.
		Screens.waitFor(() -> MainActivity.isUserAuthenticated);

		settings.findViewById(R.id.buttonSettingsTabFavoriteRegions).performClick();
		settings.findViewById(R.id.buttonSettingsAddMoreRegions).performClick();
		ExpandableListView choose = settings.findViewById(R.id.expandableListViewSettingsFavoriteRegionsRegion);
		// The region checklist fills asynchronously, and reading it or tapping it while it has no
		// groups would fail.
		Screens.waitFor(() -> choose.getExpandableListAdapter().getGroupCount() > 0);
		// Turning the zone wheel to its second item is what switches the checklist to the two
		// groups asserted next.
		turn(settings.findViewById(R.id.wheelViewSettingsFavoriteRegionsZone), 1);
		assertEquals(Arrays.asList("Gulf Stream: Cape Hatteras, Blake Plateau", "Florida Keys: Key West, Dry Tortugas"),
				groups(choose, R.id.textViewSelectRegionName));
		// tapChild expands every group before it clicks, so the flat position is valid; (0,1)
		// ticks Blake Plateau under Gulf Stream and (1,0) ticks Key West under Florida Keys.
		tapChild(choose, 0, 1);
		tapChild(choose, 1, 0);
		settings.findViewById(R.id.buttonSettingsFavoriteRegionsSave).performClick();
		// The two ticks become exactly two rows, in zone order.
		assertEquals(Arrays.asList("Gulf Stream/Blake Plateau", "Florida Keys/Key West"), favorites());

		ExpandableListView saved = settings.findViewById(R.id.expandableListViewSettingsFavoriteRegions);
		assertEquals(Arrays.asList("Gulf Stream: Blake Plateau", "Florida Keys: Key West"), groups(saved, R.id.textViewFavoriteRegionName));
		// Builds the first group's first child row and taps its close button, which raises a
		// delete confirmation rather than deleting at once.
		saved.getExpandableListAdapter().getChildView(0, 0, false, null, saved).findViewById(R.id.buttonFavoriteRegionClose).performClick();
		// Confirming removes Gulf Stream/Blake Plateau from both the table and the list shown on
		// screen.
		dialogWith(R.id.buttonDeleteDialogDelete).findViewById(R.id.buttonDeleteDialogDelete).performClick();
		assertEquals(Arrays.asList("Florida Keys/Key West"), favorites());
		assertEquals(Arrays.asList("Florida Keys: Key West"), groups(saved, R.id.textViewFavoriteRegionName));

		// Browse opens on the favorite regions tab when there are favorites.
		BrowseCharts_Main browse = browse(R.id.wheelViewBrowseChartsFavoriteRegionsCategory);
		ExpandableListView regions = browse.findViewById(R.id.expandableListViewBrowseChartsFavoriteRegionsRegion);
		// Browse shows only the favorite that is left, not every region.
		assertEquals(Arrays.asList("Florida Keys: Key West"), groups(regions, R.id.textViewRegionName));
		browse.findViewById(R.id.buttonBrowseChartsFavoriteRegionsShowAvailableCharts).performClick();
		ListView charts = browse.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);
		// The chart list loads after the button is pressed, so the test waits before reading rows.
		Screens.waitFor(() -> charts.getAdapter().getCount() > 0);
		// Rows come newest first, and the star count is the number of visible star images.
		assertEquals(Arrays.asList("Dec 16 2026 12:05 PM, 5 stars", "Dec 15 2026 07:55 AM, 3 stars"), chartRows(charts));

		// Selects the second row, the Dec 15 chart, so the one download expected is the file whose
		// name carries that date and time.
		row(charts, 1).findViewById(R.id.imageViewBrowseChartSelect).performClick();
		browse.findViewById(R.id.buttonBrowseChartsFavoriteRegionsDownloadSelectedCharts).performClick();
		// The download counts as done once the offline table holds exactly one chart row.
		Screens.waitFor(() -> MainActivity.dbHelper.getOfflineCharts().getCount() == 1);
		assertTrue(new File(browse.getFilesDir(), "TerrafinCharts/KW1_261215_0755a_FK_noaa19_3.png").isFile());
	}

	/** Opens Settings/Favorite regions and its add panel, and waits for the region checklist. */
	private static ExpandableListView addPanel(Settings_Main settings) {
		settings.findViewById(R.id.buttonSettingsTabFavoriteRegions).performClick();
		settings.findViewById(R.id.buttonSettingsAddMoreRegions).performClick();
		ExpandableListView choose = settings.findViewById(R.id.expandableListViewSettingsFavoriteRegionsRegion);
		// Same wait as in the first test, shared here by the other tests.
		Screens.waitFor(() -> choose.getExpandableListAdapter().getGroupCount() > 0);
		return choose;
	}

	@Test
	public void cancelLeavesTheSavedFavoritesAsTheyWere() {
		launch();
		// Seeded straight into the database before Settings is built, so the saved list starts
		// with this one row.
		MainActivity.dbHelper.insertFavoriteRegion("Florida Keys", "Key West");
		Settings_Main settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		ExpandableListView choose = addPanel(settings);
		turn(settings.findViewById(R.id.wheelViewSettingsFavoriteRegionsZone), 1);
		// Ticks Dry Tortugas (group 1, child 1) in the add panel.
		tapChild(choose, 1, 1);
		// Cancel must throw that tick away, leaving only the seeded row.
		settings.findViewById(R.id.buttonSettingsFavoriteRegionsCancel).performClick();
		ExpandableListView saved = settings.findViewById(R.id.expandableListViewSettingsFavoriteRegions);
		assertEquals(Arrays.asList("Florida Keys: Key West"), groups(saved, R.id.textViewFavoriteRegionName));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void afterARotationWhileAddingTheAreaWheelStillChangesTheRegions() {
		launch();
		// The controller is kept so that the activity can be rebuilt as a rotation would rebuild
		// it.
		ActivityController<Settings_Main> controller = Robolectric.buildActivity(Settings_Main.class).setup();
		addPanel(controller.get());
		// "+port" changes only the orientation in the class's landscape tablet qualifiers;
		// recreate() then destroys and rebuilds the activity.
		RuntimeEnvironment.setQualifiers("+port");
		controller.recreate();
		// Fetched again because the old activity is destroyed by recreate().
		Settings_Main settings = controller.get();
		// On the rebuilt screen the wheel must still drive the checklist and give the same two
		// groups as before rotation.
		turn(settings.findViewById(R.id.wheelViewSettingsFavoriteRegionsZone), 1);
		assertEquals(Arrays.asList("Gulf Stream: Cape Hatteras, Blake Plateau", "Florida Keys: Key West, Dry Tortugas"),
				groups(settings.findViewById(R.id.expandableListViewSettingsFavoriteRegionsRegion), R.id.textViewSelectRegionName));
	}
}
