/*
 * Shows the bundled help manual in a WebView, loading the tablet or phone HTML asset according to
 * MainActivity.isTablet, and hosts the shared navigation drawer. A drawer click asks
 * MainActivity.getIntentByPosition for a target screen; when one is returned it is started and
 * this screen finishes. Back first closes an open drawer, and otherwise only leaves when pressed
 * twice within 3 seconds, tracked by isBackedBefore, which a delayed Handler callback clears. The
 * menu key opens or closes the drawer.
 */
package sat.terrafin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpActivity extends Activity{
	
	WebView webViewHelp;
	/**
	 * Static, so it is shared by every instance of this class; assigned in setLeftMenu.
	 */
	static ListView listViewNavigationDrawer;
	DrawerLayout drawerLayoutMain;
	/**
	 * Rebuilt on each setLeftMenu call and used as the adapter's backing list.
	 */
	public static ArrayList<String> arrayListMenuItems;
	ArrayAdapterMenuItem menuListAdapter;
	
	/**
	 * True from a first back press until the 3000 ms callback clears it.
	 */
	boolean isBackedBefore;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Phones are locked to portrait; tablets keep free rotation.
		if (!MainActivity.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.help_activity_main);
		
		setTopBarTitle(getString(R.string.terrafin_mobile_help));
		
		setLeftMenu();
		
		webViewHelp=(WebView)findViewById(R.id.webViewHelp);
	
		if(MainActivity.isTablet)
			webViewHelp.loadUrl("file:///android_asset/tablet_help/antabletmanual.html");
		else
			webViewHelp.loadUrl("file:///android_asset/phone_help/anphonemanual.html");
	}

	protected void setTopBarTitle(String title) {
		TextView textViewTopBarTitle=(TextView)findViewById(R.id.textViewTopBarTitle);
		
		// A null or whitespace-only title is ignored, so the layout's own text stays.
		if(title!=null && title.trim().length()>0)
			textViewTopBarTitle.setText(title);
	}

	private void setLeftMenu() {
		drawerLayoutMain=(DrawerLayout)findViewById(R.id.drawer_layout);
		
		arrayListMenuItems=new ArrayList<String>();
		
		arrayListMenuItems.add(getString(R.string.stored_charts));
		arrayListMenuItems.add(getString(R.string.browse_charts));
		arrayListMenuItems.add(getString(R.string.settings));
		arrayListMenuItems.add(getString(R.string.help));
		
		menuListAdapter=new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems);
		
		listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		
		// The adapter and click listener are attached only when the layout contains the drawer
		// list.
		if(listViewNavigationDrawer != null){
		    listViewNavigationDrawer.setAdapter(menuListAdapter);
		    listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    		drawerLayoutMain.closeDrawer(listViewNavigationDrawer);	
		    		
		    		Intent intent=MainActivity.getIntentByPosition(HelpActivity.this, HelpActivity.this, position);
		    		
		    		// A null intent leaves this screen open with the drawer just closed.
		    		if(intent!=null){
		    			startActivity(intent);
		    			// Finishing removes the help screen from the back stack below the started
		    			// screen.
		    			finish();		    			
		    		}		    		
			    }
			});
		}
	}
	
	public void showHideDrawer(View v) {
		// Hides the soft keyboard for v before the drawer is toggled.
		MainActivity.hideKeyboard(v);
		
		if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		} else {
			drawerLayoutMain.openDrawer(listViewNavigationDrawer);
		}
	}
	
	public void onBackPressed(){
		if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer))
			drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
		else{
			// Example: a press at 0 ms shows the toast and sets the flag; a second press at 1500
			// ms leaves and sets MainActivity.backPressed to 1; a press after 3000 ms shows the
			// toast again.
			if(!isBackedBefore){
				MainActivity.showBackPressedToast(HelpActivity.this);
				
				isBackedBefore=true;
			
				new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	isBackedBefore=false;
			        }
			    },3000);
			}else{
				super.onBackPressed();
				
				MainActivity.backPressed=1;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_MENU){
			if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
				drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
			} else {
				drawerLayoutMain.openDrawer(listViewNavigationDrawer);
			}
			
			// Consuming the menu key stops default handling; every other key goes to the
			// superclass.
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
}
