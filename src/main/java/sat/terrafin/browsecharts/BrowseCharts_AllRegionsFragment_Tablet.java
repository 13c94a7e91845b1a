/*
 * Tablet screen for browsing downloadable charts: two wheels pick a category and an area, an
 * expandable list shows the regions that the category and the area share, and a list shows the
 * charts of the picked region, newest first. updateCategoryResult deep-copies the category and
 * area data from static lists held by BrowseCharts_Main_Tablet. When a wheel stops scrolling,
 * updateZoneList, updateRegionsList and getAreaBasedRegions run in that order; they pick a region
 * and call callImageListService, which fetches the chart list on a worker thread. Each chart's
 * isAlreadyDownloaded state is kept in step with its isDownloading flag by isAnyChartSelected, and
 * downloadSelectedCharts saves the marked charts into dir. Previews are downloaded into temp first
 * and can be copied into dir from there, and worker results come back through runOnUiThread.
 */
package sat.terrafin.browsecharts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syranex.androidwheel.OnWheelScrollListener;
import com.syranex.androidwheel.WheelView;
import com.syranex.androidwheel.adapters.ArrayWheelAdapter;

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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.chartview.DiagramDesignViewController_Tablet;
import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.storedcharts.StoredCharts_Main;
import sat.terrafin.webparser.ChartDataParser;

public class BrowseCharts_AllRegionsFragment_Tablet extends Fragment 
{
	private final String TAG = "BrwsChrt_AllReg_Tblt";
	
	/**
	 * Only this code is handled by onRequestPermissionsResult; hasPermission passes it along with
	 * each request.
	 */
	final private int REQUEST_CODE_STORAGE_PERMISSION = 102;
	
	/**
	 * Deep copies of the activity's static category list, rebuilt by updateCategoryResult;
	 * selectedCategoryIndex indexes it.
	 */
	ArrayList<Category> arrayListCategories;
	ArrayList<Area> arrayListAreas;
	/**
	 * Zones of the selected category, cloned from it by updateZoneList and then matched by zone
	 * code against the selected area's zones.
	 */
	ArrayList<Zone> arrayListZones;
	/**
	 * Zones shown as groups of the expandable list; getAreaBasedRegions fills it with only the
	 * area's zones that have at least one region in the selected category.
	 */
	ArrayList<Zone> arrayListRegions;
	
	String[] arrayCategoryNames, arrayAreaNames;
	ArrayWheelAdapter<String> arrayWheelAdapterCategories;
	ArrayWheelAdapter<String> arrayWheelAdapterAreas;
	/**
	 * Static, so the chart list outlives this fragment instance; onCreateView keeps it instead of
	 * replacing it when the "prefs_stop_all_charts_reloading" flag is set and the list is not
	 * empty.
	 */
	static ArrayList<ImageData> arrayListCharts;
	
	WheelView wheelViewCategory, wheelViewArea;
	ExpandableListView listViewRegion;
	ListView listViewChart;
	Button buttonDownloadSelectedCharts;
	
	ArrayAdapterRegions arrayAdapterRegions;
	/**
	 * Static, because arrayListCharts, the list it wraps, is static.
	 */
	static ArrayAdapterCharts arrayAdapterCharts;
	
	/**
	 * dir holds saved charts and temp, a subfolder of dir, holds downloaded previews; both stay
	 * null until initDirectories succeeds, and callers that find them null call it and return.
	 */
	private File dir, temp;
	
	/**
	 * Chart whose preview dialog is open or about to open; set before showPreviewDialog and
	 * cleared when the dialog closes.
	 */
	static ImageData imageDataPreview;
	
	/**
	 * Current picks: indices into arrayListCategories and arrayListAreas, then the group and child
	 * positions in arrayListRegions used to build URLs, database rows and chart view data.
	 */
	int selectedCategoryIndex, selectedAreaIndex, selectedZoneIndex, selectedRegionIndex;
	
	boolean isCategoryWheelScrolling = false, isZoneWheelScrolling = false;
	boolean isRegionUpdating;
	/**
	 * Set when both wheels are scrolled to saved positions, so that the category wheel's finished
	 * callback skips its reload once.
	 */
	boolean isAreaChangingNext;
	/**
	 * Set by the category wheel's finished callback; getAreaBasedRegions then keeps
	 * selectedZoneIndex and selectedRegionIndex instead of resetting them to 0, and clears the
	 * flag.
	 */
	boolean isRegionNotChange;
	/**
	 * True while downloadSelectedCharts runs its worker thread; the download button ignores taps
	 * while it is set.
	 */
	boolean isChartDownloading;
	boolean isZoneDownloading;
	
	/**
	 * Written by the worker thread in callWebserviceForUserAuthentication and read on the UI
	 * thread once the request ends.
	 */
	boolean isAuthenticated;
	
	SharedPreferences sharedPreferences;
	
	String urlChartsDownload;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreateView :: "+ (isPortrait()?"portrait":"landscape"));
		
		// The layout depends on the orientation at creation time; both layouts must contain every
		// view id looked up below.
		ViewGroup vgCurrent = (ViewGroup) inflater.inflate((isPortrait() ? R.layout.browse_charts_fragment_all_regions_tablet_portrait : R.layout.browse_charts_fragment_all_regions_tablet_landscape), container, false);
		
