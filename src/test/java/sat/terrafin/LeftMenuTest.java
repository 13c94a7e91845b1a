package sat.terrafin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

/** The left menu of each screen: where each row goes, and which row is highlighted. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Before
	public void launch() {
		Screens.launch();
	}

	private static Intent choose(Activity screen, int position) {
		Screens.drainStarted(screen);
		ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static int titleColor(Activity screen, int position) {
		ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
		View row = menu.getAdapter().getView(position, null, menu);
		return ((TextView) row.findViewById(R.id.textViewLeftMenuItemTitle)).getCurrentTextColor();
	}

	@Test
	public void theMenuReachesEachScreenAndHighlightsTheCurrentOne() {
		MainActivity.LeftMenuPosition = MainActivity.LEFT_MENU_STORED_CHARTS;
		Activity stored = Robolectric.buildActivity(StoredCharts_Main.class).setup().get();
		int white = stored.getResources().getColor(R.color.white);
		assertEquals(white, titleColor(stored, 0));
		assertEquals(stored.getResources().getColor(R.color.black), titleColor(stored, 1));

		assertEquals(BrowseCharts_Main.class.getName(), choose(stored, 1).getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		assertEquals(HelpActivity.class.getName(), choose(settings, 3).getComponent().getClassName());
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(white, titleColor(help, 3));
		assertEquals(Settings_Main.class.getName(), choose(help, 2).getComponent().getClassName());
		assertEquals(StoredCharts_Main.class.getName(), choose(settings, 0).getComponent().getClassName());
		// The current screen's own row opens nothing.
		assertNull(choose(Robolectric.buildActivity(HelpActivity.class).setup().get(), 3));
	}

	@Test
	public void helpShowsThePhoneManual() {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView webView = (WebView) help.findViewById(R.id.webViewHelp);
		assertEquals("file:///android_asset/phone_help/anphonemanual.html", shadowOf(webView).getLastLoadedUrl());
	}
}
