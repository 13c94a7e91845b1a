package sat.terrafin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.browsecharts.BrowseCharts_Main_Tablet;

/** Test helpers: launch the app as a user does and follow the screens it opens. */
public final class Screens {

	private Screens() {}

	/**
	 * Starts the stand-in and launches MainActivity on a fresh database (the app's statics outlive a
	 * test), waits for the category download it starts, and forgets the screen it opens.
	 */
	public static MainActivity launch() {
		StandIn.start();
		waitFor(() -> !BrowseCharts_Main.isCategoryDownloading && !BrowseCharts_Main_Tablet.isCategoryDownloading);
		MainActivity.dbHelper = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(200);
		waitFor(() -> !BrowseCharts_Main.isCategoryDownloading && !BrowseCharts_Main_Tablet.isCategoryDownloading);
		drainStarted(main);
		return main;
	}

	/** Forgets the screens opened so far. */
	public static void drainStarted(Activity any) {
		while (shadowOf(any).getNextStartedActivity() != null) {
			// dropped
		}
	}

	/** The screen that `from` opened, created, started and resumed. */
	public static Activity follow(Activity from) {
		idle(500);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
		}
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Chooses a row of the screen's left menu; returns the screen that it opens, or null. */
	public static Intent choose(Activity screen, int position) {
		drainStarted(screen);
		ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A GPS fix through Robolectric's LocationManager, past the 1 s the chart view asks between fixes. */
	public static void gps(double latitude, double longitude) {
		idle(1100);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		idle(100);
	}

	/** The rows of a cursor, which it closes. */
	public static int rows(Cursor cursor) {
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	/** Runs the main looper for ms of its clock, giving background threads real time too. */
	public static void idle(long ms) {
		for (long waited = 0; waited < ms; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Idles until the condition holds (network answers on background threads), at most 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(100);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met in time");
		}
	}
}
