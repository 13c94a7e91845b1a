/*
 * Shows one chart image in a zoomable PhotoView and drives the overlays drawn on it: origin,
 * waypoints, a live cursor, mark points and a GPS-tracked vessel. onCreate loads the bitmap,
 * either from the chart folder on disk or, for the sample chart, from a drawable resource, and
 * then wires every button to a handler. Views and the blink timer sit in static fields, so
 * PhotoView and other classes can update the readouts through the static setters, and
 * showWayPointsListStatic reaches the live activity through staticInstance. Shared overlay state
 * lives in PhotoView's static fields, which onDestroy clears. Vessel tracking runs showVessel or
 * refresh, then setLocationManager, then hasPermission, then MyLocationListener, which ends in
 * photoView.drawVesselAndPath.
 */
package sat.terrafin.chartview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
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
import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

@SuppressLint("DefaultLocale")
public class DiagramDesignViewController extends Activity {
    private final static String TAG = "DigrmDesignViewCntrlr";
    /**
     * Set in onCreate to the newest instance; showWayPointsListStatic depends on it to reach a
     * live activity from static code.
     */
    static DiagramDesignViewController staticInstance;
    /**
     * onRequestPermissionsResult matches this code to restart vessel tracking.
     * PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION is routed instead to PhotoView's own location
     * setup.
     */
    private final int REQUEST_CODE_LOCATION_PERMISSION = 102;
    /**
     * The int extra read into parentActivity. getIntentByPosition treats 0 as StoredCharts_Main
     * and 1 as BrowseCharts_Main.
     */
    public static final String INTENT_EXTRA_PARENT_ACTIVITY = "intent_extra_parent_activity";
    /**
     * Static so the static setters, the inner classes and the blink task can all reach the single
     * chart view.
     */
    static PhotoView photoView;
    static PhotoViewAttacher photoViewAttacher;
    static Button buttonMarkPoints;
    static Button buttonShowVessel;
    static Button buttonRefresh;
    static Button buttonLiveCursor;
    /**
     * Folder holding downloaded chart images. onCreate assigns it only when the chart is not the
     * sample chart.
     */
    public static File dir;
    static String packageName = "";
    private static Button buttonBack;
    /**
     * The options-menu views and animations are static because expandMoreOptionView is static.
     */
    private static ScrollView scrollViewOptionsMenu;
    private static TextView textViewShowVessel;
    private static Button buttonSetOrigin;
    private static Button buttonClearOrigin;
    private static Button buttonMOB;
    private static Button buttonClearPoints;
    private static ImageView imageViewOptionsMenuButton;
    private static Button buttonZoomIn;
    private static Button buttonZoomOut;
    private static Animation animationOptionsMenuIn;
    private static Animation animationOptionsMenuOut;
    private static Animation animationOptionsMenuButtonScaleDown;
    private static Animation animationOptionsMenuButtonScaleUp;
    private LocationManager locationManager;
    private MyLocationListener locationListener;
    private Dialog dialogWaypoints;

    private static TextView textViewCursorLocation;
    private static TextView textViewTemperatureReadout;
    private static TextView textViewDistanceOrigin;
    private static TextView textViewOriginLocation;
    private static TextView textViewDistanceGoToWayPoint;

    private CustomDrawerLayout drawerLayoutMain;
    private static ArrayList<String> arrayListMenuItems;
    private static ListView listViewNavigationDrawer;
    private ArrayAdapterMenuItem menuListAdapter;
    /**
     * Defaults to -1 when the extra is missing; then neither parent-specific branch in
     * getIntentByPosition runs.
     */
    private int parentActivity = -1;
    /**
     * Blink timer for the Show Vessel text, null whenever no blink is running. setShowVesselText
     * creates one only while this is null, so at most one timer runs at a time.
     */
    private static Timer timer;
    /**
     * java.util.Timer cannot reschedule a TimerTask once it has been scheduled or cancelled. For
     * this reason showVessel makes a fresh instance each time tracking is switched on.
     */
    private static ShowVesselBlinkTimerTask showVesselBlinkTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which happens later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        staticInstance = this;

