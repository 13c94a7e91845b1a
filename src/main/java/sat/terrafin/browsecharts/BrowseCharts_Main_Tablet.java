/*
 * Runs the tablet chart-browsing screen: a navigation drawer plus two tab fragments (all regions
 * and favorite regions), only one visible at a time, both fed from static category and area lists
 * that a background thread downloads. onCreate finds both fragments declared in the layout, hides
 * them, then opens the saved or default tab through its click handler. onResume starts the
 * download when online and no categories are held. The worker fills areaListStatic, attaches zones
 * to each category, publishes the category list and posts to the UI thread to tell the open tab
 * whether categories arrived. staticInstance, the progress dialogs and the tab bar are static so
 * code without an instance can reach them. onSaveInstanceState stores the open tab's selection in
 * default shared preferences and sets flags that make the next onCreate reopen a preview dialog.
 */
package sat.terrafin.browsecharts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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

public class BrowseCharts_Main_Tablet extends FragmentActivity {

    /**
     * Preference keys under which onSaveInstanceState stores the open tab's selected category,
     * area, zone and region indices; the favorites branch writes no area index.
     */
    public static final String PREFS_SELECTED_CATEGORY_INDEX = "prefs_selected_category_index";
    public static final String PREFS_SELECTED_AREA_INDEX = "prefs_selected_area_index";
    public static final String PREFS_SELECTED_ZONE_INDEX = "prefs_selected_zone_index";
    public static final String PREFS_SELECTED_REGION_INDEX = "prefs_selected_region_index";

    /**
     * Boolean preference flags that onSaveInstanceState sets to true; this class only writes them,
     * and their effect is decided by the code that reads them.
     */
    public static final String PREFS_STOP_ALL_CHARTS_RELOADING = "prefs_stop_all_charts_reloading";
    public static final String PREFS_STOP_FAVORITE_CHARTS_RELOADING = "prefs_stop_favorite_charts_reloading";
    public static final String PREFS_STOP_FAVORITE_REGIONS_OPENING = "prefs_stop_favorite_regions_opening";

    private static final String TAG = "BrowseChart_Main_Tablet";
    /**
     * Tab indices double as positions in fragmentsBrowseCharts and as the openTab value saved
     * under "openTab"; FRAGMENT_COUNT sizes the array at two.
     */
    private static final int FRAGMENT_ALL_REGIONS = 0;
    public static final int FRAGMENT_FAVORITE_REGIONS = 1;
    private static final int FRAGMENT_COUNT = FRAGMENT_FAVORITE_REGIONS + 1;

    /**
     * True from the start of getCategoryListFromWeb until its worker finishes or throws; onResume
     * and the method itself start no new download while it is set.
     */
    public static boolean isCategoryDownloading = false;
    /**
     * Set in onSaveInstanceState for whichever tab was open; being static it outlives the
     * activity, so onDestroy keeps that tab's preview image and the next onCreate reopens its
     * preview dialog, then resets the flag to false.
     */
    private static boolean isSavingStateAllRegions = false;
    private static boolean isSavingStateFavoriteRegions = false;
	/**
	 * Created per activity in setProgressDialogs and nulled in onDestroy, so the static show and
	 * hide helpers do nothing while no activity exists.
	 */
	private static ProgressDialog progressDialogDownloading;
	private static ProgressDialog progressDialogLogin;

    /**
     * The live activity, set in onCreate and cleared in onDestroy; the download thread checks it
     * before posting any UI work.
     */
    public static BrowseCharts_Main_Tablet staticInstance;

    /**
     * Shared download results; an empty categoryListStatic means categories have not arrived, and
     * the tab click handlers pass exactly that test to the fragments.
     */
    public static ArrayList<Category> categoryListStatic = new ArrayList<Category>();
    public static ArrayList<Area> areaListStatic = new ArrayList<Area>();
    DrawerLayout drawerLayoutMain;
    static ListView listViewNavigationDrawer;
    /**
     * Drawer labels at positions 0 to 3; the clicked position is handed unchanged to
     * MainActivity.getIntentByPosition.
     */
    public static ArrayList<String> arrayListMenuItems;
    ArrayAdapterMenuItem menuListAdapter;

    /**
     * Index of the visible tab, saved across recreation and read by the download callback to
     * choose which fragment to update.
     */
    private int openTab;

