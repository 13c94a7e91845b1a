package sat.terrafin.browsecharts;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syranex.androidwheel.WheelView;
import com.syranex.androidwheel.adapters.WheelViewAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.Screens;

/** Test helpers for the phone's browse and settings screens: read wheels and lists, tap rows, fill dialogs. */
public final class PhoneUi {

	private PhoneUi() {}

	/** Launches the app on a fresh database, logged out, and waits for the category download it starts. */
	public static void launch() {
		MainActivity.isUserAuthenticated = false;
		Screens.launch();
		Screens.waitFor(() -> !BrowseCharts_Main.isCategoryDownloading);
	}

	/** Opens Browse charts and waits until its wheels are filled. */
	public static BrowseCharts_Main browse(int wheelId) {
		BrowseCharts_Main browse = Robolectric.buildActivity(BrowseCharts_Main.class).setup().get();
		WheelView wheel = browse.findViewById(wheelId);
		Screens.waitFor(() -> !wheelItems(wheel).isEmpty());
		Screens.idle(600);
		return browse;
	}

	public static List<String> wheelItems(WheelView wheel) {
		try {
			Field field = WheelView.class.getDeclaredField("viewAdapter");
			field.setAccessible(true);
			WheelViewAdapter adapter = (WheelViewAdapter) field.get(wheel);
			List<String> items = new ArrayList<>();
			for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
				items.add(((TextView) adapter.getItem(i, null, null)).getText().toString());
			}
			return items;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Turns a wheel to an item as a user does; its scrolling listener runs when it arrives. */
	public static void turn(WheelView wheel, int item) {
		wheel.scroll(item, 100);
		Screens.idle(400);
	}

	/** A grouped list as "zone: region, region" lines. */
	public static List<String> groups(ExpandableListView list, int regionTextId) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			StringBuilder line = new StringBuilder(text(adapter.getGroupView(g, true, null, list), R.id.textViewSubHeadingZoneName) + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				line.append(c == 0 ? " " : ", ").append(text(adapter.getChildView(g, c, false, null, list), regionTextId));
			}
			groups.add(line.toString());
		}
		return groups;
	}

	public static void tapChild(ExpandableListView list, int group, int child) {
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			list.expandGroup(g);
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	/** The chart rows as "date, N stars". */
	public static List<String> chartRows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			int stars = 0;
			for (int id : new int[] {R.id.imageViewBrowseChartStar1, R.id.imageViewBrowseChartStar2, R.id.imageViewBrowseChartStar3,
					R.id.imageViewBrowseChartStar4, R.id.imageViewBrowseChartStar5}) {
				stars += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
			}
			rows.add(text(row, R.id.textViewBrowseChartDate) + ", " + stars + " stars");
		}
		return rows;
	}

	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The last dialog on screen that holds a view with this id (a login alert, a plain alert, a preview...), or null. */
	public static Dialog shownWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i);
			}
		}
		return null;
	}

	public static Dialog dialogWith(int id) {
		Dialog dialog = shownWith(id);
		if (dialog == null) {
			throw new AssertionError("no dialog with " + id + " is showing");
		}
		return dialog;
	}

	public static String alertMessage() {
		return text(dialogWith(R.id.buttonAlertDialogOk).getWindow().getDecorView(), R.id.textViewAlertDialogMessage);
	}

	/** Fills the login alert and taps Login; waits for the stand-in's answer (the login progress dialog to go). */
	public static void logIn(String user, String password) {
		Dialog login = dialogWith(R.id.buttonLoginDialogLogin);
		((TextView) login.findViewById(R.id.editTextLoginDialogUsername)).setText(user);
		((TextView) login.findViewById(R.id.editTextLoginDialogPassword)).setText(password);
		login.findViewById(R.id.buttonLoginDialogLogin).performClick();
		Screens.waitFor(() -> shownWith(R.id.buttonAlertDialogOk) != null || MainActivity.isUserAuthenticated);
	}
}
