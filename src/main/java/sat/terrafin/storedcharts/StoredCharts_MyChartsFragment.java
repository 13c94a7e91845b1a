/*
 * Lists the charts saved on the device and lets the user open, preview, download again or delete
 * them; each chart comes from a row in the user database plus an image file in a charts directory.
 * getOfflineChartsFromDataBase rebuilds arrayListMyCharts on every create, resume and delete, and
 * the adapter draws that list with star ratings and per-row preview and delete buttons. Each user
 * action that touches files needs dir first, which initDirectories sets once storage access
 * allows. Without dir, the action only starts that setup and returns. Opening a chart whose image
 * is missing falls through to downloadChartImage, which fetches it on a background thread. The
 * static chartPreview and isSavingState carry an open preview dialog across fragment recreation.
 */
package sat.terrafin.storedcharts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.chartview.DiagramDesignViewController_Tablet;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.db.UserDatabaseHelper;

public class StoredCharts_MyChartsFragment extends Fragment 
{		
	
	/*FIELDS*/
	
	private final String TAG= "StrdChrts_MyChrtsFrgmnt";
	
	/*List & ListView*/	
	ListView listViewMyCharts;		// a listview containing all stored charts	
	/**
	 * Shared with the adapter by reference: getOfflineChartsFromDataBase clears and refills this
	 * same list object, so it must only be mutated, never replaced, or the adapter would keep
	 * drawing the old list.
	 */
	ArrayList<Chart> arrayListMyCharts;	// a list of Charts
	ArrayAdapterMyCharts arrayAdapterMyCharts;

	/*Buttons or TextViews*/
	Button buttonDeleteAll;
	TextView textViewNoRecordsFound;
	
	/**
	 * root is only the public DCIM folder used below Android 11; dir is the charts directory every
	 * file path in this class is built from, and it stays null until initDirectories runs with
	 * storage access.
	 */
	private File root;
	private File dir;
	 
	/*Set while the instance state is being saved, so the preview dialog can be restored*/
	static boolean isSavingState;
	
	/*These varibles are used to ask permission from user*/
	private final int REQUEST_CODE_STORAGE_PERMISSION = 101;
	/**
	 * Keeps permission requests from stacking: it is set when a request starts and cleared only in
	 * onRequestPermissionsResult, so while it is true hasPermission returns false without asking
	 * again.
	 */
	private boolean isRequestingPermission = false;
	
