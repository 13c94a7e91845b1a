/*
 * Tests what MainActivity does when the app starts: it copies the database, fetches the
 * categories, and opens either the tutorial or stored charts depending on the saved user. It also
 * tests the tutorial's "don't show again" box and its close button. Each test starts the chart
 * service process and clears the static database helper before building MainActivity. launch()
 * builds the activity, runs the main looper for 200 ms and returns the intent of the first screen
 * it started.
 */
package sat.terrafin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		// StandIn.start returns at once after the first start in a run, so calling it before every
		// test is cheap.
		StandIn.start();
		// The static helper outlives a test; clearing it makes this launch open its own database.
		MainActivity.dbHelper = null;
	}

	private Intent launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Posted main-looper work runs here, so a screen started from a posted task is recorded
		// before getNextStartedActivity reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void firstLaunchCopiesTheDatabaseOpensTheTutorialAndFetchesTheCategories() {
		// A download still running from an earlier test could refill the list after the clear, so
		// wait for it first.
		Screens.waitFor(() -> !BrowseCharts_Main.isCategoryDownloading);
		BrowseCharts_Main.categoryListStatic.clear();
		Intent next = launch();
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("terrafin.sqlite").exists());
		assertEquals(StartupScreen.class.getName(), next.getComponent().getClassName());
		Screens.waitFor(() -> !BrowseCharts_Main.isCategoryDownloading);
		assertEquals("SST", BrowseCharts_Main.categoryListStatic.get(0).categoryName);
		assertTrue(BrowseCharts_Main.categoryListStatic.get(0).zonesList.size() > 0);
	}

	@Test
	public void withTheTutorialOffALaunchOpensStoredCharts() {
		launch();
		// The first launch created the saved user; 1 is the value the tutorial box saves on its
		// first tap, which turns the tutorial off.
		MainActivity.user.showStartupDialog = 1;
		MainActivity.updateUser();
		assertEquals(StoredCharts_Main.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void theTutorialSavesItsBoxAtEachTapIgnoresBackAndClosesToSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity tutorial = Screens.follow(main);
		View box = tutorial.findViewById(R.id.textViewStartupTutorial5DontShowAgain);
		int[] saved = new int[2];
		for (int tap = 0; tap < 2; tap++) {
			box.performClick();
			// Dropping the in-memory user and reloading it proves each tap wrote to the database.
			// The first tap saves 1 and the second saves 0, so the box toggles.
			MainActivity.user = null;
			MainActivity.loadUser();
			saved[tap] = MainActivity.user.showStartupDialog;
		}
		assertEquals(1, saved[0]);
		assertEquals(0, saved[1]);

		// Back is ignored: the tutorial neither finishes nor opens a screen.
		tutorial.onBackPressed();
		assertFalse(tutorial.isFinishing());
		assertNull(shadowOf(tutorial).getNextStartedActivity());
		tutorial.findViewById(R.id.buttonStartupTutorial5Close).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(Settings_Main.class, Screens.follow(tutorial).getClass());
		assertEquals(MainActivity.LEFT_MENU_SETTINGS, MainActivity.LeftMenuPosition);
	}
}
