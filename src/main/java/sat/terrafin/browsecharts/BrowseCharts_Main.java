/*
 * Runs a two-tab screen for choosing charts to download, with a side drawer that opens other
 * screens through MainActivity. onCreate finds both tab fragments in the layout, hides them and
 * shows the all-regions tab. Each tab click shows its fragment and tells it whether categories are
 * cached and whether a download is still running. When online and nothing is cached, onResume
 * starts a background thread that fetches areas, categories and zones into static lists. Those
 * lists, the current instance and the progress dialogs are static, so other code can reach them
 * and the data outlives the activity; onDestroy clears the instance and dialogs.
 */
package sat.terrafin.browsecharts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import sat.terrafin.ArrayAdapterMenuItem;
import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.Category;
import sat.terrafin.webparser.AreaParser;
import sat.terrafin.webparser.CategoryParser;
import sat.terrafin.webparser.ZoneRegionParser;

public class BrowseCharts_Main extends FragmentActivity {

	private final static String TAG = "BrowseCharts_Main";

	/**
	 * Set in onCreate and nulled in onDestroy; the download thread checks it before touching the
	 * UI, and again inside the posted runnable.
	 */
	public static BrowseCharts_Main staticInstance;
	/**
	 * Set true before the download thread starts and false when it finishes, on success or
	 * failure; tab clicks pass its negation to the fragments as "download finished".
	 */
	public static boolean isCategoryDownloading = false;
	private FragmentManager fragmentManager;

	public static ArrayList<String> arrayListMenuItems;
	static ListView listViewNavigationDrawer;
	DrawerLayout drawerLayoutMain;
	ArrayAdapterMenuItem menuListAdapter;

	private Button buttonTabAllRegions, buttonTabFavoriteRegions;

	private static LinearLayout linearLayoutTabsBar;

	/**
	 * The index constants below address fragmentsBrowseCharts, so they must stay within
	 * 0..FRAGMENT_COUNT-1.
	 */
	private final static int FRAGMENT_COUNT = 2;
	public final static int FRAGMENT_FAVORITE_REGIONS = 1;
	private final static int FRAGMENT_ALL_REGIONS = 0;

	private Fragment[] fragmentsBrowseCharts = new Fragment[FRAGMENT_COUNT];
	/**
	 * Decides which single fragment receives the download result.
	 */
	private int openTab;

	/**
	 * Static so the static show/hide helpers can reach them; after onDestroy nulls them, those
	 * helpers do nothing.
	 */
	private static ProgressDialog progressDialogLogin, progressDialogDownloading;

	/**
	 * The download thread replaces these list objects, so code that kept an old reference will not
	 * see new results.
	 */
	public static ArrayList<Category> categoryListStatic = new ArrayList<Category>();
	public static ArrayList<Area> areaListStatic = new ArrayList<Area>();

	BrowseCharts_AllRegionsFragment allRegionsFragment;
	BrowseCharts_FavoriteRegionsFragment favoriteRegionsFragment;

	/**
	 * True for three seconds after the first back press; a second press in that window leaves the
	 * screen.
	 */
	private boolean isBackedBefore;

