/*
 * Main launcher activity that sets up shared state for the rest of the app and then hands off to
 * another screen. onCreate opens the user database, measures the display to classify the device as
 * phone or tablet, loads the stored user settings, and after a 100 ms timer starts either the
 * startup tutorial or the stored-charts screen. Many fields are public statics read and written by
 * other activities, so their values outlive any single screen. onResume repeatedly checks the
 * static backPressed flag to close the database and finish. Static helpers cover dialogs, unit
 * conversion, menu navigation and a device identifier.
 */
package sat.terrafin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

import sat.terrafin.browsecharts.BrowseCharts_Main;
import sat.terrafin.browsecharts.BrowseCharts_Main_Tablet;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.UserSetting;
import sat.terrafin.db.UserDatabaseHelper;
import sat.terrafin.settings.Settings_Main;
import sat.terrafin.storedcharts.StoredCharts_Main;

public class MainActivity extends Activity {
	
	private static final String TAG = "MainActivity";
	/**
	 * Application context rather than the activity, set once in onCreate so static helpers such as
	 * loadUser can read preferences.
	 */
	public static Context context;
	public static final boolean isSendingLog=true;
	public static int backPressed; 
	int backCount=0;
	/**
	 * Shared database helper; onCreate opens it only when null, and finishApp closes it and sets
	 * it back to null so the next onCreate reopens it.
	 */
	public static UserDatabaseHelper dbHelper; 
	/**
	 * Current user settings, replaced by a new object each time loadUser reads a row.
	 */
	public static UserSetting user ;
	public static boolean isUserAuthenticated;
	public static InputMethodManager imm;
	public static DisplayMetrics displayMetrics;
	/**
	 * Pixel sizes taken from the default display in onCreate; the wheel picker size comes from a
	 * dimension resource and is capped at 24.
	 */
	public static int screenHeight, screenWidth, wheelPickerTextSize;
	/**
	 * Bucketed diagonal size in inches: 5 for phones, 7 or 10 for tablets, decided in onCreate.
	 */
	public static double screenSize = 10;
	public static Chart selectedChart;
	public static final String PREFS_IS_TEMPERATURE_CELSIUS ="prefs_is_temperature_celsius";
	
	
	public static boolean isOnChartView=false;
	public static boolean isSampleChart=false;
	
	Intent intent;
	
	LinearLayout linearLayoutMainScreen;
	
	/**
	 * Indices of the side menu entries, used by getIntentByPosition and stored in
	 * LeftMenuPosition.
	 */
	public static final int LEFT_MENU_STORED_CHARTS=0;
	public static final int LEFT_MENU_BROWSE_CHARTS=1;
	public static final int LEFT_MENU_SETTINGS=2;
	public static final int LEFT_MENU_HELP=3;
	public static int LeftMenuPosition;
	public static boolean isTablet= false;
	public static int lastSelectedTabIndex=-1; 
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        setContentView(R.layout.main);
        
        setTitle(getString(R.string.app_name));
        
        context=getApplicationContext();
        
        
        // getDimension returns pixels already scaled for the device density, so the 24 cap below
        // is in pixels.
        wheelPickerTextSize=(int) getResources().getDimension(R.dimen.text_size_wheel_picker);
        
        Log.i(TAG, "wheelPickerTextSize: "+wheelPickerTextSize);
        
        // cap the wheel picker text size
        if(wheelPickerTextSize>24){
        	wheelPickerTextSize=24;
        	Log.i(TAG, "wheelPickerTextSize: "+wheelPickerTextSize);
        }
        
        
        backPressed=0;
        
        //open DB 
        if (dbHelper == null) {
			dbHelper = new UserDatabaseHelper(context);
			dbHelper.openDataBase();
		}
        
        
        linearLayoutMainScreen = (LinearLayout) findViewById(R.id.linearlayoutMainScreen);
        

        
        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        float leftMenuWidth=getResources().getDimension(R.dimen.left_menu_width);

        Log.i(TAG, "leftMenuWidth: "+leftMenuWidth);
     
