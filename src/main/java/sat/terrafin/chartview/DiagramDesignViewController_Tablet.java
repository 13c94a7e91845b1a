/*
 * Shows one chart image in a zoomable PhotoView and drives the tablet chart screen around it:
 * origin placement, live cursor, point marking, waypoint list, vessel tracking by GPS, and a
 * navigation drawer to the other screens. The image is loaded from app-private files on Android 11
 * and newer, from the public DCIM folder on older versions, or from a drawable resource for sample
 * charts. Most views and readout values are static, so PhotoView and other classes can update
 * readouts through the static setters without a reference to the activity. The chart state in
 * PhotoView's static fields survives a state-save recreation and is reset in onDestroy only when
 * the activity is really finishing. For tracking, showVessel or refresh calls setLocationManager,
 * which checks permissions, registers MyLocationListener, and passes each truncated fix to
 * PhotoView.drawVesselAndPath, while a shared Timer blinks the vessel status label.
 */
package sat.terrafin.chartview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import sat.terrafin.ArrayAdapterMenuItem;
import sat.terrafin.HelpActivity;
import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.browsecharts.BrowseCharts_Main_Tablet;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

/**
 * Static references to the current instance and its views are overwritten by each onCreate, so the
 * static helpers below always act on the most recently created screen.
 */