    /**
     * True for three seconds after a first back press; a second press inside that window really
     * leaves the screen.
     */
    private boolean isBackedBefore;
	private FragmentManager fragmentManager;
	private Fragment[] fragmentsBrowseCharts = new Fragment[FRAGMENT_COUNT];
    private Button buttonTabAllRegions;
	private Button buttonTabFavoriteRegions;
    BrowseCharts_AllRegionsFragment_Tablet allRegionsFragment;
    BrowseCharts_FavoriteRegionsFragment_Tablet favoriteRegionsFragment;

	/**
	 * Static so setTabBarVisibility works without an instance; it refers to the view of the most
	 * recently created activity.
	 */
	private static LinearLayout linearLayoutTabsBar;

    /**
     * Cleared in onRequestPermissionsResult; nothing in this class sets it to true.
     */
    public boolean isRequestingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.browse_charts_main_tablet);

        // Published before any tab is opened, so the static helpers and the download thread can
        // reach this activity from here on.
        staticInstance = this;

        setTopBarTitle(getString(R.string.select_charts_for_download));

        setLeftMenu();

        buttonTabAllRegions = (Button) findViewById(R.id.buttonBrowseChartsTabAllRegions);
        buttonTabFavoriteRegions = (Button) findViewById(R.id.buttonBrowseChartsTabFavoriteRegions);

        // Created before a tab is opened; the static show and hide helpers silently do nothing
        // while the dialogs are null.
        setProgressDialogs();

		linearLayoutTabsBar = (LinearLayout) findViewById(R.id.linearLayoutBrowseChartsTabBar);

		fragmentManager = getSupportFragmentManager();

		// Both fragments are declared in the layout, so findFragmentById returns them here; the
		// casts below rely on these exact fragment types.
		fragmentsBrowseCharts[FRAGMENT_ALL_REGIONS] = fragmentManager.findFragmentById(R.id.fragmentBrowseChartsAllRegions);
        fragmentsBrowseCharts[FRAGMENT_FAVORITE_REGIONS] = fragmentManager.findFragmentById(R.id.fragmentBrowseChartsFavoriteRegions);

		// Hide both so that only the tab chosen below becomes visible through showFragment.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for(int i = 0; i < fragmentsBrowseCharts.length; i++) {
			transaction.hide(fragmentsBrowseCharts[i]);
		}
		transaction.commit();

        allRegionsFragment = (BrowseCharts_AllRegionsFragment_Tablet) fragmentsBrowseCharts[FRAGMENT_ALL_REGIONS];
        favoriteRegionsFragment = (BrowseCharts_FavoriteRegionsFragment_Tablet) fragmentsBrowseCharts[FRAGMENT_FAVORITE_REGIONS];

        openTab = FRAGMENT_ALL_REGIONS;

        // A saved "openTab" overrides the default; each branch goes through a click handler so
        // button backgrounds, visibility, openTab and the fragment refresh all agree. A saved
        // value other than 0 or 1 leaves both fragments hidden.
        if (savedInstanceState != null) {

            openTab = savedInstanceState.getInt("openTab", FRAGMENT_ALL_REGIONS);

            if (openTab == FRAGMENT_ALL_REGIONS) {
                onAllRegionsTabClick(null);
            } else if (openTab == FRAGMENT_FAVORITE_REGIONS) {
                onFavoriteRegionsTabClick(null);
            }

        } else {
            onAllRegionsTabClick(null);
        }

        // The flag set by onSaveInstanceState is consumed once here; the preview dialog reopens
        // only if the static image survived onDestroy.
        if (isSavingStateAllRegions) {

            isSavingStateAllRegions = false;

            if (BrowseCharts_AllRegionsFragment_Tablet.imageDataPreview != null) {
                allRegionsFragment.showPreviewDialog();
            }
        }

        if (isSavingStateFavoriteRegions) {

            isSavingStateFavoriteRegions = false;

            if (BrowseCharts_FavoriteRegionsFragment_Tablet.imageDataPreview != null) {
                favoriteRegionsFragment.showPreviewDialog();
            }
        }

    }


    /**
     * Ignores null or whitespace-only titles and keeps the layout's text; for example "  " trims
     * to length 0 and is skipped.
     */
    protected void setTopBarTitle(String title) {

        TextView textViewTopBarTitle = (TextView) findViewById(R.id.textViewTopBarTitle);
        if (title != null && title.trim().length() > 0)
            textViewTopBarTitle.setText(title);

    }

    /**
     * Builds the four drawer entries; the adapter and click listener are attached only if the
     * layout has the drawer list.
     */
    private void setLeftMenu() {

        drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawer_layout);
        arrayListMenuItems = new ArrayList<String>();

        arrayListMenuItems.add(getString(R.string.stored_charts));
        arrayListMenuItems.add(getString(R.string.browse_charts));
        arrayListMenuItems.add(getString(R.string.settings));
        arrayListMenuItems.add(getString(R.string.help));

        menuListAdapter = new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems);

        listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);

        if (listViewNavigationDrawer != null) {

            listViewNavigationDrawer.setAdapter(menuListAdapter);

            listViewNavigationDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Closes the drawer first, then asks MainActivity for the screen at that
                    // position; a null intent keeps this activity open, otherwise the new screen
                    // is started and this one finished.
                    drawerLayoutMain.closeDrawer(listViewNavigationDrawer);

                    Intent intent = MainActivity.getIntentByPosition(BrowseCharts_Main_Tablet.this, BrowseCharts_Main_Tablet.this, position);
                    if (intent != null) {
                        startActivity(intent);
                        finish();
                    }
                }
            });

        }

    }

    /**
     * Toggles the drawer; the View parameter lets a layout onClick attribute call it.
     */
    public void showHideDrawer(View v) {

        if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {
            drawerLayoutMain.openDrawer(listViewNavigationDrawer);
        }

    }

    /**
     * Marks this tab's button selected, shows its fragment and records openTab before asking the
     * fragment to refresh; the first argument tells it whether categories are already loaded.
     * onCreate calls it with a null view.
     */
    public void onAllRegionsTabClick(View view) {

        buttonTabAllRegions.setBackgroundResource(R.drawable.tab_selected);
        buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_simple);

        showFragment(FRAGMENT_ALL_REGIONS);
        openTab = FRAGMENT_ALL_REGIONS;
        allRegionsFragment.updateCategoryResult(categoryListStatic.size() > 0, true);

    }

    /**
     * Same steps as onAllRegionsTabClick, applied to the favorites tab.
     */
    public void onFavoriteRegionsTabClick(View view) {

        buttonTabAllRegions.setBackgroundResource(R.drawable.tab_simple);
        buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_selected);

        showFragment(FRAGMENT_FAVORITE_REGIONS);
        openTab = FRAGMENT_FAVORITE_REGIONS;
        favoriteRegionsFragment.updateCategoryResult(categoryListStatic.size() > 0, true);

    }


    /**
     * Shows the tab bar or sets it GONE so it takes no space; does nothing before any activity has
     * set the layout reference.
     */
    public static void setTabBarVisibility(boolean isShow) {
        if (linearLayoutTabsBar != null)
            linearLayoutTabsBar.setVisibility((isShow) ? View.VISIBLE : View.GONE);
    }


	/**
	 * Shows the fragment at fragmentIndex and hides every other one in a single transaction; an
	 * index outside 0..1 hides both.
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

    /**
     * Both dialogs use the custom style, a spinner and a two-line message, and the user can cancel
     * them.
     */
    private void setProgressDialogs() {

        progressDialogDownloading = new ProgressDialog(this, R.style.customProgressDialog);
        progressDialogDownloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogDownloading.setMessage(getString(R.string.downloading_data) + "\n" + getString(R.string.please_wait));
        progressDialogDownloading.setCancelable(true);

        progressDialogLogin = new ProgressDialog(this, R.style.customProgressDialog);
        progressDialogLogin.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogLogin.setMessage(getString(R.string.verifying_account) + "\n" + getString(R.string.please_wait));
        progressDialogLogin.setCancelable(true);

    }

    @Override
    public void onBackPressed() {

        // Each fragment first gets a chance to consume back; if either returns true nothing else
        // happens here.
        if (allRegionsFragment.shouldOverrideBackPressed()) return;
        if (favoriteRegionsFragment.shouldOverrideBackPressed()) return;

        // Otherwise an open drawer is closed; with the drawer shut, the first press shows a toast
        // and arms isBackedBefore for 3 * 1000 ms = 3 s, and a press within that time runs the
        // default back handling.
        if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {

            if (!isBackedBefore) {

                MainActivity.showBackPressedToast(this);
                isBackedBefore = true;

                // Created on the UI thread, so the reset runnable runs on the main looper and
                // needs no synchronisation with onBackPressed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBackedBefore = false;
                    }
                }, 3 * 1000);

            } else {
                super.onBackPressed();
                // Static value in MainActivity; its meaning is decided by the code there that
                // reads it.
                MainActivity.backPressed = 1;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware menu key toggles the drawer and is consumed by returning true; other keys
        // go to default handling.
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

        // Offline, an alert is shown on every resume and nothing starts. Online, a download starts
        // only when none is running and no categories are held, so returning to the screen reuses
        // loaded data.
        if (isOnline()) {

            if (!isCategoryDownloading) {
                if (categoryListStatic.size() < 1) {
                    getCategoryListFromWeb(BrowseCharts_Main_Tablet.this);
                }
            }

        } else {
            MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are passed unchanged to both fragments, whichever of them made the request.
        isRequestingPermission = false;

        if (allRegionsFragment != null)
            allRegionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (favoriteRegionsFragment != null)
            favoriteRegionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    /**
     * Static so fragments and other screens can start the load without an instance. The
     * isCategoryDownloading check at the top makes overlapping calls return at once. The flag is
     * set on the calling thread before the worker starts, so a second call made right after the
     * first also returns.
     */
    public static void getCategoryListFromWeb (final Context context) {

	    if(isCategoryDownloading) return;

        Log.i(TAG, "getCategoryListFromWeb");

        // The dialog is shown only when an activity is alive, since the caller's context need not
        // be this activity.
        if (staticInstance != null)
            showDownloadingDialog();

        isCategoryDownloading = true;

        // Old lists are emptied so readers see no stale entries during the download.
        if (categoryListStatic != null)
            categoryListStatic.clear();

        if (areaListStatic != null)
            areaListStatic.clear();

        Log.i(TAG, "getCategoryListFromWeb starting thread");

        new Thread() {

            @Override
            public void run() {

                try {
                	// The parsers run on the worker thread, keeping their work off the UI thread.
                	AreaParser areaParser = new AreaParser(context);
                	// The area list is replaced by a new list rather than filled in, so a
                	// reference to the cleared list taken earlier stays empty.
                	areaListStatic = areaParser.getAreaList();
                    
                    Log.i(TAG, "getCategoryListFromWeb areaListStatic size" + areaListStatic.size());
                    
                    CategoryParser categoryParser = new CategoryParser(context);
                    // Published only once its zones are in, so a tab opened meanwhile sees none.
                    ArrayList<Category> categoryList = categoryParser.getCategoryList();

                    Log.i(TAG, "getCategoryListFromWeb categoryListStatic size" + categoryList.size());

                    ZoneRegionParser zoneRegionParser;
                    ArrayList zoneList;
                    
                    // One ZoneRegionParser per category; a null or empty zone list leaves
                    // category.zonesList untouched, while a non-empty one is stored as a shallow
                    // clone.
                    for(Category category : categoryList) {
                        zoneRegionParser = new ZoneRegionParser(context);
                        zoneList = zoneRegionParser.getZoneList(category.categoryCode);
                        if(zoneList != null && zoneList.size() > 0) {
                            Log.i(TAG, "found "+zoneList.size()+" zones in category "+category.categoryName);
                            category.zonesList = (ArrayList)zoneList.clone();
                        }
                    }
                    categoryListStatic = categoryList;
                    
                    // The UI update is skipped when no activity is alive, also when the runnable
                    // runs; the downloaded lists still stay in the static fields.
                    if (staticInstance != null)
                        staticInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because onDestroy may have run
                                // between posting and running.
                                if (staticInstance == null)
                                    return;

                                // Only the fragment of the currently open tab is told; the other
                                // tab learns the result when its tab is clicked, through
                                // categoryListStatic.size() > 0.
                                if (categoryListStatic != null && categoryListStatic.size() > 0) {

                                    Log.i(TAG, "found " + categoryListStatic.size() + " categories");

                                    if (staticInstance.openTab == FRAGMENT_ALL_REGIONS) {

                                        if (staticInstance.allRegionsFragment != null) {
                                            staticInstance.allRegionsFragment.updateCategoryResult(true, false);
                                        }

                                    } else if (staticInstance.openTab == FRAGMENT_FAVORITE_REGIONS) {

                                        if (staticInstance.favoriteRegionsFragment != null) {
                                            staticInstance.favoriteRegionsFragment.updateCategoryResult(true, false);
                                        }

                                    }

                                } else {

                                    // An empty list gives a short toast, and the open tab is told
                                    // that no categories are available.
                                    Toast.makeText(context, context.getString(R.string.unable_to_get_categories_list), Toast.LENGTH_SHORT).show();

                                    if (staticInstance.openTab == FRAGMENT_ALL_REGIONS) {

                                        if (staticInstance.allRegionsFragment != null) {
                                            staticInstance.allRegionsFragment.updateCategoryResult(false, false);
                                        }

                                    } else if (staticInstance.openTab == FRAGMENT_FAVORITE_REGIONS) {

                                        if (staticInstance.favoriteRegionsFragment != null) {
                                            staticInstance.favoriteRegionsFragment.updateCategoryResult(false, false);
                                        }

                                    }

                                }

                            }
                        });

                    // Cleared on the worker right after posting, so it can already be false before
                    // the posted runnable has run.
                    isCategoryDownloading = false;

                } catch (Exception ex) {

                    // If a parser throws after the areas were read, areaListStatic keeps the new
                    // areas while categoryListStatic stays cleared; the dialog is hidden and the
                    // flag released so a later onResume can retry.
                    ex.printStackTrace();

                    if (staticInstance != null) {
                        staticInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDownloadingDialog();
                            }
                        });
                    }

                    isCategoryDownloading = false;
                }

            }

        }.start();

    }

    /**
     * Online only when an active network exists and reports both connected and available; with no
     * active network it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        if (!netInfo.isConnected())
            return false;
        if (!netInfo.isAvailable()) {
            return false;
        }
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.i(TAG, "onSaveInstanceState");

        // The tab goes into the bundle for onCreate, while the selections go into default shared
        // preferences.
        outState.putInt("openTab", openTab);

        SharedPreferences storedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefs = storedPrefs.edit();

        // Only the open tab's selection is saved; the favorites branch writes no area index, so
        // PREFS_SELECTED_AREA_INDEX keeps whatever value it held before.
        if (openTab == FRAGMENT_ALL_REGIONS) {

            prefs.putInt(PREFS_SELECTED_CATEGORY_INDEX, allRegionsFragment.selectedCategoryIndex);
            prefs.putInt(PREFS_SELECTED_AREA_INDEX, allRegionsFragment.selectedAreaIndex);
            prefs.putInt(PREFS_SELECTED_ZONE_INDEX, allRegionsFragment.selectedZoneIndex);
            prefs.putInt(PREFS_SELECTED_REGION_INDEX, allRegionsFragment.selectedRegionIndex);

            prefs.putBoolean(PREFS_STOP_ALL_CHARTS_RELOADING, true);

            isSavingStateAllRegions = true;

        } else {

            prefs.putInt(PREFS_SELECTED_CATEGORY_INDEX, favoriteRegionsFragment.selectedCategoryIndex);
            prefs.putInt(PREFS_SELECTED_ZONE_INDEX, favoriteRegionsFragment.selectedZoneIndex);
            prefs.putInt(PREFS_SELECTED_REGION_INDEX, favoriteRegionsFragment.selectedRegionIndex);

            prefs.putBoolean(PREFS_STOP_FAVORITE_CHARTS_RELOADING, true);

            isSavingStateFavoriteRegions = true;
        }

        // Set whichever tab is open; commit writes synchronously, so the values are stored before
        // the activity may be destroyed.
        prefs.putBoolean(PREFS_STOP_FAVORITE_REGIONS_OPENING, true);
        prefs.commit();

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed and nulled so static show or hide calls after destruction do nothing.
        if (progressDialogDownloading != null) {
            progressDialogDownloading.dismiss();
            progressDialogDownloading = null;
        }

        if (progressDialogLogin != null) {
            progressDialogLogin.dismiss();
            progressDialogLogin = null;
        }

        // Keep the preview image only when the activity is being recreated from saved state
        if (!isSavingStateAllRegions) {
            BrowseCharts_AllRegionsFragment_Tablet.imageDataPreview = null;
        }

        if (!isSavingStateFavoriteRegions) {
            BrowseCharts_FavoriteRegionsFragment_Tablet.imageDataPreview = null;
        }

        // Cleared last; posted download callbacks check it and return without touching the UI.
        staticInstance = null;

    }


    /**
     * Static so code without an instance can drive the dialogs; hide keeps the dialog object for
     * reuse, unlike the dismiss in onDestroy.
     */
    public static void showLoginDialog() {
        if (progressDialogLogin != null) {
            progressDialogLogin.show();
        }
    }

    public static void hideLoginDialog() {
        if (progressDialogLogin != null) {
            progressDialogLogin.hide();
        }
    }

    public static void showDownloadingDialog() {
        if (progressDialogDownloading != null) {
            progressDialogDownloading.show();
        }
    }

    public static void hideDownloadingDialog() {
        if (progressDialogDownloading != null) {
            progressDialogDownloading.hide();
        }
    }


}
