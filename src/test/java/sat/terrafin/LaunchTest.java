package sat.terrafin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sat.terrafin.storedcharts.StoredCharts_Main;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		StandIn.start();
		MainActivity.dbHelper = null;
	}

	private Intent launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void firstLaunchCopiesTheDatabaseAndOpensTheTutorial() {
		Intent next = launch();
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("terrafin.sqlite").exists());
		assertEquals(StartupScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withTheTutorialOffALaunchOpensStoredCharts() {
		launch();
		MainActivity.user.showStartupDialog = 1;
		MainActivity.updateUser();
		assertEquals(StoredCharts_Main.class.getName(), launch().getComponent().getClassName());
	}
}
