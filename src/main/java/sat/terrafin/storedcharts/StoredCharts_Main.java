package sat.terrafin.storedcharts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sat.terrafin.ArrayAdapterMenuItem;
import sat.terrafin.MainActivity;
import sat.terrafin.R;

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
public class StoredCharts_Main extends FragmentActivity
{
    private final String TAG = "StoredCharts_Main";
    private static final int FRAGMENT_COUNT = 2;
    private static final int FRAGMENT_MY_CHARTS = 0;
    public static final int FRAGMENT_SAMPLE_CHARTS = 1;
    /**
     * Indexed by the FRAGMENT_ constants, so each of them must be below FRAGMENT_COUNT.
     */
    private Fragment[] fragmentsStoredCharts = new Fragment[FRAGMENT_COUNT];
    private FragmentManager fragmentManager;
    private Button buttonTabMyCharts;
    private Button buttonTabSampleCharts;
    public static StoredCharts_Main staticInstance;
    private int openTab;
    DrawerLayout drawerLayoutMain;
    static ListView listViewNavigationDrawer;
    ArrayAdapterMenuItem menuListAdapter;
    public static ArrayList<String> arrayListMenuItems;

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stored_charts_main);

        staticInstance = this;

        // Tablets keep whatever orientation the system chooses.
        if(!MainActivity.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //make sure phones' orientation is portrait

        //------ initialization ------//
        setTopBarTitle(getString(R.string.stored_charts));
        setLeftMenu();

        //--------------------------------
        buttonTabMyCharts = (Button) findViewById(R.id.buttonStoredChartsTabMyCharts);
        buttonTabSampleCharts = (Button) findViewById(R.id.buttonStoredChartsTabSampleCharts);

        //------ fragments ------//
        fragmentManager = getSupportFragmentManager(); // for the fragment in activity we have to use getSupportFragmentManager
        fragmentsStoredCharts[FRAGMENT_MY_CHARTS] = fragmentManager.findFragmentById(R.id.fragmentStoredCharts5MyCharts);
        fragmentsStoredCharts[FRAGMENT_SAMPLE_CHARTS] = fragmentManager.findFragmentById(R.id.fragmentStoredCharts5SampleCharts);
        // Both fragments come from the layout, so they are hidden here and exactly one is shown
        // below. Switching tabs uses show and hide, never add or replace.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for(int i = 0; i < fragmentsStoredCharts.length; i++)
            fragmentTransaction.hide(fragmentsStoredCharts[i]);
        fragmentTransaction.commit();

        //------ open the default open tab ------//
        openTab = FRAGMENT_MY_CHARTS; //to open main tabs when app starting
        // On recreation the saved tab is restored through the tab click handlers, so the button
        // backgrounds match the shown fragment. The first open only shows the fragment and leaves
        // the backgrounds as they are. Any saved value other than the two tab indexes leaves both
        // fragments hidden by the transaction above.
        if(savedInstanceState != null) //this means it's not the first time StoredCharts_Main opens
        {
            openTab = savedInstanceState.getInt("openTab", FRAGMENT_MY_CHARTS);

            if(openTab == FRAGMENT_MY_CHARTS)
                onMyChartsTabClick(null);
            else if(openTab == FRAGMENT_SAMPLE_CHARTS)
                onSampleChartsTabClick(null);
        }
        else //this means it's the first time StoredCharts_Main opens
            showFragment(openTab);
    }

    /**
     * Set top bar title
     * @param title title of the activity
     */
    protected void setTopBarTitle(String title)
    {
        TextView topBarTtile = (TextView) findViewById(R.id.textViewTopBarTitle);
        // A null, empty or blank title leaves the existing text in place.
        if(title != null && title.trim().length() > 0)
            topBarTtile.setText(title);
    }

    /**
     * Set left-menu
     */
    private void setLeftMenu()
    {
        drawerLayoutMain =  (DrawerLayout) findViewById(R.id.drawer_layout);

        // This is a static list, rebuilt on each onCreate. Item positions follow this order and
        // are passed unchanged to MainActivity.getIntentByPosition.
        arrayListMenuItems = new ArrayList<String>(); //create menus array
        arrayListMenuItems.add(getString(R.string.stored_charts));
        arrayListMenuItems.add(getString(R.string.browse_charts));
        arrayListMenuItems.add(getString(R.string.settings));
        arrayListMenuItems.add(getString(R.string.help));

        //for first use of menu, first we must create an Adapter to add list items to ListView
        menuListAdapter = new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems); //add items to menu list
        listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer); //get list view
        if(listViewNavigationDrawer != null)
        {
            listViewNavigationDrawer.setAdapter(menuListAdapter); //set list view adapter
            listViewNavigationDrawer.setOnItemClickListener(new OnItemClickListener() //set list view on item click listener
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    drawerLayoutMain.closeDrawer(listViewNavigationDrawer); //close left-menu

                    Intent intent = MainActivity.getIntentByPosition(StoredCharts_Main.this, StoredCharts_Main.this, position);
                    // A null intent keeps this activity open with the drawer closed. Otherwise
                    // finish() removes this activity, so going back does not return here.
                    if(intent != null)
                    {
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Show/hide left-menu
     * @param view the object that is clicked
     */
    public void showHideDrawer(View view)
    {
        if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) //if it was opened close it
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        else //if it was closed open it
            drawerLayoutMain.openDrawer(listViewNavigationDrawer);
    }

    /**
     * Open left-menu
     */
    public static void openLeftMenu()
    {
        // Works only while an instance is alive and My Charts is the open tab. staticInstance is
        // cleared in onDestroy, so calls after that do nothing.
        if(staticInstance != null && staticInstance.drawerLayoutMain != null && staticInstance.openTab == FRAGMENT_MY_CHARTS)
            staticInstance.drawerLayoutMain.openDrawer(listViewNavigationDrawer);
    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
    /**
     * Selects My Charts tab (on onClick event)
     * @param view clicked item
     */
    public void onMyChartsTabClick(View view)
    {
        //------ change background of tabs ------//
        buttonTabMyCharts.setBackgroundResource(R.drawable.tab_selected);
        buttonTabSampleCharts.setBackgroundResource(R.drawable.tab_simple);

        //------ show My Charts fragment ------//
        showFragment(FRAGMENT_MY_CHARTS);
        // The open tab is tracked so onSaveInstanceState and openLeftMenu see the current one.
        openTab = FRAGMENT_MY_CHARTS;
    }

    /**
     * Selects Sample Charts tab (on onClick event)
     * @param view clicked item
     */
    public void onSampleChartsTabClick(View view)
    {
        //------ change background of tabs ------//
        buttonTabMyCharts.setBackgroundResource(R.drawable.tab_simple);
        buttonTabSampleCharts.setBackgroundResource(R.drawable.tab_selected);

        //------ show Sample Charts fragment ------//
        showFragment(FRAGMENT_SAMPLE_CHARTS);
        openTab = FRAGMENT_SAMPLE_CHARTS;
    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
    /**
     * Shows a fragment
     */
    private void showFragment(int index)
    {
        Log.i(TAG, "showFragment :: index: " + index);

		//------ show the given fragment and hide rest of the fragments ------//
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An index outside 0 to FRAGMENT_COUNT - 1 hides every fragment.
        for(int i = 0; i < fragmentsStoredCharts.length; i++)
        {
            if(i == index)
                fragmentTransaction.show(fragmentsStoredCharts[i]);
            else
                fragmentTransaction.hide(fragmentsStoredCharts[i]);
        }
        fragmentTransaction.commit();
    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
    private boolean isBackedBefore;

    /**
     * Closes the left-menu if open, otherwise goes back only on a second press within 3 seconds
     */
    @Override
    public void onBackPressed()
    {
        if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) //if it was opened close it
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        else
        {
            // The first press only shows a toast and starts a 3000 ms window. A second press
            // inside that window runs the default back action. The posted runnable ends the window
            // by clearing the flag.
            if(!isBackedBefore)
            {
                MainActivity.showBackPressedToast(this);
                isBackedBefore = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBackedBefore = false;
                    }
                }, 3000);
            }
            else
            {
                super.onBackPressed();
                MainActivity.backPressed = 1;
            }
        }
    }

    /**
     * Implements specific work when menu button is pressed
     * @param keyCode ordinal number of key pressed
     * @param event get information about a keystroke event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) //if it was opened close it
                drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
            else
                drawerLayoutMain.openDrawer(listViewNavigationDrawer);
            // Returning true consumes the menu key, so the system does not handle it as well.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------//
    /**
     * Saves the open tab.
     * @param outState bundle the state is saved in
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState");
        // This key must match the one read in onCreate.
        outState.putInt("openTab", openTab);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cleared so that openLeftMenu stops reaching a destroyed activity.
        staticInstance = null;
    }
}