public class DiagramDesignViewController_Tablet extends Activity {
    /**
     * Read as an int in onCreate, with -1 when the extra is absent; getIntentByPosition uses it to
     * decide which parent screen to finish or return to.
     */
    public static final String INTENT_EXTRA_PARENT_ACTIVITY = "intent_extra_parent_activity";
    private static final String TAG = "DygrmDsynVuCntrlr_Tblt";
    /**
     * Set in onCreate only for non-sample charts; the chart image is read from this folder by its
     * imageName.
     */
    public static File dir;
    /**
     * Assigned first in onCreate, before the selected-chart check, and used by isPortrait and
     * showWayPointsListStatic.
     */
    static DiagramDesignViewController_Tablet staticInstance;
    static PhotoView photoView;
    static PhotoViewAttacher photoViewAttacher;
    static Button buttonLiveCursor;
    static Button buttonRefresh;
    static Button buttonMarkPoints;
    static Button buttonShowVessel;
    static String packageName = "";
    /**
     * Set to true in onSaveInstanceState and not reset anywhere in this class.
     */
    static boolean isRotated;
    /**
     * These saved values are a snapshot taken in onSaveInstanceState; onDestroy resets them on a
     * real exit, with the scale going back to 1.
     */
    static float savedScaleFactor;
    static String savedCursorLocationText;
    static String savedTemperatureReadoutText;
    static String savedDistanceOriginText;
    static String savedDistanceGotoWaypointText;
    static String savedOriginLocationText;
    private static Button buttonMOB;
    private static Button buttonClearPoints;
    private static Button buttonSetOrigin;
    private static Button buttonClearOrigin;
    private static Button buttonBack;
    private static Button buttonZoomIn;
    private static Button buttonZoomOut;
    private static TextView textViewCursorLocation;
    private static TextView textViewTemperatureReadout;
    private static TextView textViewDistanceOrigin;
    private static TextView textViewOriginLocation;
    private static TextView textViewDistanceGoToWayPoint;
    private static TextView textViewShowVessel;
    /**
     * Marks that a state save happened since the last onCreate; onDestroy uses it to keep or reset
     * the static chart state.
     */
    private static boolean isSavingState;
    /**
     * One timer shared by every instance: setShowVesselText creates it only when none exists, and
     * it is cancelled and cleared when vessel display is turned off or on destroy.
     */
    private static Timer timer;
    /**
     * A TimerTask can be scheduled only once, so a fresh task is made before each new timer is
     * started by showVessel.
     */
    private static ShowVesselBlinkTimerTask showVesselBlinkTimerTask;
    private static ListView listViewNavigationDrawer;
    private static ArrayList<String> arrayListMenuItems;
    /**
     * onRequestPermissionsResult checks this code before PhotoView's code, so a result carrying
     * this value always takes the first branch.
     */
    private final int REQUEST_CODE_LOCATION_PERMISSION = 102;
    private Dialog dialogWaypoints;
    /**
     * With the default -1 no branch in getIntentByPosition finishes or returns to a parent screen.
     */
    private int parentActivity = -1;
    private CustomDrawerLayout drawerLayoutMain;
    private ArrayAdapterMenuItem menuListAdapter;
    private LocationManager locationManager;
    /**
     * Created once and reused, so removeUpdates in showVessel and onDestroy removes the same
     * listener that was registered.
     */
    private MyLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before the early finish so isPortrait, called below, already reads this instance's
        // configuration.
        staticInstance = this;
        // Without a selected chart nothing can be drawn, so the activity finishes before any view
        // or listener is set up.
        if (MainActivity.selectedChart == null) {
            finish();
            return;
        }
        parentActivity = getIntent().getIntExtra(INTENT_EXTRA_PARENT_ACTIVITY, -1);
        packageName = getPackageName();
        Bitmap bitmapChart;
        int imageResourceId;
        if (!MainActivity.isSampleChart) {
            // Android 11 (API 30) and newer read charts from the app's internal files folder;
            // older versions read a folder under the public DCIM directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final String appDataDirectoryPath = getAppDataDirectory(this);
                dir = new File(appDataDirectoryPath + "/TerrafinCharts");
            } else {
                dir = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
            }
            bitmapChart = BitmapFactory.decodeFile(dir.getAbsolutePath() + "/" + MainActivity.selectedChart.imageName);
        } else {
            // Drops the last four characters to turn the image file name into a drawable name,
            // e.g. "chart1.png" becomes "chart1", so it expects a four-character extension.
            final String sampleChartImageName = MainActivity.selectedChart.imageName.substring(0, MainActivity.selectedChart.imageName.length() - 4);
            imageResourceId = getResources().getIdentifier(sampleChartImageName, "drawable", getPackageName());
            bitmapChart = BitmapFactory.decodeResource(getResources(), imageResourceId);
        }
        // The bitmap size is used here only for logging next to the chart's stored size.
        final int width = bitmapChart.getWidth();
        final int height = bitmapChart.getHeight();
        Log.i(TAG, "chart :: width: " + MainActivity.selectedChart.jsChartWidth + " height: " + MainActivity.selectedChart.jsChartHeight);
        Log.i(TAG, "bitmap :: width: " + width + " height: " + height);
        // Clears the flag left by onSaveInstanceState, so a later destroy without a new state save
        // resets the static chart state.
        if (isSavingState) {
            isSavingState = false;
        }
        // The layout and the PhotoView id both depend on the orientation at creation time, so each
        // new instance picks the matching layout.
        if (isPortrait()) {
            setContentView(R.layout.diagram_design_view_main_tablet_portrait);
            photoView = (PhotoView) findViewById(R.id.photoViewTabletPortrait);
        } else {
            setContentView(R.layout.diagram_design_view_main_tablet_landscape);
            photoView = (PhotoView) findViewById(R.id.photoViewTabletLandscape);
        }
        photoView.setDrawingCacheEnabled(true);
        Drawable drawableChart = new BitmapDrawable(getResources(), bitmapChart);
        photoView.setImageDrawable(drawableChart);
        photoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The attacher wraps this PhotoView; its scale is what onSaveInstanceState stores in
        // savedScaleFactor.
        photoViewAttacher = new PhotoViewAttacher(photoView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setLeftMenu();
        // Built once per instance and reused by showWayPointList, which rebinds its adapter and
        // buttons on each call.
        dialogWaypoints = new Dialog(this);
        dialogWaypoints.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWaypoints.setContentView(R.layout.dialog_show_waypoints_list);
        textViewCursorLocation = (TextView) findViewById(R.id.textViewDiagramDesignView5CursorLocation);
        textViewTemperatureReadout = (TextView) findViewById(R.id.textViewDiagramDesignView5TemperatureReadout);
        textViewDistanceOrigin = (TextView) findViewById(R.id.textViewDiagramDesignView5DistanceOrigin);
        textViewOriginLocation = (TextView) findViewById(R.id.textViewDiagramDesignView5OptionsMenuOriginLocation);
        textViewDistanceGoToWayPoint = (TextView) findViewById(R.id.textViewDiagramDesignView5DistanceGoToWaypoint);
        textViewShowVessel = (TextView) findViewById(R.id.textViewDiagramDesignView5OptionsMenuShowVessel);
        // The blink task flips this tag between "1" and "0" with the label's visibility, so it has
        // to start as a string tag.
        textViewShowVessel.setTag("1"); // Initially show GPS text is true
        textViewDistanceGoToWayPoint.setText(""); // initially blank
        buttonBack = (Button) findViewById(R.id.buttonDiagramDesignView5Back);
        buttonRefresh = (Button) findViewById(R.id.buttonDiagramDesignView5Refresh);
        buttonMOB = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuMobButton);
        buttonClearPoints = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuClearPointsButton);
        buttonSetOrigin = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuSetOrigin);
        buttonClearOrigin = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuClearOrigin);
        buttonClearOrigin.setVisibility(View.GONE); // initialized to gone. Visibility will be controlled in code.
        buttonShowVessel = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuShowVessel);
        buttonLiveCursor = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuLiveCursor);
        buttonMarkPoints = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
        // The blink task is created up front only when the user setting vesselTrackShow is 1;
        // otherwise the static field keeps its earlier value until showVessel makes a new one.
        if (MainActivity.user != null && MainActivity.user.vesselTrackShow == 1) {
            showVesselBlinkTimerTask = new ShowVesselBlinkTimerTask();
        }
        buttonZoomIn = (Button) findViewById(R.id.buttonDiagramDesignView5ZoomIn);
        buttonZoomOut = (Button) findViewById(R.id.buttonDiagramDesignView5ZoomOut);
        // Back finishes the activity, so onDestroy sees isFinishing() and resets the static chart
        // state.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        buttonSetOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonSetOrigin");
                setOrigin();
            }
        });
        buttonClearOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonClearOrigin");
                clearOrigin();
            }
        });
        buttonMOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonMOB");
                mob();
            }
        });
        buttonClearPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonClearPoints");
                clearPoints();
            }
        });
        buttonShowVessel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonShowVessel");
                showVessel();
            }
        });
        buttonLiveCursor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonLiveCursor");
                liveCursor();
            }
        });
        buttonMarkPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonMarkPoints");
                markPoints();
            }
        });
        buttonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonZoomIn");
                zoomIn();
            }
        });
        buttonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonZoomOut");
                zoomOut();
            }
        });
        photoView.invalidate();
    }

    /**
     * Returns the absolute path of the context's private files directory, which onCreate extends
     * with the chart folder name.
     */
    private String getAppDataDirectory(Context context) {
        final String appDataDirectoryPath = context.getFilesDir().getAbsolutePath();
        return appDataDirectoryPath;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The timer is static, so it is cancelled here to stop the blink task from touching the
        // views of a destroyed instance.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Vessel tracking ends with this instance, on a rotation too, so no GPS fix reaches it.
        if (locationManager != null) {
            // Only set once setLocationManager has run, so the null check covers screens where
            // tracking was never started.
            locationManager.removeUpdates(locationListener);
        }
        // On a real exit (the activity finishing) the static nodes, locations and saved readouts
        // are reset so the next chart opens clean. After a state save they survive for the
        // recreated instance, because the PhotoView and readout fields are static.
        if (!isSavingState || isFinishing()) { // if not rotating destroy static instances
            Log.i(TAG, "onDestroy :: destroyed static nodes and locations");
            PhotoView.originNode = null;
            PhotoView.originLocation = null;
            PhotoView.vesselNode = null;
            PhotoView.vesselLocation = null;
            PhotoView.lineNode = null;
            PhotoView.markNode = null;
            savedScaleFactor = 1;
            savedCursorLocationText = null;
            savedDistanceGotoWaypointText = null;
            savedDistanceOriginText = null;
            savedOriginLocationText = null;
            savedTemperatureReadoutText = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        isRotated = true;
        // The flag stays set until the next onCreate clears it; a destroy after a state save keeps
        // the static chart state unless the activity is finishing.
        isSavingState = true;
        // The readouts are copied out of the static text views here, while they still hold this
        // instance's text, so the next instance can restore them.
        savedScaleFactor = photoViewAttacher.getScale();
        savedCursorLocationText = getCursorLocationText();
        savedDistanceGotoWaypointText = getDistanceGotoWayPointText();
        savedDistanceOriginText = getDistanceOriginText();
        savedOriginLocationText = getOriginLocationText();
        savedTemperatureReadoutText = getTemperatureReadoutText();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is consumed by returning true; every other
        // key goes to the default handling.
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

    public static boolean isPortrait() {
        // Reports portrait when no instance exists yet, so the portrait layout is the default.
        return staticInstance == null || staticInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void setLeftMenu() {
        drawerLayoutMain = findViewById(R.id.drawer_layout);
        arrayListMenuItems = new ArrayList<String>();
        // The click handler passes the list position straight to getIntentByPosition, whose switch
        // compares it with the MainActivity.LEFT_MENU_* constants, so this order has to match
        // them.
        arrayListMenuItems.add(getString(R.string.stored_charts));
        arrayListMenuItems.add(getString(R.string.browse_charts));
        arrayListMenuItems.add(getString(R.string.settings));
        arrayListMenuItems.add(getString(R.string.help));
        menuListAdapter = new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems);
        listViewNavigationDrawer = findViewById(R.id.navigation_drawer);
        // When the layout has no drawer list the adapter and click handler are skipped.
        if (listViewNavigationDrawer != null) {
            listViewNavigationDrawer.setAdapter(menuListAdapter);
            listViewNavigationDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
                    // A null intent means getIntentByPosition already finished this screen to go
                    // back to a live parent, or the position matched no case; in both cases
                    // nothing is started.
                    Intent intent = getIntentByPosition(position);
                    if (intent != null) {
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Stores the chosen position in MainActivity.LeftMenuPosition and then picks the target;
     * choosing the screen this one was opened from while that screen is still alive just finishes
     * this one and returns null. Example: parentActivity 0 and "browse charts" finishes the live
     * stored-charts screen and returns a browse-charts intent; parentActivity 0 and "stored
     * charts" with that screen alive finishes this activity and returns null.
     */
    private Intent getIntentByPosition(int position) {
        Intent intent = null;
        MainActivity.LeftMenuPosition = position;
        // parentActivity: 0 = stored charts, 1 = browse charts
        switch (position) {
            case MainActivity.LEFT_MENU_STORED_CHARTS:
                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        finish();
                        return null;
                    }
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main_Tablet.staticInstance != null) {
                        BrowseCharts_Main_Tablet.staticInstance.finish();
                    }
                }
                intent = new Intent(this, StoredCharts_Main.class);
                break;
            case MainActivity.LEFT_MENU_BROWSE_CHARTS:
                if (parentActivity == 1) {
                    if (BrowseCharts_Main_Tablet.staticInstance != null) {
                        finish();
                        return null;
                    }
                } else if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        StoredCharts_Main.staticInstance.finish();
                    }
                }
                intent = new Intent(this, BrowseCharts_Main_Tablet.class);
                break;
            // Settings and help always get a new intent, and the parent list screen is finished
            // first so it is not left underneath.
            case MainActivity.LEFT_MENU_SETTINGS:
                intent = new Intent(this, Settings_Main.class);
                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        StoredCharts_Main.staticInstance.finish();
                    }
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main_Tablet.staticInstance != null) {
                        BrowseCharts_Main_Tablet.staticInstance.finish();
                    }
                }
                break;
            case MainActivity.LEFT_MENU_HELP:
                intent = new Intent(this, HelpActivity.class);
                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        StoredCharts_Main.staticInstance.finish();
                    }
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main_Tablet.staticInstance != null) {
                        BrowseCharts_Main_Tablet.staticInstance.finish();
                    }
                }
                break;
            // Any other position leaves the intent null, so the click handler starts nothing.
            default: {
                break;
            }
        }
        return intent;
    }

    /**
     * Hides the soft keyboard for the given view before toggling the drawer open or closed.
     */
    public void showHideDrawer(View view) {
        MainActivity.hideKeyboard(view);
        if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {
            drawerLayoutMain.openDrawer(listViewNavigationDrawer);
        }
    }

    /**
     * Puts PhotoView into origin placement, swaps Set Origin for Clear Origin, and forces the
     * cursor on; setOriginLocationText later puts the cursor back to its saved initial state.
     */
    void setOrigin() {
        photoView.isOriginEnabled = true;
        buttonSetOrigin.setVisibility(View.GONE);
        buttonClearOrigin.setVisibility(View.VISIBLE);
        photoView.isCursorOn = true;
    }

    void clearOrigin() {
        photoView.isOriginEnabled = false;
        buttonSetOrigin.setVisibility(View.VISIBLE);
        buttonClearOrigin.setVisibility(View.GONE);
        PhotoView.originNode = null;
        photoView.isCursorOn = photoView.isCursorOnInitalState;
        // The distance readout is blanked only when there is no vessel fix; with a fix it is left
        // as it is.
        if (PhotoView.vesselLocation == null) {
            textViewDistanceOrigin.setText("");
        }
        PhotoView.originLocation = null;
        textViewOriginLocation.setText("");
        photoView.invalidate();
        // originNode has just been set to null, so in practice this checks only for a vessel node
        // before dropping the go-to line and its distance.
        if (PhotoView.vesselNode == null && PhotoView.originNode == null) { // reset goto line
            textViewDistanceGoToWayPoint.setText("");
            PhotoView.lineNode = null;
        }
        // Also removes the stored origin for this chart from the database, so it is not restored
        // the next time the chart opens.
        MainActivity.dbHelper.deleteOriginFromChartData(MainActivity.selectedChart);
    }

    /**
     * Asks for confirmation before adding the current position as a point; on OK PhotoView starts
     * its own location lookup, and its permission result comes back through the MOB request code
     * in onRequestPermissionsResult.
     */
    private void mob() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_simple);
        TextView textViewAlertTitle = (TextView) dialog.findViewById(R.id.textViewAlertDialogTitle);
        TextView textViewAlertMessage = (TextView) dialog.findViewById(R.id.textViewAlertDialogMessage);
        Button buttonAlertCancel = (Button) dialog.findViewById(R.id.buttonAlertDialogCancel);
        Button buttonAlertOk = (Button) dialog.findViewById(R.id.buttonAlertDialogOk);
        textViewAlertTitle.setVisibility(View.GONE);
        buttonAlertCancel.setVisibility(View.VISIBLE);

        textViewAlertMessage.setText(getString(R.string.add_current_position_to_points_list));
        buttonAlertCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttonAlertOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                photoView.setLocationManager(PhotoView.mContext);
            }
        });
        dialog.show();
        MainActivity.hideKeyboard(textViewAlertMessage);
    }

    /**
     * Confirmed deletion clears the distance readouts, the go-to line, every in-memory node and
     * the chart's stored offline data keyed by image name, then redraws.
     */
    private void clearPoints() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_simple);
        TextView textViewDeleteDialog = (TextView) dialog.findViewById(R.id.textViewDeleteDialog);
        Button buttonDeleteDialogCancel = (Button) dialog.findViewById(R.id.buttonDeleteDialogCancel);
        Button buttonDeleteDialogDelete = (Button) dialog.findViewById(R.id.buttonDeleteDialogDelete);
        textViewDeleteDialog.setText(getString(R.string.do_you_want_to_delete_all_waypoints_from_chart));
        buttonDeleteDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttonDeleteDialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewDistanceOrigin.setText("");
                textViewDistanceGoToWayPoint.setText("");
                PhotoView.lineNode = null;
                PhotoView.nodesList.clear();
                MainActivity.dbHelper.deleteOfflineChartData(MainActivity.selectedChart.imageName);
                photoView.invalidate();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void showVessel() {
        // The button's tag must be a string; only "UNCHECKED" counts as off, and any other value
        // takes the turn-off branch.
        if (buttonShowVessel.getTag().toString().equals("UNCHECKED")) {
            buttonShowVessel.setTag("CHECKED");
            buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
            buttonRefresh.setVisibility(View.VISIBLE);
            // A fresh task is needed because a task that was cancelled with its timer cannot be
            // scheduled again.
            showVesselBlinkTimerTask = new ShowVesselBlinkTimerTask();
            // Shows the black "finding location" state (index 3) until a fix arrives, then asks
            // for location updates.
            setShowVesselText(getString(R.string.finding_location), 3);
            setLocationManager(this);
        } else {
            buttonShowVessel.setTag("UNCHECKED");
            buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_off);
            buttonRefresh.setVisibility(View.INVISIBLE);
            // The cursor readout is kept while a marked node exists, since that text belongs to
            // the mark and not to the vessel.
            if (PhotoView.markNode == null) {
                setCursorLocationText("");
            }
            setDistanceOriginText("", 0);
            // The rest of the turn-off work runs only when a location manager exists, that is,
            // when tracking was started on this instance.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                PhotoView.vesselLocation = null;
                PhotoView.vesselNode = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (PhotoView.originLocation == null || PhotoView.originNode == null) { // reset goto line when there is no origin
                    textViewDistanceGoToWayPoint.setText("");
                    PhotoView.lineNode = null;
                }
                photoView.invalidate();
                setShowVesselText(getString(R.string.show_vessel), 0);
                // When an origin still exists the go-to line remains, so its distance is
                // recalculated now that there is no vessel position.
                if (PhotoView.lineNode != null) {
                    photoView.calculateGoToDistance(PhotoView.lineNode);
                }
            }
        }
    }

    private void liveCursor() {
        if (buttonLiveCursor.getTag().toString().equals("UNCHECKED")) {
            buttonLiveCursor.setTag("CHECKED");
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_on);
            photoView.isCursorOn = true;
        } else {
            buttonLiveCursor.setTag("UNCHECKED");
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_off);
            // Marking points needs the cursor, so turning the live cursor off also turns marking
            // off.
            buttonMarkPoints.setTag("UNCHECKED"); // turn mark points off when live cursor is off
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_off);
            photoView.isCursorOn = false;
        }
        // Recorded as the baseline that clearOrigin, setOriginLocationText and turning marking off
        // restore.
        photoView.isCursorOnInitalState = photoView.isCursorOn;
    }

    private void markPoints() {
        String tag = buttonMarkPoints.getTag().toString();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (tag.equals("UNCHECKED")) {
            buttonMarkPoints.setTag("CHECKED");
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_on);
            // Turning marking on forces the live cursor on but does not change
            // isCursorOnInitalState. Example: cursor baseline off, marking on sets the cursor on;
            // marking off puts it back to off.
            buttonLiveCursor.setTag("CHECKED"); // turn live cursor on if mark points is on
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_on);
            photoView.isCursorOn = true;
        } else {
            buttonMarkPoints.setTag("UNCHECKED");
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_off);
            photoView.isCursorOn = photoView.isCursorOnInitalState;
        }
    }

    private void zoomIn() {
        photoView.zoomIn();
    }

    private void zoomOut() {
        photoView.zoomOut();
    }

    private void refresh() {
        // Registers for location updates again with the same listener and shows the waiting
        // message when no last fix exists.
        setLocationManager(this);
    }

    /**
     * These static setters and getters act on the views of the latest instance, so they need
     * onCreate to have run at least once.
     */
    public static void setCursorLocationText(String text) {
        textViewCursorLocation.setText(text);
    }

    public static String getCursorLocationText() {
        return textViewCursorLocation.getText().toString();
    }

    public static void setTemperatureReadoutText(String text) {
        textViewTemperatureReadout.setText(text);
    }

    public static String getTemperatureReadoutText() {
        return textViewTemperatureReadout.getText().toString();
    }

    public static void setOriginLocationText(String text) {
        textViewOriginLocation.setText(text);
        // Setting the origin text also ends the forced-on cursor from setOrigin by going back to
        // the saved baseline.
        photoView.isCursorOn = photoView.isCursorOnInitalState;
    }

    public static String getOriginLocationText() {
        return textViewOriginLocation.getText().toString();
    }

    public static void setDistanceOriginText(String text, float distance) {
        // A zero distance blanks the readout whatever text is passed; for example ("2.5", 0f)
        // shows nothing, and ("2.5", 1f) shows "2.5".
        if (distance == 0) {
            textViewDistanceOrigin.setText("");
        } else {
            textViewDistanceOrigin.setText("" + text);
        }
    }

    public static String getDistanceOriginText() {
        return textViewDistanceOrigin.getText().toString();
    }

    public static void setDistanceGoToWayPointText(String text) {
        textViewDistanceGoToWayPoint.setText(text);
    }

    public static String getDistanceGotoWayPointText() {
        return textViewDistanceGoToWayPoint.getText().toString();
    }

    /**
     * colorIndex selects the vessel-status display: 1 shows a green blinking label, 2 a red label
     * blinking faster, 3 the black "finding location" state, and any other value the "show vessel"
     * off state. Blink timing is a 300 ms delay, then a 1200 ms period for 1 and a 900 ms period
     * for 2.
     */
    public static void setShowVesselText(String text, int colorIndex) {
        textViewShowVessel.setText(text);
        // Any exception from the view updates is caught and printed, so a failed status update
        // does not reach the caller.
        try {
            if (colorIndex == 1) {
                // Resetting the tag to "1" makes the blink cycle start from the visible phase.
                textViewShowVessel.setTag("1");
                textViewShowVessel.setTextColor(Color.GREEN);
                buttonRefresh.setVisibility(View.VISIBLE);
                buttonShowVessel.setTag("CHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
                // A timer is created only when none exists, so switching from index 1 to 2 while
                // blinking keeps the 1200 ms period already scheduled.
                if (timer == null) {
                    timer = new Timer("alertTimer", true);
                    // Without a task the timer is created but nothing runs on it, and it is only
                    // cleared by a later turn-off.
                    if (showVesselBlinkTimerTask != null) {
                        timer.schedule(showVesselBlinkTimerTask, 300, 1200);
                    }
                }
            } else if (colorIndex == 2) {
                textViewShowVessel.setTextColor(Color.RED);
                if (timer == null) {
                    timer = new Timer("alertTimer", true);
                    if (showVesselBlinkTimerTask != null) {
                        timer.schedule(showVesselBlinkTimerTask, 300, 900);
                    }
                }
            } else if (colorIndex == 3) { // finding location
                textViewShowVessel.setTextColor(Color.BLACK);
                textViewShowVessel.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.INVISIBLE);
                buttonShowVessel.setTag("CHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
            } else { // show vessel off
                textViewShowVessel.setTextColor(Color.BLACK);
                textViewShowVessel.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.INVISIBLE);
                buttonShowVessel.setTag("UNCHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_off);
                // Cancelling the timer and the task means showVessel must create a new task before
                // blinking can start again.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    if (showVesselBlinkTimerTask != null) {
                        showVesselBlinkTimerTask.cancel();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getShowVesselTextViewTag() {
        // Returns the current blink phase tag, "1" or "0", set by setShowVesselText and the blink
        // task.
        return (String) textViewShowVessel.getTag();
    }

    public static void showWayPointsListStatic() {
        // Static entry point that forwards to the latest instance, so an instance must have been
        // created first.
        DiagramDesignViewController_Tablet.staticInstance.showWayPointList();
    }

    private void showWayPointList() {
        ListView listViewWaypoints = (ListView) dialogWaypoints.findViewById(R.id.listViewDialogShowWaypointsList);
        // A new adapter is created on each call; it reads PhotoView.nodesList directly, so the
        // list shows the current nodes whenever it is drawn.
        final WayPointListAdapter wayPointListAdapter = new WayPointListAdapter(getLayoutInflater());
        listViewWaypoints.setAdapter(wayPointListAdapter);
        Button buttonDeleteAll = (Button) dialogWaypoints.findViewById(R.id.buttonDialogShowWaypointsListDeleteAll);
        Button buttonClose = (Button) dialogWaypoints.findViewById(R.id.buttonDialogShowWaypointsListClose);
        // The listeners are set again on each call, replacing the previous ones, so the delete-all
        // handler always refreshes the adapter bound to the list right now.
        buttonDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(DiagramDesignViewController_Tablet.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete_simple);
                TextView textViewDeleteDialog = (TextView) dialog.findViewById(R.id.textViewDeleteDialog);
                Button buttonDeleteDialogCancel = (Button) dialog.findViewById(R.id.buttonDeleteDialogCancel);
                Button buttonDeleteDialogDelete = (Button) dialog.findViewById(R.id.buttonDeleteDialogDelete);
                textViewDeleteDialog.setText(getString(R.string.do_you_want_to_delete_all_waypoints_from_chart));
                buttonDeleteDialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                buttonDeleteDialogDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textViewDistanceOrigin.setText("");
                        textViewDistanceGoToWayPoint.setText("");
                        PhotoView.lineNode = null;
                        PhotoView.nodesList.clear();
                        MainActivity.dbHelper.deleteOfflineChartData(MainActivity.selectedChart.imageName);
                        photoView.invalidate();
                        // The adapter reads the cleared shared list, so notifying it is enough to
                        // empty the visible rows.
                        wayPointListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWaypoints.dismiss();
            }
        });
        dialogWaypoints.show();
    }

    public boolean hasPermission(final String permission, String explanation, final int permissionRequestCode) {
        // Before Android 6 (API 23) permissions are granted at install, so the check passes at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // When a rationale should be shown, the request is made only after the user taps OK; in
        // every path other than already granted the method returns false and the caller stops,
        // waiting for onRequestPermissionsResult.
        if (shouldShowRequestPermissionRationale(permission)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(explanation)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{permission}, permissionRequestCode);

                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            requestPermissions(new String[]{permission}, permissionRequestCode);

        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int whichPermissionRequest, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(whichPermissionRequest, permissions, grantResults);
        if (whichPermissionRequest == REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocationManager(this);
            } else {
                Toast.makeText(this, "ACCESS_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if (whichPermissionRequest == PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION) { // location request made by PhotoView
            // Requests started by PhotoView for the MOB flow are passed back to PhotoView once
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoView.setLocationManager(this);
            } else {
                Toast.makeText(this, "ACCESS_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setLocationManager(Context context) {
        // Fine and coarse location are checked one after the other with the same request code; a
        // missing permission stops here and tracking resumes from onRequestPermissionsResult.
        if (!hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                "Terrafin needs permission for location tracking.",
                REQUEST_CODE_LOCATION_PERMISSION)) {
            return;
        }
        if (!hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                "Terrafin needs permission for location tracking.",
                REQUEST_CODE_LOCATION_PERMISSION)) {
            return;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationListener == null) {
            locationListener = new DiagramDesignViewController_Tablet.MyLocationListener();
        }
        // Asks for GPS updates no more than once per 1000 ms and after moving at least the user's
        // distanceFilter in meters; the registration is made before the provider check.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, MainActivity.user.distanceFilter, locationListener);
        // With GPS off, the user is told to enable it and the status is reset to the off state
        // (index 0), which cancels any blink timer.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.gps_disabled_go_to_settings_and_enable), this);
            setShowVesselText(getString(R.string.show_vessel), 0);
            buttonRefresh.setVisibility(View.INVISIBLE);
        } else {
            // The last known fix is only checked for null and is not drawn; drawing waits for the
            // listener, and the Refresh button is shown so the user can try again.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                Log.i(TAG, "setLocationManager :: getLastKnownLocation returned null");
                Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
                buttonRefresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the timer's background thread and posts the work to the UI thread, because the label
     * and PhotoView can only be changed there.
     */
    private class ShowVesselBlinkTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Flips both the tag and the visibility together, so the tag always tells
                    // which phase is showing, and redraws the chart on each tick.
                    if (textViewShowVessel.getTag().equals("1")) {
                        textViewShowVessel.setVisibility(View.INVISIBLE);
                        textViewShowVessel.setTag("0");
                    } else {
                        textViewShowVessel.setVisibility(View.VISIBLE);
                        textViewShowVessel.setTag("1");
                    }
                    photoView.invalidate();
                }
            });
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location newLocation) {
            if (newLocation != null) {
                double newLatitude = newLocation.getLatitude();
                double newLongitude = newLocation.getLongitude();
                Log.i(TAG, "onLocationChanged :: newLocation :: Latitude: " + newLatitude + " Longitude: " + newLongitude);
                // truncate to 3 digits after decimal point
                newLatitude = ((int) (newLatitude * 1000)) / 1000.0;
                newLongitude = ((int) (newLongitude * 1000)) / 1000.0;
                photoView.drawVesselAndPath(newLatitude, newLongitude);
            } else {
                Log.i(TAG, "onLocationChanged returned null location");
            }
        }

        /**
         * Provider on and off changes are not handled here; GPS being disabled is detected only
         * when setLocationManager runs.
         */
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private class WayPointListAdapter extends BaseAdapter {
        /**
         * Shared by all rows; the node comes from the view tag set in getView, and a go-to line
         * needs an origin node or a vessel fix as its start, otherwise an alert is shown.
         */
        View.OnClickListener gotoWapointListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Node node = (Node) v.getTag();
                Log.i(TAG, "gotoWapointListener :: nodeId: " + node.getNodeId());
                if (PhotoView.originNode == null && PhotoView.vesselLocation == null) {
                    MainActivity.showAlertMessage("", getString(R.string.set_origin_to_calculate_goto_distance), DiagramDesignViewController_Tablet.this);
                } else {
                    photoView.drawLineForSelectedNode(node);
                }
            }
        };
        View.OnClickListener openWaypointListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PhotoView's dialog for the tapped row's existing node.
                Node node = (Node) v.getTag();
                Log.i(TAG, "openWaypointListener :: nodeId: " + node.getNodeId());
                photoView.showExistingNodeDialog(node);
            }
        };
        private final LayoutInflater mInflater;

        public WayPointListAdapter(LayoutInflater layoutInflater) {
            mInflater = layoutInflater;
        }

        @Override
        public int getCount() {
            // Counts straight from the shared static node list, so changes made elsewhere show
            // after the next notify or redraw.
            return PhotoView.nodesList.size();
        }

        @Override
        public Object getItem(int position) {
            return PhotoView.nodesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable when nodes are
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new row only when there is
            // none.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_waypoints_list, null);
            }
            Node node = PhotoView.nodesList.get(position);
            // The shown index is the node id plus one, so a node with id 0 appears as "1".
            int index = node.getNodeId() + 1;
            String locationString = node.getLatitudeLongitudeString();
            String notesString = node.getLabelString();
            String temperatureString = node.getTemperatureString();
            TextView textViewWaypointsListIndex = (TextView) convertView.findViewById(R.id.textViewWaypointsListIndex);
            TextView textViewWaypointsListLocation = (TextView) convertView.findViewById(R.id.textViewWaypointsListLocation);
            TextView textViewWaypointsListNote = (TextView) convertView.findViewById(R.id.textViewWaypointsListNote);
            TextView textViewWaypointsListTemperature = (TextView) convertView.findViewById(R.id.textViewWaypointsListTemperature);
            ImageView imageViewWaypointsListOpenWaypoint = (ImageView) convertView.findViewById(R.id.imageViewWaypointsListOpenWaypoint);
            ImageView imageViewWaypointsListGotoWaypoint = (ImageView) convertView.findViewById(R.id.imageViewWaypointsListGotoWaypoint);
            // A two-line location such as "41.234 N" newline "70.987 W" becomes "41.234 N / 70.987
            // W" to fit one row.
            if (locationString.contains("\n")) { // show latitude and longitude on one line
                locationString = locationString.replace("\n", " / ");
            }
            // A null temperature or one shorter than three characters, such as "" or "5", is shown
            // as "N/A".
            if (temperatureString == null || temperatureString.length() < 3) {
                temperatureString = "N/A";
            }
            textViewWaypointsListIndex.setText("" + index);
            textViewWaypointsListNote.setText(notesString);
            textViewWaypointsListLocation.setText(locationString);
            textViewWaypointsListTemperature.setText(temperatureString);
            // The node is stored as the tag on both icons, which is how the shared click listeners
            // know which waypoint was tapped.
            imageViewWaypointsListOpenWaypoint.setTag(node);
            imageViewWaypointsListOpenWaypoint.setOnClickListener(openWaypointListener);
            imageViewWaypointsListGotoWaypoint.setTag(node);
            imageViewWaypointsListGotoWaypoint.setOnClickListener(gotoWapointListener);
            convertView.setTag(node);
            return convertView;
        }
    }
}
