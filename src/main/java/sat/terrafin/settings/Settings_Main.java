/*
 * Hosts three settings fragments declared in the layout and shows one at a time by hiding the
 * others in a fragment transaction. Tab buttons, a navigation drawer and the menu key act as
 * controls. onCreate hides all three, then shows the user tab or, after recreation, the tab stored
 * under "openTab" by onSaveInstanceState. Leaving for another screen from the drawer is blocked
 * while the user fragment reports unsaved credentials, whereas switching tabs only shows an alert.
 * A back press first goes to the favorite-regions fragment and the drawer, and only then counts
 * toward a two-press exit.
 */
package sat.terrafin.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sat.terrafin.ArrayAdapterMenuItem;
import sat.terrafin.MainActivity;
import sat.terrafin.R;

public class Settings_Main extends FragmentActivity{
	private final String TAG = "Settings_5_Main";
	private static final int FRAGMENT_USER = 0;
	public static final int FRAGMENT_GENERAL = 1;
	private static final int FRAGMENT_FAVORITE_REGIONS = 2;
	/**
	 * Equals 3, the size of fragmentsSettings, whose indices 0..2 are the three constants above.
	 */
	private static final int FRAGMENT_COUNT = FRAGMENT_FAVORITE_REGIONS + 1;
	
	private Button buttonTabUser;
	private Button buttonTabGeneral;
	private Button buttonTabFavoriteRegions;
	
	private FragmentManager fragmentManager;
	
	private Fragment[] fragmentsSettings = new Fragment[FRAGMENT_COUNT];
	
	public static ArrayList<String> arrayListMenuItems;
	ArrayAdapterMenuItem menuListAdapter;
	static ListView listViewNavigationDrawer;
	DrawerLayout drawerLayoutMain;
	
	Settings_UserFragment userFragment;
	Settings_FavoriteRegionsFragment favoriteRegionsFragment;
	
	/**
	 * Set by the first back press and cleared 3000 ms later; a second press while it is set leaves
	 * the activity.
	 */
	private boolean isBackedBefore;
	/**
	 * Index of the visible tab, kept across recreation through the saved state.
	 */
	private int openTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Phones are locked to portrait, while tablets keep any orientation.
		if(!MainActivity.isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.settings_main);
		
		// Stays empty if the package lookup fails, and the version part of the title is then
		// blank.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setTopBarTitle(getString(R.string.settings) + " (" + getString(R.string.app_name) + " " + versionName + ")");
		setLeftMenu();

		buttonTabUser = (Button) findViewById(R.id.buttonSettingsTabUser);
		buttonTabGeneral = (Button) findViewById(R.id.buttonSettingsTabGeneral);
		buttonTabFavoriteRegions = (Button) findViewById(R.id.buttonSettingsTabFavoriteRegions);
		
		fragmentManager = getSupportFragmentManager();		
		fragmentsSettings[FRAGMENT_USER] = fragmentManager.findFragmentById(R.id.fragmentSettings5User);
		fragmentsSettings[FRAGMENT_GENERAL] = fragmentManager.findFragmentById(R.id.fragmentSettings5General);
		fragmentsSettings[FRAGMENT_FAVORITE_REGIONS] = fragmentManager.findFragmentById(R.id.fragmentSettings5FavoriteRegions);

		// Every fragment starts hidden, so only the one shown below becomes visible.
		FragmentTransaction transaction = fragmentManager.beginTransaction(); 
		for(int fragmentCount = 0; fragmentCount < fragmentsSettings.length; fragmentCount++){
			transaction.hide(fragmentsSettings[fragmentCount]);
		}
		transaction.commit();
		
		// These casts rely on getFragments() listing the user fragment at index 0 and the
		// favorite-regions fragment at index 2, matching the constants.
		userFragment = (Settings_UserFragment) fragmentManager.getFragments().get(FRAGMENT_USER);
		favoriteRegionsFragment = (Settings_FavoriteRegionsFragment) fragmentManager.getFragments().get(FRAGMENT_FAVORITE_REGIONS);
		