		// May trigger a permission request and leave dir and temp null; later actions retry it.
		initDirectories();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		buttonDownloadSelectedCharts = (Button) vgCurrent.findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts);
		buttonDownloadSelectedCharts.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!isChartDownloading)
				{
					downloadSelectedCharts();
				}
			}
		});
		// Enlarges the button's current text size by 10 percent, taken in pixels so no unit
		// conversion is involved.
		buttonDownloadSelectedCharts.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonDownloadSelectedCharts.getTextSize() * 1.10f);
		
		wheelViewCategory = (WheelView) vgCurrent.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory);
		wheelViewArea = (WheelView) vgCurrent.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea);
		listViewRegion = (ExpandableListView) vgCurrent.findViewById(R.id.expandableListViewBrowseChartsAllRegionsRegion);
		listViewChart = (ListView) vgCurrent.findViewById(R.id.listViewBrowseChartsAllRegionsChart);
		
		arrayListCategories = new ArrayList<Category>();
		arrayListAreas = new ArrayList<Area>();
		arrayListZones = new ArrayList<Zone>();
		arrayListRegions = new ArrayList<Zone>();
		
		// The existing static chart list is kept only when the stop-reloading flag is set and the
		// list has items; in every other case a fresh empty list replaces it.
		if(!(sharedPreferences.getBoolean("prefs_stop_all_charts_reloading", false) && arrayListCharts != null && arrayListCharts.size() > 0))
			arrayListCharts = new ArrayList<ImageData>();
		
		// Wheels start empty; updateCategoryResult installs new adapters once data arrives.
		arrayCategoryNames = new String[]{};
		arrayAreaNames = new String[]{};
		
		arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
		arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
		arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
		arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);
		arrayAdapterRegions = new ArrayAdapterRegions(getActivity());
		arrayAdapterCharts = new ArrayAdapterCharts(getActivity(), R.layout.row_browse_charts_tablet, arrayListCharts);
		
		wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
		wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
		listViewRegion.setAdapter(arrayAdapterRegions);
		listViewChart.setAdapter(arrayAdapterCharts);
		
		// The category wheel only records its index when scrolling ends; zone and region lists are
		// rebuilt from there unless the activity is still downloading categories.
		wheelViewCategory.addScrollingListener(new OnWheelScrollListener() 
		{
			@Override
			public void onScrollingStarted(WheelView wheel) {
				isCategoryWheelScrolling = true;
			}
			@Override
			public void onScrollingFinished(WheelView wheel) 
			{
				isCategoryWheelScrolling = false;
				// Keeps the current zone and region picks across the reload this scroll starts.
				isRegionNotChange = true;
				selectedCategoryIndex = wheelViewCategory.getCurrentItem();
				Log.i(TAG, "wheelViewCategory :: onScrollingFinished :: selectedCategoryIndex: "+ selectedCategoryIndex);
				if(!BrowseCharts_Main_Tablet.isCategoryDownloading)
				{
					// The flag is consumed here so only the area wheel's callback reloads after a
					// restored double scroll.
					if(isAreaChangingNext)
					{
						isAreaChangingNext = false;
					}
					else
					{
						updateZoneList();
					}
				}
				else
				{
					BrowseCharts_Main_Tablet.showDownloadingDialog();
				}
			}
		});
		
		// Unlike the category wheel, this callback does not set isRegionNotChange, so a new area
		// resets the zone and region picks to 0.
		wheelViewArea.addScrollingListener(new OnWheelScrollListener() 
		{
			@Override
			public void onScrollingStarted(WheelView wheel) {
				isZoneWheelScrolling = true;
			}
			@Override
			public void onScrollingFinished(WheelView wheel) 
			{
				isZoneWheelScrolling = false;
				selectedAreaIndex = wheelViewArea.getCurrentItem();
				Log.i(TAG, "wheelViewArea :: onScrollingFinished :: selectedAreaIndex: "+ selectedAreaIndex);
				if(!BrowseCharts_Main_Tablet.isCategoryDownloading)
				{
					updateZoneList();
				}
				else
				{
					BrowseCharts_Main_Tablet.showDownloadingDialog();
				}
			}
		});
		
		// Makes the tapped region the only selected one, since the ticks of all others are cleared
		// first, and then reloads the chart list for it.
		listViewRegion.setOnChildClickListener(new OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				selectedZoneIndex = groupPosition;
				selectedRegionIndex = childPosition;
				
				for(Zone zone : arrayListRegions)
				{
					for(Region region : zone.regionsList)
						region.isSelected = false;
				}
				
				arrayListRegions.get(groupPosition).regionsList.get(childPosition).isSelected = true;
				arrayAdapterRegions.notifyDataSetChanged();
				
				callImageListService();
				
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		// A row tap toggles charts between 0 and 1 (unmarked and marked for download); for any
		// other state the chart is opened in the chart view.
		listViewChart.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Log.i(TAG, "clicked on chart at position "+ position);	
				
				try
				{
					ImageData imageData = arrayListCharts.get(position);
					
					if(imageData.isAlreadyDownloaded == 1)
					{
						imageData.isAlreadyDownloaded = 0;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
					}
					else if(imageData.isAlreadyDownloaded == 0)
					{
						imageData.isAlreadyDownloaded = 1;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
					}
					else
					{
						// The saved file must be present in dir before the chart view opens;
						// without a directory the tap only retries setup.
						if(dir == null)
						{
							initDirectories();
							return;
						}
						
						File file = new File(dir.getAbsolutePath() + "/"+ imageData.imageName);
						// The chart is marked saved but its file is missing from dir, so it is
						// restored from the preview copy in temp when one exists.
						if(!file.exists())
						{
							if(canCopyFromTempToDir(imageData))
							{
								Chart selectedChart = new Chart();
								selectedChart.imageName = arrayListCharts.get(position).imageName;
								
								gotoChartView(selectedChart);
							}
							else
							{
								Toast.makeText(getActivity(), getString(R.string.download_this_chart_first), Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Chart selectedChart = new Chart();
							selectedChart.imageName = arrayListCharts.get(position).imageName;
							
							gotoChartView(selectedChart);
						}
					}
				}
				catch(Exception ex)
				{
					// Any failure, for example a position outside the list, only logs and leaves
					// the row as it was.
					ex.printStackTrace();
				}
			}
		});
		
		Log.i(TAG, "onCreateView ended");
		
		return vgCurrent;
	}
	
	private void initDirectories()
	{
		// Both branches build the same layout: a TerrafinCharts folder with a tempCharts folder
		// inside it; mkdirs is only called when a folder is missing.
		if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Marinview needs permission to save downloaded charts in device storage.", REQUEST_CODE_STORAGE_PERMISSION)) 
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) 
			{
				// From Android 11 the charts go under the app's own files directory, which needs
				// no storage permission, matching hasPermission returning true there.
				String path = getAppDataDirectory(getActivity());
				dir = new File(path + "/TerrafinCharts");
				if(!dir.exists())
				{
					dir.mkdirs();
					Log.i(TAG, "created directory : "+ dir.getAbsolutePath());
				}
				
				temp = new File(dir.getAbsolutePath() + "/tempCharts");
				if(!temp.exists())
				{
					temp.mkdirs();
					Log.i(TAG, "created directory : "+ temp.getAbsolutePath());
				}
			}
			else 
			{
				// Before Android 11 the folder sits in the shared DCIM directory, which needs the
				// write permission checked above.
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
				
				if(!dir.exists())
				{
					dir.mkdirs();
					Log.i(TAG, "created directory : "+ dir.getAbsolutePath());
				}
				
				temp = new File(dir.getAbsolutePath() + "/tempCharts");
				if(!temp.exists())
				{
					temp.mkdirs();
					Log.i(TAG, "created directory : "+ temp.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Returns true when the permission is already usable; otherwise it starts a request, unless
	 * one is already in progress as the activity's isRequestingPermission flag shows, and returns
	 * false so the caller does not touch storage yet.
	 */
	private boolean hasPermission(String permission, String permissionRequestMessage, int requestCode) 
	{
		// Below Android 6 permissions are granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{
			return true;
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			return true;
		}
		
		if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) 
		{
			return true;
		} 
		else 
		{
			if(((BrowseCharts_Main_Tablet)getActivity()).isRequestingPermission)
				return false;
			
			((BrowseCharts_Main_Tablet)getActivity()).isRequestingPermission = true;
			
			// When the platform says a rationale should be shown, the request waits until the user
			// dismisses a dialog with the given message.
			if (getActivity().shouldShowRequestPermissionRationale(permission)) 
			{
				new AlertDialog.Builder(getActivity()).setMessage(permissionRequestMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().requestPermissions(new String[]{permission}, requestCode);
					}
				}).create().show();
			} 
			else 
			{
				// Requested through the activity, so the platform delivers the result to the
				// activity's callback rather than to this fragment.
				getActivity().requestPermissions(new String[]{permission}, requestCode);
			}
			
			return false;
		}
	}
	
	private String getAppDataDirectory(Context context)
	{
		String path = context.getFilesDir().getAbsolutePath();
		return path;
	}
	
	/**
	 * Retries directory setup when storage permission is granted; any other request code is
	 * ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) 
		{
			// results are empty when the request was interrupted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initDirectories();
			} 
			else 
			{
				Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * With data available, rebuilds arrayListCategories and arrayListAreas as deep copies of the
	 * activity's static lists, refills both wheels, and restores saved wheel positions from
	 * preferences. Without data it empties the lists and either asks the activity to fetch
	 * categories from the web or, when callWebserviceFlag is false, only hides the dialog.
	 */
	public void updateCategoryResult(boolean isListFound, boolean callWebserviceFlag)
	{
		Log.i(TAG, "updateCategoryResult :: isListFound: "+ isListFound);
		if(isListFound)
		{
			arrayListCategories.clear();
			arrayListAreas.clear();
			
			// Name arrays are sized from the static lists so that index i of a wheel matches index
			// i of arrayListCategories or arrayListAreas.
			arrayCategoryNames = new String[BrowseCharts_Main_Tablet.categoryListStatic.size()];
			arrayAreaNames = new String[BrowseCharts_Main_Tablet.areaListStatic.size()];
			
			Category categoryObj;
			Zone zoneObj;
			Region regionObj;
			
			int size = BrowseCharts_Main_Tablet.categoryListStatic.size();
			for(int i=0; i<size; i++)
			{
				Category category = BrowseCharts_Main_Tablet.categoryListStatic.get(i);
				
				categoryObj = new Category();
				categoryObj.categoryCode = category.categoryCode;
				categoryObj.categoryName = category.categoryName;
				categoryObj.categoryPath = category.categoryPath;
				categoryObj.zonesList = new ArrayList<Zone>();
				
				// A null zones or regions list in the source becomes an empty list in the copy, so
				// later code can call size on it.
				if(category.zonesList != null)
				{
					int zoneSize = category.zonesList.size();
					for(int j=0; j<zoneSize; j++)
					{
						Zone zone = category.zonesList.get(j);
						
						zoneObj = new Zone();
						zoneObj.zoneCode = zone.zoneCode;
						zoneObj.zoneName = zone.zoneName;
						zoneObj.regionsList = new ArrayList<Region>();
						
						if(zone.regionsList != null)
						{
							int regionSize = zone.regionsList.size();
							for(int k=0; k<regionSize; k++)
							{
								Region region = zone.regionsList.get(k);
								
								regionObj = new Region();
								// The Region objects are new, but fields such as categories are
								// assigned, not cloned, so they may still be shared with the
								// source.
								regionObj.categories = region.categories;
								regionObj.jsChartHeight = region.jsChartHeight;
								regionObj.jsChartWidth = region.jsChartWidth;
								regionObj.jsHiLat = region.jsHiLat;
								regionObj.jsHiLon = region.jsHiLon;
								regionObj.jsLoLat = region.jsLoLat;
								regionObj.jsLoLon = region.jsLoLon;
								regionObj.jsMagVar = region.jsMagVar;
								regionObj.jsxFix = region.jsxFix;
								regionObj.regionCode = region.regionCode;
								regionObj.regionName = region.regionName;
								regionObj.zoneCode = region.zoneCode;
								regionObj.zoneName = region.zoneName;
								
								zoneObj.regionsList.add(regionObj);
							}
						}
						
						categoryObj.zonesList.add(zoneObj);
					}
				}
				
				arrayListCategories.add(categoryObj);
				arrayCategoryNames[i] = categoryObj.categoryName;
			}
			
			Area areaObj;
			
			int sizeArea = BrowseCharts_Main_Tablet.areaListStatic.size();
			for(int i=0; i<sizeArea; i++)
			{
				Area area = BrowseCharts_Main_Tablet.areaListStatic.get(i);
				
				areaObj = new Area();
				areaObj.areaCode = area.areaCode;
				areaObj.areaName = area.areaName;
				areaObj.note = area.note;
				areaObj.zonesList = new ArrayList<Zone>();
				
				if(area.zonesList != null)
				{
					int zoneSize = area.zonesList.size();
					for(int j=0; j<zoneSize; j++)
					{
						Zone zone = area.zonesList.get(j);
						
						zoneObj = new Zone();
						zoneObj.zoneCode = zone.zoneCode;
						zoneObj.zoneName = zone.zoneName;
						zoneObj.regionsList = new ArrayList<Region>();
						
						if(zone.regionsList != null)
						{
							int regionSize = zone.regionsList.size();
							for(int k=0; k<regionSize; k++)
							{
								Region region = zone.regionsList.get(k);
								
								regionObj = new Region();
								regionObj.categories = region.categories;
								regionObj.jsChartHeight = region.jsChartHeight;
								regionObj.jsChartWidth = region.jsChartWidth;
								regionObj.jsHiLat = region.jsHiLat;
								regionObj.jsHiLon = region.jsHiLon;
								regionObj.jsLoLat = region.jsLoLat;
								regionObj.jsLoLon = region.jsLoLon;
								regionObj.jsMagVar = region.jsMagVar;
								regionObj.jsxFix = region.jsxFix;
								regionObj.regionCode = region.regionCode;
								regionObj.regionName = region.regionName;
								regionObj.zoneCode = region.zoneCode;
								regionObj.zoneName = region.zoneName;
								
								zoneObj.regionsList.add(regionObj);
							}
						}
						
						areaObj.zonesList.add(zoneObj);
					}
				}
				
				arrayListAreas.add(areaObj);
				arrayAreaNames[i] = areaObj.areaName;
			}
			
			// A saved index is used only when the key exists; getAreaBasedRegions removes these
			// keys, so they apply to one restore.
			selectedCategoryIndex = 0;
			if(sharedPreferences.contains("prefs_selected_category_index"))
				selectedCategoryIndex = sharedPreferences.getInt("prefs_selected_category_index", 0);
			
			Log.i(TAG, "updateCategoryResult :: selectedCategoryIndex: "+ selectedCategoryIndex);
			
			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			
			// The wheel is scrolled when it must move to a saved position or away from a stale
			// one, after a 500 ms delay, with the scroll posted to the UI thread; its finished
			// callback then loads the zones.
			if(selectedCategoryIndex > 0 || wheelViewCategory.getCurrentItem() != 0)
			{
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								wheelViewCategory.scroll(selectedCategoryIndex, 100);
							}
						});
					}
				}, 500);
			}
			
			selectedAreaIndex = 0;
			if(sharedPreferences.contains("prefs_selected_area_index"))
				selectedAreaIndex = sharedPreferences.getInt("prefs_selected_area_index", 0);
			
			Log.i(TAG, "updateCategoryResult :: selectedAreaIndex: "+ selectedAreaIndex);
			
			arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
			arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
			
			if(selectedAreaIndex > 0 || wheelViewArea.getCurrentItem() != 0)
			{
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								wheelViewArea.scroll(selectedAreaIndex, 100);
							}
						});
						
					}
				}, 500);
			}
			
			// When neither wheel will scroll, no finished callback will fire, so the zone list is
			// loaded here directly.
			if(!(selectedCategoryIndex > 0 || selectedAreaIndex > 0) && wheelViewCategory.getCurrentItem() == 0 && wheelViewArea.getCurrentItem() == 0)
			{
				updateZoneList();
			}
			else
			{
				// Both wheels start scrolling together after the delay, and each scroll-finished
				// callback would reload the zones. With this flag set, the category wheel's
				// callback skips its reload, so only the area wheel's callback loads the lists,
				// once, with both indices final. It is set only when both wheels scroll.
				if((selectedAreaIndex > 0 || wheelViewArea.getCurrentItem() != 0) && (selectedCategoryIndex > 0 || wheelViewCategory.getCurrentItem() != 0))
				{
					isAreaChangingNext = true;
				}
			}
		}
		else
		{
			arrayListZones.clear();
			arrayListRegions.clear();
			
			arrayCategoryNames = new String[]{};
			arrayAreaNames = new String[]{};
			
			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
			
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
			
			// The region list was cleared above, so the adapter must be told to redraw it empty.
			arrayAdapterRegions.notifyDataSetChanged();
			
			if(callWebserviceFlag)
			{
				BrowseCharts_Main_Tablet.getCategoryListFromWeb(getActivity());
			}
			else
			{
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
			}
		}
	}
	
	/**
	 * Loads the selected category's zones into arrayListZones and then builds the area's region
	 * groups. With no categories, or with zones missing after the category download has ended, it
	 * clears the region and chart lists and hides the dialog. If the category download is still
	 * running it keeps the dialog up and changes nothing else.
	 */
	public void updateZoneList()
	{
		Log.i(TAG, "updateZoneList");
		if(arrayListCategories == null || arrayListCategories.size() < 1)
		{
			Log.i(TAG, "arrayListCategories is null or empty");
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
			return;
		}
		
		arrayListZones.clear();
		isZoneDownloading = true;
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		
		// selectedCategoryIndex comes from the wheel or from saved preferences and is not checked
		// against the list size here.
		Category category = arrayListCategories.get(selectedCategoryIndex);
		
		if(category.zonesList != null && category.zonesList.size() > 0)
		{
			// A shallow clone: arrayListZones holds the same Zone objects as the category.
			@SuppressWarnings("unchecked")
			ArrayList<Zone> zoneList = (ArrayList<Zone>) category.zonesList.clone();
			
			Log.i(TAG, "found "+ zoneList.size() +" zones in category at index "+ selectedCategoryIndex);
			
			for(int i=0; i < zoneList.size(); i++)
			{
				Zone zone = zoneList.get(i);
				arrayListZones.add(zone);
			}
			
			updateRegionsList();
		}
		else
		{
			if(BrowseCharts_Main_Tablet.isCategoryDownloading)
			{
				Log.i(TAG, "zones list empty in category.. maybe still downloading");
				BrowseCharts_Main_Tablet.showDownloadingDialog();
			}
			else
			{
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
				Toast.makeText(getActivity(), getString(R.string.unable_to_get_zones_list), Toast.LENGTH_SHORT).show();
				
				arrayListRegions.clear();
				arrayAdapterRegions.notifyDataSetChanged();
				
				arrayListCharts.clear();
				arrayAdapterCharts.notifyDataSetChanged();
			}
		}
		
		isZoneDownloading = false;
	}
	
	/**
	 * Runs only when an area exists at selectedAreaIndex; otherwise it returns and leaves the
	 * downloading dialog as it is.
	 */
	private void updateRegionsList()
	{
		Log.i(TAG, "updateRegionsList");
		if(arrayListAreas == null || arrayListAreas.size() < 1)
		{
			Log.i(TAG, "arrayListAreas is null or empty");
			return;
		}
		if(selectedAreaIndex >= arrayListAreas.size())
		{
			Log.i(TAG, "selectedAreaIndex is greater then arrayListAreasSize : "+ selectedAreaIndex +" < "+ arrayListAreas.size());
			return;
		}
		
		getAreaBasedRegions();
		
		isRegionUpdating = false;
	}
	
	/**
	 * Builds arrayListRegions as the area's zones, in the area's order, each filled with the
	 * selected category's regions that have the same zoneCode. For example, if the area lists
	 * zones A and B and the category has regions only in B, the list gets one group, B. It then
	 * restores or resets the region pick, marks it selected, and reloads the chart list unless
	 * told to skip one reload.
	 */
	private void getAreaBasedRegions()
	{
		Log.i(TAG, "getAreaBasedRegions");
		
		Area area = arrayListAreas.get(selectedAreaIndex);
		
		if(area.zonesList != null && area.zonesList.size() > 0)
		{
			arrayListRegions.clear();
			isRegionUpdating = true;
			BrowseCharts_Main_Tablet.showDownloadingDialog();
			
			Zone zoneObj;
			
			for(Zone zone : area.zonesList)
			{
				zoneObj = new Zone();
				zoneObj.zoneName = zone.zoneName;
				zoneObj.zoneCode = zone.zoneCode;
				zoneObj.regionsList = new ArrayList<Region>();
				
				for(Zone zonelObj : arrayListZones)
				{
					// zoneCode of each category zone must be non-null, since equals is called on
					// it.
					if(zonelObj.zoneCode.equals(zone.zoneCode))
					{
						if(zonelObj.regionsList != null && zonelObj.regionsList.size() > 0)
						{
							for(Region region : zonelObj.regionsList)
							{
								// These Region objects are the category's own, so clearing
								// isSelected here also clears it in arrayListCategories.
								region.isSelected = false;
								zoneObj.regionsList.add(region);
							}
						}
					}
				}
				
				if(zoneObj.regionsList.size() > 0)
					arrayListRegions.add(zoneObj);
			}
			
			if(arrayListRegions != null && arrayListRegions.size() > 0)
			{
				Log.i(TAG, "found "+ arrayListRegions.size() +" regions in area at index "+ selectedAreaIndex +" of category at index "+ selectedCategoryIndex);
				
				// A category scroll keeps the previous zone and region picks; any other path
				// starts from the first region of the first zone.
				if(!isRegionNotChange)
				{
					selectedZoneIndex = 0;
					selectedRegionIndex = 0;
				}
				else
				{
					isRegionNotChange = false;
				}
				
				if(sharedPreferences.contains("prefs_selected_zone_index"))
					selectedZoneIndex = sharedPreferences.getInt("prefs_selected_zone_index", 0);
				
				Log.i(TAG, "getAreaBasedRegions :: selectedZoneIndex: "+ selectedZoneIndex);
				
				if(sharedPreferences.contains("prefs_selected_region_index"))
					selectedRegionIndex = sharedPreferences.getInt("prefs_selected_region_index", 0);
				
				Log.i(TAG, "getAreaBasedRegions :: selectedRegionIndex: "+ selectedRegionIndex);
				
				// Saved or kept indices may point past the new lists; out-of-range values fall
				// back to 0 so the get calls below stay in bounds.
				if(selectedZoneIndex >= arrayListRegions.size())
				{
					Log.i(TAG, "after getting from preferences, selectedZoneIndex is greater then list size");
					selectedZoneIndex = 0;
					selectedRegionIndex = 0;
				}
				
				if(selectedRegionIndex >= arrayListRegions.get(selectedZoneIndex).regionsList.size())
				{
					Log.i(TAG, "after getting from preferences, selectedRegionIndex is greater then list size");
					selectedRegionIndex = 0;
				}
				
				arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).isSelected = true;
				arrayAdapterRegions.notifyDataSetChanged();
				
				if(selectedZoneIndex == 0 && selectedRegionIndex == 0)
				{
					listViewRegion.setSelection(0);
				}
				
				// A one-shot flag: when it is set and the static chart list already has items,
				// that list is shown as is and the flag is cleared, so the next region change
				// reloads normally.
				boolean isNeedToStopChartsReloadingOnce = sharedPreferences.getBoolean("prefs_stop_all_charts_reloading", false);
				Log.i(TAG, "getAreaBasedRegions :: stopChartsLoading: "+ isNeedToStopChartsReloadingOnce);
				
				if(!(isNeedToStopChartsReloadingOnce && arrayListCharts != null && arrayListCharts.size() > 0))
				{
					callImageListService();
				}
				else
				{
					sharedPreferences.edit().putBoolean("prefs_stop_all_charts_reloading", false).commit();
					BrowseCharts_Main_Tablet.hideDownloadingDialog();
					Log.i(TAG, "chart list not reloaded");
				}
				
				// The saved positions are removed after their first use, so later scrolls are not
				// pulled back to them.
				sharedPreferences.edit()
						.remove("prefs_selected_category_index")
						.remove("prefs_selected_area_index")
						.remove("prefs_selected_zone_index")
						.remove("prefs_selected_region_index")
						.commit();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.no_regions_found_in_this_zone), Toast.LENGTH_SHORT).show();
				arrayAdapterRegions.notifyDataSetChanged();
				arrayListCharts.clear();
				arrayAdapterCharts.notifyDataSetChanged();
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.no_regions_found_in_this_zone), Toast.LENGTH_SHORT).show();
			arrayAdapterRegions.notifyDataSetChanged();
			arrayListCharts.clear();
			arrayAdapterCharts.notifyDataSetChanged();
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
		}
		
		isAnyChartSelected();
	}
	
	/**
	 * Needs a network connection, and arrayListRegions must hold the group and child at
	 * selectedZoneIndex and selectedRegionIndex. It clears the chart list at once, builds the
	 * query URL, and fetches the list on a worker thread with ChartDataParser; the rows are added
	 * and sorted on the UI thread.
	 */
	private void callImageListService()
	{
		Log.i(TAG, "callImageListService");
		if(!isOnline())
		{
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		arrayListCharts.clear();
		if(arrayAdapterCharts != null)
			arrayAdapterCharts.notifyDataSetChanged();
		
		Category category = arrayListCategories.get(selectedCategoryIndex);
		String categories = category.categoryName;
		String path = category.categoryPath;
		String category_code = category.categoryCode;
		String zone_code = arrayListRegions.get(selectedZoneIndex).zoneCode;
		String region_codes = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionCode;
		
		// The category named "SST" is sent with category value 1; every other category sends its
		// own categoryCode.
		if(categories.equals("SST"))
			urlChartsDownload = "https://www.marinview.example/sstview/getCharts.php?path=" + path + "&zone=" + zone_code + "&region=" + region_codes + "&cat="+ 1;
		else
			urlChartsDownload = "https://www.marinview.example/sstview/getCharts.php?path=" + path + "&zone=" + zone_code + "&region=" + region_codes + "&cat="+ category_code;
		
		String request = "https://www.marinview.example/sstview/getCharts.php?path=" + path;
		String deviceType = MainActivity.isTablet ? "tablet" : "mobile";
		String deviceID = MainActivity.getDeviceUuid(getActivity());
		String username = MainActivity.user.userName;
		
		// The parameters are appended as they are, without URL encoding, except the username
		// that a user types.
		urlChartsDownload += "&" + "request=" + request;
		urlChartsDownload += "&" + "deviceType=" + deviceType;
		urlChartsDownload += "&" + "deviceID=" + deviceID;
		urlChartsDownload += "&" + "username=" + Uri.encode(username);
	
		new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					ChartDataParser chartDataParser = new ChartDataParser(getActivity());
					final ArrayList<ImageData> browseChartsList = chartDataParser.getImageList(urlChartsDownload);
					
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{	
							// An empty or null result leaves the chart list empty and only hides
							// the dialog.
							if(browseChartsList != null && browseChartsList.size() > 0)
							{
								Log.i(TAG, "browseChartsList size "+ browseChartsList.size());
								for(ImageData imageData : browseChartsList)
								{
									// The service rows carry no region name, so each is labelled
									// with the region that was selected.
									imageData.nameToDisplay = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName;
									arrayListCharts.add(imageData);
								}
								
								sortImagesList();
								
								listViewChart.setSelection(0);
								
								if(arrayAdapterCharts != null)
									arrayAdapterCharts.notifyDataSetChanged();
							}
							
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
						}
					});
				}
				catch(Exception ex)
				{
					// A failure in parsing or in reaching the activity ends with no charts listed.
					ex.printStackTrace();
					BrowseCharts_Main_Tablet.hideDownloadingDialog();
				}
			}
		}.start();
	}
	
	/**
	 * Marks which charts are already saved, then parses each imageName, split on "_", into a Date,
	 * a display string and a star count, and sorts by date, newest first. A name with 6 parts has
	 * the date (year, month and day as two digits each) in part 1, the time in part 2 and the
	 * stars as the first character of part 5; any other count shifts these to parts 2, 3 and 6.
	 */
	public void sortImagesList()
	{
		checkIfImagesExist();
		
		int size = arrayListCharts.size();
		String dateTimeText;
		for(int i=0; i<size; i++)
		{
			String[] list = arrayListCharts.get(i).imageName.split("_");
			
			dateTimeText = "";
			
			int starCount;
		
			String date = "";
			String hours = "";
			String minutes = "";
		
			if(list.length==6)
			{
				// Integer.valueOf throws NumberFormatException if this character is not a digit;
				// it is not caught here.
				starCount = Integer.valueOf(list[5].substring(0,1));
			
				String shortYear = list[1].substring(0,2);
				String month = list[1].substring(2,4);
				// The two-digit year is prefixed with "20", and the string is built in day, month,
				// year order to match the "dd MM yyyy HH:mm" pattern below.
				date = list[1].substring(4,6)+ " " + month + " 20" + shortYear;
				hours = list[2].substring(0,2);
				minutes = list[2].substring(2,4);
				// A 'p' suffix moves hours 01 to 11 up by 12, so "0230p" becomes "14:30". An "12"
				// with 'p' stays 12. An 'a' suffix leaves the hours as written, except 12, which
				// becomes 00.
				if (list[2].substring(4,5).equals("p"))
				{
				    if (hours.equals("01"))
						hours = "13";
					else if (hours.equals("02"))
						hours = "14";
					else if (hours.equals("03"))
						hours = "15";
					else if (hours.equals("04"))
						hours = "16";
					else if (hours.equals("05"))
						hours = "17";
					else if (hours.equals("06"))
						hours = "18";
					else if (hours.equals("07"))
						hours = "19";
					else if (hours.equals("08"))
						hours = "20";
					else if (hours.equals("09"))
						hours = "21";
				    else if (hours.equals("10"))
						hours = "22";
				    else if (hours.equals("11"))
						hours = "23";
					else if (hours.equals("12"))
						hours = "12";
				}
				else if (hours.equals("12"))
					hours = "00";
				dateTimeText = date +" " +hours + ":" + minutes;
			}
			else 
			{
				starCount = Integer.valueOf(list[6].substring(0,1));
				
				String shortYear = list[2].substring(0,2);
				String month = list[2].substring(2,4);
				date = list[2].substring(4,6)+ " " +  month + " 20" + shortYear;
				hours = list[3].substring(0,2);
				minutes = list[3].substring(2,4);
			
				if (list[3].substring(4,5).equals("p")) 
				{
				    if (hours.equals("01"))
						hours = "13";
					else if (hours.equals("02"))
						hours = "14";
					else if (hours.equals("03"))
						hours = "15";
					else if (hours.equals("04"))
						hours = "16";
					else if (hours.equals("05"))
						hours = "17";
					else if (hours.equals("06"))
						hours = "18";
					else if (hours.equals("07"))
						hours = "19";
					else if (hours.equals("08"))
						hours = "20";
					else if (hours.equals("09"))
						hours = "21";
				    else if (hours.equals("10"))
						hours = "22";
				    else if (hours.equals("11"))
						hours = "23";
					else if (hours.equals("12"))
						hours = "12";
				}
				else if (hours.equals("12"))
					hours = "00";
			
				dateTimeText = date +" " +hours + ":" + minutes;
			}
		    
			Date dateImage = null;
			// The time is parsed as 24-hour and reformatted as 12-hour with AM or PM, so a time
			// field "0230p" ends up shown as "02:30 PM".
			SimpleDateFormat formatter = new SimpleDateFormat(("dd MM yyyy HH:mm"), Locale.US);
			try 
			{
				dateImage = formatter.parse(dateTimeText);
				
				DateFormat dateFormatter = new SimpleDateFormat("MMM dd yyyy hh:mm " + "a", Locale.US);
		        String dateString = dateFormatter.format(dateImage);
		        
		        arrayListCharts.get(i).dateTime = dateImage;
				arrayListCharts.get(i).dateTimeString = dateString;
				arrayListCharts.get(i).stars = starCount;
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		    
			// Sorts descending by dateTime, so the newest chart comes first.
			Collections.sort(arrayListCharts, new Comparator<ImageData>()
			{
			    @Override
			    public int compare(ImageData o1, ImageData o2)
			    {
				    if(o1.dateTime != null && o2.dateTime != null)
				    	return o2.dateTime.compareTo(o1.dateTime);
				    else
				    	return 0;
			    }
			});
		}
	}
	
	/**
	 * Sets state 2 for charts whose file exists in dir, and resets to 0 those that are neither
	 * saved nor being downloaded, so marks still pending download keep their state. Without dir it
	 * only retries directory setup.
	 */
	public void checkIfImagesExist()
	{
		if(arrayListCharts != null && arrayListCharts.size() > 0)
		{
			if(dir == null)
			{
				initDirectories();
				return;
			}
			
			for(ImageData imageData : arrayListCharts)
			{
				File file = new File(dir.getAbsolutePath() + "/"+ imageData.imageName);
				if(file.exists())
				{
					imageData.isAlreadyDownloaded = 2;
				}
				else if(!imageData.isDownloading)
				{
					imageData.isAlreadyDownloaded = 0;
				}
			}
		}
	}
	
	/**
	 * Reports a connection only when an active network exists, is connected and is available.
	 */
	public boolean isOnline() 
	{
		boolean is_connected;
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) 
		{
			is_connected = false;
		}
		else
		{
			if (!netInfo.isConnected())
				is_connected = false;
			else 
			{
				if (!netInfo.isAvailable())
					is_connected = false;
				else
					is_connected = true;
			}
		}
	    return is_connected;
	}
	
	private boolean isPortrait()
	{
		return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Shows the preview from temp for imageDataPreview in a fixed dialog scaled to fit the screen.
	 * The save button copies the chart into dir, or marks it for the next batch download when no
	 * copy is possible; it is hidden for charts already saved.
	 */
	void showPreviewDialog()
	{
		if(imageDataPreview == null)
			return;
		
		try
		{
			if(temp == null)
			{
				initDirectories();
				return;
			}
			
			Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath() + "/"+ imageDataPreview.imageName);
			
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			View view = window.getDecorView();
			final View rootView = view.getRootView();
			rootView.setPadding(0, 0, 0, 0);
			window.setGravity(Gravity.CENTER);
			dialog.setContentView(R.layout.dialog_chart_preview);
			dialog.setCancelable(false);
			
			ImageView imageViewPreview = (ImageView) dialog.findViewById(R.id.imageViewDialogChartPreview);
			
			// decodeFile returns null for a missing or unreadable file; the exception that follows
			// is caught below and no dialog is shown.
			float bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
			
			float dialogWidth, dialogHeight;
			
			// The dialog box follows the current orientation whichever way the stored screen sizes
			// are ordered: 80 by 75 percent in portrait, 90 by 60 percent in landscape.
			if(isPortrait())
			{
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = (MainActivity.screenWidth * 0.80f);
					dialogHeight = MainActivity.screenHeight * 0.75f;
				}
				else
				{
					dialogWidth = (MainActivity.screenHeight * 0.80f);
					dialogHeight = MainActivity.screenWidth * 0.75f;
				}
			}
			else
			{
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = (MainActivity.screenHeight * 0.90f);
					dialogHeight = MainActivity.screenWidth * 0.60f;
				}
				else
				{
					dialogWidth = (MainActivity.screenWidth * 0.90f);
					dialogHeight = MainActivity.screenHeight * 0.60f;
				}
			}
			
			float widthRatio = bitmapWidth / dialogWidth;
			float heightRatio = bitmapHeight / dialogHeight;
			
			Log.i(TAG, "bitmapWidth: "+ bitmapWidth +" dialogWidth: "+ dialogWidth +" widthRatio: "+ widthRatio);
			Log.i(TAG, "bitmapHeight: "+ bitmapHeight +" dialogHeight: "+ dialogHeight +" heightRatio: "+ heightRatio);
			
			// The larger ratio decides, so both sides fit. Example: a 1280 x 960 bitmap in a 640 x
			// 960 box gives ratios 2 and 1, so it is scaled by 1/2 to 640 x 480; a ratio of 1 or
			// less leaves the bitmap unscaled.
			float ratio = (widthRatio > heightRatio) ? widthRatio : heightRatio;
			if(ratio > 1)
				bitmap = getResizedBitmap(bitmap, (bitmapWidth / ratio), (bitmapHeight / ratio));
			
			imageViewPreview.setImageBitmap(bitmap);
			
			Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogChartPreviewCancel);
			buttonCancel.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					imageDataPreview = null;
				}
			});
			
			Button buttonSelect = (Button) dialog.findViewById(R.id.buttonDialogChartPreviewSelect);
			buttonSelect.setText(getString(R.string.save));
			buttonSelect.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(dir == null)
					{
						initDirectories();
						return;
					}
					
					for(ImageData imageData : arrayListCharts)
					{
						if(imageData.imageName.equals(imageDataPreview.imageName))
						{
							// When the preview file cannot be copied, the chart is marked for
							// download instead of being saved now.
							if(!canCopyFromTempToDir(imageData))
								imageData.isAlreadyDownloaded = 1;
							break;
						}
					}
					isAnyChartSelected();
					
					arrayAdapterCharts.notifyDataSetChanged();
					
					dialog.dismiss();
					imageDataPreview = null;
				}
			});
			
			// State 2 means the chart already is in dir, so there is nothing to save.
			if(imageDataPreview.isAlreadyDownloaded == 2)
				buttonSelect.setVisibility(View.GONE);
			
			dialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects a username and password and passes them to callWebserviceForUserAuthentication; the
	 * dialog closes as soon as the request starts.
	 */
	public void showLoginAlert()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		View view = window.getDecorView();
		final View rootView = view.getRootView();
		rootView.setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setContentView(R.layout.dialog_login);
		dialog.setCancelable(true);
		
		final EditText editTextUserName = (EditText) dialog.findViewById(R.id.editTextLoginDialogUsername);
		final EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextLoginDialogPassword);
		
		Button buttonLogin = (Button) dialog.findViewById(R.id.buttonLoginDialogLogin);
		buttonLogin.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				callWebserviceForUserAuthentication(editTextUserName.getText().toString(), editTextPassword.getText().toString());
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Stores the typed credentials on MainActivity.user before checking them, then sends an
	 * authenticated GET on a worker thread and passes the response body to
	 * MainActivity.isUserAccountAuthicated. On the UI thread a success sets remember to 1 and a
	 * failure sets it to 0; both are saved with updateUser.
	 */
	public void callWebserviceForUserAuthentication(String userName, String userPassword)
	{
		BrowseCharts_Main_Tablet.showLoginDialog();
		
		MainActivity.user.userName = userName;
		MainActivity.user.userPassword = userPassword;
		isAuthenticated = false;
		
		new Thread()
		{
			public void run() 
			{
				try
				{
					HttpHost targetHost = new HttpHost("www.marinview.example", 443, "https");        
				    DefaultHttpClient httpClient = new DefaultHttpClient();     
					String requestUrl = "https://www.marinview.example/sstview/sstcharts";
						
					try 
					{
						Log.i(TAG, "authenticating username: "+ MainActivity.user.userName);
						
						// The credentials are scoped to the host and port of targetHost, so the
						// client sends them only to that server.
						httpClient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
						
						HttpGet httpGet = new HttpGet(requestUrl);
	
						HttpResponse response = httpClient.execute(targetHost, httpGet);
						
						HttpEntity httpEntity = response.getEntity();
						
						String responseString = EntityUtils.toString(httpEntity);
							    
					    // Any exception before this line leaves isAuthenticated false, which the
					    // UI step reports as invalid credentials.
					    isAuthenticated = MainActivity.isUserAccountAuthicated(responseString);
						
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally
					{
						// Shut down in finally so the connection is released on success and on
						// failure.
						httpClient.getConnectionManager().shutdown();
					}
					
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							BrowseCharts_Main_Tablet.hideLoginDialog();
							
							if(isAuthenticated)
							{
								MainActivity.user.remember = 1;
								MainActivity.updateUser();
								MainActivity.isUserAuthenticated = true;
							}
							else
							{
								MainActivity.isUserAuthenticated = false;
								MainActivity.user.remember = 0;
								MainActivity.updateUser();
								MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.invalid_username_or_password), getActivity());
							}
						}
					});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Fills the chart with the selected region's bounds and layout values and the category name,
	 * then opens the chart view, passing the chart through the static MainActivity.selectedChart
	 * rather than the intent. The four bound fields are divided by 60.0, so a stored value of 1800
	 * becomes 30.0.
	 */
	public void gotoChartView(final Chart selectedChart)
	{
		Region region = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex);
		Category category = arrayListCategories.get(selectedCategoryIndex);
		
		selectedChart.jsHiLat = region.jsHiLat / 60.0;
		selectedChart.jsLoLat = region.jsLoLat / 60.0;
		selectedChart.jsHiLong = region.jsHiLon / 60.0;
		selectedChart.jsLoLong = region.jsLoLon / 60.0;
		selectedChart.xJsFix = region.jsxFix;
		selectedChart.jsMagVar = region.jsMagVar;
		
		selectedChart.jsChartWidth = region.jsChartWidth;
		selectedChart.jsChartHeight = region.jsChartHeight;
		
		selectedChart.category = category.categoryName;
		
		Intent intent = new Intent(getActivity(), DiagramDesignViewController_Tablet.class);
		// The value 1 goes to the chart view as the parent-activity extra.
		intent.putExtra("intent_extra_parent_activity", 1);
		MainActivity.selectedChart = selectedChart;
		MainActivity.isSampleChart = false;
		startActivity(intent);
	}
	
	/**
	 * Requires a network connection, a logged-in or remembered user, and temp. Downloads the chart
	 * into temp on a worker thread and then opens the preview dialog. Any status other than 200
	 * counts as a failure, so an error page is not saved as an image.
	 */
	public void downloadChartImage(final Chart chart)
	{
		if(!isOnline())
		{
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		if(!MainActivity.isUserAuthenticated && MainActivity.user.remember == 0)
		{
			showLoginAlert();
			return;
		}
		
		if(temp == null)
		{
			initDirectories();
			return;
		}
		
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		
		new Thread()
		{
			@Override
			public void run() 
			{
				String urlImageDownload;
				Category category = arrayListCategories.get(selectedCategoryIndex);
				urlImageDownload = "https://www.marinview.example/sstview/" + category.categoryPath + chart.imageName;
	
				Log.i(TAG, "downloading preview image from path: "+ urlImageDownload);
				
				HttpHost targetHost = new HttpHost("www.marinview.example", 443, "https");        
			    DefaultHttpClient httpClient = new DefaultHttpClient();
			    File chartFile = null;
			    
			    try
			    {
			    	httpClient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
					
					HttpGet httpGet = new HttpGet(urlImageDownload);
	
					HttpResponse response = httpClient.execute(targetHost, httpGet);
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());
					
					HttpEntity httpEntity = response.getEntity();
					// getChartFile rejects names that would resolve outside temp.
					chartFile = getChartFile(temp, chart.imageName);
					try(InputStream is = httpEntity.getContent(); OutputStream fos = new FileOutputStream(chartFile))
					{
						byte data[] = new byte[1024];				
						int count;								
						while ((count = is.read(data)) != -1) 
						{			
							fos.write(data, 0, count);	
						}				
						
						fos.flush();				
					}
				    
				    // The preview is opened only after the file has been fully written and closed.
				    getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
							imageDataPreview = new ImageData();
							imageDataPreview.imageName = chart.imageName;
							showPreviewDialog();
						}
					});
					
				} 
			    catch (Exception e) 
				{
					e.printStackTrace();
					// A partial file would be shown and saved by later taps.
					if(chartFile != null)
						chartFile.delete();
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
						}
					});
				}
			    finally
			    {
			    	httpClient.getConnectionManager().shutdown();
			    }
			}
		}.start();
	}

	/**
	 * Requires a network connection, a logged-in or remembered user, at least one marked chart,
	 * and dir. Then, on one worker thread, it downloads the marked charts one at a time into dir
	 * and records each in the offline table. The first failure stops the loop and the remaining
	 * charts stay marked.
	 */
	public void downloadSelectedCharts()
	{
		if(!isOnline())
		{
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		if(!MainActivity.isUserAuthenticated && MainActivity.user.remember == 0)
		{
			showLoginAlert();
			return;
		}
		
		// Besides checking, this call sets isDownloading on every marked chart, which is what the
		// worker loop below reads.
		if(!isAnyChartSelected())
		{
			Toast.makeText(getActivity(), getString(R.string.please_select_some_charts_first), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(dir == null)
		{
			initDirectories();
			return;
		}
		
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		isChartDownloading = true;
		
		new Thread() 
		{
			@Override
			public void run() 
			{
				// The chart being fetched and its client, for the cleanup when it fails.
				DefaultHttpClient httpClient = null;
				File chartFile = null;
				try
				{
					String urlImageDownload;
					
					for(final ImageData imageData : arrayListCharts)
					{
						if(imageData.isDownloading)
						{
							Category category = arrayListCategories.get(selectedCategoryIndex);
							urlImageDownload = "https://www.marinview.example/sstview/" + category.categoryPath + imageData.imageName;
							
							Log.i(TAG, "downloading image from path: "+ urlImageDownload);
							
							if(!dir.exists())
							{
								dir.mkdirs();
								Log.i(TAG, "directory created: "+ dir.getAbsolutePath());
							}
							
							HttpHost targetHost = new HttpHost("www.marinview.example", 443, "https");        
						    // A new client is created for each chart and shut down after its file
						    // is written.
						    httpClient = new DefaultHttpClient();
						    
							httpClient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
							
							HttpGet httpGet = new HttpGet(urlImageDownload);
			
							HttpResponse response = httpClient.execute(targetHost, httpGet);
							if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
								throw new IOException(response.getStatusLine().toString());
							
							HttpEntity httpEntity = response.getEntity();
							chartFile = getChartFile(dir, imageData.imageName);
							try(InputStream is = httpEntity.getContent(); OutputStream fos = new FileOutputStream(chartFile))
							{
								byte data[] = new byte[1024];				
								int count;								
								while ((count = is.read(data)) != -1) 
								{			
									fos.write(data, 0, count);	
								}				
								
								fos.flush();				
							}
							// Cleared once the file is complete, so the catch block deletes only a
							// file that was partly written.
							chartFile = null;
							
						    getActivity().runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									imageData.isDownloading = false;
									imageData.isAlreadyDownloaded = 2;
									
									arrayAdapterCharts.notifyDataSetChanged();
									
									Log.i(TAG, "Downloaded chart "+ imageData.imageName);
									
									// The database row uses the category, zone and region selected
									// when this callback runs.
									MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex), arrayListRegions.get(selectedZoneIndex), arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex), imageData);
								}
							});
							
						    httpClient.getConnectionManager().shutdown();
						}
					}
					
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
							MainActivity.showAlertMessage("", getString(R.string.chart_download_complete), getActivity());
							isChartDownloading = false;
							isAnyChartSelected();
						}
					});
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					if(chartFile != null)
						chartFile.delete();
					if(httpClient != null)
						httpClient.getConnectionManager().shutdown();
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							// Charts still marked were not downloaded; their isDownloading flag is
							// cleared and their select icon, kept on the chart by the row adapter,
							// is shown again.
							for(int i=0, size = arrayListCharts.size(); i < size; i++)
							{
								ImageData imageData = arrayListCharts.get(i);
								
								if(imageData.isAlreadyDownloaded == 1)
								{
									imageData.isDownloading = false;
									imageData.imageViewDelete.setVisibility(View.VISIBLE);
								}
							}
							
							arrayAdapterCharts.notifyDataSetChanged();
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
							isChartDownloading = false;
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Syncs isDownloading with the marked state (1) on every chart, updates the download button's
	 * look, and reports whether any chart is marked. The button update is posted through
	 * runOnUiThread, so this method can also be called from a worker thread.
	 */
	private boolean isAnyChartSelected()
	{
		boolean isSomeSelected = false;
	
		for(int i=0, size = arrayListCharts.size(); i < size; i++)
		{
			ImageData imageData = arrayListCharts.get(i);
			
			if(imageData.isAlreadyDownloaded == 1)
			{
				imageData.isDownloading = true;
				isSomeSelected = true;
			}
			else
			{
				imageData.isDownloading = false;
			}
		}
		
		final boolean isSelected = isSomeSelected;
		
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				buttonDownloadSelectedCharts.setBackgroundResource(isSelected ? R.drawable.button_download_selected_charts_selected : R.drawable.button_download_selected_charts);
				buttonDownloadSelectedCharts.setCompoundDrawablesWithIntrinsicBounds(0, 0, (isSelected ? R.drawable.button_download_selected_charts_selected_icon : R.drawable.button_download_selected_charts_icon), 0);
			}
		});
		
		return isSomeSelected;
	}
	
	/**
	 * Copies a chart from temp to dir, sets it to state 2 and records it in the offline table.
	 * Returns false when no preview file exists in temp or the copy fails; temp must be non-null,
	 * since only dir is created here.
	 */
	private boolean canCopyFromTempToDir(ImageData imageData)
	{
		boolean copied = false;
		
		if(!dir.exists())
		{
			dir.mkdirs();
			Log.i(TAG, "directory created: "+ dir.getAbsolutePath());
		}
		
		File tempFile = new File(temp.getAbsolutePath() + "/"+ imageData.imageName);
		
		if(tempFile.exists())
		{
			try
			{
				File nFile = getChartFile(dir, imageData.imageName);
				
				try(InputStream is = new FileInputStream(getChartFile(temp, imageData.imageName)); OutputStream fos = new FileOutputStream(nFile))
				{
					byte data[] = new byte[1024];				
					int count;								
					while ((count = is.read(data)) != -1) 
					{			
						fos.write(data, 0, count);	
					}				
					
					fos.flush();				
				}
				
				imageData.isDownloading = false;
				imageData.isAlreadyDownloaded = 2;
				
				arrayAdapterCharts.notifyDataSetChanged();
				
				Log.i(TAG, "Copied chart "+ imageData.imageName +" from temp");
				
				MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex), arrayListRegions.get(selectedZoneIndex), arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex), imageData);
				
				copied = true;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return copied;
	}
	
	/**
	 * Builds base/imageName and throws when its canonical path is not inside base; a name such as
	 * "../x.png" is rejected, so downloads and copies cannot write outside the chart folders.
	 */
	private File getChartFile(File base, String imageName) throws IOException
	{
		File file = new File(base.getAbsolutePath() + "/"+ imageName);
		String basePath = base.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid chart name: "+ imageName);
		return file;
	}
	
	/**
	 * Shows arrayListRegions as zone headers with region rows; a tick and a highlighted background
	 * mark the region whose isSelected is true.
	 */
	private class ArrayAdapterRegions extends BaseExpandableListAdapter
	{
		private Context context;
		private int colorBlack, colorWhite;
		
		public ArrayAdapterRegions(Context context) 
		{
			this.context = context;
			
			// Colors are read once when the adapter is built, not for each row.
			colorBlack = getResources().getColor(R.color.black);
			colorWhite = getResources().getColor(R.color.white);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			return arrayListRegions.get(groupPosition).regionsList.get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			// Ids are plain positions; they hold while the lists are only replaced together with a
			// notifyDataSetChanged call.
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			Region region = (Region) getChild(groupPosition, childPosition);
			
			if(convertView == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.row_region, null);
			}
			
			TextView textViewRegionName = (TextView) convertView.findViewById(R.id.textViewRegionName);
			ImageView imageViewRegionTick = (ImageView) convertView.findViewById(R.id.imageViewRegionTick);
			
			textViewRegionName.setText(region.regionName);
			
			if(region.isSelected)
			{
				textViewRegionName.setTextColor(colorWhite);
				imageViewRegionTick.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background_selected);
			}
			else
			{
				textViewRegionName.setTextColor(colorBlack);
				imageViewRegionTick.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background);
			}
			
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) 
		{
			return arrayListRegions.get(groupPosition).regionsList.size();
		}
		@Override
		public Object getGroup(int groupPosition) 
		{
			return arrayListRegions.get(groupPosition);
		}
		@Override
		public int getGroupCount() 
		{
			return arrayListRegions.size();
		}
		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			Zone zone = arrayListRegions.get(groupPosition);
			
			// Every header expands its group as it is drawn, so all zones stay open and their
			// regions stay visible.
			listViewRegion.expandGroup(groupPosition);
			
			if(convertView == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.row_sub_heading, null);
			}
			
			TextView textViewSubHeadingZoneName = (TextView) convertView.findViewById(R.id.textViewSubHeadingZoneName);
			textViewSubHeadingZoneName.setText(zone.zoneName);
			
			return convertView;
		}
		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}
	}
	
	/**
	 * Rows for arrayListCharts, showing category name, region name, date and up to five stars,
	 * with a preview area and a select icon whose image follows isAlreadyDownloaded.
	 */
	private class ArrayAdapterCharts extends ArrayAdapter<ImageData>
	{
		int resource;

		public ArrayAdapterCharts(Context context, int resource, List<ImageData> objects) 
		{
			super(context, resource, objects);
			this.resource = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LinearLayout layoutRowBrowseCharts;
			final ImageData imageData = getItem(position);
			
			if(convertView == null)
			{
				// The inflated row sits inside a new LinearLayout, so a recycled convertView can
				// be cast back to LinearLayout.
				layoutRowBrowseCharts = new LinearLayout(getContext());
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, layoutRowBrowseCharts, true);
			} 
			else 
			{
				layoutRowBrowseCharts = (LinearLayout) convertView;
			}
			
			TextView textViewBrowseChartCategory = (TextView) layoutRowBrowseCharts.findViewById(R.id.textViewBrowseChartCategory);
			TextView textViewBrowseChartName = (TextView) layoutRowBrowseCharts.findViewById(R.id.textViewBrowseChartName);
			TextView textViewBrowseChartDate = (TextView) layoutRowBrowseCharts.findViewById(R.id.textViewBrowseChartDate);
			
			textViewBrowseChartCategory.setText(arrayListCategories.get(selectedCategoryIndex).categoryName);
			textViewBrowseChartName.setText(imageData.nameToDisplay);
			textViewBrowseChartDate.setText(imageData.dateTimeString);
			
			int stars = imageData.stars;
			
			ImageView imageViewStar5 = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartStar5);
			ImageView imageViewStar4 = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartStar4);
			ImageView imageViewStar3 = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartStar3);
			ImageView imageViewStar2 = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartStar2);
			ImageView imageViewStar1 = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartStar1);
			
			// Star n is shown only when stars is at least n; for example 3 shows stars 1 to 3 and
			// hides 4 and 5.
			imageViewStar5.setVisibility(stars < 5 ? View.GONE : View.VISIBLE);
			imageViewStar4.setVisibility(stars < 4 ? View.GONE : View.VISIBLE);
			imageViewStar3.setVisibility(stars < 3 ? View.GONE : View.VISIBLE);
			imageViewStar2.setVisibility(stars < 2 ? View.GONE : View.VISIBLE);
			imageViewStar1.setVisibility(stars < 1 ? View.GONE : View.VISIBLE);
			
			LinearLayout linearLayoutBrowseChartPreview = (LinearLayout) layoutRowBrowseCharts.findViewById(R.id.linearLayoutBrowseChartPreview);
			linearLayoutBrowseChartPreview.setTag(imageData);
			linearLayoutBrowseChartPreview.setOnClickListener(onPreviewClickListener);
			
			ImageView imageViewBrowseChartSelect = (ImageView) layoutRowBrowseCharts.findViewById(R.id.imageViewBrowseChartSelect);
			
			// 0: not selected, 1: selected for download, 2: already saved
			switch(imageData.isAlreadyDownloaded)
			{
				case 0:
					imageViewBrowseChartSelect.setImageResource(R.drawable.checkbox1);
					break;
				case 1:
					imageViewBrowseChartSelect.setImageResource(R.drawable.checkbox2);
					break;
				case 2:
					imageViewBrowseChartSelect.setImageResource(R.drawable.icon_downloaded);
					break;
			}
			
			// Keeps the icon on the chart so the failure path of downloadSelectedCharts can show
			// it again.
			imageData.imageViewDelete = imageViewBrowseChartSelect;
			imageViewBrowseChartSelect.setTag(imageData);
			imageViewBrowseChartSelect.setOnClickListener(onSelectClickListener);
			
			return layoutRowBrowseCharts;
		}
		
		/**
		 * Requires a logged-in or remembered user and temp. A preview already in temp opens at
		 * once; otherwise the chart is downloaded first, and downloadChartImage sets
		 * imageDataPreview itself once the file is ready, so it is cleared here.
		 */
		OnClickListener onPreviewClickListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!MainActivity.isUserAuthenticated && MainActivity.user.remember == 0)
				{
					showLoginAlert();
					return;
				}
				
				if(temp == null)
				{
					initDirectories();
					return;
				}
				
				imageDataPreview = (ImageData) v.getTag();
				
				File file = new File(temp.getAbsolutePath() + "/"+ imageDataPreview.imageName);
				if(file.exists())
				{
					showPreviewDialog();
				}
				else
				{
					Chart chartObj = new Chart();
					chartObj.imageName = imageDataPreview.imageName;
					downloadChartImage(chartObj);
					imageDataPreview = null;
				}
			}
		};
		
		/**
		 * Toggles a chart between 0 and 1; a saved chart (2) instead opens the stored charts
		 * screen and closes this activity.
		 */
		OnClickListener onSelectClickListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ImageData imageData = (ImageData) v.getTag();
				
				Log.i(TAG, "ArrayAdapterCharts :: onSelectClickListener : imageName: "+ imageData.imageName);
				
				if(imageData.isAlreadyDownloaded == 2)
				{
					startActivity(new Intent(getActivity(), StoredCharts_Main.class));
					getActivity().finish();
				}
				else if(imageData.isAlreadyDownloaded == 1)
				{
					imageData.isAlreadyDownloaded = 0;
					arrayAdapterCharts.notifyDataSetChanged();
				}
				else
				{
					imageData.isAlreadyDownloaded = 1;
					arrayAdapterCharts.notifyDataSetChanged();
				}
				
				isAnyChartSelected();
			}
		};
	}

	/**
	 * Maps a category's display name to its folder segment on the server; any other name gives an
	 * empty string.
	 */
	public String getCategoryPath(String categoryName)
	{
		return categoryName.equals("SST") ? "sstcharts/" : 
			categoryName.equals("Chlorophyll") ? "chlorcharts/" : 
			categoryName.equals("Altimetry") ? "altcharts/" : 
			categoryName.equals("Currents / Height") ? "curhcharts/" : 
			categoryName.equals("Currents / Velocity") ? "curvcharts/" : 
			categoryName.equals("Cloudfree SST") ? "cfcharts/" : 
			"";
	}
	
	/**
	 * Scales the bitmap separately on each axis to the requested size, for example 1280 x 960 with
	 * a target of 640 x 480 uses factors 0.5 and 0.5.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) 
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	public boolean shouldOverrideBackPressed() 
	{
		return false;
	}
}
