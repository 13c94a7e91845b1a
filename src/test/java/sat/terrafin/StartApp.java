package sat.terrafin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens the app in its host, Robolectric, as a user does, with the chart
 * service stand-in up, goes through the left menu to each screen and leaves a PNG of each under
 * target/screens/. Not a test of its own: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void phone() throws Exception {
		tour("phone");
	}

	static void tour(String device) throws Exception {
		StandIn.start();
		MainActivity.dbHelper = null;
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		snap(main, device + "_1_launch");
		Activity screen = follow(main);
		snap(screen, device + "_2_tutorial");
		screen.findViewById(R.id.buttonStartupTutorial5Close).performClick();
		// Close opens Settings; the left menu goes on from there.
		screen = follow(screen);
		snap(screen, device + "_3_settings");
		String[] names = {"stored_charts", "browse_charts", "settings", "help"};
		for (int position : new int[] {0, 1, 3}) {
			ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
			menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
			screen = follow(screen);
			idle(3000);
			snap(screen, device + "_" + (4 + position) + "_" + names[position]);
		}
	}

	private static Activity follow(Activity from) {
		idle(500);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " opened no screen", intent);
		return Robolectric.buildActivity(loadClass(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void idle(long ms) {
		for (long waited = 0; waited < ms; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void snap(Activity activity, String name) throws Exception {
		idle(200);
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
