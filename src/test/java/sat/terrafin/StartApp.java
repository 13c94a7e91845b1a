package sat.terrafin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void tablet() throws Exception {
		tour("tablet");
	}

	static void tour(String device) throws Exception {
		StandIn.start();
		MainActivity.dbHelper = null;
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		snap(main, device + "_1_launch");
		Activity screen = Screens.follow(main);
		snap(screen, device + "_2_tutorial");
		screen.findViewById(R.id.buttonStartupTutorial5Close).performClick();
		// Close opens Settings; the left menu goes on from there.
		screen = Screens.follow(screen);
		snap(screen, device + "_3_settings");
		String[] names = {"stored_charts", "browse_charts", "settings", "help"};
		for (int position : new int[] {0, 1, 3}) {
			ListView menu = (ListView) screen.findViewById(R.id.navigation_drawer);
			menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
			screen = Screens.follow(screen);
			Screens.idle(3000);
			snap(screen, device + "_" + (4 + position) + "_" + names[position]);
		}
	}

	static void snap(Activity activity, String name) throws Exception {
		Screens.idle(200);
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
