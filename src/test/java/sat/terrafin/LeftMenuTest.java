/*
 * Tests each screen's left navigation drawer by building the screen and clicking its rows. They
 * read the intent each click starts (through Screens.choose) and the title color of each row. Rows
 * 0 to 3 lead to stored charts, browse charts, settings and help. Screens.launch runs before each
 * test. Tests that build StoredCharts_Main first set the static MainActivity.LeftMenuPosition.
 * drawerOpenAfterSlide steps the drawer animation by hand between checks.
 */
package sat.terrafin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

/** The left menu of each screen: where each row goes, and which row is highlighted. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Before
	public void launch() {
		Screens.launch();
	}

	/**
	 * Builds the row anew from the adapter (no recycled view), so the color shows what the adapter
	 * gives for that position now.
	 */
	private static int titleColor(Activity screen, int position) {
		ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
		View row = menu.getAdapter().getView(position, null, menu);
		return ((TextView) row.findViewById(R.id.textViewLeftMenuItemTitle)).getCurrentTextColor();
	}

	@Test
	public void theMenuReachesEachScreenAndHighlightsTheCurrentOne() {
		// Set before the screen is built, since its menu highlight is read here.
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		Activity stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		int white = stored.getResources().getColor(R.color.white);
		// The current screen's row is drawn white and the other rows black.
		assertEquals(white, titleColor(stored, 0));
		assertEquals(stored.getResources().getColor(R.color.black), titleColor(stored, 1));

		assertEquals(BrowseCharts_Main.class.getName(), Screens.choose(stored, 1).getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		assertEquals(HelpActivity.class.getName(), Screens.choose(settings, 3).getComponent().getClassName());
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Help highlights its own row 3 the same way.
		assertEquals(white, titleColor(help, 3));
		assertEquals(Settings_Main.class.getName(), Screens.choose(help, 2).getComponent().getClassName());
		// The settings screen built earlier still answers its menu after other screens were
		// created.
		assertEquals(StoredCharts_Main.class.getName(), Screens.choose(settings, 0).getComponent().getClassName());
		// The current screen's own row opens nothing.
		assertNull(Screens.choose(Robolectric.buildActivity(HelpActivity.class).setup().get(), 3));
	}

	@Test
	public void helpShowsThePhoneManual() {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView webView = (WebView) help.findViewById(R.id.webViewHelp);
		// Help loads the phone manual from the app's assets.
		assertEquals("file:///android_asset/phone_help/anphonemanual.html", shadowOf(webView).getLastLoadedUrl());
	}

	/** Runs the drawer's slide to its end (Robolectric draws no frames, which would run it). */
	private static boolean drawerOpenAfterSlide(Activity screen) {
		// Ten 100 ms steps give the slide one second of looper time; computeScroll moves the
		// drawer one step each time.
		DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 10; i++) {
			Screens.idle(100);
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(screen.findViewById(R.id.navigation_drawer));
	}

	@Test
	public void storedChartsOpensItsMenuWhenEmptyAndLeavesOnBackTwiceWithinThreeSeconds() {
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		Activity stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		// No downloaded charts: the menu opens by itself.
		assertTrue(drawerOpenAfterSlide(stored));
		// With the drawer open, back closes the drawer instead of counting as a leave.
		stored.onBackPressed();
		assertFalse(drawerOpenAfterSlide(stored));
		// The hardware menu key opens the drawer again.
		stored.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(drawerOpenAfterSlide(stored));
		((StoredCharts_Main) stored).showHideDrawer(null);
		assertFalse(drawerOpenAfterSlide(stored));

		// The count is read before pressing back, so toasts from earlier tests don't matter.
		int toasts = ShadowToast.shownToastCount();
		// The first back with the drawer closed only warns with a toast.
		stored.onBackPressed();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Waiting 3100 ms runs past the three-second window, so the next press warns again instead
		// of leaving.
		Screens.idle(3100);
		stored.onBackPressed();
		assertFalse(stored.isFinishing());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// This press comes within three seconds of the warning, so the screen finishes.
		stored.onBackPressed();
		assertTrue(stored.isFinishing());
		assertEquals(1, MainActivity.backPressed);
	}

	/**
	 * Opens the sample charts tab and taps its first chart, returning the chart view that the tap
	 * started.
	 */
	private static Activity openSampleChart(Activity stored) {
		stored.findViewById(R.id.buttonStoredChartsTabSampleCharts).performClick();
		ListView list = (ListView) stored.findViewById(R.id.listViewStoredCharts5SampleCharts);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Screens.follow(stored);
	}

	@Test
	public void theChartViewMenuGoesBackToItsStoredChartsOrOnAndClosesIt() {
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		Activity stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		Activity chart = openSampleChart(stored);
		assertEquals(DiagramDesignViewController.class, chart.getClass());
		((DiagramDesignViewController) chart).showHideDrawer(chart.findViewById(R.id.drawer_layout));
		assertTrue(drawerOpenAfterSlide(chart));
		// Stored charts is the screen underneath: the chart view closes onto it.
		assertNull(Screens.choose(chart, 0));
		// Only the chart view closes; stored charts stays open underneath.
		assertTrue(chart.isFinishing());
		assertFalse(stored.isFinishing());

		// A second chart view, this time with the drawer opened by the menu key.
		chart = openSampleChart(stored);
		chart.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(drawerOpenAfterSlide(chart));
		// Going on to settings closes both the chart view and the stored charts screen below it.
		assertEquals(Settings_Main.class.getName(), Screens.choose(chart, 2).getComponent().getClassName());
		assertTrue(chart.isFinishing());
		assertTrue(stored.isFinishing());
	}
}