        // Phones are locked to portrait; tablets may rotate.
        if (!MainActivity.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        parentActivity = intent.getIntExtra(INTENT_EXTRA_PARENT_ACTIVITY, -1);
        packageName = this.getPackageName();

        Bitmap bitmap;

        if(!MainActivity.isSampleChart){
            // On Android 11 and newer the charts are read from the app's private files directory;
            // older versions use a folder under the public DCIM directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String appDataDirectoryPath = getAppDataDirectory(this);
                dir = new File(appDataDirectoryPath + "/TerrafinCharts");
            } else {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
            }

            bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath() + "/" + MainActivity.selectedChart.imageName);
        }
        else{
            // Resource names carry no extension, so the last four characters are cut off. For
            // example, "chart1.png" becomes "chart1", which assumes a dot followed by three
            // letters.
            String imageNameStr = MainActivity.selectedChart.imageName.substring(0, MainActivity.selectedChart.imageName.length() - 4);
            // look up the drawable resource by its name
            int resId = getResources().getIdentifier(imageNameStr, "drawable", getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
        }

        // the original image width & height
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Logs the chart's stored dimensions next to the decoded bitmap's dimensions so the two
        // can be compared.
        Log.i(TAG, "chart:: width: " + MainActivity.selectedChart.jsChartWidth + " height: " + MainActivity.selectedChart.jsChartHeight);
        Log.i(TAG, "bitmap :: width: " + bitmapWidth + " height: " + bitmapHeight);

        setContentView(R.layout.diagram_design_view_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run after setContentView, because it finds the drawer and its list by id.
        setLeftMenu();

        // Created once and reused by every showWayPointsList call; only its adapter and button
        // listeners are replaced each time.
        dialogWaypoints = new Dialog(this);
        dialogWaypoints.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWaypoints.setContentView(R.layout.dialog_show_waypoints_list);

        textViewCursorLocation = (TextView) findViewById(R.id.textViewDiagramDesignView5CursorLocation);
        textViewTemperatureReadout = (TextView) findViewById(R.id.textViewDiagramDesignView5TemperatureReadout);
        textViewDistanceOrigin = (TextView) findViewById(R.id.textViewDiagramDesignView5DistanceOrigin);
        textViewOriginLocation = (TextView) findViewById(R.id.textViewDiagramDesignView5OptionsMenuOriginLocation);
        textViewDistanceGoToWayPoint = (TextView) findViewById(R.id.textViewDiagramDesignView5DistanceGoToWaypoint);
        textViewShowVessel = (TextView) findViewById(R.id.textViewDiagramDesignView5OptionsMenuShowVessel);
        // The tag holds the blink phase, "1" for visible and "0" for hidden.
        // ShowVesselBlinkTimerTask flips it, and getShowVesselTextViewTag exposes it.
        textViewShowVessel.setTag("1");
        textViewDistanceGoToWayPoint.setText("");
        buttonBack = (Button) findViewById(R.id.buttonDiagramDesignView5Back);
        buttonRefresh = (Button) findViewById(R.id.buttonDiagramDesignView5Refresh);
        buttonMOB = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuMobButton);
        buttonClearPoints = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuClearPointsButton);
        buttonSetOrigin = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuSetOrigin);
        buttonClearOrigin = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuClearOrigin);
        // Only one of Set Origin and Clear Origin is visible at a time; setOrigin and clearOrigin
        // swap them.
        buttonClearOrigin.setVisibility(View.GONE);
        buttonShowVessel = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuShowVessel);
        buttonLiveCursor = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuLiveCursor);
        buttonMarkPoints = (Button) findViewById(R.id.buttonDiagramDesignView5OptionsMenuMarkPoints);
        // A blink task exists from the start only when the user's vesselTrackShow setting is 1.
        // Otherwise it stays null until showVessel creates one, and setShowVesselText skips
        // scheduling while it is null.
        if(MainActivity.user.vesselTrackShow == 1)
            showVesselBlinkTimerTask = new ShowVesselBlinkTimerTask();
        buttonZoomIn = (Button) findViewById(R.id.buttonDiagramDesignView5ZoomIn);
        buttonZoomOut = (Button) findViewById(R.id.buttonDiagramDesignView5ZoomOut);
        scrollViewOptionsMenu = (ScrollView) findViewById(R.id.scrollViewDiagramDesignView5OptionsMenu);
        imageViewOptionsMenuButton = (ImageView) findViewById(R.id.imageViewDiagramDesignView5MoreOptionsButton);

        photoView = (PhotoView) findViewById(R.id.photoView);

        photoView.setDrawingCacheEnabled(true);
        // Set the Drawable displayed
        Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        photoView.setImageDrawable(bitmapDrawable);
        // Forces software rendering for the chart view; drawing cache is enabled just above.
        photoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The attacher wraps photoView for gesture handling and is kept in a static field
        // alongside it.
        photoViewAttacher = new PhotoViewAttacher(photoView);

        // Back button pressed
        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagramDesignViewController.this.finish();
            }
        });

        // Refresh button pressed
        buttonRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // Options menu button
        imageViewOptionsMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the button's current tag. "1" means the menu is open, so the call
                // collapses it; any other value expands it.
                expandMoreOptionView((String) v.getTag());
            }
        });

        // MAKE ORIGIN button pressed
        buttonSetOrigin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonSetOrigin");
                setOrigin();
            }
        });

        // CLEAR ORIGIN button pressed
        buttonClearOrigin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonClearOrigin");
                clearOrigin();
            }
        });

        // MOB button pressed
        buttonMOB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonMOB");
                mob();
            }
        });

        // CLEAR POINTS button pressed
        buttonClearPoints.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonClearPoints");
                clearPoints();
            }
        });

        // SHOW VESSEL button pressed
        buttonShowVessel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonShowVessel");
                showVessel();
            }
        });

        // LIVE CURSOR button pressed
        buttonLiveCursor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonLiveCursor");
                liveCursor();
            }
        });

        // MARK POINTS button pressed
        buttonMarkPoints.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonMarkPoints");
                markPoints();
            }
        });

        buttonZoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonZoomIn");
                zoomIn();
            }
        });

        buttonZoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked on buttonZoomOut");
                zoomOut();
            }
        });

        // The animations load after the listeners are set, but no click can arrive until onCreate
        // returns, so they are ready before any handler uses them.
        animationOptionsMenuIn = AnimationUtils.loadAnimation(this, R.anim.options_menu_in);
        animationOptionsMenuOut = AnimationUtils.loadAnimation(this, R.anim.options_menu_out);
        animationOptionsMenuButtonScaleDown = AnimationUtils.loadAnimation(this, R.anim.options_menu_button_scale_down);
        animationOptionsMenuButtonScaleUp = AnimationUtils.loadAnimation(this, R.anim.options_menu_button_scale_up);

        photoView.invalidate();
    }



    /**
     * Returns the absolute path of the app's internal files directory, used as the chart folder
     * root on Android 11 and newer.
     */
    private String getAppDataDirectory(Context context) {
        String appDataDirectoryPath = context.getFilesDir().getAbsolutePath();
        return appDataDirectoryPath;
    }

    @Override
    public void onDestroy() {
        // The timer is static; cancelling it stops the blink task from touching views of the
        // destroyed activity.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        // Vessel tracking ends with the screen, so no GPS fix reaches this destroyed activity.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        // Clears PhotoView's static origin, vessel, line and mark state so the next chart opened
        // does not inherit this chart's overlays.
        PhotoView.originNode = null;
        PhotoView.originLocation = null;
        PhotoView.vesselNode = null;
        PhotoView.vesselLocation = null;
        PhotoView.lineNode = null;
        PhotoView.markNode = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the options menu when its tag is "1", then the drawer if open, and
        // only then leaves the screen. Unlike expandMoreOptionView, this path swaps the icon at
        // once, without the scale animation.
        if (imageViewOptionsMenuButton != null && ((String) imageViewOptionsMenuButton.getTag()).equals("1")) {
            imageViewOptionsMenuButton.setTag("0");
            scrollViewOptionsMenu.startAnimation(animationOptionsMenuOut);

            imageViewOptionsMenuButton.setImageResource(R.drawable.more_options_in);
            // photoView is brought in front only after the slide-out finishes, so the menu stays
            // visible while it animates away.
            Handler postDelayedHandler = new Handler();
            postDelayedHandler.postDelayed(new Runnable() {

                public void run() {
                    Log.i(TAG, "animationOptionsMenuOut postDelayedHandler run");
                    photoView.bringToFront();
                }

            }, animationOptionsMenuOut.getDuration());
        } else if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Menu key toggles the navigation drawer, and returning true consumes the
        // key.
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

    /**
     * Expand or collapse the more options view
     *
     * @param tag
     */
    private static void expandMoreOptionView(String tag) {
        Log.i(TAG, "expandMoreOptionView :: tag: " + tag);
        if (tag.equals("1")) {
            imageViewOptionsMenuButton.setTag("0");
            scrollViewOptionsMenu.startAnimation(animationOptionsMenuOut);

            Handler postDelayedHandler = new Handler();
            postDelayedHandler.postDelayed(new Runnable() {

                public void run() {
                    Log.i(TAG, "animationOptionsMenuOut postDelayedHandler run");
                    photoView.bringToFront();
                }

            }, animationOptionsMenuOut.getDuration());

            imageViewOptionsMenuButton.startAnimation(animationOptionsMenuButtonScaleDown);

            postDelayedHandler = new Handler();
            postDelayedHandler.postDelayed(new Runnable() {

                public void run() {
                    Log.i(TAG, "animationOptionsMenuButtonScaleDown postDelayedHandler run");
                    imageViewOptionsMenuButton.clearAnimation();
                    imageViewOptionsMenuButton.setImageResource(R.drawable.more_options_in);
                    imageViewOptionsMenuButton.setAnimation(animationOptionsMenuButtonScaleUp);
                    imageViewOptionsMenuButton.startAnimation(animationOptionsMenuButtonScaleUp);
                }
            }, animationOptionsMenuButtonScaleDown.getDuration());
        } else {
            imageViewOptionsMenuButton.setTag("1");
            scrollViewOptionsMenu.bringToFront();
            scrollViewOptionsMenu.setVisibility(View.VISIBLE);
            scrollViewOptionsMenu.startAnimation(animationOptionsMenuIn);

            imageViewOptionsMenuButton.startAnimation(animationOptionsMenuButtonScaleDown);

            Handler postDelayedHandler = new Handler();
            postDelayedHandler.postDelayed(new Runnable() {

                public void run() {
                    Log.i(TAG, "animationOptionsMenuButtonScaleDown postDelayedHandler run");
                    imageViewOptionsMenuButton.clearAnimation();
                    imageViewOptionsMenuButton.setImageResource(R.drawable.more_options_out);
                    imageViewOptionsMenuButton.setAnimation(animationOptionsMenuButtonScaleUp);
                    imageViewOptionsMenuButton.startAnimation(animationOptionsMenuButtonScaleUp);
                }
            }, animationOptionsMenuButtonScaleDown.getDuration());
        }
    }

    /**
     * Builds the four-row navigation drawer. Tapping a row hands its position to
     * getIntentByPosition, which maps positions through MainActivity's LEFT_MENU_* constants, so
     * the order of these adds decides which screen each row opens.
     */
    private void setLeftMenu() {
        drawerLayoutMain = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        // set up the drawer's list view with items and click listener

        arrayListMenuItems = new ArrayList<>();

        arrayListMenuItems.add(getString(R.string.stored_charts));
        arrayListMenuItems.add(getString(R.string.browse_charts));
        arrayListMenuItems.add(getString(R.string.settings));
        arrayListMenuItems.add(getString(R.string.help));

        menuListAdapter = new ArrayAdapterMenuItem(this, R.layout.navigation_drawer_list_item, arrayListMenuItems);

        listViewNavigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
        // The drawer list is wired only when the layout contains it.
        if (listViewNavigationDrawer != null) {
            listViewNavigationDrawer.setAdapter(menuListAdapter);
            listViewNavigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
                    // A null intent means getIntentByPosition has already finished this activity
                    // to return to a live parent, so nothing new is started.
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
     * Records the chosen position in MainActivity.LeftMenuPosition and decides how to leave the
     * current stack. If the target is the screen this chart was opened from and that instance is
     * still alive, it finishes this activity and returns null, which reveals the parent. Otherwise
     * it finishes the live parent and returns an intent for the target. For example, with
     * parentActivity 0 and Browse Charts chosen, StoredCharts_Main is finished and
     * BrowseCharts_Main is started. An unknown position returns null.
     */
    private Intent getIntentByPosition(int position) {
        MainActivity.LeftMenuPosition = position;
        Intent intent = null;
        switch (position) {
            case MainActivity.LEFT_MENU_STORED_CHARTS:
                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        finish();
                        return null;
                    }
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main.staticInstance != null)
                        BrowseCharts_Main.staticInstance.finish();
                }
                intent = new Intent(this, StoredCharts_Main.class);
                break;
            case MainActivity.LEFT_MENU_BROWSE_CHARTS:
                if (parentActivity == 1) {
                    if (BrowseCharts_Main.staticInstance != null) {
                        finish();
                        return null;
                    }
                } else if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null)
                        StoredCharts_Main.staticInstance.finish();
                }
                intent = new Intent(this, BrowseCharts_Main.class);
                break;
            // Settings and Help always start a new activity; the parent list screen is finished
            // first.
            case MainActivity.LEFT_MENU_SETTINGS:
                intent = new Intent(this, Settings_Main.class);
                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null) {
                        StoredCharts_Main.staticInstance.finish();
                    }
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main.staticInstance != null) {
                        BrowseCharts_Main.staticInstance.finish();
                    }
                }
                break;
            case MainActivity.LEFT_MENU_HELP:
                intent = new Intent(this, HelpActivity.class);

                if (parentActivity == 0) {
                    if (StoredCharts_Main.staticInstance != null)
                        StoredCharts_Main.staticInstance.finish();
                } else if (parentActivity == 1) {
                    if (BrowseCharts_Main.staticInstance != null)
                        BrowseCharts_Main.staticInstance.finish();
                }
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Hides the soft keyboard before toggling the drawer, so the keyboard does not stay over the
     * list.
     */
    public void showHideDrawer(View rootView) {
        MainActivity.hideKeyboard(rootView);
        if (drawerLayoutMain.isDrawerOpen(listViewNavigationDrawer)) {
            drawerLayoutMain.closeDrawer(listViewNavigationDrawer);
        } else {
            drawerLayoutMain.openDrawer(listViewNavigationDrawer);
        }
    }

    /**
     * Only arms origin mode and turns the cursor on; no origin node is created here. When an
     * origin location is reported through setOriginLocationText, the cursor goes back to the state
     * saved by the live-cursor toggle.
     */
    void setOrigin() {
        expandMoreOptionView("1");
        photoView.isOriginEnabled = true;
        buttonSetOrigin.setVisibility(View.GONE);
        buttonClearOrigin.setVisibility(View.VISIBLE);
        photoView.isCursorOn = true;
    }

    /**
     * Leaves origin mode, forgets the origin in memory and deletes it from the database for the
     * selected chart. The cursor returns to its saved baseline.
     */
    void clearOrigin() {
        photoView.isOriginEnabled = false;
        buttonSetOrigin.setVisibility(View.VISIBLE);
        buttonClearOrigin.setVisibility(View.GONE);
        PhotoView.originNode = null;
        PhotoView.originLocation = null;
        photoView.isCursorOn = photoView.isCursorOnInitalState;

        // The origin distance readout is left alone while a vessel location is known.
        if (PhotoView.vesselLocation == null) {
            textViewDistanceOrigin.setText("");
        }
        textViewOriginLocation.setText("");

        photoView.invalidate();

        // The go-to line is dropped only when there is no vessel either. With neither origin nor
        // vessel there is no start point, which the go-to listener in the waypoint list also
        // requires.
        if (PhotoView.vesselNode == null) {
            textViewDistanceGoToWayPoint.setText("");
            PhotoView.lineNode = null;
        }
        MainActivity.dbHelper.deleteOriginFromChartData(MainActivity.selectedChart);
    }

    /**
     * Collapses the menu and asks for confirmation before adding the current position to the
     * points list. OK hands off to photoView.setLocationManager; if that needs a permission, the
     * result returns under PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION.
     */
    private void mob() {
        expandMoreOptionView("1");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_simple);

        final TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewAlertDialogTitle);
        final TextView textViewMessage = (TextView) dialog.findViewById(R.id.textViewAlertDialogMessage);
        final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonAlertDialogCancel);
        final Button buttonOk = (Button) dialog.findViewById(R.id.buttonAlertDialogOk);

        textViewTitle.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.VISIBLE);

        textViewMessage.setText(getString(R.string.add_current_position_to_points_list));

        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                photoView.setLocationManager(PhotoView.mContext);
            }
        });
        dialog.show();

        // Hides the keyboard 250 ms after show(), once the dialog window is attached.
        Handler postDelayedHandler = new Handler();
        postDelayedHandler.postDelayed(new Runnable() {

            public void run() {
                MainActivity.hideKeyboard(textViewMessage);
            }

        }, 250);
    }

    /**
     * After confirmation, removes every waypoint for this chart. It clears both distance readouts,
     * the go-to line and the in-memory nodesList, deletes the chart's stored data keyed by image
     * name, and then redraws.
     */
    private void clearPoints() {
        expandMoreOptionView("1");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_simple);

        final TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDeleteDialog);
        final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDeleteDialogCancel);
        final Button buttonDelete = (Button) dialog.findViewById(R.id.buttonDeleteDialogDelete);

        textViewDialog.setText(getString(R.string.do_you_want_to_delete_all_waypoints_from_chart));

        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonDelete.setOnClickListener(new OnClickListener() {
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

    /**
     * The button tag holds the toggle state, "UNCHECKED" or "CHECKED". Switching on creates a
     * fresh blink task, shows the finding-location text (color index 3) and starts location
     * updates. Switching off stops updates, forgets the vessel, cancels the timer and restores the
     * text (color index 0). The go-to line survives only while an origin exists, and its distance
     * is then recomputed from the origin.
     */
    private void showVessel() {
        if (buttonShowVessel.getTag().toString().equals("UNCHECKED")) {
            buttonShowVessel.setTag("CHECKED");
            buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
            buttonRefresh.setVisibility(View.VISIBLE);

            showVesselBlinkTimerTask = new ShowVesselBlinkTimerTask();

            setShowVesselText(getString(R.string.finding_location), 3);
            setLocationManager(this);
            expandMoreOptionView("1");
        } else {
            buttonShowVessel.setTag("UNCHECKED");
            buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_off);
            buttonRefresh.setVisibility(View.INVISIBLE);

            // The cursor readout is kept while a mark node is shown, since it still describes that
            // mark.
            if (PhotoView.markNode == null) {
                setCursorLocationText("");
            }
            setDistanceOriginText("", 0.0f);

            // If tracking never started, locationManager is still null and only the button and
            // readouts are reset.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                PhotoView.vesselLocation = null;
                PhotoView.vesselNode = null;
                if (timer != null){
                    timer.cancel();
                    timer = null;
                }

                if (PhotoView.originLocation == null || PhotoView.originNode == null) {
                    PhotoView.lineNode = null;
                    textViewDistanceGoToWayPoint.setText("");
                }

                photoView.invalidate();
                setShowVesselText(getString(R.string.show_vessel), 0);
                if (PhotoView.lineNode != null) {
                    photoView.calculateGoToDistance(PhotoView.lineNode);
                }
            }
        }
    }

    /**
     * Turning the live cursor off also turns Mark Points off, because marking turns the cursor on
     * in markPoints.
     */
    private void liveCursor() {
        if (buttonLiveCursor.getTag().toString().equals("UNCHECKED")) {
            buttonLiveCursor.setTag("CHECKED");
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_on);
            photoView.isCursorOn = true;
        } else {
            buttonLiveCursor.setTag("UNCHECKED");
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_off);
            buttonMarkPoints.setTag("UNCHECKED");
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_off);
            photoView.isCursorOn = false;
        }

        // Saves the state as the baseline that clearOrigin, setOriginLocationText and markPoints
        // restore the cursor to.
        photoView.isCursorOnInitalState = photoView.isCursorOn;
    }

    /**
     * Turning marking on also checks Live Cursor and forces the cursor on, without changing the
     * saved baseline. Turning it off puts the cursor back to that baseline. Both paths collapse
     * the options menu.
     */
    private void markPoints() {
        String tag = buttonMarkPoints.getTag().toString();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (tag.equals("UNCHECKED")) {
            buttonMarkPoints.setTag("CHECKED");
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_on);
            buttonLiveCursor.setTag("CHECKED");
            buttonLiveCursor.setBackgroundResource(R.drawable.toggle_button_on);
            photoView.isCursorOn = true;

            expandMoreOptionView("1");
        } else {
            buttonMarkPoints.setTag("UNCHECKED");
            buttonMarkPoints.setBackgroundResource(R.drawable.toggle_button_off);
            photoView.isCursorOn = photoView.isCursorOnInitalState;

            expandMoreOptionView("1");
        }

    }

    private void zoomIn() {
        photoView.zoomIn();
    }

    private void zoomOut() {
        photoView.zoomOut();
    }

    /**
     * Re-runs the permission check and location registration, which also re-checks for a last
     * known GPS fix.
     */
    private void refresh() {
        setLocationManager(this);
    }

    /**
     * These static accessors use text views assigned in onCreate, so they only work after an
     * instance has been created.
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
        // Reporting an origin location ends origin placement by restoring the cursor to its saved
        // baseline.
        photoView.isCursorOn = photoView.isCursorOnInitalState;
    }

    public static String getOriginLocationText() {
        return textViewOriginLocation.getText().toString();
    }

    public static void setDistanceOriginText(String text, float distance) {
        Log.i(TAG, "setDistanceOriginText :: distance: " + distance + " value: " + text);
        // A distance of exactly 0.0f clears the readout whatever the text. For example, 0.0f shows
        // "" and 12.5f shows the given text.
        if (distance == 0.0f) {
            textViewDistanceOrigin.setText("");
        } else {
            textViewDistanceOrigin.setText(text);
        }
    }

    public static void setDistanceGoToWayPointText(String text) {
        Log.i(TAG, "setDistanceGoToWayPointText :: value: " + text);
        textViewDistanceGoToWayPoint.setText(text);
    }

    public static String getDistanceGotoWayPointText() {
        Log.i(TAG, "getDistanceGoToWayPointText");
        return textViewDistanceGoToWayPoint.getText().toString();
    }

    /*
        change the text and its color and the state of the Show Vessel button
     */
    public static void setShowVesselText(String text, int colorIndex) {
        textViewShowVessel.setText(text);
        try {
            if (colorIndex == 1) {
                textViewShowVessel.setTag("1");
                textViewShowVessel.setTextColor(Color.GREEN);
                buttonRefresh.setVisibility(View.VISIBLE);

                buttonShowVessel.setTag("CHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
                if (timer == null) {
                    // A daemon timer, so its thread does not keep the process alive.
                    timer = new Timer("alertTimer", true);
                    if (showVesselBlinkTimerTask != null)
                        timer.schedule(showVesselBlinkTimerTask, 300, 1200);
                }

            } else if (colorIndex == 2) {
                textViewShowVessel.setTextColor(Color.RED);
                if (timer == null) {
                    timer = new Timer("alertTimer", true);
                    if (showVesselBlinkTimerTask != null)
                        timer.schedule(showVesselBlinkTimerTask, 300, 900);

                }
            } else if (colorIndex == 3) {
                textViewShowVessel.setTextColor(Color.BLACK);
                textViewShowVessel.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.INVISIBLE);
                buttonShowVessel.setTag("CHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_on);
            } else {
                textViewShowVessel.setTextColor(Color.BLACK);
                textViewShowVessel.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.INVISIBLE);
                buttonShowVessel.setTag("UNCHECKED");
                buttonShowVessel.setBackgroundResource(R.drawable.toggle_button_off);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    if (showVesselBlinkTimerTask != null)
                        showVesselBlinkTimerTask.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the blink phase, "1" when the text is visible and "0" when hidden.
     */
    public static String getShowVesselTextViewTag() {
        return (String) textViewShowVessel.getTag();
    }

    /**
     * Shows a dialog with the list of all the user's way points.
     */
    public static void showWayPointsListStatic() {
        staticInstance.showWayPointsList();
    }

    /**
     * Each call binds a new adapter over PhotoView.nodesList and replaces the button listeners on
     * the reused dialog. Delete All asks in a second dialog, clears the same state as clearPoints,
     * and notifies the adapter so the open list empties at once.
     */
    private void showWayPointsList() {
        ListView listViewWayPoints = (ListView) dialogWaypoints.findViewById(R.id.listViewDialogShowWaypointsList);
        final WayPointListAdapter wayPointListAdapter = new WayPointListAdapter(getLayoutInflater());
        listViewWayPoints.setAdapter(wayPointListAdapter);

        final Button buttonDelete = (Button) dialogWaypoints.findViewById(R.id.buttonDialogShowWaypointsListDeleteAll);
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialogConfirm = new Dialog(DiagramDesignViewController.this);
                dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogConfirm.setContentView(R.layout.dialog_delete_simple);

                final TextView textViewDialog = (TextView) dialogConfirm.findViewById(R.id.textViewDeleteDialog);
                final Button buttonCancel = (Button) dialogConfirm.findViewById(R.id.buttonDeleteDialogCancel);
                final Button buttonDelete = (Button) dialogConfirm.findViewById(R.id.buttonDeleteDialogDelete);

                textViewDialog.setText(getString(R.string.do_you_want_to_delete_all_waypoints_from_chart));

                buttonCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogConfirm.dismiss();
                    }
                });

                buttonDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textViewDistanceOrigin.setText("");
                        textViewDistanceGoToWayPoint.setText("");
                        PhotoView.lineNode = null;
                        PhotoView.nodesList.clear();
                        MainActivity.dbHelper.deleteOfflineChartData(MainActivity.selectedChart.imageName);

                        photoView.invalidate();
                        wayPointListAdapter.notifyDataSetChanged();
                        dialogConfirm.dismiss();
                    }
                });

                dialogConfirm.show();
            }
        });

        Button buttonClose = (Button) dialogWaypoints.findViewById(R.id.buttonDialogShowWaypointsListClose);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWaypoints.dismiss();
            }
        });

        dialogWaypoints.show();
    }

    /**
     * Returns true only when the permission is already held; before API 23 permissions are granted
     * at install time. Otherwise it requests the permission, first showing the message in a dialog
     * when the system asks for a rationale, and returns false. The answer arrives later in
     * onRequestPermissionsResult, which re-enters the caller on success.
     */
    public boolean hasPermission(final String permission, String message, final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (this.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            this.requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocationManager(this);
            } else {
                Toast.makeText(this, "ACCESS_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PhotoView.REQUEST_CODE_MOB_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoView.setLocationManager(this);
            } else {
                Toast.makeText(this, "ACCESS_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs fine and then coarse location permission. If either is missing, the method stops and
     * the permission callback calls it again. The manager and listener are created once and
     * reused, so removeUpdates in showVessel and onDestroy targets the same listener. Updates come
     * from GPS only, at least 1000 ms apart, with the user's distanceFilter as the minimum
     * distance in metres.
     */
    private void setLocationManager(Context context) {
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, "Terrafin needs permission for location tracking.", REQUEST_CODE_LOCATION_PERMISSION)) {   // ACCESS_FINE_LOCATION permission is granted
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "Terrafin needs permission for location tracking.", REQUEST_CODE_LOCATION_PERMISSION)) {   // ACCESS_COARSE_LOCATION permission is granted
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }

                if (locationListener == null) {
                    locationListener = new MyLocationListener();
                }

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, MainActivity.user.distanceFilter, locationListener);

                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // With GPS off, the user is alerted and the Show Vessel controls are reset to the
                // off state.
                if (!isGpsEnabled) {
                    MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.gps_disabled_go_to_settings_and_enable), DiagramDesignViewController.this);
                    setShowVesselText(getString(R.string.show_vessel), 0);
                } else {
                    // The last known fix is used only as a null check. The vessel is drawn when
                    // MyLocationListener receives a fix.
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        Log.i(TAG, "setLocationManager :: getLastKnownLocation returned null");
                        Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
                        buttonRefresh.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /*
        location listener - is notifed every time there is a change in position,
        based on the following parameters: locationManager.requestLocationUpdates
        @param minTime   minimum time interval between location updates, in milliseconds
        @param minDistance  minimum distance between location updates, in meters
     */
    private class MyLocationListener implements LocationListener {

        /**
         * Each fix is cut to three decimal places before drawing. Because (int) truncates toward
         * zero, 37.12389 becomes 37123 and then 37.123, and -122.4567 becomes -122456 and then
         * -122.456.
         */
        @Override
        public void onLocationChanged(Location newLocation) {
            // Called when a new location is found by the GPS provider.
            if (newLocation != null) {

                double lat = newLocation.getLatitude();
                double lon = newLocation.getLongitude();
                Log.i(TAG, "onLocationChanged :: newLocation :: Latitude: " + lat + " Longitude: " + lon);
                // multiply by 1000, truncate, then divide by 1000 to keep only 3 decimal places
                lat = (int) (lat * 1000.0);
                lon = (int) (lon * 1000.0);

                lat = lat / 1000.0;
                lon = lon / 1000.0;

                photoView.drawVesselAndPath(lat, lon);
            } else {
                Log.i(TAG, "onLocationChanged returned null location");
            }
        }

        /**
         * Provider and status changes are ignored; only position fixes are used.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Adapter for showing list of way points
     */
    private class WayPointListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public WayPointListAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return PhotoView.nodesList.size();
        }

        @Override
        public Object getItem(int position) {
            return PhotoView.nodesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused as is; a new one is inflated only when none is passed in.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.row_waypoints_list, null);
            }

            Node node = PhotoView.nodesList.get(position);
            // Node ids start at 0, so the displayed index adds 1; id 0 shows as 1.
            int index = node.getNodeId() + 1;
            String location = node.getLatitudeLongitudeString();
            String note = node.getLabelString();
            String temp = node.getTemperatureString();

            TextView textViewIndex = (TextView) rowView.findViewById(R.id.textViewWaypointsListIndex);
            TextView textViewLocation = (TextView) rowView.findViewById(R.id.textViewWaypointsListLocation);
            TextView textViewNote = (TextView) rowView.findViewById(R.id.textViewWaypointsListNote);
            TextView textViewTemp = (TextView) rowView.findViewById(R.id.textViewWaypointsListTemperature);
            ImageView imageViewOpenWaypoint = (ImageView) rowView.findViewById(R.id.imageViewWaypointsListOpenWaypoint);
            ImageView imageViewGoToWaypoint = (ImageView) rowView.findViewById(R.id.imageViewWaypointsListGotoWaypoint);

            // Multi-line coordinates are joined with " / " so they fit on one row.
            if (location.contains("\n")) {
                Log.i(TAG, "location contains 1");
                location = location.replace("\n", " / ");
            }

            // A null temperature, or one shorter than three characters, shows "N/A"; for example,
            // "5" becomes "N/A".
            if (temp == null || temp.length() < 3) {
                temp = "N/A";
            }
            textViewIndex.setText("" + index);
            textViewNote.setText(note);
            textViewLocation.setText(location);
            textViewTemp.setText(temp);

            // The node is stored in each icon's tag, so the two shared listeners can tell which
            // row was tapped.
            imageViewOpenWaypoint.setTag(node);
            imageViewOpenWaypoint.setOnClickListener(openWaypointListener);
            imageViewGoToWaypoint.setTag(node);
            imageViewGoToWaypoint.setOnClickListener(gotoWapointListener);


            rowView.setTag(node);

            return rowView;
        }

        /**
         * Drawing a go-to line needs a start point, either an origin node or a known vessel
         * location; without one the user is told to set an origin.
         */
        OnClickListener gotoWapointListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Node node = (Node) v.getTag();
                Log.i(TAG, "gotoWapointListener :: nodeId: " + node.getNodeId());
                if (PhotoView.originNode == null && PhotoView.vesselLocation == null) {
                    MainActivity.showAlertMessage("", getString(R.string.set_origin_to_calculate_goto_distance), DiagramDesignViewController.this);
                } else {
                    photoView.drawLineForSelectedNode(node);
                }

            }
        };

        /**
         * Opens PhotoView's dialog for the tapped existing waypoint.
         */
        OnClickListener openWaypointListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Node node = (Node) v.getTag();
                Log.i(TAG, "openWaypointListener :: nodeId: " + node.getNodeId());
                photoView.showExistingNodeDialog(node);
            }
        };

    }


    /*
        Toggles the visibility of the Show Vessel text so that it blinks.
     */
    private class ShowVesselBlinkTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((String) textViewShowVessel.getTag()).equals("1")) {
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
}