        screenHeight=displayMetrics.heightPixels;
        
        screenWidth=displayMetrics.widthPixels;
                      
        float xdpi=displayMetrics.xdpi;
        float ydpi=displayMetrics.ydpi;
        
        Log.i(TAG, "screenWidth: "+screenWidth+", screenHeight: "+screenHeight);
        
        Log.i(TAG, "xdpi: "+xdpi+", ydpi: "+ydpi);
        
                
        // Diagonal in inches from pixel counts and physical dpi. Example: 1080x1920 at 480 dpi
        // gives 2.25² + 4² = 21.06, square root 4.59, so the device counts as a phone with
        // screenSize 5.
        double x = Math.pow(screenWidth/xdpi, 2);
        double y = Math.pow(screenHeight/ydpi, 2);
        double screenInches = Math.sqrt(x+y);
        
        Log.i(TAG, "x "+x+", y "+y);
        
        Log.i(TAG, "Screen inches: " + screenInches);
        
        // Above 6.5 inches is a tablet; below 9 it is bucketed as 7, otherwise as 10. Only phones
        // are locked to portrait.
        if(screenInches > 6.50 )  { 
        	isTablet=true;
        	
        	if(screenInches < 9)
            	screenSize=7;
            else
            	screenSize=10;
        }
        else {
        	isTablet=false;  
        	screenSize=5;
                	
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(!isTablet){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
     
        // Must run after dbHelper is opened, since loadUser queries it, and before the
        // showStartupDialog check that reads user.
        loadUser();    
                     
        
        // showStartupDialog equal to 0 means the tutorial is still wanted; StartupScreen writes 1
        // when its checkbox is ticked.
        if(user.showStartupDialog==0){	        	
        	
        	intent = new Intent(this, sat.terrafin.StartupScreen.class);
        	
        	// The 100 ms timer delays the next activity until after onCreate has finished and the
        	// splash layout is set.
        	new CountDownTimer(100, 100) {
     		   public void onTick(long millisUntilFinished) {

     		   }

     		   public void onFinish() {     	
     			   
     			  startActivity(intent);	
     			  
     			  overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
     		   }

     		}.start();
        }
        else {        				
        	
        	intent = new Intent(this, sat.terrafin.storedcharts.StoredCharts_Main.class);
        	
        	new CountDownTimer(100, 100) {
      		   public void onTick(long millisUntilFinished) {

      		   }

      		   public void onFinish() {
      			 
      			   LeftMenuPosition=LEFT_MENU_STORED_CHARTS;     
        			startActivity(intent);  
      		   }

      		}.start();
        	
        	 
        }
        
        // Starts fetching the chart category list with the variant that matches the layout chosen
        // by isTablet.
        if(isTablet)
	        BrowseCharts_Main_Tablet.getCategoryListFromWeb(this);
	    else 
	        BrowseCharts_Main.getCategoryListFromWeb(this);
       
        
        
    }
    
    @Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");	
		
		
		// The splash background is picked on every resume, so it follows the current orientation.
		if(isPortrait())
			linearLayoutMainScreen.setBackgroundResource(R.drawable.splash_screen);		
		else
			linearLayoutMainScreen.setBackgroundResource(R.drawable.splash_screen_landscape);
		
		
		Handler handler = new Handler();
		

		// Every resume schedules a check 500 ms later; finishApp does nothing unless backPressed
		// is 1.
		handler.postDelayed(new Runnable() {
			public void run() {

				finishApp();
			}
		}, 500);
				
	}
    
