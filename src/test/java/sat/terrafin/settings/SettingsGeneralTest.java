/*
 * Drives the General tab of Settings_Main with real clicks under Robolectric, then drops
 * MainActivity.user and launches again to act as an app restart. Each check after that restart
 * reads what was saved, not the object the screen edited. openGeneral builds a new settings screen
 * on the General tab, and checked and intervalSelected read a toggle's state and an interval row's
 * tick image.
 */
package sat.terrafin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;

/** Settings, General tab: each choice is saved at once and comes back after a relaunch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {

	@Before
	public void launch() {
		Screens.launch();
	}

	private static Activity openGeneral() {
		Activity settings = Robolectric.buildActivity(Settings_Main.class).setup().get();
		settings.findViewById(R.id.buttonSettingsTabGeneral).performClick();
		return settings;
	}

	private static void relaunch() {
		// Clearing the static user first means the fields read after Screens.launch() must come
		// from what was saved; the asserts would throw if the launch left it null.
		MainActivity.user = null;
		Screens.launch();
	}

	private static boolean checked(Activity settings, int id) {
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	private static boolean intervalSelected(Activity settings, int position) {
		ListView intervals = settings.findViewById(R.id.listViewSettings5GeneralVesselTrackInterval);
		// Builds the row afresh from the adapter with no recycled view, so the tick shows the
		// adapter's current selection rather than whatever the list last drew.
		View row = intervals.getAdapter().getView(position, null, intervals);
		return row.findViewById(R.id.imageViewVesselTrackIntervalChecked).getVisibility() == View.VISIBLE;
	}

	@Test
	public void vesselTrackIntervalReadoutAndCelsiusAreSavedAndReadBack() {
		Activity settings = openGeneral();
		View intervalContainer = settings.findViewById(R.id.linearLayoutSettingsGeneralVesselTrackIntervalContainer);
		// The interval list starts INVISIBLE, keeping its space in the layout, and shows only once
		// the vessel track toggle is switched on.
		assertEquals(View.INVISIBLE, intervalContainer.getVisibility());
		settings.findViewById(R.id.toggleButtonSettings5GeneralShowVesselTrack).performClick();
		assertEquals(View.VISIBLE, intervalContainer.getVisibility());
		ListView intervals = settings.findViewById(R.id.listViewSettings5GeneralVesselTrackInterval);
		// Picks the fourth row (position 3); after the relaunch this must come back as
		// distanceFilter 4000 and as a tick on row 3.
		intervals.performItemClick(intervals.getAdapter().getView(3, null, intervals), 3, 3);
		// The readout is on by default, so the Celsius click below lands on an enabled button.
		assertTrue(checked(settings, R.id.toggleButtonSettings5GeneralTemperatureReadout));
		settings.findViewById(R.id.radioButtonSettings5GeneralTempInC).performClick();

		relaunch();
		assertEquals(1, MainActivity.user.vesselTrackShow);
		assertEquals(4000, MainActivity.user.distanceFilter);
		assertEquals(1, MainActivity.user.showTemp);
		assertTrue(MainActivity.user.isTemperatureCelsius);
		// The tab shows the saved choices again.
		settings = openGeneral();
		assertTrue(checked(settings, R.id.toggleButtonSettings5GeneralShowVesselTrack));
		assertTrue(intervalSelected(settings, 3));
		// Row 1 is checked too, so a tick left on another row would fail the test.
		assertFalse(intervalSelected(settings, 1));
		assertTrue(checked(settings, R.id.radioButtonSettings5GeneralTempInC));
	}

	@Test
	public void readoutOffDisablesTheUnitButtonsAndStaysOff() {
		Activity settings = openGeneral();
		// A single click turns the default-on readout off, and both unit buttons must then be
		// disabled.
		settings.findViewById(R.id.toggleButtonSettings5GeneralTemperatureReadout).performClick();
		assertFalse(settings.findViewById(R.id.radioButtonSettings5GeneralTempInC).isEnabled());
		assertFalse(settings.findViewById(R.id.radioButtonSettings5GeneralTempInF).isEnabled());

		relaunch();
		assertEquals(0, MainActivity.user.showTemp);
		settings = openGeneral();
		assertFalse(checked(settings, R.id.toggleButtonSettings5GeneralTemperatureReadout));
		// The disabled state must also be rebuilt from the saved showTemp of 0 when the tab opens
		// again, not only set by the click.
		assertFalse(settings.findViewById(R.id.radioButtonSettings5GeneralTempInF).isEnabled());
	}
}