	/*variable to hold the chart shown in the preview dialog*/
	static Chart chartPreview;	
	/*the preview dialog on screen, dismissed when the fragment is destroyed*/
	private Dialog dialogPreview;
	
	
	/*Constructor*/
	public StoredCharts_MyChartsFragment() 
	{
		
	}
	
	
	/*METHODS*/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.stored_charts_fragment_my_charts, container, false);
		
		// Runs before the list is loaded so getOfflineChartsFromDataBase can clean dir when no
		// charts remain; where the storage permission is still needed, this only starts the
		// request and leaves dir null.
		initDirectories();

		// Tablets use a different row layout; the adapter inflates whichever id is passed here for
		// every row.
		int resourceViewMyCharts = MainActivity.isTablet ? R.layout.row_my_charts_tablet : R.layout.row_my_charts;
		
		/*Initialize */
		this.listViewMyCharts= view.findViewById(R.id.listViewStoredCharts5MyCharts);	
		this.arrayListMyCharts= new ArrayList<Chart>();
		this.arrayAdapterMyCharts= new ArrayAdapterMyCharts(getActivity(), resourceViewMyCharts, this.arrayListMyCharts );		
		this.listViewMyCharts.setAdapter(this.arrayAdapterMyCharts);		
				
		/*Click Listener on a list item*/
		this.listViewMyCharts.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)  
			{			
				/*show the Chart in DiagramDesignActivity*/
				gotoChartView(arrayListMyCharts.get(position));
				
			}
			
		});
		
		/*Initialize buttonDeleteAll*/
		this.buttonDeleteAll= view.findViewById(R.id.buttonStoredCharts5MyChartsDeleteAll);
		// Asks for confirmation in a titleless dialog before removing every listed chart, using
		// the same dialog layout as the per-row delete.
		this.buttonDeleteAll.setOnClickListener(new View.OnClickListener() 
		{						
			@Override
			public void onClick(View arg0) 
			{									
				final Dialog dialog= new Dialog(getActivity());					
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
				dialog.setContentView(R.layout.dialog_delete_simple);		
				
				TextView textViewDialogTitle= dialog.findViewById(R.id.textViewDeleteDialog);				
				Button buttonCancel= dialog.findViewById(R.id.buttonDeleteDialogCancel);				
				Button buttonDelete= dialog.findViewById(R.id.buttonDeleteDialogDelete);								        		        
		        
		        textViewDialogTitle.setText(getString(R.string.do_you_want_to_delete_all_stored_charts_from_device));
		        
		        buttonCancel.setOnClickListener(new View.OnClickListener() 
		        {			
					@Override
					public void onClick(View v)
					{												
						dialog.dismiss();
					}
				});		        
		        
		        buttonDelete.setOnClickListener(new View.OnClickListener() 
		        {			
					@Override
					public void onClick(View v)
					{
						// With no charts directory yet, the tap only sets it up, and the user has
						// to confirm again once it exists.
						if(dir==null) 
						{
							initDirectories();
							return;
						}
						
						// Removes each chart's image file, if present, and its database row keyed
						// by imageName, then reloads from the database; with no rows left, that
						// reload also hides this button and empties dir.
						for(Chart chart : arrayListMyCharts)
						{
							Log.i(TAG, "deleting stored chart "+chart.imageName);
							File imageFile= new File(dir.getAbsolutePath()+"/"+chart.imageName);
							if(imageFile.exists() )
							{
								Log.i(TAG, "deleting imageFile "+imageFile.getAbsolutePath());
								imageFile.delete();
							}
							MainActivity.dbHelper.deleteOfflineChart(chart.imageName);
						}
						getOfflineChartsFromDataBase();
						arrayAdapterMyCharts.notifyDataSetChanged();						
						dialog.dismiss();
					}
				});		        	    
				
				dialog.show();												
			}
		});		
		
		// getTextSize returns pixels, so the size is set back in pixels to enlarge it by ten
		// percent; passing it as scaled units would multiply it by the density again.
		if(MainActivity.isTablet)		
			buttonDeleteAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonDeleteAll.getTextSize() * 1.1f);
		
		/*Initialize textViewNoRecordsFound*/
		this.textViewNoRecordsFound= view.findViewById(R.id.textViewStoredCharts5MyChartsNoRecordsFound);
		
		/*get charts from database and add them to arrayListMyCharts*/
		getOfflineChartsFromDataBase();
		
		
		/*if configuration changes while a chart is selected show chart preview dialog again*/
		if(isSavingState)
		{			
			// isSavingState is static, so it outlives the recreated fragment. It is set in
			// onSaveInstanceState and consumed once here, or dropped in onResume when the fragment
			// comes back without being recreated, so the preview dialog reopens only after a
			// recreation, not on a fresh open.
			isSavingState=false;
			
			// Only a preview that was open when state was saved is shown again; onDestroy keeps
			// chartPreview in that case.
			if(chartPreview!=null)
			{				
				showPreviewDialog();
			}
		}
		
		
		return view;
	}
	
	/**
	 * Picks the charts directory by platform level. From Android 11 it is a folder under the app's
	 * private files directory, which needs no permission, and charts left in the old public DCIM
	 * folder are moved into it. Below that, it is a folder in public DCIM, which needs write
	 * access first. The folder is created if absent. When hasPermission returns false, nothing is
	 * set, and a later call after the grant does the work.
	 */
	private void initDirectories() 
	{
		if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "SeaCharts needs permission to save downloaded charts in device storage.", REQUEST_CODE_STORAGE_PERMISSION)) 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				String path = getAppDataDirectory(getActivity());
				dir = new File(path + "/TerrafinCharts");
				if (!dir.exists()) {
					dir.mkdirs();
					Log.i(TAG, "created directory : " + dir.getAbsolutePath());
				}

				// Runs on every call from Android 11 on; once the old folder is empty, or absent
				// so that listFiles gives null, it does nothing.
				moveChartFiles(getActivity());
			} else {
				root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				dir = new File(root, "TerrafinCharts");
				if (!dir.exists()) {
					dir.mkdirs();
					Log.i(TAG, "created directory : " + dir.getAbsolutePath());
				}
			}
		}
	}

	private void moveChartFiles(Context context) {
		// Copies each file from the old public folder into the private folder under the same name,
		// in 1 KB chunks. It deletes the original only after its copy finished without an
		// IOException, so a file that failed stays in the old place and is tried again on the next
		// call. A file of the same name in the new folder is overwritten.
		File oldDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
		String path = getAppDataDirectory(getActivity());
		File newDir = new File(path + "/TerrafinCharts");

		// Stops before touching the old files if the new folder cannot be made, so nothing is
		// deleted without a copy.
		if (!newDir.exists() && !newDir.mkdirs()) {
			Log.e("moveChartFiles", "Failed to create directory: " + newDir.getAbsolutePath());
			return;
		}

		File[] files = oldDir.listFiles();
		if (files != null) {
			for (File file : files) {
				File newFile = new File(newDir, file.getName());
				try (InputStream in = new FileInputStream(file);
					 OutputStream out = new FileOutputStream(newFile)) {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					file.delete();  // Delete the file from the old location after it's copied
				} catch (IOException e) {
					Log.e("moveChartFiles", "Error while moving file: " + file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Returns true when the permission is not needed or is already held; otherwise it starts one
	 * runtime request and returns false. Below Android 6.0 permissions come with installation, and
	 * from Android 11 the charts live in app storage, so both return true without checking. When
	 * the platform says a rationale should be shown, reasonString appears first and the request is
	 * made only after OK. Either way the caller gets false and must retry once the result arrives.
	 */
	private boolean hasPermission(String permissionString, String reasonString, int requestedCode) 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{ // android version lower then 6.0
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return true;
		}

		if (getActivity().checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED) 
		{
			return true;
		}

		if (isRequestingPermission) 
		{
			return false;
		} 
		else 
		{
			isRequestingPermission = true;
		}

		if (getActivity().shouldShowRequestPermissionRationale(permissionString)) 
		{
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(reasonString).setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					getActivity().requestPermissions(new String[]{permissionString}, requestedCode);
				}
			}).create();
			dialog.show();

			return false;
		} 
		else 
		{
			getActivity().requestPermissions(new String[]{permissionString}, requestedCode);
		}

		return false;
	}

	/**
	 * Absolute path of the app's private files directory, which needs no storage permission to
	 * write.
	 */
	private String getAppDataDirectory(Context context) {
		File filesDir = context.getFilesDir();
		String path = filesDir.getAbsolutePath();

		return path;
	}

	/**
	 * Clears the pending-request guard for any result; for the storage request it then sets up the
	 * directories on a grant, or tells the user the permission was refused.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		isRequestingPermission = false;

		if (requestCode == REQUEST_CODE_STORAGE_PERMISSION ) 
		{
			// An empty grantResults, which the platform gives when the request is interrupted,
			// counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				initDirectories();
			} 
			else 
			{
				Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Set before the fragment is torn down for recreation, so onDestroy keeps chartPreview and
		// the next onCreateView reopens the preview.
		isSavingState=true;
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy()
	{
		// A destroy that is not part of a recreation ends the preview for good.
		if(!isSavingState)
		{
			chartPreview=null;
		}
		// The dialog belongs to the activity's window, so it is dismissed here so that it does not
		// outlive that window; the recreated fragment builds a new one.
		if(dialogPreview!=null)
			dialogPreview.dismiss();

		super.onDestroy();
	}



	/**	Add saved charts and STar count from db to listview	*/
	public void getOfflineChartsFromDataBase()
	{
		// Rebuilds arrayListMyCharts from the offline-charts table and updates the empty-state
		// views. If MainActivity has not yet created and opened the database helper, it is done
		// here.
		this.arrayListMyCharts.clear();
		
		if(MainActivity.dbHelper==null)
		{
			MainActivity.dbHelper= new UserDatabaseHelper(getActivity());
			MainActivity.dbHelper.openDataBase();
		}
		
		Cursor cursor= MainActivity.dbHelper.getOfflineCharts();		
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop below adds
		// nothing and the list stays empty.
		cursor.moveToFirst();
		
		/*add all records to arrayListMyCharts*/
		while(cursor.isAfterLast()==false)
		{
			Chart chart= new Chart();
			
			// Column values are copied one by one by name, with rCode and zCode going into
			// regionCode and zoneCode; a name missing from the query makes getColumnIndex return
			// -1 and the getter fail.
			chart.imageName= cursor.getString(cursor.getColumnIndex("imageName"));
			chart.category= cursor.getString(cursor.getColumnIndex("category"));
			chart.date= cursor.getString(cursor.getColumnIndex("date"));
			chart.region= cursor.getString(cursor.getColumnIndex("region"));
			chart.time= cursor.getString(cursor.getColumnIndex("time"));
			chart.zone= cursor.getString(cursor.getColumnIndex("zone"));
			chart.dateTime= cursor.getString(cursor.getColumnIndex("dateTime"));
			
			chart.regionCode= cursor.getString(cursor.getColumnIndex("rCode"));			
			chart.zoneCode= cursor.getString(cursor.getColumnIndex("zCode"));					
			chart.jsChartHeight= cursor.getDouble(cursor.getColumnIndex("jsChartHeight"));
			chart.jsChartWidth= cursor.getDouble(cursor.getColumnIndex("jsChartWidth"));
			chart.jsHiLat= cursor.getDouble(cursor.getColumnIndex("jsHiLat"));
			chart.jsHiLong= cursor.getDouble(cursor.getColumnIndex("jsHiLong"));
			chart.jsLoLat= cursor.getDouble(cursor.getColumnIndex("jsLoLat"));
			chart.jsLoLong= cursor.getDouble(cursor.getColumnIndex("jsLoLong"));
			chart.jsMagVar= cursor.getDouble(cursor.getColumnIndex("jsMagVar"));
			chart.xJsFix= cursor.getDouble(cursor.getColumnIndex("xJsFix"));
			
			chart.stars= cursor.getInt(cursor.getColumnIndex("stars"));
					
			this.arrayListMyCharts.add(chart);
			cursor.moveToNext();						
		}
		
		if(cursor!=null)		
			cursor.close();		
		
		
		// With no stored charts, every file left in dir is deleted, so images without a database
		// row do not linger. The no-records text is then shown, and half a second later
		// StoredCharts_Main.openLeftMenu is called.
		if(this.arrayListMyCharts.size()<1)
		{
			buttonDeleteAll.setVisibility(View.INVISIBLE);
			if (dir != null) {
				File[] files = new File(dir.getAbsolutePath()).listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}

			this.arrayAdapterMyCharts.notifyDataSetChanged();
			this.textViewNoRecordsFound.setVisibility(View.VISIBLE);
			
			new Handler().postDelayed(new Runnable()
			{				
				@Override
				public void run() 
				{					
					StoredCharts_Main.openLeftMenu();				
				}
			}, 500);
		}
		else
		{
			buttonDeleteAll.setVisibility(View.VISIBLE);
			this.textViewNoRecordsFound.setVisibility(View.GONE);

			// Collections.sort is stable, so charts with equal or unparsed dates keep the order
			// this pass gives them through the date sort below.
			sortListBasedOnRegionName();
			/*sort list based on name(A,B,C,D,..,Z) then date*/	
			
			String[] alphabets= {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z",null};
			// Builds the final order group by group: A to Z, then the trailing null group for
			// regions that are null or do not start with a letter, each group sorted newest first.
			// For example, regions bravo, Alpha and 9x with one chart each come out as Alpha,
			// bravo, 9x.
			ArrayList<Chart> listBasedOnInitial= new ArrayList<Chart>();
			ArrayList<Chart> arrayListMyChartsNew= new ArrayList<Chart>();
			
			for(int i=0; i<alphabets.length; i++)
			{				
				listBasedOnInitial.clear();
				
				for(Chart chart : arrayListMyCharts)
				{					
					// A region goes to the group of its first letter, in either case. A region that
					// starts with anything else, or is null, goes to the last group, the trailing
					// null entry, so every chart stays in the rebuilt list.
					String initial= chart.region != null && chart.region.matches("[A-Za-z].*") ? chart.region.substring(0, 1).toUpperCase(Locale.US) : null;
					if(initial == null ? alphabets[i] == null : initial.equals(alphabets[i]))
					{
						listBasedOnInitial.add(chart);						
					}
				}
				
				/*sort listBasedOnInitial based on date*/
				sortListBasedOnDateTime(listBasedOnInitial);
				
				/*if listBasedOnInitial.size()>0, add them to arrayListMyChartsNew*/
				if(listBasedOnInitial.size()>0)
				{					
					for(Chart chart : listBasedOnInitial)
					{
						arrayListMyChartsNew.add(chart);
					}
				}
				
			}//end of for statement
			
			/*empty and add Charts to arrayListMyCharts*/
			this.arrayListMyCharts.clear();
			// The cleared list is refilled rather than replaced because the adapter holds this
			// same list object.
			for(Chart chart : arrayListMyChartsNew)
			{
				this.arrayListMyCharts.add(chart);
			}
			
			arrayAdapterMyCharts.notifyDataSetChanged();
		}
		
	}//end of getOfflineChartsFromDataBase method
	
	
	/**	Sorts arrayListMyCharts based on the first letter of the region name	*/
	private void sortListBasedOnRegionName()
	{
		// The comparator orders by the first character of region in descending order, and the
		// reverse afterwards turns that into ascending order. Characters compare by code, so any
		// uppercase initial comes before any lowercase one, and a null region compares equal to
		// every other.
		Collections.sort(arrayListMyCharts, new Comparator<Chart>() 
		{
			@Override
			public int compare(Chart o1, Chart o2) 
			{
				if (o1.region == null || o2.region == null)
					return 0;
				
				else
				{
					return o2.region.substring(0, 1).compareTo(o1.region.substring(0, 1));
				}	
				
			}
		});
		
		Collections.reverse(arrayListMyCharts);
	}
	
	/**	Sort chartList based on dateTime by converting it to DateTime Object	*/
	private void sortListBasedOnDateTime(ArrayList<Chart> chartList)
	{		
		// The pattern must match how dateTime is stored: a three-letter month, two-digit day,
		// year, twelve-hour time and an AM or PM marker. Locale.US fixes the month and marker
		// names to English.
		DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a", Locale.US);
		
		for(Chart chart : chartList)
		{
			try 
			{
				// A value that fails to parse leaves dateObject as it was, which is null for
				// charts fresh from the database; such charts compare equal to all others.
				chart.dateObject = dateTimeFormat.parse(chart.dateTime);
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
		
		Collections.sort(chartList, new Comparator<Chart>() 
		{
			@Override
			public int compare(Chart o1, Chart o2) 
			{
				if(o1.dateObject==null || o2.dateObject==null)
					return 0;
				
				// Swapped operands give newest first.
				return o2.dateObject.compareTo(o1.dateObject);
			}
		});		
	}
	
	
	@Override
	public void onResume() 
	{		
		super.onResume();		
		// Back without being recreated: the saved state is not used, so a later fresh open
		// must not reopen the preview.
		isSavingState=false;
		// Reloads from the database on every return to this screen, building fresh Chart objects,
		// so changes gotoChartView made to the old objects leave the list.
		getOfflineChartsFromDataBase();		
	}
	
	
	
	/*shows the stored image of chartPreview, resized to fit, in the Chart Preview Dialog*/	
	private void showPreviewDialog()
	{
		// Only runs for a set chartPreview; a null dir only starts directory setup, so the preview
		// does not open on that tap.
		if(chartPreview==null)
			return;

		if (dir == null) {
			initDirectories();
			return;
		}

		/*if chart image exists and decodes, show it in dialog; a partial or corrupt file is downloaded again*/
		File imageFile= new File(dir.getAbsolutePath()+ "/"+chartPreview.imageName);
		/*create bitmap from image*/
		Bitmap bitmap= imageFile.exists() ? BitmapFactory.decodeFile(dir.getAbsolutePath() + "/" + chartPreview.imageName) : null;
		// decodeFile returns null for a file it cannot decode, so a missing, partial or corrupt
		// image all lead to the download branch.
		if(bitmap != null)
		{
			final Dialog dialog= new Dialog(getActivity());					
			// Kept so onDestroy can dismiss it.
			dialogPreview= dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			 	
			
			Window window= dialog.getWindow();
			View decorView = window.getDecorView();
			View view= decorView.getRootView();
			// Removing the decor view's padding lets the content use the whole dialog window.
			view.setPadding(0,0,0,0);
			
			window.setGravity(Gravity.CENTER);
			
			/*set content of dialog*/
			dialog.setContentView(R.layout.dialog_chart_preview);
			// Not cancelable, so Back or a tap outside does not close it; only Cancel, which
			// clears chartPreview, or Select ends the preview.
			dialog.setCancelable(false);
			
			ImageView imageViewDialogChartPreview= dialog.findViewById(R.id.imageViewDialogChartPreview);
			
			float width= bitmap.getWidth();
			float height= bitmap.getHeight();
			
			float scaleWidth = 0, scaleHeight = 0;
										
			// Picks a target box from the screen size: 80% of the shorter side by 75% of the
			// longer in portrait, and 90% of the longer side by 60% of the shorter in landscape.
			// Comparing screenWidth with screenHeight makes this work whichever way round those
			// values were stored.
			if(isPortrait())
			{
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					scaleWidth= MainActivity.screenWidth * 0.8f;
					scaleHeight= MainActivity.screenHeight * 0.75f;
				}
				else
				{
					scaleWidth= MainActivity.screenHeight * 0.8f;
					scaleHeight= MainActivity.screenWidth * 0.75f;
				}
			}
			else
			{
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					scaleWidth= MainActivity.screenHeight * 0.9f;
					scaleHeight= MainActivity.screenWidth * 0.60f;
				}
				else
				{
					scaleWidth= MainActivity.screenWidth * 0.9f;
					scaleHeight= MainActivity.screenHeight * 0.6f;
				}					
			}
			
			// The larger ratio is the one that makes the image fit both sides while keeping its
			// aspect. For example, a 2000 by 1500 image on a 1080 by 1920 portrait screen gets a
			// box of 864 by 1440 and ratios of about 2.31 and 1.04, so it is scaled to 864 by 648.
			float widthRatio= width / scaleWidth;
			float heightRatio= height / scaleHeight;
			
			Log.i(TAG, "bitmapWidth: "+width+" dialogWidth: "+scaleWidth+" widthRatio: "+widthRatio);
			Log.i(TAG, "bitmapHeight: "+height+" dialogHeight: "+scaleHeight+" heightRatio: "+heightRatio);
			
			float bestRatio= widthRatio > heightRatio ? widthRatio : heightRatio;
			
			width= width / bestRatio;
			height= height / bestRatio;
			
			// Only images larger than the box are shrunk; a smaller one keeps its size and is not
			// enlarged.
			if(bestRatio > 1.0)
			{
				bitmap= getResizedBitmap(bitmap, width, height);	
			}
			
			imageViewDialogChartPreview.setImageBitmap(bitmap);			

			Button buttonCancel=dialog.findViewById(R.id.buttonDialogChartPreviewCancel);
			Button buttonSelect=dialog.findViewById(R.id.buttonDialogChartPreviewSelect);		 			 
					
			buttonCancel.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					StoredCharts_MyChartsFragment.chartPreview=null;
				}
			});
			
			buttonSelect.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v)
				{	
					dialog.dismiss();					
					// gotoChartView clears chartPreview once it opens the chart; when the image is
					// gone it starts a download instead, and chartPreview stays set.
					gotoChartView(chartPreview);					
				}
			});

			dialog.show();
			
		}//end of if condition to check whether the image decodes or not
		else
		{
			Toast.makeText(getActivity(), getString(R.string.image_of_chart_deleted_from_device_downloading_now), Toast.LENGTH_LONG).show();
			downloadChartImage(chartPreview);
		}
		
	}//end of showPreviewDialog method
	
	
	/**	Starts DiagramDesignViewController and passes the chart to show it	*/
	public void gotoChartView(Chart chart)
	{
		// Opens the chart in the phone or tablet chart view and hands it over through the static
		// MainActivity.selectedChart rather than the intent. If the image file is gone, the user
		// is told and the image is downloaded again instead.
		if(dir == null)
		{
			initDirectories();
			return;
		}

		/*check if chart image exists in memory then proceed further*/
		File imageFile= new File(dir.getAbsolutePath()+ "/"+chart.imageName);
		if(imageFile.exists() )
		{
			// Divides the four bounds by 60 on the Chart object itself, the same object held in
			// arrayListMyCharts, before handing it over.
			chart.jsHiLat/= 60.0;
			chart.jsLoLat/= 60.0;
			chart.jsHiLong/= 60.0;
			chart.jsLoLong/= 60.0;
			
			Intent intent;
			
			if(MainActivity.isTablet)
			{
				intent= new Intent(getActivity(), DiagramDesignViewController_Tablet.class);
				intent.putExtra("intent_extra_parent_activity", 0);
			}
			else
			{
				intent= new Intent(getActivity(), DiagramDesignViewController.class);
				intent.putExtra("intent_extra_parent_activity", 0);
			}
		
			MainActivity.selectedChart= chart;
			
			MainActivity.isSampleChart= false;
			
			startActivity(intent);							
			
			// Ends any preview so it is not restored after this screen is recreated.
			chartPreview= null;		
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.image_of_chart_deleted_from_device_downloading_now), Toast.LENGTH_LONG).show();
			downloadChartImage(chart);
		}				
		
	}//end of gotoChartView method
	
	
	/**	Downloads image of chart into the charts directory	*/
	public void downloadChartImage(final Chart chart)
	{
		/*check for internet connection*/
		if(isOnline()==false)
		{
			// Nothing is downloaded without an active, connected network; see isOnline.
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());			
			return;
		}
		
		
		/*check if user is logged in, if logged in download images, if not dont download*/
		if(MainActivity.isUserAuthenticated==false && MainActivity.user.remember == 0)
		{				
			// The user counts as logged in when isUserAuthenticated is true or the remember flag
			// is not 0; the download is refused only when both fail.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.alert));
			builder.setMessage( getString(R.string.you_need_to_be_logged_in_to_download_charts)  )
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();							
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			return;
		}
		
		final String categoryPath=  getCategoryPath(chart.category);		
		
		// getCategoryPath gives an empty string for an unknown category, so this length check
		// refuses it; every known path is longer than one character.
		if(categoryPath.length() <= 1)
		{
			MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.unable_to_download_chart_preview), getActivity());
			return;
		}

		if (dir == null) {
			initDirectories();
			return;
		}
		
		// The network work runs on its own thread because Android does not allow it on the main
		// thread; messages are posted back with runOnUiThread.
		new Thread()
		{
			@Override
			public void run() 
			{
				try 
				{										
					/*create URL*/
					String url= "https://www.seacharts.example/sstview/"+categoryPath+chart.imageName;
					Log.i(TAG,"downloading preview image from path: "+url);
													
					/*if directory does not exist, create directory*/
					if(!dir.exists())					
						dir.mkdirs();										
					
					/*create scheme, HttpHost and DefaultHttpClient*/		
					HttpHost targetHost = new HttpHost("www.seacharts.example", 443,"https");						
					// Credentials are scoped to the target host and port, so the client sends the
					// user's name and password when that host asks for them.
					DefaultHttpClient client= new DefaultHttpClient();
					
					try
					{
						/*set username & password*/
						client.getCredentialsProvider().setCredentials(
														new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
														new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword)
														);
						
						/*download file*/

						HttpResponse response = client.execute(targetHost, new HttpGet(url));						
						// A refusal (a wrong password, a chart the service no longer has) is no image.
						if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
							throw new IOException("chart download answered " + response.getStatusLine());
						// Writes the body into dir under the chart's imageName, replacing any old
						// file, in 1 KB chunks until read returns -1.
						try (InputStream inputStream = response.getEntity().getContent();
							 OutputStream outputStream = new FileOutputStream(dir.getAbsolutePath()+ "/"+chart.imageName))
						{
							byte buffer[] = new byte[1024];						
							int bytes_read;
						
						    while (true) 
						    {
						      bytes_read = inputStream.read(buffer);
						      if (bytes_read == -1) 
						      {  break;  }
					      		      					      
						      outputStream.write(buffer, 0, bytes_read);
						    }
					    
						    outputStream.flush();
						}
					} 
					catch (IOException e)
					{
						// No partial image is left behind.
						new File(dir, chart.imageName).delete();
						// Rethrown after the cleanup so the outer catch reports the failure.
						throw e;
					}
					finally 
					{
					    // Runs on success and failure alike to release the client's connections.
					    client.getConnectionManager().shutdown();    
					}	
					
					/*onFinish, show success Dialog*/					
					getActivity().runOnUiThread(new Runnable()
					{							
						@Override
						public void run() 
						{								
							
							MainActivity.showAlertMessage(getString(R.string.alert), 
							getString(R.string.chart_download_complete_try_it_now),
							getActivity());	
						
						}
					});

				}//end of try block 
				catch (Exception e) 
				{							    	    						
					e.printStackTrace();						
					// The user learns that the download failed, unless the screen is already closed.
					if(getActivity() != null)
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.unable_to_download_chart_preview), getActivity());
							}
						});
				}
				
			}//end of run() method	
			
		}.start();
		
	}//end of downloadChartImage method
	
	
	/**	checks wether device is connected with internet or not*/
	public boolean isOnline() 
	{		       
	    // The device counts as online only when an active network exists and reports itself both
	    // connected and available; no active network gives null and so false.
	    ConnectivityManager cm= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);	    
	    
	    NetworkInfo netInfo= cm.getActiveNetworkInfo();
	    
	    if (netInfo == null)	    
	        return false;		    
	    		    
	    if (!netInfo.isConnected())	    	
	        return false;	    
	    
	    if (!netInfo.isAvailable())	    
	        return false;	      

	    return true;
	}
	
	
	/**	returns path of chart according to category of that chart	*/
	public String getCategoryPath(String category)
	{
		/*String variable to store path*/
		String path= "";
		
		// Maps each chart category name, matched exactly and case-sensitively, to its folder on
		// the chart server, including the trailing slash the URL needs; any other name gives an
		// empty string. category must not be null, since equals is called on it.
		if(category.equals("SST")) 		
			path="sstcharts/";		

		else if(category.equals("Chlorophyll"))
			path="chlorcharts/";

		else if(category.equals("Altimetry"))
			path="altcharts/";

		else if(category.equals("Currents / Height"))		
			path="curhcharts/";

		else if(category.equals("Currents / Velocity"))
			path="curvcharts/";

		else if(category.equals("Cloudfree SST"))
			path="cfcharts/";
		
		return path;
		
	}

	
	/**	Resizes Bitmap according to given width and height	*/	 
	private Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight)
	{
		  // get current size of bitmap
		  int width= bm.getWidth();
		  int height= bm.getHeight();
		  
		  // calculate scales
		  float scaleWidth= newWidth / width;
		  // Scale factors per axis; the caller passes sizes with the bitmap's own aspect, so both
		  // match. For example, 2000 by 1500 to 864 by 648 gives 0.432 on each axis.
		  float scaleHeight= newHeight / height;
		  
		  // CREATE a matrix for following transformation
		  Matrix matrix= new Matrix();
		  // createBitmap applies this matrix to the whole source, and filter false skips
		  // smoothing.
		  matrix.postScale(scaleWidth, scaleHeight);
		  
		  // RECREATE bitmap with new size
		  Bitmap resizedBitmap= Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

		  return resizedBitmap;
	}
	
	private boolean isPortrait() 
	{
		// Reads the current resource configuration, so the answer reflects the orientation after a
		// rotation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return true;			
		
		return false;
	}
	
	/*METHODS END*/
	
	
	
	/*ListAdapter for listview*/
	private class ArrayAdapterMyCharts extends ArrayAdapter<Chart>
	{		
		/**
		 * Row layout id from onCreateView, inflated for each new row.
		 */
		int resource;
		
        public ArrayAdapterMyCharts(Context context, int resource, ArrayList<Chart> arrayList) 
        {
        	super(context, resource, arrayList);
 	    
        	this.resource= resource;
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	Chart chart= getItem(position);
        	
        	LinearLayout viewMyCharts;
        	
 		    // A new row is a LinearLayout with the layout inflated inside it; a recycled
 		    // convertView is cast back to LinearLayout, since this method creates every row of
 		    // this list.
 		    if (convertView == null) 
 		    {
 		        viewMyCharts= new LinearLayout(getContext());
 		        LayoutInflater inflater= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		        
 		        inflater.inflate(this.resource, viewMyCharts, true);
 		    } 
 		    else 
 		    {
 		        viewMyCharts= (LinearLayout)convertView;
 		    }
                    	        
 		    TextView textViewChartCategory= viewMyCharts.findViewById(R.id.textViewMyChartCategory);
 		    TextView textViewChartRegion= viewMyCharts.findViewById(R.id.textViewMyChartName);
 		    TextView textViewChartDate= viewMyCharts.findViewById(R.id.textViewMyChartDate);
 		    
 		    textViewChartCategory.setText(chart.category);
 		    textViewChartRegion.setText(chart.region);
 		    textViewChartDate.setText(chart.dateTime);
        	        
 		    ImageView imageViewStar5= viewMyCharts.findViewById(R.id.imageViewMyChartStar5);
 		    ImageView imageViewStar4= viewMyCharts.findViewById(R.id.imageViewMyChartStar4);
 		    ImageView imageViewStar3= viewMyCharts.findViewById(R.id.imageViewMyChartStar3);
 		    ImageView imageViewStar2= viewMyCharts.findViewById(R.id.imageViewMyChartStar2);
 		    ImageView imageViewStar1= viewMyCharts.findViewById(R.id.imageViewMyChartStar1);
	        
	        // Star n is shown when the rating is at least n, so a rating of 3 shows stars 1 to 3
	        // and hides 4 and 5; 0 or less hides all, and above 5 shows all.
	        int chartStars= chart.stars;
	        
			imageViewStar5.setVisibility(chartStars < 5 ? View.GONE : View.VISIBLE);
			imageViewStar4.setVisibility(chartStars < 4 ? View.GONE : View.VISIBLE);
			imageViewStar3.setVisibility(chartStars < 3 ? View.GONE : View.VISIBLE);
			imageViewStar2.setVisibility(chartStars < 2 ? View.GONE : View.VISIBLE);
			imageViewStar1.setVisibility(chartStars < 1 ? View.GONE : View.VISIBLE);
		
		
	 		/*onPreviewClick Listener*/
	 		LinearLayout linearLayoutMyChartPreview= viewMyCharts.findViewById(R.id.linearLayoutMyChartPreview);	 		
	 		// The chart goes into the view's tag so one shared listener can serve every row; a
	 		// recycled row gets the tag of its new chart here.
	 		linearLayoutMyChartPreview.setTag(chart);
	 		linearLayoutMyChartPreview.setOnClickListener(onPreviewClickListener);

	 		/*onDeleteClick Listener*/
	 		ImageView imageViewMyChartDelete= viewMyCharts.findViewById(R.id.imageViewMyChartDelete);
	 		imageViewMyChartDelete.setTag(chart);
	 		imageViewMyChartDelete.setOnClickListener(onDeleteClickListener);
		
	        return viewMyCharts;        
        }
        
        /**show a dialog to delete selected Chart*/
        View.OnClickListener onDeleteClickListener= new View.OnClickListener() 
        {				
			@Override
			public void onClick(View v) 
			{	
				// Confirms before deleting one chart, naming its region and dateTime on two lines
				// in the prompt.
				final Chart chart= (Chart)v.getTag();
				
				final Dialog dialog= new Dialog(getActivity());					
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
				dialog.setContentView(R.layout.dialog_delete_simple);		
				
				TextView textViewDialogTitle= dialog.findViewById(R.id.textViewDeleteDialog);				
				Button buttonCancel= dialog.findViewById(R.id.buttonDeleteDialogCancel);				
				Button buttonDelete= dialog.findViewById(R.id.buttonDeleteDialogDelete);								        		        
		        
		        textViewDialogTitle.setText( getString(R.string.do_you_want_to_delete_this_chart_from_device, chart.region+"\n"+chart.dateTime) );
		        
		        buttonCancel.setOnClickListener(new View.OnClickListener() 
		        {			
					@Override
					public void onClick(View v)
					{												
						dialog.dismiss();
					}
				});		
		        
		        buttonDelete.setOnClickListener(new View.OnClickListener() 
		        {			
					@Override
					public void onClick(View v)
					{
						if(dir==null)
						{
							initDirectories();
							return;
						}

						// Deletes the image if present and the database row, then reloads the
						// list, which may empty it and so trigger the empty-state cleanup.
						File imageFile= new File(dir.getAbsolutePath()+"/"+chart.imageName);
						if(imageFile.exists() )
						{
							imageFile.delete();
						}
						MainActivity.dbHelper.deleteOfflineChart(chart.imageName);						
						getOfflineChartsFromDataBase();
						
						arrayAdapterMyCharts.notifyDataSetChanged();
						
						dialog.dismiss();
					}
				});		        	    
				
				dialog.show();
			}
		};		
		
        /*onPreviewChart Listener*/
		View.OnClickListener onPreviewClickListener= new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{		
				// Stored in the static field so the preview survives recreation of this fragment
				// while it is open.
				chartPreview= (Chart)v.getTag();
				
				showPreviewDialog();
			}
		};
		

	}//end of ArrayAdapterMyCharts class
	
	
	
}//end of StoredCharts_MyChartsFragment