    public void finishApp() {

		// Acts only when backPressed equals 1; onCreate resets it to 0. The database is closed and
		// nulled first, then finish runs 500 ms later.
		if (backPressed == 1) {
			Log.i(TAG, "finishApp");

			if (dbHelper != null) {
				dbHelper.close();

				dbHelper = null;
			}

			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {

					finish();

				}
			}, 500);

		}
	}
    /**
     * Reads every settings row; if there are several, the last row wins. The authenticated flag is
     * only ever set to true here, never cleared. The temperature unit is read from default shared
     * preferences and is false when unset.
     */
    public static void loadUser(){
              
		Cursor c = dbHelper.getUserSettings();
        
        
        if (c != null) {	        	
        	c.moveToFirst();
        	
        	while (c.isAfterLast() == false) {   
                user = new UserSetting();

                user.userName = c.getString(c.getColumnIndex("userName"));
                user.userPassword = c.getString(c.getColumnIndex("userPassword"));
                user.distanceFilter = c.getInt(c.getColumnIndex("distanceFilter"));
                user.timeFilter = c.getInt(c.getColumnIndex("timeFilter"));
                user.routePointShow = c.getInt(c.getColumnIndex("routePointShow"));
                user.vesselTrackShow = c.getInt(c.getColumnIndex("vesselTrackShow"));
                user.remember = c.getInt(c.getColumnIndex("remember"));
                user.showTemp=c.getInt(c.getColumnIndex("showTemp"));
                user.showStartupDialog=c.getInt(c.getColumnIndex("showStartupDialog"));
                
                c.moveToNext();
        
        	}
        	c.close();
        	
        }
        
        
        // Authentication requires remember to be positive and both name and password longer than
        // one character.
        if(user.remember>0 && user.userName.length()>1 && user.userPassword.length()>1){
        	isUserAuthenticated= true;
        	
        }
        
        
        //second check Settings 
        
        
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
        
        user.isTemperatureCelsius= sp.getBoolean(PREFS_IS_TEMPERATURE_CELSIUS, false);
        
        
 	}
    
    /**
     * Writes the current user and then reloads it, so user is replaced by a fresh object read back
     * from the database.
     */
    public static void updateUser(){
    	
    	dbHelper.updateUserSetting(user);
    	loadUser();
	}
    
    /**
     * Returns false only when the server reply contains "bad password"; any other text, including
     * an empty string, counts as success.
     */
    public static boolean isUserAccountAuthicated(String str){
		Log.i(TAG, "Login result: "+str);
		boolean isUserOk=true;
    	if(str.contains("bad password")){
    		isUserOk=false;
    	}
    	return isUserOk;
    }
    
    /**
     * Shows a dialog with a single OK button. An empty title or message hides that text view
     * instead of showing blank space.
     */
    public static void showAlertMessage(String title, String message, Context context){
    	
    	final Dialog dialog= new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alert_simple);		
		
		TextView textViewAlertDialogTitle = (TextView) dialog.findViewById(R.id.textViewAlertDialogTitle);
		TextView textViewAlertDialogMessage = (TextView) dialog.findViewById(R.id.textViewAlertDialogMessage);
		Button buttonAlertDialogOk = (Button) dialog.findViewById(R.id.buttonAlertDialogOk);
	       
		if(title.length()<1)
			textViewAlertDialogTitle.setVisibility(View.GONE);
		else 
			textViewAlertDialogTitle.setText(title);
   
		if(message.length()<1){
			textViewAlertDialogMessage.setVisibility(View.GONE);
		}
		else 
			textViewAlertDialogMessage.setText(message);
   
   
		buttonAlertDialogOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				 
			}
		});
		dialog.show();
		
    }
    
    /**
     * Divides by the ratio of the density bucket to the measured x dpi. Example: densityDpi 320
     * and xdpi 320.0 give a ratio of 1.0, so pixels and dp are equal. This needs displayMetrics,
     * which is set in onCreate.
     */
    public static double convertPixelsToDp(double px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / MainActivity.displayMetrics.xdpi);
    }
    
    /**
     * Inverse of convertPixelsToDp, multiplying by the same ratio.
     */
    public static double convertDpToPixel(double dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / MainActivity.displayMetrics.xdpi);
    }
    
    
    public boolean isOnline(){
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        if (net!=null && net.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
       
    /**
     * Uses the InputMethodManager stored in onCreate.
     */
    public static void hideKeyboard(View view)
    {
    	imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
    
    
    /**
     * Records the position even when the result is null. Returns null when the caller is already
     * the target screen or the position is unknown. For browse charts, the tablet or phone screen
     * is chosen by isTablet.
     */
    public static Intent getIntentByPosition(Context context, Activity activityCurrent, int position) {

        LeftMenuPosition=position;
        
        switch (position) {

            case LEFT_MENU_STORED_CHARTS:
            	
            	if(activityCurrent.getClass() != StoredCharts_Main.class)
            		return new Intent(context, StoredCharts_Main.class);
            	
                break;
            case LEFT_MENU_BROWSE_CHARTS:
            	
            	if(MainActivity.isTablet){
            		if(activityCurrent.getClass() != BrowseCharts_Main_Tablet.class)
                		return new Intent(context, BrowseCharts_Main_Tablet.class);
            	}
            	else if(activityCurrent.getClass() != BrowseCharts_Main.class)
            		return new Intent(context, BrowseCharts_Main.class);
            	
                break;
            case LEFT_MENU_SETTINGS:
            	
            	if(activityCurrent.getClass() != Settings_Main.class)
            		return new Intent(context, Settings_Main.class);

                break;
            case LEFT_MENU_HELP:
            	if(activityCurrent.getClass() != HelpActivity.class)
            		return new Intent(context, HelpActivity.class);
                break;
            
            
        }
        return null;
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		deleteTemporaryChartFiles();
	}
    
    @Override
    public void onBackPressed() {
    	
    	// Back never calls super, so it does not close this activity directly. Each sixth press
    	// calls UserDatabaseHelper.getUserBackPressed and restarts the count.
    	backCount++;
    	
    	if(backCount>5){
    		UserDatabaseHelper.getUserBackPressed(this);
    		backCount=0;
    	}
        
    }
    
    public static void showBackPressedToast(Context context){
    	
    	Toast.makeText(context, Html.fromHtml(context.getString(R.string.press_back_again_to_exit, 
					"<font color='#00FFFF'>"+context.getString(R.string.back)+"</font>",
	  				"<font color='#00FFFF'>"+context.getString(R.string.exit)+"</font>")), Toast.LENGTH_SHORT).show();
    	
    }
    
    private void deleteTemporaryChartFiles() {    	
    	try{
    		File directory;
    		// From Android 11 the temp folder lives under the app's internal files directory; on
    		// earlier versions it is under external storage. Only direct children are deleted, and
    		// any exception is caught and printed.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    		  directory = new File(getAppDataDirectory(this) + "/TerrafinCharts/tempCharts");
    		}
    		else {
    		  directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TerrafinCharts/tempCharts");
    		}
    		if (directory.exists() && directory.isDirectory()) {
    		    File[] children = directory.listFiles();
    		    for (File child : children) {
    		    	boolean isDeleted = child.delete();
    		        Log.i(TAG,"Deleting file " + child.getAbsolutePath() + " result: " + isDeleted);
    		    }   		    
    		}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    private String getAppDataDirectory(Context context) {
        String filePath;
        filePath = context.getFilesDir().getAbsolutePath();
        return filePath;
    }

    /**
     * Builds a UUID whose high 64 bits are the ANDROID_ID hash. The low 64 bits put the device-id
     * hash in the upper half and OR in the SIM serial hash. On Android 6 and later without
     * READ_PHONE_STATE, both telephony strings stay empty.
     */
    public static String getDeviceUuid(Context context){
    	TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);            
    	String tmDevice = "", tmSerial = "", androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
	    	if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	    		tmDevice = "" + tManager.getDeviceId();
	    		tmSerial = "" + tManager.getSimSerialNumber();
	    	}
    	}
    	else {
    		tmDevice = "" + tManager.getDeviceId();
    		tmSerial = "" + tManager.getSimSerialNumber();
    	}
    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    	String deviceId = deviceUuid.toString();
        Log.i(TAG, "deviceId: " + deviceId);
        return deviceId;
    }
    
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
