/*
 * Exercises the User tab of Settings_Main: saving a login, clearing it, a rejected password, and
 * the forgot-password dialog with its answer. Each test builds the screen through an
 * ActivityController kept in a field, so the last test can take the screen down while a request is
 * still open. savedLogin reads the row from MainActivity.dbHelper.getUserSettings directly, so the
 * asserts check what was stored, not what the screen shows. The dialog lookups and alert text come
 * from the static PhoneUi helpers.
 */
package sat.terrafin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sat.terrafin.browsecharts.PhoneUi.*;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;

/** Settings/User on a phone: login to the chart service stand-in, clear login info, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUserTest {

	/**
	 * Kept so a test can drive the screen's lifecycle itself, as the last test does when it leaves
	 * during a request.
	 */
	private ActivityController<Settings_Main> controller;
	private Settings_Main settings;

	@Before
	public void openSettings() {
		launch();
		controller = Robolectric.buildActivity(Settings_Main.class).setup();
		settings = controller.get();
	}

	private void saveLogin(String user, String password) {
		((TextView) settings.findViewById(R.id.editTextSettings5Username)).setText(user);
		((TextView) settings.findViewById(R.id.editTextSettings5Password)).setText(password);
		settings.findViewById(R.id.buttonSettings5UserSaveLoginInfo).performClick();
		// The answer arrives asynchronously, so the helper blocks until an alert with an OK button
		// is shown before any test reads the outcome.
		Screens.waitFor(() -> shownWith(R.id.buttonAlertDialogOk) != null);
	}

	private static String[] savedLogin() {
		Cursor row = MainActivity.dbHelper.getUserSettings();
		// Reads the first row only; if the cursor were empty, moveToFirst would return false and
		// the getString calls would fail.
		row.moveToFirst();
		String[] saved = {row.getString(row.getColumnIndex("userName")), row.getString(row.getColumnIndex("userPassword")),
				String.valueOf(row.getInt(row.getColumnIndex("remember")))};
		row.close();
		return saved;
	}

	@Test
	public void theTestAccountIsSavedAndLoggedInAndClearLogsOut() {
		saveLogin("captain", "seatemp42");
		// A good login ends in the alert that carries the menu_or_settings text.
		assertEquals(settings.getString(R.string.menu_or_settings), alertMessage());
		assertTrue(MainActivity.isUserAuthenticated);
		assertEquals("captain", MainActivity.user.userName);
		assertEquals("[captain, seatemp42, 1]", java.util.Arrays.toString(savedLogin()));

		settings.findViewById(R.id.buttonSettings5UserClearLoginInfo).performClick();
		assertFalse(MainActivity.isUserAuthenticated);
		// Clearing blanks both credentials and resets remember to 0 in the database, not only on
		// the screen.
		assertEquals("[, , 0]", java.util.Arrays.toString(savedLogin()));
		assertEquals("", ((TextView) settings.findViewById(R.id.editTextSettings5Username)).getText().toString());
	}

	@Test
	public void aWrongPasswordGivesOneAlertAndNoLogin() {
		saveLogin("captain", "wrong");
		String invalid = settings.getString(R.string.invalid_username_or_password);
		assertEquals(invalid, alertMessage());
		// Counts the showing dialogs whose message view holds the invalid-credentials text. The
		// findViewById check skips dialogs of other layouts before their text is read, and a count
		// of exactly 1 rules out a second copy of the alert.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
				&& dialog.findViewById(R.id.textViewAlertDialogMessage) != null
				&& invalid.equals(text(dialog.getWindow().getDecorView(), R.id.textViewAlertDialogMessage))).count());
		assertFalse(MainActivity.isUserAuthenticated);
		// remember stays 0 in the stored row, so a rejected password is not kept as a remembered
		// login.
		assertEquals("0", savedLogin()[2]);
	}

	@Test
	public void forgotPasswordChecksTheEmailAndShowsTheServiceAnswer() {
		settings.findViewById(R.id.buttonSettings5UserForgotPassword).performClick();
		Dialog forgot = dialogWith(R.id.buttonForgotPaswordDialog5Submit);
		TextView email = forgot.findViewById(R.id.editTextForgotPaswordDialog5EmailAddress);
		// This address must fail the format check: the toast shows invalid_email_format and the
		// dialog stays open.
		email.setText("captain@example");
		forgot.findViewById(R.id.buttonForgotPaswordDialog5Submit).performClick();
		assertEquals(settings.getString(R.string.invalid_email_format), ShadowToast.getTextOfLatestToast());
		assertTrue(forgot.isShowing());

		email.setText("captain@example.com");
		forgot.findViewById(R.id.buttonForgotPaswordDialog5Submit).performClick();
		Screens.waitFor(() -> shownWith(R.id.buttonAlertDialogOk) != null);
		// The alert shows the service's reply text as is; the service sends this text for an email
		// that matches an account line in accounts.txt.
		assertEquals("Your password has been sent to captain@example.com.", alertMessage());
	}

	/**
	 * Leaves the screen while the forgot-password answer is still in flight, then lets the answer
	 * through and requires that no thread dies with an uncaught exception.
	 */
	@Test
	public void leavingBeforeTheForgotPasswordAnswerCrashesNoThread() throws InterruptedException {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects every uncaught exception from any thread instead of letting it end the run; the
		// earlier handler is put back in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// The answer waits at its log line until the screen is gone, as a slow answer would.
		CountDownLatch answered = new CountDownLatch(1);
		CountDownLatch left = new CountDownLatch(1);
		// A one-element array, because the anonymous PrintStream below can capture only
		// effectively final locals; it records the thread that logs the response.
		Thread[] worker = new Thread[1];
		PrintStream log = ShadowLog.stream;
		// Replacing ShadowLog.stream routes Robolectric's log output here. Every line is dropped,
		// and the line for the forgot-password response blocks its own thread until the screen has
		// been destroyed.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("forgot password response")) {
					worker[0] = Thread.currentThread();
					answered.countDown();
					try {
						// The wait is bounded so a failing test cannot park the thread forever; if
						// it is interrupted, the interrupt flag is set again.
						left.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		try {
			settings.findViewById(R.id.buttonSettings5UserForgotPassword).performClick();
			Dialog forgot = dialogWith(R.id.buttonForgotPaswordDialog5Submit);
			((TextView) forgot.findViewById(R.id.editTextForgotPaswordDialog5EmailAddress)).setText("captain@example.com");
			forgot.findViewById(R.id.buttonForgotPaswordDialog5Submit).performClick();
			// Tearing down only after the response has been logged puts the destroy between the
			// answer's arrival and the rest of its handling, which is the window under test.
			assertTrue(answered.await(20, TimeUnit.SECONDS));
			controller.pause().stop().destroy();
			left.countDown();
			// worker[0] is set before answered counts down, so it is non-null here. The join lets
			// the thread finish whatever follows the log line before crashes is read.
			worker[0].join(20000);
			assertEquals("[]", crashes.toString());
		} finally {
			// Restores the global log stream and handler so that later tests run with the
			// defaults.
			ShadowLog.stream = log;
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