	public boolean isRequestingPermission = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browse_charts_main);
		
		staticInstance = BrowseCharts_Main.this;

		setTopBarTitle(getString(R.string.select_charts_for_download));

		setLeftMenu();

		buttonTabAllRegions = (Button) findViewById(R.id.buttonBrowseChartsTabAllRegions);
		buttonTabFavoriteRegions = (Button) findViewById(R.id.buttonBrowseChartsTabFavoriteRegions);

		setProgressDialogs();

		linearLayoutTabsBar = (LinearLayout) findViewById(R.id.linearLayoutBrowseChartsTabBar);

		fragmentManager = getSupportFragmentManager();
		fragmentsBrowseCharts[FRAGMENT_ALL_REGIONS] = fragmentManager.findFragmentById(R.id.fragmentBrowseChartsAllRegions);
		fragmentsBrowseCharts[FRAGMENT_FAVORITE_REGIONS] = fragmentManager.findFragmentById(R.id.fragmentBrowseChartsFavoriteRegions);

		// Both fragments are hidden before showFragment runs, so only the all-regions tab is
		// visible at first, whatever the layout declares.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < fragmentsBrowseCharts.length; i++) {
			transaction.hide(fragmentsBrowseCharts[i]);
		}
		transaction.commit();
		showFragment(FRAGMENT_ALL_REGIONS);
		openTab = FRAGMENT_ALL_REGIONS;

		allRegionsFragment = (BrowseCharts_AllRegionsFragment)fragmentsBrowseCharts[FRAGMENT_ALL_REGIONS];
		favoriteRegionsFragment = (BrowseCharts_FavoriteRegionsFragment)fragmentsBrowseCharts[FRAGMENT_FAVORITE_REGIONS];
		// On a first launch the list is empty and no download is running, giving (false, true);
		// onResume then starts the download.
		allRegionsFragment.updateCategoryResult(categoryListStatic.size() > 0, ! isCategoryDownloading);
	}

	/**
	 * A null or blank title leaves the layout's text in place.
	 */
	protected void setTopBarTitle(String title) {
		TextView textViewTopBarTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
		if (title != null && title.trim().length() > 0) {
			textViewTopBarTitle.setText(title);
		}
	}

	private void setLeftMenu() {

		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The clicked row's position goes to MainActivity.getIntentByPosition, so reordering these
		// items changes the position each row sends.
		arrayListMenuItems = new ArrayList<String>();
		arrayListMenuItems.add(getString(R.string.stored_charts));
		arrayListMenuItems.add(getString(R.string.browse_charts));
		arrayListMenuItems.add(getString(R.string.settings));
		arrayListMenuItems.add(getString(R.string.help));

		menuListAdapter = new ArrayAdapterMenuItem(BrowseCharts_Main.this, R.layout.navigation_drawer_list_item, arrayListMenuItems);

		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		if (listViewNavigationDrawer != null) {
			listViewNavigationDrawer.setAdapter(menuListAdapter);
			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
					Intent intentToStart = MainActivity.getIntentByPosition(BrowseCharts_Main.this, BrowseCharts_Main.this, position);
					// The activity finishes only when a screen is returned; otherwise it stays
					// open with the drawer closed.
					if (intentToStart != null) {
						startActivity(intentToStart);
						finish();
					}
				}

			});
		}
	}

	/**
	 * Takes a View so it can act as a click handler.
	 */
	public void showHideDrawer(View v) {
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}

	public void onAllRegionsTabClick(View view) {
		buttonTabAllRegions.setBackgroundResource(R.drawable.tab_selected);
		buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_simple);
		showFragment(FRAGMENT_ALL_REGIONS);
		openTab = FRAGMENT_ALL_REGIONS;
		// The tab is refreshed from the cached lists, so switching tabs never starts a download.
		allRegionsFragment.updateCategoryResult(categoryListStatic.size() > 0, ! isCategoryDownloading);
	}

	public void onFavoriteRegionsTabClick(View view) {
		buttonTabAllRegions.setBackgroundResource(R.drawable.tab_simple);
		buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_selected);
		showFragment(FRAGMENT_FAVORITE_REGIONS);
		openTab = FRAGMENT_FAVORITE_REGIONS;
		favoriteRegionsFragment.updateCategoryResult(categoryListStatic.size() > 0, ! isCategoryDownloading);
	}

	/**
	 * Does nothing until onCreate has found the tab bar.
	 */
	public static void setTabBarVisibility(boolean isTabVisible) {
		if (linearLayoutTabsBar != null) {
			linearLayoutTabsBar.setVisibility(isTabVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One transaction shows the chosen fragment and hides the other; for example, index 1 shows
	 * favorites and hides all regions.
	 */
	private void showFragment(int fragmentIndex) {
		Log.i(TAG, "showFragment :: index: " + fragmentIndex);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < fragmentsBrowseCharts.length; i++) {
			if (i == fragmentIndex) {
				transaction.show(fragmentsBrowseCharts[i]);
			} else {
				transaction.hide(fragmentsBrowseCharts[i]);
			}
		}
		transaction.commit();
	}

	private void setProgressDialogs() {
		progressDialogDownloading = new ProgressDialog(BrowseCharts_Main.this, R.style.customProgressDialog);
		progressDialogDownloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogDownloading.setMessage(getString(R.string.downloading_data) + "\n" + getString(R.string.please_wait));
		// Cancelable, so the user can close the spinner with back while work continues.
		progressDialogDownloading.setCancelable(true);

		progressDialogLogin = new ProgressDialog(BrowseCharts_Main.this, R.style.customProgressDialog);
		progressDialogLogin.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogLogin.setMessage(getString(R.string.verifying_account) + "\n" + getString(R.string.please_wait));
		progressDialogLogin.setCancelable(true);
	}

	@Override
	public void onBackPressed() {
		// Each fragment gets the first chance to consume back, then the open drawer, and only then
		// the double-press exit check.
		if (allRegionsFragment.shouldOverrideBackPressed())return;
		if (favoriteRegionsFragment.shouldOverrideBackPressed())return;
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
			return;
		}
		if (!isBackedBefore) {
			MainActivity.showBackPressedToast(BrowseCharts_Main.this);
			isBackedBefore = true;
			// The Handler is on the main thread, where onBackPressed runs, so the reset never
			// races the check.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					isBackedBefore = false;
				}

			}, 3000L);
		} else {
			super.onBackPressed();
			MainActivity.backPressed = 1;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the drawer, and returning true stops further handling of that key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
				drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
			} else {
				drawerLayoutMain.openDrawer(listViewNavigationDrawer);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isOnline()) {
			// Fetches only when nothing is running and nothing is cached, so returning to this
			// screen with data makes no new request.
			if (!isCategoryDownloading && categoryListStatic.size() < 1) {
				getCategoryListFromWeb(this);
			}
		} else {
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), BrowseCharts_Main.this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every result is forwarded to both fragments, whichever one asked.
		isRequestingPermission = false;
		if (allRegionsFragment != null) {
			allRegionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (favoriteRegionsFragment != null) {
			favoriteRegionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

// download category list from web

	public static void getCategoryListFromWeb(final Context context) {
		// Returns at once if a fetch is running, so overlapping calls start one thread; otherwise
		// it shows the dialog, clears the lists and starts the fetch thread.
		if (isCategoryDownloading) {
			return;
		}

		Log.i(TAG, "getCategoryListFromWeb");

		// The thread can also be started when no instance exists, so the dialog is only shown when
		// one does.
		if(staticInstance!=null) {
			showDownloadingDialog();
		}

		isCategoryDownloading = true;

		// Cleared in place, so holders of these list objects see them empty during the fetch.
		if(categoryListStatic!=null) {
			categoryListStatic.clear();
		}

		if(areaListStatic!=null) {
			areaListStatic.clear();
		}

		Log.i(TAG, "getCategoryListFromWeb starting thread");

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// get area list first
					areaListStatic = new AreaParser(context).getAreaList();
					Log.i(TAG, "getCategoryListFromWeb areaListStatic size" + areaListStatic.size());

					// get category list; it is published only once its zones are in
					ArrayList<Category> categoryList = new CategoryParser(context).getCategoryList();
					Log.i(TAG, "getCategoryListFromWeb categoryListStatic size" + categoryList.size());

					for(Category cat: categoryList) {
						// One zone request per category, made one after another; a category whose
						// zone list comes back null or empty keeps its own zonesList.
						ArrayList zoneDownloadedFromWeb = new ZoneRegionParser(context).getZoneList(cat.categoryCode);
						if(zoneDownloadedFromWeb != null && zoneDownloadedFromWeb.size() > 0) {
							Log.i(TAG, "found "+zoneDownloadedFromWeb.size()+" zones in category "+ cat.categoryName);
							// The clone is a shallow copy of the list returned by the parser.
							cat.zonesList = (ArrayList)zoneDownloadedFromWeb.clone();
						}
					}
					categoryListStatic = categoryList;

					// The result goes only to the fragment of the open tab, and only while the
					// activity still exists, also when the runnable runs. The other tab picks up
					// the cached lists when it is clicked.
					if(staticInstance!=null) {
						staticInstance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity can be destroyed between posting and running, so
								// the instance is checked again here.
								if (staticInstance == null)
									return;
								// get category done
								if (categoryListStatic != null && categoryListStatic.size() > 0) {
									// found category

									Log.i(TAG, "found " + categoryListStatic.size() + " categories");

									if (staticInstance.openTab == FRAGMENT_ALL_REGIONS) {
										if (staticInstance.allRegionsFragment != null) {
											staticInstance.allRegionsFragment.updateCategoryResult(true,false);
										}
									} else if(staticInstance.openTab == FRAGMENT_FAVORITE_REGIONS) {
										if (staticInstance.favoriteRegionsFragment != null) {
											staticInstance.favoriteRegionsFragment.updateCategoryResult(true,false);
										}
									}

								} else {
									// no categories found
									Toast.makeText(context, context.getString(R.string.unable_to_get_categories_list), Toast.LENGTH_SHORT).show();
									// A successful fetch that yields no categories lands here and
									// is reported the same way as none found.
									if (staticInstance.openTab == FRAGMENT_ALL_REGIONS) {
										if (staticInstance.allRegionsFragment != null) {
											staticInstance.allRegionsFragment.updateCategoryResult(false,false);
										}
									} else if(staticInstance.openTab == FRAGMENT_FAVORITE_REGIONS) {
										if (staticInstance.favoriteRegionsFragment != null) {
											staticInstance.favoriteRegionsFragment.updateCategoryResult(false,false);
										}
									}
								}
							}
						});

					}

					// Cleared once the runnable is posted, possibly before it runs, so a tab click
					// in between sees the download as finished.
					isCategoryDownloading = false;
				} catch (Exception e) {
					e.printStackTrace();
					// On failure only the dialog is hidden, on the main looper because the dialog
					// is a view; the fragments get no update.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							hideDownloadingDialog();
						}
					});
					isCategoryDownloading = false;
				}

			}

		};
		thread.start();
	}

	/**
	 * Returns true only when an active network exists and is both connected and available.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		if (!netInfo.isConnected()) {
			return false;
		}
		if (!netInfo.isAvailable()) {
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialogDownloading != null) {
			progressDialogDownloading.dismiss();
			progressDialogDownloading = null;
		}
		if (progressDialogLogin != null) {
			progressDialogLogin.dismiss();
			progressDialogLogin = null;
		}
		// With the instance null, a running download skips its UI updates.
		staticInstance = null;
	}

	public static void showLoginDialog() {
		if(progressDialogLogin!=null) {
			progressDialogLogin.show();
		}
	}

	public static void hideLoginDialog() {
		if(progressDialogLogin!=null) {
			// hide keeps the dialog object, so a later show can reuse it.
			progressDialogLogin.hide();
		}
	}

	public static void showDownloadingDialog() {
		if(progressDialogDownloading!=null) {
			progressDialogDownloading.show();
		}
	}

	public static void hideDownloadingDialog() {
		if(progressDialogDownloading!=null) {
			// Like hideLoginDialog, this keeps the dialog for a later show.
			progressDialogDownloading.hide();
		}
	}

}