		openTab = FRAGMENT_USER;
		// On recreation the matching tab handler runs with a throwaway View, which restores the
		// button backgrounds as well as the visible fragment. A saved value that matches no tab
		// leaves all three hidden.
		if(savedInstanceState != null){
			openTab = savedInstanceState.getInt("openTab", FRAGMENT_USER);
			
			if(openTab == FRAGMENT_USER){
				onUserTabClick(new View(this));
				
			}else if(openTab == FRAGMENT_GENERAL){
				onGeneralTabClick(new View(this));
				
			}else if(openTab == FRAGMENT_FAVORITE_REGIONS){
				onFavoriteRegionsTabClick(new View(this));
			}
		}else{
			// A fresh start shows the user tab but leaves the tab buttons with their layout
			// backgrounds.
			showFragment(openTab);
		}
	}
	
	protected void setTopBarTitle(String title){
		TextView textView = (TextView) findViewById(R.id.textViewTopBarTitle);
		// A null or whitespace-only title leaves the existing text in place.
		if(title != null && title.trim().length() > 0){
			textView.setText(title);
		}
	}
	
	private void setLeftMenu() {
		drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawer_layout);
		// This static list is rebuilt on every call, and the item positions are what
		// MainActivity.getIntentByPosition receives.
		arrayListMenuItems = new ArrayList<String>();
		arrayListMenuItems.add(getString(R.string.stored_charts));
		arrayListMenuItems.add(getString(R.string.browse_charts));
		arrayListMenuItems.add(getString(R.string.settings));
		arrayListMenuItems.add(getString(R.string.help));
		
		menuListAdapter = new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems);

		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);

		// When the layout has no drawer list, no adapter or click listener is attached.
		if(listViewNavigationDrawer != null){
			listViewNavigationDrawer.setAdapter(menuListAdapter);

			listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
					drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
					Intent intent = MainActivity.getIntentByPosition(Settings_Main.this, Settings_Main.this, position);
					// A null intent only closes the drawer. Otherwise, unsaved login data keeps
					// the user here with an alert; if nothing is unsaved, the target screen starts
					// and this one finishes.
					if(intent != null){
						if(userFragment.isUserCredentialUnsaved()){
							MainActivity.showAlertMessage(	getString(R.string.alert),
															getString(R.string.you_have_not_saved_login_info_yet_save_now),
															Settings_Main.this);
						}else{
							startActivity(intent);
							finish();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Hides the keyboard for the given view first, then opens the drawer if it is closed or closes
	 * it if it is open.
	 */
	public void showHideDrawer(View view){
		MainActivity.hideKeyboard(view);

		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}
	
	/**
	 * Unlike the other two tab handlers, this one does not check for unsaved credentials.
	 */
	public void onUserTabClick(View view){
		MainActivity.hideKeyboard(view);
		buttonTabUser.setBackgroundResource(R.drawable.tab_selected);
		buttonTabGeneral.setBackgroundResource(R.drawable.tab_simple);
		buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_simple);
		
		showFragment(FRAGMENT_USER);	
		openTab = FRAGMENT_USER;
	}
	
	public void onGeneralTabClick(View view){
		MainActivity.hideKeyboard(view);
		// The alert does not stop the switch, so the tab changes anyway.
		if(userFragment.isUserCredentialUnsaved()){
			MainActivity.showAlertMessage(	getString(R.string.alert),
											getString(R.string.you_have_not_saved_login_info_yet_save_now),
											Settings_Main.this);
		}
		
		buttonTabUser.setBackgroundResource(R.drawable.tab_simple);
		buttonTabGeneral.setBackgroundResource(R.drawable.tab_selected);
		buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_simple);
		
		showFragment(FRAGMENT_GENERAL);
		openTab = FRAGMENT_GENERAL;
	}
	
	public void onFavoriteRegionsTabClick(View view){
		MainActivity.hideKeyboard(view);
		if(userFragment.isUserCredentialUnsaved()){
			MainActivity.showAlertMessage(	getString(R.string.alert),
											getString(R.string.you_have_not_saved_login_info_yet_save_now),
											Settings_Main.this);
		}
		buttonTabUser.setBackgroundResource(R.drawable.tab_simple);
		buttonTabGeneral.setBackgroundResource(R.drawable.tab_simple);
		buttonTabFavoriteRegions.setBackgroundResource(R.drawable.tab_selected);
		
		showFragment(FRAGMENT_FAVORITE_REGIONS);
		openTab = FRAGMENT_FAVORITE_REGIONS;
	}
	
	/**
	 * Shows the given index and hides the rest in one committed transaction; an out-of-range index
	 * hides all three.
	 */
	private void showFragment(int index){
		Log.i(TAG, "showFragment :: index: " + index);
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		for(int fragmentCount = 0; fragmentCount < fragmentsSettings.length; fragmentCount++){
			if(fragmentCount == index){
				transaction.show(fragmentsSettings[fragmentCount]);
			}else{
				transaction.hide(fragmentsSettings[fragmentCount]);
			}
		}
		transaction.commit();
	}
	
	@Override
	public void onBackPressed() {
		// The favorite-regions fragment may consume the press, but only while its tab is open.
		if(openTab == FRAGMENT_FAVORITE_REGIONS){
			if(favoriteRegionsFragment.shouldOverrideBackPressed()){
				return;
			}
		}
		
		// An open drawer is closed before any exit logic runs.
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)){
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
			return;
		}
		
		// For example, a press at 0 s shows the toast, a press at 2 s exits, and a press at 4 s
		// would instead show the toast again because the flag was reset at 3 s.
		if(!isBackedBefore){
			MainActivity.showBackPressedToast(Settings_Main.this);
			isBackedBefore = true;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isBackedBefore = false;
				}
			}, 3000);
			
		}else{
			// MainActivity.backPressed is set to 1 after the default back handling has run.
			super.onBackPressed();
			MainActivity.backPressed = 1;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the drawer and is consumed, and any other key falls through to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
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
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		// Read back in onCreate so that the same tab reopens after recreation.
		outState.putInt("openTab", openTab);
		super.onSaveInstanceState(outState);
	}
}
