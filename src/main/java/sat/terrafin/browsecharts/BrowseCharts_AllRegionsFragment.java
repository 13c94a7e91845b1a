/*
 * Lets the user pick a category and an area on two wheels, lists the matching regions grouped by
 * zone, fetches the charts available for the chosen region, previews them and saves selected ones
 * to device storage. updateCategoryResult deep-copies the category and area lists from
 * BrowseCharts_Main's static lists, then updateZoneList, updateRegionsList and getAreaBasedRegions
 * run in that order to rebuild the region groups. callImageListService fills the chart list for
 * the chosen region. Each chart's isAlreadyDownloaded value drives the rows: 0 unselected, 1
 * selected for download, 2 present in the save directory; isAnyChartSelected mirrors state 1 into
 * isDownloading, which downloadSelectedCharts reads as its work list. Network work runs on plain
 * threads and posts results back to the UI thread, with previews cached in a temp subdirectory of
 * the save directory.
 */
package sat.terrafin.browsecharts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.Category;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.storedcharts.StoredCharts_Main;
import sat.terrafin.webparser.ChartDataParser;

/**
 * The hosting activity must be a BrowseCharts_Main, because hasPermission casts getActivity() to
 * it; the rest of the coordination with the host goes through BrowseCharts_Main's static members
 * and dialogs.
 */
public class BrowseCharts_AllRegionsFragment extends Fragment{


	/**
	 * Deep copies of BrowseCharts_Main.categoryListStatic, rebuilt by updateCategoryResult and
	 * indexed by selectedCategoryIndex, which follows the category wheel.
	 */
	ArrayList<Category> arrayListCategories;
	ArrayList<Area> arrayListAreas;
	/**
	 * Zones of the selected category, filled by updateZoneList; the Zone objects are shared with
	 * arrayListCategories rather than copied.
	 */
	ArrayList<Zone> arrayListZones;
	/**
	 * Despite its element type, holds the region groups shown in listViewRegion: one Zone per zone
	 * of the selected area that has at least one region in the selected category. Its Region
	 * entries are the same objects held by arrayListCategories, so isSelected flags set here stay
	 * on those copies.
	 */
	ArrayList<Zone> arrayListRegions;
	/**
	 * Charts for the chosen region, backing arrayAdapterCharts, kept newest first by
	 * sortImagesList.
	 */
	ArrayList<ImageData> arrayListCharts;

	/**
	 * Wheel labels, index-aligned with arrayListCategories and arrayListAreas; replaced with new
	 * arrays, not resized, whenever the lists reload.
	 */
	String[] arrayCategoryNames;
	String[] arrayAreaNames;

	ArrayWheelAdapter<String> arrayWheelAdapterCategories;
	ArrayWheelAdapter<String> arrayWheelAdapterAreas;
	ArrayAdapterRegions arrayAdapterRegions;
	ArrayAdapterCharts arrayAdapterCharts;

	LinearLayout linearLayoutSearch;
	RelativeLayout relativeLayoutResult;
	Button buttonShowAvailableCharts;
	Button buttonDownloadSelectedCharts;
	Button buttonChangeSearch;

	TextView textViewCategory;
	TextView textViewRegion;
	
	WheelView wheelViewCategory;
	WheelView wheelViewArea;
	ExpandableListView listViewRegion;
	ListView listViewChart;
	/**
	 * Set when both wheels must scroll back after a reload, so the category wheel's next finish
	 * callback skips updateZoneList and only the area wheel's callback reloads.
	 */
	boolean isAreaChangingNext;
	boolean isAuthenticated;
	boolean isRegionUpdating;
	/**
	 * Set by the category wheel so getAreaBasedRegions keeps the current zone and region indexes
	 * when they still fit; cleared after each rebuild.
	 */
	boolean isRegionNotChange;
	/**
	 * True while downloadSelectedCharts runs; the download button ignores taps until the worker
	 * reports success or failure on the UI thread.
	 */
	boolean isChartDownloading;
	boolean isZoneDownloading;
	boolean isCategoryWheelScrolling = false;
	boolean isZoneWheelScrolling = false;
	
	/**
	 * Built by callImageListService on the UI thread and read by its worker thread.
	 */
	String urlChartsDownload;

	/**
	 * dir holds saved charts and temp, a subdirectory of it, holds preview downloads;
	 * initDirectories sets both together, and several methods call it and return when they find
	 * either still null.
	 */
	private File dir, temp;

	private final String TAG = "BrwsChrt_AllReg";
	private final int REQUEST_CODE_STORAGE_PERMISSION=101;

	/**
	 * Positions into arrayListCategories, arrayListAreas, arrayListRegions and the selected
	 * group's regionsList; all start at 0 and are reset or range-checked whenever those lists are
	 * rebuilt.
	 */
	private int selectedCategoryIndex = 0;
	private int selectedAreaIndex = 0;
	private int selectedZoneIndex = 0;
	private int selectedRegionIndex = 0;

	/**
	 * Inflates the layout, wires the buttons, wheels and lists, and starts every list empty; they
	 * stay empty until updateCategoryResult is called, so a tap on the show button before then
	 * only logs a warning.
	 */
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		
		Log.i(TAG, "onCreateView");
		ViewGroup view = (ViewGroup)layoutInflater.inflate(R.layout.browse_charts_fragment_all_regions, viewGroup, false);

		// Runs before the views exist; below Android 11 on first use this may start the storage
		// permission request, and the directories are created only when initDirectories runs again
		// after the grant.
		initDirectories();
		
		linearLayoutSearch = (LinearLayout)view.findViewById(R.id.linearLayoutBrowseChartsAllRegionsSearch);
		relativeLayoutResult = (RelativeLayout)view.findViewById(R.id.relativeLayoutBrowseChartsAllRegionsResult);
		buttonShowAvailableCharts = (Button)view.findViewById(R.id.buttonBrowseChartsAllRegionsShowAvailableCharts);
		
		buttonShowAvailableCharts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Guards against taps before the lists are loaded, for example index 0 against an
				// empty category list.
				if (arrayListCategories.size()<=selectedCategoryIndex || arrayListAreas.size()<=selectedAreaIndex || arrayListRegions.size()<=selectedZoneIndex) {
					Log.i(TAG, "******** WARNING **** not all lists loaded yet **********");
				} else {
					// Runs before the result view is shown; when online it clears arrayListCharts
					// synchronously, so the isAnyChartSelected call below sees an empty list and
					// gives the download button its unselected look while the worker fetches.
					callImageListService();
					
					//hiding search bar, revealing search results top bar and chart list
					textViewCategory.setText(arrayListCategories.get(selectedCategoryIndex).categoryName);
					textViewRegion.setText(arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName);
					linearLayoutSearch.setVisibility(View.GONE);
					relativeLayoutResult.setVisibility(View.VISIBLE);
					// Hides the tab bar while results are shown; the change-search button and
					// shouldOverrideBackPressed show it again.
					BrowseCharts_Main.setTabBarVisibility(false);
					isAnyChartSelected();
				}
			}
		});
		
		buttonDownloadSelectedCharts = (Button)view.findViewById(R.id.buttonBrowseChartsAllRegionsDownloadSelectedCharts);
		buttonDownloadSelectedCharts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps during a running batch are dropped instead of starting a second worker over
				// the same list.
				if (!isChartDownloading)
					downloadSelectedCharts();
			}
		});
		
		buttonChangeSearch = (Button)view.findViewById(R.id.buttonBrowseChartsAllRegionsChangeSearch);
		buttonChangeSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linearLayoutSearch.setVisibility(View.VISIBLE);
				relativeLayoutResult.setVisibility(View.GONE);
				BrowseCharts_Main.setTabBarVisibility(true);
			}
		});

		textViewCategory = (TextView)view.findViewById(R.id.textViewBrowseChartsAllRegionsTopBarCategory);
		textViewRegion = (TextView)view.findViewById(R.id.textViewBrowseChartsAllRegionsTopBarRegion);
		wheelViewCategory = (WheelView) view.findViewById(R.id.wheelViewBrowseChartsAllRegionsCategory);
		wheelViewArea = (WheelView) view.findViewById(R.id.wheelViewBrowseChartsAllRegionsArea);
		listViewRegion = (ExpandableListView) view.findViewById(R.id.expandableListViewBrowseChartsAllRegionsRegion);
		listViewChart = (ListView) view.findViewById(R.id.listViewBrowseChartsAllRegionsChart);

		//initializing arrayLists and arrayAdapters
		arrayListCategories = new ArrayList<Category>();
		arrayListAreas = new ArrayList<Area>();
		arrayListZones = new ArrayList<Zone>();
		arrayListRegions = new ArrayList<Zone>();
		arrayListCharts = new ArrayList<ImageData>();

		arrayCategoryNames = new String[]{} ;
		arrayAreaNames = new String[]{} ;

		// Wheels get empty adapters here; updateCategoryResult replaces them with filled ones
		// rather than updating these.
		arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
		arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
		arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
		arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);

		arrayAdapterRegions = new ArrayAdapterRegions(getActivity());
		// The adapter wraps arrayListCharts itself, so clearing or adding to that list followed by
		// notifyDataSetChanged is enough to refresh the rows.
		arrayAdapterCharts = new ArrayAdapterCharts(getActivity(), R.layout.row_browse_charts, arrayListCharts);

		//assigning arrayAdapters to views
		wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
		wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
		listViewRegion.setAdapter(arrayAdapterRegions);
		listViewChart.setAdapter(arrayAdapterCharts);

		//implementing event handlers for views
		wheelViewCategory.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				isCategoryWheelScrolling = true;
			}
			// Reads the settled position only when scrolling ends; while the shared category
			// download runs, the zone reload is skipped and the downloading dialog is shown
			// instead.
			public void onScrollingFinished(WheelView wheel) {
				isCategoryWheelScrolling = false;
				// Marks this reload as a category change so getAreaBasedRegions tries to keep the
				// chosen zone and region.
				isRegionNotChange = true;
				selectedCategoryIndex = wheelViewCategory.getCurrentItem();
				if (!BrowseCharts_Main.isCategoryDownloading) {
					// Consumes the one-shot flag set by updateCategoryResult, leaving the reload
					// to the area wheel's finish callback.
					if (isAreaChangingNext)
						isAreaChangingNext = false;
					else
						updateZoneList();	
				} else {
					BrowseCharts_Main.showDownloadingDialog();
				}
			}
		});
		wheelViewArea.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				isZoneWheelScrolling = true;
			}
			// An area change does not set isRegionNotChange, so the selection falls back to the
			// first region of the first group unless the flag is still set from an earlier
			// category scroll whose reload was skipped.
			public void onScrollingFinished(WheelView wheel) {
				isZoneWheelScrolling = false;
				selectedAreaIndex = wheelViewArea.getCurrentItem();
				if (!BrowseCharts_Main.isCategoryDownloading) {
					updateZoneList();
				} else {
					BrowseCharts_Main.showDownloadingDialog();
				}
			}
		});
		listViewRegion.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// Exactly one region across all groups is flagged at a time: every flag is cleared
			// before the tapped child is set, and the adapter reads these flags to draw the tick.
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				
				selectedZoneIndex = groupPosition;
				selectedRegionIndex = childPosition;
				for (Zone zone : arrayListRegions) {
					for (Region region : zone.regionsList)
						region.isSelected = false;
				}
				arrayListRegions.get(groupPosition).regionsList.get(childPosition).isSelected = true;
				arrayAdapterRegions.notifyDataSetChanged();
				
				return true;
			}
		});
		listViewChart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Log.i(TAG, "clicked on chart at position "+position);

				// Row taps cycle the chart's state: 1 goes to 0 and 0 to 1, toggling selection for
				// download, while 2, a saved chart, opens it in the chart view.
				try {
					ImageData imageData = arrayListCharts.get(position);
					if (imageData.isAlreadyDownloaded==1) {
						imageData.isAlreadyDownloaded = 0;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
					} else if (imageData.isAlreadyDownloaded==0) {
						imageData.isAlreadyDownloaded = 1;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
					} else {
						//chart already downloaded: open it from storage,
						//copying it from temp first if it is not there yet
						if (dir==null) {
							initDirectories();
						} else {
							String fileName = dir.getAbsolutePath()+"/"+imageData.imageName;

							// State 2 does not prove the file is still in dir, so its presence is
							// checked and, when absent, a copy from the temp preview is tried
							// before opening.
							if (!(new File(fileName)).exists())  {
								if (canCopyFromTempToDir(imageData)) {

									// Only the image name is set here; gotoChartView fills in the
									// bounds and category from the current selection.
									Chart selectedChart = new Chart();
									selectedChart.imageName = arrayListCharts.get(position).imageName;
									gotoChartView(selectedChart);
								} else {
									Toast.makeText(getActivity(), getString(R.string.download_this_chart_first), Toast.LENGTH_LONG).show();
								}
							} else {
								Chart selectedChart = new Chart();
								selectedChart.imageName = arrayListCharts.get(position).imageName;
								gotoChartView(selectedChart);
							}
						}
					}
				} catch (Exception e) {
					// Exceptions are logged and the tap has no further effect.
					e.printStackTrace();
				}
			}
		});

		Log.i(TAG, "onCreateView ended");
		return view;
	}


	/**
	 * Creates the save directory and its tempCharts subdirectory once storage access is available.
	 * From Android 11 they live under the app's internal files directory; below that, under the
	 * shared DCIM directory, which needs the write permission. While permission is not granted,
	 * dir and temp keep their previous values and the call only starts the request.
	 */
	private void initDirectories() {

		if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "Seachart needs permission to save downloaded charts in device storage.", REQUEST_CODE_STORAGE_PERMISSION)) {

			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
				String path = getAppDataDirectory(getActivity());
				dir = new File(path+"/TerrafinCharts");
				if (!dir.exists()) {
					dir.mkdirs();
					Log.i(TAG, "created directory : "+dir.getAbsolutePath());
				}
				temp = new File(dir.getAbsolutePath() + "/tempCharts");
				if (!temp.exists()) {
					temp.mkdirs();
					Log.i(TAG, "created directory : "+temp.getAbsolutePath());
				}
			} else {
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
				if (!dir.exists()) {
					dir.mkdirs();
					Log.i(TAG, "created directory : "+dir.getAbsolutePath());
				}
				temp = new File(dir.getAbsolutePath() + "/tempCharts");
				if (!temp.exists()) {
					temp.mkdirs();
					Log.i(TAG, "created directory : "+temp.getAbsolutePath());
				}
			}
		}
	}


	/**
	 * check permission and return true or false
	 */
	private boolean hasPermission(String permission, String rationale, final int requestCode) {

		// Below Android 6 permissions are granted at install, and from Android 11 initDirectories
		// uses app-internal storage, so both cases return true without asking.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			return true;
		}
		//check if permission is already granted or not
		int hasPermission = getActivity().checkSelfPermission(permission);

		if (hasPermission == PackageManager.PERMISSION_GRANTED) {
			return true;
		} 
		// The activity-wide flag prevents a second request while one is pending, since
		// initDirectories is reached from many taps; this call then reports false.
		if (((BrowseCharts_Main)getActivity()).isRequestingPermission)
			return false;

		((BrowseCharts_Main)getActivity()).isRequestingPermission = true;
		//if permission is needed show rationale dialog else ask for it again
		if (getActivity().shouldShowRequestPermissionRationale(permission)) {

			// When the system asks for a rationale, the request waits until the user presses OK;
			// either branch returns false at once.
			new AlertDialog.Builder(getActivity()).setMessage(rationale).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().requestPermissions(new String[] { permission }, requestCode);
				}
			}).create().show();
			return false;

		} else {
			getActivity().requestPermissions(new String[] { permission }, requestCode);
			return false;
		}
	}

	/**
	 * Returns the app's internal files directory, which needs no storage permission.
	 */
	private String getAppDataDirectory(Context context) {
		
		String path = context.getFilesDir().getAbsolutePath();
		return path;
	}

	/**
	 * Handles only the storage request code: on grant it retries initDirectories, on denial it
	 * shows a toast and dir and temp remain unset.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch(requestCode) {
			case REQUEST_CODE_STORAGE_PERMISSION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initDirectories();
				} else {
					Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE Permission was Denied", Toast.LENGTH_SHORT).show();
				}
			break;
		}
	}



	
	/**
	 * Reloads both wheels from BrowseCharts_Main's static category and area lists when isListFound
	 * is true. Each Category and Area is copied down to its zones and regions, so selection flags
	 * set on regions in this fragment never reach the static lists. When no list was found, the
	 * wheels get empty adapters, zones and regions are cleared, the show button is hidden, and
	 * either a web fetch is started or only the downloading dialog is shown, depending on
	 * canFetchFromWeb.
	 */
	public void updateCategoryResult(boolean isListFound, boolean canFetchFromWeb) {
		Log.i(TAG, "updateCategoryResult :: isListFound: "+isListFound);
		if (isListFound) {

			arrayListCategories.clear();
			arrayListAreas.clear();
			// Name arrays are sized from the static lists so that name i always labels copy i.
			arrayCategoryNames = new String[BrowseCharts_Main.categoryListStatic.size()];
			arrayAreaNames = new String[BrowseCharts_Main.areaListStatic.size()];

			Category category, categoryCopy;
			for (int i=0;i<BrowseCharts_Main.categoryListStatic.size();i++) {
				category = BrowseCharts_Main.categoryListStatic.get(i);
				categoryCopy = new Category();
				categoryCopy.categoryCode = category.categoryCode;
				categoryCopy.categoryName = category.categoryName; 
				categoryCopy.categoryPath = category.categoryPath; 

				//copying zone list
				categoryCopy.zonesList = new ArrayList<Zone>();
				if (category.zonesList!=null) {
					for (int j=0;j<category.zonesList.size();j++) {
						Zone zone = category.zonesList.get(j);
						Zone zoneCopy = new Zone();
						zoneCopy.zoneCode = zone.zoneCode;
						zoneCopy.zoneName = zone.zoneName;

						//copying region list
						zoneCopy.regionsList = new ArrayList<Region>();
						if (zone.regionsList!=null) {
							for (int k=0;k<zone.regionsList.size();k++) {
								Region region = zone.regionsList.get(k);
								// Fields are copied one by one; categories is assigned as the same
								// reference, and isSelected is not copied, so every copy starts
								// with the new object's default.
								Region regionCopy = new Region();

								regionCopy.categories = region.categories;
								regionCopy.jsChartHeight = region.jsChartHeight;
								regionCopy.jsChartWidth = region.jsChartWidth;
								regionCopy.jsHiLat = region.jsHiLat;
								regionCopy.jsHiLon = region.jsHiLon;
								regionCopy.jsLoLat = region.jsLoLat;
								regionCopy.jsLoLon = region.jsLoLon;
								regionCopy.jsMagVar = region.jsMagVar;
								regionCopy.jsxFix = region.jsxFix;
								regionCopy.regionCode = region.regionCode;
								regionCopy.regionName = region.regionName;
								regionCopy.zoneCode = region.zoneCode;
								regionCopy.zoneName = region.zoneName;

								zoneCopy.regionsList.add(regionCopy);
							}
						}
						categoryCopy.zonesList.add(zoneCopy);
					}
				}
				arrayListCategories.add(categoryCopy);
				arrayCategoryNames[i] = categoryCopy.categoryName;
			}

			// Areas are copied the same way; getAreaBasedRegions later matches their zones to
			// category zones only by zoneCode.
			Area area, areaCopy;
			for (int i=0;i<BrowseCharts_Main.areaListStatic.size();i++) {
				area = BrowseCharts_Main.areaListStatic.get(i);
				areaCopy = new Area();
				areaCopy.areaCode = area.areaCode;
				areaCopy.areaName = area.areaName;
				areaCopy.note = area.note; 

				//copying zone list
				areaCopy.zonesList = new ArrayList<Zone>();
				if (area.zonesList!=null) {
					for (int j=0;j<area.zonesList.size();j++) {
						Zone zone = area.zonesList.get(j);
						Zone zoneCopy = new Zone();
						zoneCopy.zoneCode = zone.zoneCode;
						zoneCopy.zoneName = zone.zoneName;

						//copying region list
						zoneCopy.regionsList = new ArrayList<Region>();
						if (zone.regionsList!=null) {
							for (int k=0;k<zone.regionsList.size();k++) {
								Region region = zone.regionsList.get(k);
								Region regionCopy = new Region();

								regionCopy.categories = region.categories;
								regionCopy.jsChartHeight = region.jsChartHeight;
								regionCopy.jsChartWidth = region.jsChartWidth;
								regionCopy.jsHiLat = region.jsHiLat;
								regionCopy.jsHiLon = region.jsHiLon;
								regionCopy.jsLoLat = region.jsLoLat;
								regionCopy.jsLoLon = region.jsLoLon;
								regionCopy.jsMagVar = region.jsMagVar;
								regionCopy.jsxFix = region.jsxFix;
								regionCopy.regionCode = region.regionCode;
								regionCopy.regionName = region.regionName;
								regionCopy.zoneCode = region.zoneCode;
								regionCopy.zoneName = region.zoneName;

								zoneCopy.regionsList.add(regionCopy);
							}
						}
						areaCopy.zonesList.add(zoneCopy);
					}
				}
				arrayListAreas.add(areaCopy);
				arrayAreaNames[i] = areaCopy.areaName;
			}

			// Both selections return to the first entry because the new lists may be shorter than
			// the old ones.
			selectedCategoryIndex = 0;
			selectedAreaIndex = 0;

			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			// Setting a new adapter leaves the wheel's current item unchanged, so the scroll is
			// posted 500 ms later through a Handler and runOnUiThread, and its finish callback
			// drives the reload.
			if (wheelViewCategory.getCurrentItem()!=0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wheelViewCategory.scroll(selectedCategoryIndex, 100);
							}
						});
					}
				}, 500);
			}

			arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
			arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
			if (wheelViewArea.getCurrentItem()!=0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wheelViewArea.scroll(selectedAreaIndex, 100);
							}
						});
					}
				}, 500);
			}

			// When both wheels scroll back, isAreaChangingNext makes the category wheel's finish
			// callback skip its reload. The area callback then reloads once, with both indexes
			// settled. When both wheels already sit on item 0 no scroll happens, so zones are
			// loaded directly.
			if (wheelViewCategory.getCurrentItem() != 0 || wheelViewArea.getCurrentItem() != 0) {
				// With only one wheel away from 0, that wheel's own finish callback does the
				// single reload, so the flag stays false.
				if (wheelViewCategory.getCurrentItem() != 0 && wheelViewArea.getCurrentItem() != 0) {
					isAreaChangingNext = true;
				} 
			} else {
				updateZoneList();			
			}
		} else {
			// The category and area copies are not cleared here, only the zone and region lists
			// and the wheel labels.
			arrayListZones.clear();
			arrayListRegions.clear();
			arrayCategoryNames = new String[]{} ;
			arrayAreaNames = new String[]{} ;
			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreaNames);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			wheelViewArea.setViewAdapter(arrayWheelAdapterAreas);
			arrayAdapterRegions.notifyDataSetChanged();
			buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
			if (canFetchFromWeb) {
				BrowseCharts_Main.getCategoryListFromWeb(getActivity());
			} else
				BrowseCharts_Main.showDownloadingDialog();
		}		
	}
	
	
	/**
	 * Collects the zones of the selected category into arrayListZones and continues to
	 * updateRegionsList, which builds the visible groups; nothing happens when the category list
	 * is empty. When the category has no zones, a toast and an empty region list follow, unless
	 * the shared category download is still running, in which case the downloading dialog stays
	 * up.
	 */
	public void updateZoneList() {
		Log.i(TAG, "updateZoneList");
		if (arrayListCategories != null && arrayListCategories.size()>=1) {

			arrayListZones.clear();
			isZoneDownloading = true;
			BrowseCharts_Main.showDownloadingDialog();
			Category category = arrayListCategories.get(selectedCategoryIndex);
			if (category.zonesList != null && category.zonesList.size()>0) {
				// A shallow clone: the list is new but its Zone objects are those of
				// arrayListCategories, so regions placed into groups later are the same objects as
				// in the copies.
				ArrayList<Zone> zonesList = (ArrayList<Zone>) category.zonesList.clone();
				Log.i(TAG, "found "+zonesList.size()+" zones in category at index "+selectedCategoryIndex);
				for (int k=0; k<zonesList.size(); k++) {
					Zone zone = zonesList.get(k);
					// Every zone of a copied category has a non-null regionsList, because
					// updateCategoryResult always creates one, so this size call cannot meet null.
					Log.i(TAG, "found "+zone.regionsList.size()+" regions in zone "+zone.zoneName);
					arrayListZones.add(zone);
				}
				updateRegionsList();
			} else {

				if (!BrowseCharts_Main.isCategoryDownloading) {
					BrowseCharts_Main.hideDownloadingDialog();
					Toast.makeText(getActivity(), getString(R.string.unable_to_get_zones_list), Toast.LENGTH_SHORT).show();
					arrayListRegions.clear();
					arrayAdapterRegions.notifyDataSetChanged();
					buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
				} else {
					BrowseCharts_Main.showDownloadingDialog();
				}
			}
			// Reset right after the synchronous work above; nothing in this method waits on
			// another thread.
			isZoneDownloading = false;
		}
	}

	/**
	 * Proceeds to getAreaBasedRegions only when selectedAreaIndex is inside arrayListAreas;
	 * otherwise it just hides the dialog shown by updateZoneList and the old groups stay as they
	 * were.
	 */
	private void updateRegionsList() {
		Log.i(TAG, "updateRegionsList");
		if (arrayListAreas != null && arrayListAreas.size()>=1) {
			if (selectedAreaIndex >= arrayListAreas.size()) {
				BrowseCharts_Main.hideDownloadingDialog();
			} else {
				getAreaBasedRegions();
				isRegionUpdating = false;
			}
		} else {
			BrowseCharts_Main.hideDownloadingDialog();
		}
	}
	
	/**
	 * Builds the region groups for the selected area: for each zone listed under the area, in the
	 * area's order, it gathers the regions of every category zone with the same zoneCode. For
	 * example, an area listing zones A and B, with the category holding only zone B with three
	 * regions, yields a single group B with those three regions; A is dropped for having none.
	 */
	private void getAreaBasedRegions() {
		Log.i(TAG, "getAreaBasedRegions");
		Area area = arrayListAreas.get(selectedAreaIndex);
		if (area.zonesList != null && area.zonesList.size()>0) {

			Log.i(TAG, "area.ZonesList.size: "+area.zonesList.size());
			arrayListRegions.clear();
			isRegionUpdating = true;
			BrowseCharts_Main.showDownloadingDialog();
			for (Zone zoneHeading : area.zonesList) {
				Zone regionHeading = new Zone();
				regionHeading.zoneName = zoneHeading.zoneName;
				regionHeading.zoneCode = zoneHeading.zoneCode;
				regionHeading.regionsList = new ArrayList<Region>();

				for (Zone zone : arrayListZones) {
					if (zone.zoneCode.equals(zoneHeading.zoneCode)) {

						if (zone.regionsList != null && zone.regionsList.size()>0) {

							Log.i(TAG, zone.regionsList.size()+" regions in zone "+zone.zoneName);
							for (Region region : zone.regionsList) {
								// Clears old selection flags on the shared Region objects before
								// one is chosen below.
								region.isSelected = false;
								regionHeading.regionsList.add(region);
							}
						}
					}
				}
				if (regionHeading.regionsList.size()>0)
					arrayListRegions.add(regionHeading);
			}

			if (arrayListRegions != null && arrayListRegions.size()>0) {
				Log.i(TAG, "found "+arrayListRegions.size()+" regionHeadings in zone at index "+selectedAreaIndex+" of category at index "+selectedCategoryIndex);

				// isRegionNotChange is used once: the kept indexes apply to this rebuild only, and
				// only while they still fit the new groups.
				if (!isRegionNotChange || selectedZoneIndex >= arrayListRegions.size() || selectedRegionIndex >= arrayListRegions.get(selectedZoneIndex).regionsList.size()) {
					// Example: with isRegionNotChange set and indexes 2 and 1, but only two groups
					// after the rebuild, both fall back to 0.
					selectedZoneIndex = 0;
					selectedRegionIndex = 0;
				}
				isRegionNotChange = false;
				// The flagged region always matches selectedZoneIndex and selectedRegionIndex,
				// which callImageListService and the chart rows read.
				arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).isSelected = true;
				// Returns the list to its first position even when a kept selection lies in a
				// later group.
				listViewRegion.setSelection(0);
				arrayAdapterRegions.notifyDataSetChanged();
				buttonShowAvailableCharts.setVisibility(View.VISIBLE);
				BrowseCharts_Main.hideDownloadingDialog();
			} else {
				// Reached when no zone of the area matched a category zone with regions;
				// arrayListRegions was cleared above, so the list shows empty.
				Toast.makeText(getActivity(), getString(R.string.no_regions_found_in_this_zone), Toast.LENGTH_SHORT).show();
				arrayAdapterRegions.notifyDataSetChanged();
				buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
				BrowseCharts_Main.hideDownloadingDialog();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_regions_found_in_this_zone), Toast.LENGTH_SHORT).show();
			arrayAdapterRegions.notifyDataSetChanged();
			buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
			BrowseCharts_Main.hideDownloadingDialog();
		}
	}

	
	/**
	 * Fetches the chart list for the selected category, zone and region. The request URL is built
	 * on the UI thread into urlChartsDownload, then a worker thread parses the response with
	 * ChartDataParser and posts the result back, where it is appended, dated and sorted. When
	 * offline it shows an alert and returns without clearing the list.
	 */
	public void callImageListService() {
		Log.i(TAG, "callImageListService");
		
		if (!isOnline()) {
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		BrowseCharts_Main.showDownloadingDialog();
		arrayListCharts.clear();
		if (arrayAdapterCharts != null)
			arrayAdapterCharts.notifyDataSetChanged();
		Category category = arrayListCategories.get(selectedCategoryIndex);
		String categoryName = category.categoryName;
		String categoryPath = category.categoryPath;
		String categoryCode = category.categoryCode;
		String zoneCode = arrayListRegions.get(selectedZoneIndex).zoneCode;
		String regionCode = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionCode;

		// The SST category sends a fixed cat value of 1 instead of its own categoryCode.
		if (categoryName.equals("SST")) {
			urlChartsDownload = "https://www.seachart.example/sstview/getCharts.php?path="+categoryPath+"&zone="+zoneCode+"&region="+regionCode+"&cat=1";
		} else {
			urlChartsDownload = "https://www.seachart.example/sstview/getCharts.php?path="+categoryPath+"&zone="+zoneCode+"&region="+regionCode+"&cat="+categoryCode;
		}
		String request = "https://www.seachart.example/sstview/getCharts.php?path="+categoryPath;
		String deviceType = MainActivity.isTablet ? "tablet" : "mobile";
		String deviceId = MainActivity.getDeviceUuid(getActivity());
		String username = MainActivity.user.userName;
		// Only the username goes through Uri.encode; the other parameters, including the nested
		// request URL, are appended unchanged.
		urlChartsDownload += "&request="+request;
		urlChartsDownload += "&deviceType="+deviceType;
		urlChartsDownload += "&deviceID="+deviceId;
		urlChartsDownload += "&username="+Uri.encode(username);

		// getImageList blocks, so it runs off the UI thread; only the posted runnable touches
		// arrayListCharts and the adapter.
		new Thread() {public void run() {
			try{			
				ChartDataParser browseChartsDataParser = new ChartDataParser(getActivity());
				final ArrayList<ImageData> browseChartsList = browseChartsDataParser.getImageList(urlChartsDownload);

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or empty result leaves the list empty; the dialog is hidden in
						// either case.
						if (browseChartsList!=null && browseChartsList.size()>0) {
							Log.i(TAG, "browseChartsList size "+browseChartsList.size());
							for (ImageData imageData : browseChartsList) {
								arrayListCharts.add(imageData);
							}
							sortImagesList();
							listViewChart.setSelection(0);
							if (arrayAdapterCharts!=null)
								arrayAdapterCharts.notifyDataSetChanged();
						}
						BrowseCharts_Main.hideDownloadingDialog();
					}
				});					
			} catch(Exception e){
				// Parser errors are logged and the dialog is hidden without touching the list.
				e.printStackTrace();
				BrowseCharts_Main.hideDownloadingDialog();
			}
		}}.start();	
	}


	/**
	 * Refreshes each chart's saved state, then parses date, time and star rating out of the image
	 * name and sorts the list newest first. Names that split on underscore into six parts carry
	 * date, time and stars in parts 1, 2 and 5; any other count uses parts 2, 3 and 6. The date
	 * part is six digits read as yy, MM and dd and rebuilt as dd MM 20yy; the time part is hhmm
	 * followed by a one-letter half-day marker.
	 */
	public void sortImagesList() {
		checkIfImagesExist();

		ImageData imageData;
		String fileName;

		for (int i=0; i<arrayListCharts.size(); i++) {
			imageData = arrayListCharts.get(i);
			fileName = imageData.imageName;

			String dateStr = "";
			String timeStr = "";
			String date = "";
			String time = "";
			int stars = 0;

			if (fileName.split("_").length==6) {
				// Stars are only the first character of the stars part, so a part such as "3x"
				// gives 3.
				stars = Integer.valueOf(fileName.split("_")[5].substring(0, 1));
				dateStr = fileName.split("_")[1];
				timeStr = fileName.split("_")[2];
				String year = dateStr.substring(0,2);
				String month = dateStr.substring(2,4);
				date = dateStr.substring(4,6)+" "+month+" 20"+year;
				String hours = timeStr.substring(0,2);
				String minutes = timeStr.substring(2,4);
				String daySection = timeStr.substring(4,5);
				// A "p" suffix adds 12 to hours 01 to 11 and leaves 12 unchanged, so "0730p" gives
				// "19:30" and "1215p" gives "12:15". Any other suffix keeps the hours as written,
				// except 12, which becomes 00 ("1205a" gives "00:05").
				if (daySection.equals("p")) {
					if (hours.equals("01")) {
						hours="13";
					} else if (hours.equals("02")) {
						hours="14";
					} else if (hours.equals("03")) {
						hours="15";
					} else if (hours.equals("04")) {
						hours="16";
					} else if (hours.equals("05")) {
						hours="17";
					} else if (hours.equals("06")) {
						hours="18";
					} else if (hours.equals("07")) {
						hours="19";
					} else if (hours.equals("08")) {
						hours="20";
					} else if (hours.equals("09")) {
						hours="21";
					} else if (hours.equals("10")) {
						hours="22";
					} else if (hours.equals("11")) {
						hours="23";
					} else if (hours.equals("12")) {
						hours="12";
					}
				} else if (hours.equals("12")) {
					hours="00";
				}
				time = hours+":"+minutes;
			} else {
				stars = Integer.valueOf(fileName.split("_")[6].substring(0, 1));
				dateStr = fileName.split("_")[2];
				timeStr = fileName.split("_")[3];
				String year = dateStr.substring(0,2);
				String month = dateStr.substring(2,4);
				date = dateStr.substring(4,6)+" "+month+" 20"+year;
				String hours = timeStr.substring(0,2);
				String minutes = timeStr.substring(2,4);
				String daySection = timeStr.substring(4,5);
				if (daySection.equals("p")) {
					if (hours.equals("01")) {
						hours="13";
					} else if (hours.equals("02")) {
						hours="14";
					} else if (hours.equals("03")) {
						hours="15";
					} else if (hours.equals("04")) {
						hours="16";
					} else if (hours.equals("05")) {
						hours="17";
					} else if (hours.equals("06")) {
						hours="18";
					} else if (hours.equals("07")) {
						hours="19";
					} else if (hours.equals("08")) {
						hours="20";
					} else if (hours.equals("09")) {
						hours="21";
					} else if (hours.equals("10")) {
						hours="22";
					} else if (hours.equals("11")) {
						hours="23";
					} else if (hours.equals("12")) {
						hours="12";
					}
				} else if (hours.equals("12")) {
					hours="00";
				}
				time = hours+":"+minutes;
			}

			// The rebuilt text is parsed with the 24-hour pattern below and shown with the 12-hour
			// one, so a time of 19:30 is displayed as "07:30 PM" after the month abbreviation, day
			// and year.
			String isoTime = date+" "+time;
			String fullDatePattern = "MMM dd yyyy hh:mm "+"a";//"a" = AM/PM
			String fullDatePatternIso = "dd MM yyyy HH:mm";

			// Locale.US fixes the month names and AM/PM markers regardless of the device language.
			DateFormat isoDate = new SimpleDateFormat(fullDatePatternIso, Locale.US);
			try {
				Date parsedDate = isoDate.parse(isoTime);
				SimpleDateFormat fullDateFormat = new SimpleDateFormat(fullDatePattern, Locale.US);
				String fullDateStr = fullDateFormat.format(parsedDate);
				imageData.dateTime = parsedDate;
				imageData.dateTimeString = fullDateStr;
				imageData.stars = stars;

			} catch (ParseException e) {
				e.printStackTrace();
			}

			//sorting images list by date, newest first
			Collections.sort(arrayListCharts, new Comparator<ImageData>(){
				// Reversing the arguments puts later dates first.
				public int compare(ImageData o1, ImageData o2) {
					if (o1.dateTime==null || o2.dateTime==null)
						return 0;
					return o2.dateTime.compareTo(o1.dateTime);
				}
			});
		} 
	}

	/**
	 * Marks charts whose file already exists in dir as 2. Charts not found fall back to 0 unless
	 * isDownloading is set, so a pending selection survives a refresh. Without dir it only starts
	 * initDirectories and leaves every state unchanged.
	 */
	public void checkIfImagesExist() {

		if (arrayListCharts!=null && arrayListCharts.size()>0) {
			if (dir==null) {
				initDirectories();
			} else {
				for (ImageData imageData : arrayListCharts) {
					File imageFile = new File(dir.getAbsolutePath()+"/"+imageData.imageName);
					if (imageFile.exists()) {
						imageData.isAlreadyDownloaded = 2;
					} else {
						if (!imageData.isDownloading)
							imageData.isAlreadyDownloaded = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Method to check Internet 
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// All three checks must pass: an active network that is both connected and available.
		if (netInfo == null){
			return false;
		}else if(!netInfo.isConnected()) {
			return false;
		}else if(!netInfo.isAvailable()) {
			return false;
		}	
		return true;
	}

	/**
	 * Called on back press: returns true after switching from the result view back to the search
	 * view, and false when the search view is already showing so the caller handles back itself.
	 */
	public boolean shouldOverrideBackPressed() {
		if (linearLayoutSearch.getVisibility()==View.GONE && relativeLayoutResult.getVisibility()==View.VISIBLE) {
			//revealing search bar, hiding search results
			linearLayoutSearch.setVisibility(View.VISIBLE);
			relativeLayoutResult.setVisibility(View.GONE);
			BrowseCharts_Main.setTabBarVisibility(true);
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Shows the cached preview from temp in a dialog, shrunk to fit part of the screen, with a
	 * save button that copies it into dir; when temp is missing it only starts initDirectories.
	 */
	private void showPreviewDialog(final ImageData imageData) {

		try {
			
			if (temp==null) {
				initDirectories();
				return;
			}
			
			// decodeFile returns null for a missing or unreadable file; the getWidth call below
			// then throws and the catch logs it, so no dialog appears.
			Bitmap myBitmap = BitmapFactory.decodeFile(temp.getAbsolutePath() + "/" + imageData.imageName);

			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			View decorView = window.getDecorView();
			View rootView = decorView.getRootView();
			rootView.setPadding(0, 0, 0, 0);
			window.setGravity(Gravity.CENTER);

			dialog.setContentView(R.layout.dialog_chart_preview);
			dialog.setCancelable(true);
			
			ImageView chartPreviewImageView = (ImageView)dialog.findViewById(R.id.imageViewDialogChartPreview);
			float actualWidth = myBitmap.getWidth();
			float actualHeight = myBitmap.getHeight();
			float newWidth, newHeight;
			// Each branch takes the shorter screen side for the width in portrait and the longer
			// one in landscape, whichever order screenWidth and screenHeight hold.
			if (isPortrait()) {
				if (MainActivity.screenWidth < MainActivity.screenHeight) {
					newWidth = MainActivity.screenWidth*0.8f;
					newHeight = MainActivity.screenHeight*0.75f;
				} else {
					newWidth = MainActivity.screenHeight*0.8f;
					newHeight = MainActivity.screenWidth*0.75f;
				}
			} else {
				if (MainActivity.screenWidth < MainActivity.screenHeight) {
					newWidth = MainActivity.screenHeight*0.9f;
					newHeight = MainActivity.screenWidth*0.6f;
				} else {
					newWidth = MainActivity.screenWidth*0.9f;
					newHeight = MainActivity.screenHeight*0.6f;
				}
			}
			float widthRatio = actualWidth/newWidth;
			float heightRatio = actualHeight/newHeight;
			Log.i(TAG, "bitmapWidth: "+actualWidth+" dialogWidth: "+newWidth+" widthRatio: "+widthRatio);
			Log.i(TAG, "bitmapHeight: "+actualHeight+" dialogHeight: "+newHeight+" heightRatio: "+heightRatio);
			
			//resizing bitmap to fit the dialog
			float scale = (widthRatio>heightRatio) ? widthRatio : heightRatio ;
			if (scale>1) {
				myBitmap = getResizedBitmap(myBitmap, actualWidth/scale, actualHeight/scale);
			}
			
			chartPreviewImageView.setImageBitmap(myBitmap);

			Button cancel = (Button)dialog.findViewById(R.id.buttonDialogChartPreviewCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button save = (Button)dialog.findViewById(R.id.buttonDialogChartPreviewSelect);
			save.setText(getString(R.string.save));
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dir==null ) {
						initDirectories();
						return;
					}
					// The dialog's ImageData may be a fresh object holding only the name, so the
					// matching list entry is found by name and updated instead.
					for (ImageData selectedImageData : arrayListCharts) {
						if (selectedImageData.imageName.equals(imageData.imageName)) {

							// If the temp copy fails, the chart is marked selected so the next
							// batch download fetches it.
							if (!canCopyFromTempToDir(selectedImageData))
								selectedImageData.isAlreadyDownloaded = 1;
							break;
						}
					}
					// Syncs isDownloading with the new state before the rows redraw.
					isAnyChartSelected();
					arrayAdapterCharts.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			// A chart already saved offers only cancel.
			if (imageData.isAlreadyDownloaded == 2) {
				save.setVisibility(View.GONE);
			}

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The login button passes the typed values to callWebserviceForUserAuthentication and
	 * dismisses the dialog at once, before the result arrives.
	 */
	public void showLoginAlert() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		View decorView = window.getDecorView();
		View rootView = decorView.getRootView();
		rootView.setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER_HORIZONTAL);

		dialog.setContentView(R.layout.dialog_login);
		dialog.setCancelable(true);
		EditText editTextUsername = (EditText) dialog.findViewById(R.id.editTextLoginDialogUsername);
		EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextLoginDialogPassword);
		Button buttonLogin = (Button) dialog.findViewById(R.id.buttonLoginDialogLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = editTextUsername.getText().toString();
				String password = editTextPassword.getText().toString();
				callWebserviceForUserAuthentication(username, password);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Stores the typed name and password on MainActivity.user before checking them, then requests
	 * a protected page on a worker thread and lets MainActivity.isUserAccountAuthicated judge the
	 * response body. On the UI thread a success sets remember to 1 and the session flag; a failure
	 * clears both and shows an alert. Network errors count as failure because isAuthenticated
	 * starts false.
	 */
	public void callWebserviceForUserAuthentication(String userName,String userPassword) {
		BrowseCharts_Main.showLoginDialog();
		MainActivity.user.userName = userName;
		MainActivity.user.userPassword = userPassword;

		isAuthenticated = false;

		new Thread() {	public void run() {
			try{	

				HttpHost targetHost = new HttpHost("www.seachart.example", 443, "https");
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					Log.i(TAG, "authenticating username: "+MainActivity.user.userName);
					// The credentials are scoped to the host and port only, so any realm on that
					// host receives them.
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));

					String requestUrl = "https://www.seachart.example/sstview/sstcharts";
					HttpGet httpGet = new HttpGet(requestUrl);
					HttpResponse response = httpclient.execute(targetHost,httpGet);

					HttpEntity entity = response.getEntity();
					String strResp = EntityUtils.toString(entity);
					isAuthenticated = MainActivity.isUserAccountAuthicated(strResp);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connection manager is shut down whether or not the request succeeded.
					httpclient.getConnectionManager().shutdown();
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BrowseCharts_Main.hideLoginDialog();
						if (isAuthenticated) {
							// remember set to 1 lets downloadChartImage, downloadSelectedCharts
							// and the preview tap skip the login prompt even when
							// isUserAuthenticated is false.
							MainActivity.user.remember = 1;
							MainActivity.updateUser();
							MainActivity.isUserAuthenticated = true;
						} else {
							MainActivity.isUserAuthenticated = false;
							MainActivity.user.remember = 0;
							MainActivity.updateUser();
							String title = getString(R.string.alert);
							String message = getString(R.string.invalid_username_or_password);
							MainActivity.showAlertMessage(title, message, getActivity());
						}
					}
				});	
			}catch(Exception e){
				e.printStackTrace();				
			}
		}}.start();
	}

	/**
	 * Fills the chart with the selected region's bounds and display values and the category name,
	 * then opens the chart view. Region bounds are divided by 60, so a stored value of 2700
	 * becomes 45.0. The chart travels through the static MainActivity.selectedChart, not through
	 * the intent.
	 */
	public void gotoChartView(Chart selectedChart) {
		Region selectedRegion = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex);
		Category selectedCategory = arrayListCategories.get(selectedCategoryIndex);

		selectedChart.jsHiLat = selectedRegion.jsHiLat/60.0;
		selectedChart.jsLoLat = selectedRegion.jsLoLat/60.0;
		selectedChart.jsHiLong = selectedRegion.jsHiLon/60.0;
		selectedChart.jsLoLong = selectedRegion.jsLoLon/60.0;
		selectedChart.xJsFix = selectedRegion.jsxFix;
		selectedChart.jsMagVar = selectedRegion.jsMagVar;
		selectedChart.jsChartWidth = selectedRegion.jsChartWidth;
		selectedChart.jsChartHeight = selectedRegion.jsChartHeight;
		selectedChart.category = selectedCategory.categoryName;

		Intent intent = new Intent(getActivity(), DiagramDesignViewController.class);
		intent.putExtra("intent_extra_parent_activity", 1);
		MainActivity.selectedChart = selectedChart;
		MainActivity.isSampleChart = false;
		startActivity(intent);
	}

	/**
	 * Downloads one chart into temp for preview and, on success, opens showPreviewDialog with a
	 * new ImageData carrying only the name. It stops early when offline, when the user is neither
	 * authenticated nor remembered (showing the login dialog), or when temp is missing.
	 */
	public void downloadChartImage(final Chart chart) {

		if (!isOnline()) {
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		if (!MainActivity.isUserAuthenticated && MainActivity.user.remember==0) {
			
			showLoginAlert();
			return;
		}
		
		if (temp==null) {
			initDirectories();
			return;
		}
		
		BrowseCharts_Main.showDownloadingDialog();

		new Thread() {	public void run() {
			// The URL is the category path followed directly by the image name, so categoryPath
			// must end with a slash, as getCategoryPath's values do.
			String urlImageDownload = "https://www.seachart.example/sstview/"+
					arrayListCategories.get(selectedCategoryIndex).categoryPath+
					chart.imageName;
			Log.i(TAG, "downloading preview image from path: "+urlImageDownload);

			HttpHost targetHost = new HttpHost("www.seachart.example", 443, "https");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			File outFile = null;
			try {
				httpclient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
				HttpGet httpGet = new HttpGet(urlImageDownload);
				HttpResponse response = httpclient.execute(targetHost, httpGet);
				// Any status other than 200 becomes an IOException so the catch below cleans up.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException(response.getStatusLine().toString());

				// fileInDirectory rejects a name that would resolve outside temp, such as one
				// containing "../", and its IOException takes the same cleanup path.
				outFile = fileInDirectory(temp, chart.imageName);
				try (InputStream is = response.getEntity().getContent(); OutputStream os = new FileOutputStream(outFile)) {
					int nRead;
					// Copies in 1024-byte blocks until read returns -1; try-with-resources closes
					// both streams even when a write fails.
					byte[] data = new byte[1024];
					while ((nRead = is.read(data)) != -1) {
						os.write(data, 0, nRead);
					}

					os.flush();
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BrowseCharts_Main.showDownloadingDialog();
						BrowseCharts_Main.hideDownloadingDialog();
						ImageData previewImage = new ImageData();
						previewImage.imageName = chart.imageName;
						showPreviewDialog(previewImage);
					}
				});	
			} catch (Exception e) {
				e.printStackTrace();
				// A partial file would be shown and saved by later taps.
				if (outFile != null)
					outFile.delete();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BrowseCharts_Main.hideDownloadingDialog();
					}
				});	
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}}.start();
	}

	/**
	 * Downloads every chart whose isDownloading flag is set into dir, one after another on a
	 * single worker thread. After each file is complete, the UI thread marks it 2 and records it
	 * through dbHelper with the currently selected category, zone and region. The first failure
	 * stops the batch; charts still in state 1 get their select icon shown again and the batch
	 * flag is cleared.
	 */
	public void downloadSelectedCharts() {
		
		if (!isOnline()) {
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		
		if (!MainActivity.isUserAuthenticated && MainActivity.user.remember==0) {
			
			showLoginAlert();
			return;
		}
		
		// isAnyChartSelected also sets isDownloading on every chart in state 1, which the loop
		// below uses as its work list.
		if (!isAnyChartSelected()) {
			Toast.makeText(getActivity(), getString(R.string.please_select_some_charts_first), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (dir==null) {
			initDirectories();
			return;
		}
		BrowseCharts_Main.showDownloadingDialog();
		isChartDownloading = true;

		new Thread() {	public void run() {
			// The chart being fetched and its client, for the cleanup when it fails.
			DefaultHttpClient httpclient = null;
			File outFile = null;
			try{	

				for (final ImageData imageData: arrayListCharts) {
					if (!imageData.isDownloading)
						continue;
					
					String urlImageDownload = "https://www.seachart.example/sstview/"+
							arrayListCategories.get(selectedCategoryIndex).categoryPath+
							imageData.imageName;
					Log.i(TAG, "downloading image from path: "+urlImageDownload);

					if (!dir.exists()) {
						dir.mkdirs();
						Log.i(TAG, "directory created: "+dir.getAbsolutePath());
					}
					HttpHost targetHost = new HttpHost("www.seachart.example", 443, "https");
					// A new client per chart, shut down at the end of each iteration.
					httpclient = new DefaultHttpClient();
					
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
					HttpGet httpGet = new HttpGet(urlImageDownload);
					HttpResponse response = httpclient.execute(targetHost, httpGet);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());

					outFile = fileInDirectory(dir, imageData.imageName);
					try (InputStream is = response.getEntity().getContent(); OutputStream os = new FileOutputStream(outFile)) {
						int nRead;
						byte[] data = new byte[1024];
						while ((nRead = is.read(data)) != -1) {
							os.write(data, 0, nRead);
						}

						os.flush();
					}
					// Cleared once the file is complete, so a later failure deletes only the
					// unfinished file and keeps the saved ones.
					outFile = null;

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// These updates run later on the UI thread; the worker moves on to the
							// next chart without waiting for them.
							imageData.isDownloading = false;
							imageData.isAlreadyDownloaded = 2;
							arrayAdapterCharts.notifyDataSetChanged();
							Log.i(TAG, "Downloaded chart "+imageData.imageName);
							// The database row uses the selection current when this runnable runs.
							MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),arrayListRegions.get(selectedZoneIndex),arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),imageData);
						}
					});
					httpclient.getConnectionManager().shutdown();
				}
				// Posted after the loop, so completion is reported only when every flagged chart
				// was written.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BrowseCharts_Main.hideDownloadingDialog();
						MainActivity.showAlertMessage("", getString(R.string.chart_download_complete), getActivity());
						isChartDownloading = false;
						isAnyChartSelected();
					}
				});				
			}catch(Exception e){
				e.printStackTrace();
				if (outFile != null)
					outFile.delete();
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Charts already written keep state 2; those still at 1, including any
						// never reached, get isDownloading cleared and their select icon made
						// visible through the view reference stored by getView.
						int size = arrayListCharts.size();
						for (int i=0; i<size; i++) {
							ImageData imageData = arrayListCharts.get(i);
							if (imageData.isAlreadyDownloaded == 1) {
								imageData.isDownloading = false;
								imageData.imageViewDelete.setVisibility(View.VISIBLE);
							}
						}
						arrayAdapterCharts.notifyDataSetChanged();
						BrowseCharts_Main.hideDownloadingDialog();
						isChartDownloading = false;
					}
				});				
			}
		}}.start();
	}

	/**
	 * Sets isDownloading to true for every chart in state 1 and false for all others, then updates
	 * the download button's background and icon. Returns true when at least one chart is in state
	 * 1; an empty list gives false.
	 */
	private boolean isAnyChartSelected() {
		ImageData imageData;
		boolean isSelected = false;
		int size = arrayListCharts.size();
		for (int i=0; i<size; i++) {
			imageData = arrayListCharts.get(i);
			if (imageData.isAlreadyDownloaded==1) {
				imageData.isDownloading = true;
				isSelected = true;
			} else {
				imageData.isDownloading = false;
			}
		}

		final boolean isAnyChartSelected = isSelected;
		// runOnUiThread runs the update at once when called on the UI thread, which is where every
		// caller in this class calls it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buttonDownloadSelectedCharts.setBackgroundResource(isAnyChartSelected ? R.drawable.button_download_selected_charts_selected : R.drawable.button_download_selected_charts);
				buttonDownloadSelectedCharts.setCompoundDrawablesWithIntrinsicBounds(0, 0, isAnyChartSelected ? R.drawable.button_download_selected_charts_selected_icon : R.drawable.button_download_selected_charts_icon, 0); 				
			}
		});
		return isSelected;
	}

	/**
	 * Copies a chart's preview file from temp into dir, then marks it 2, refreshes the rows and
	 * records it through dbHelper. Returns false without changing the chart when the temp file is
	 * missing or the copy throws.
	 */
	private boolean canCopyFromTempToDir(ImageData imageData) {
		
		// dir and temp are set together by initDirectories, and every caller checks dir for null
		// first.
		if (!dir.exists()) {
			dir.mkdirs();
			Log.i(TAG, "directory created: "+dir.getAbsolutePath());
		}
			
		//check if image is present in temp folder, if it is then copy it in downloaded folder
		File sourceFile = new File(temp.getAbsolutePath() + "/" + imageData.imageName);
		if(sourceFile.exists()) {
			try {
				// Called only for its check: it throws when the name would lead outside temp, so
				// nothing is copied.
				fileInDirectory(temp, imageData.imageName);
				File writeFile = fileInDirectory(dir, imageData.imageName);
				try (InputStream is = new FileInputStream(sourceFile); OutputStream os = new FileOutputStream(writeFile)) {
					int nRead;
					byte[] data = new byte[1024];
					while ((nRead = is.read(data)) != -1) {
						os.write(data, 0, nRead);
					}

					os.flush();
				}

				imageData.isDownloading = false;
				imageData.isAlreadyDownloaded = 2;
				arrayAdapterCharts.notifyDataSetChanged();
				Log.i(TAG, "Copied chart "+imageData.imageName+" from temp");
				MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),arrayListRegions.get(selectedZoneIndex),arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),imageData);
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Resolves name under base and throws an IOException unless its canonical path lies strictly
	 * inside base. Comparing against base plus the separator also rejects a name resolving to base
	 * itself or to a sibling that shares its prefix, such as "dir2" next to "dir".
	 */
	private File fileInDirectory(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Maps a category display name to its path segment; any other name, including a different
	 * letter case, gives an empty string.
	 */
	public String getCategoryPath(String categoryName) {

		String path = "";

		if (categoryName.equals("SST"))
			path = "sstcharts/";
		else if (categoryName.equals("Chlorophyll"))
			path = "chlorcharts/";
		else if (categoryName.equals("Altimetry"))
			path = "altcharts/";
		else if (categoryName.equals("Currents / Height"))
			path = "curhcharts/";
		else if (categoryName.equals("Currents / Velocity"))
			path = "curvcharts/";
		else if (categoryName.equals("Cloudfree SST"))
			path = "cfcharts/";

		return path;
	}

	/**
	 * Arrayadapter for listViewRegion
	 */
	private class ArrayAdapterRegions extends BaseExpandableListAdapter {
		/**
		 * Serves arrayListRegions as groups and each group's regionsList as children, so it must
		 * be notified after every rebuild in getAreaBasedRegions; the two text colors are read
		 * once at construction.
		 */
		private Context context;
		private int colorBlack;
		private int colorWhite;

		public ArrayAdapterRegions(Context context) {
			this.context = context;
			colorBlack = getResources().getColor(R.color.black);
			colorWhite = getResources().getColor(R.color.white);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return arrayListRegions.get(groupPosition).regionsList.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			Region region = (Region) getChild(groupPosition, childPosition);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows are reused; text, color, tick and background are set in both branches
			// so no earlier selection shows through.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.row_region, null);
			}

			TextView textViewRegion = (TextView) convertView.findViewById(R.id.textViewRegionName);
			ImageView imageViewTick = (ImageView) convertView.findViewById(R.id.imageViewRegionTick);
			textViewRegion.setText(region.regionName);
			if (region.isSelected) {
				textViewRegion.setTextColor(colorWhite);
				imageViewTick.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background_selected);
			} else {
				textViewRegion.setTextColor(colorBlack);
				imageViewTick.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return arrayListRegions.get(groupPosition).regionsList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return arrayListRegions.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return arrayListRegions.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Zone zone = arrayListRegions.get(groupPosition);

			//keeping all group views constantly expanded
			listViewRegion.expandGroup(groupPosition);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.row_sub_heading, null);
			}
			TextView textViewZoneName = (TextView) convertView.findViewById(R.id.textViewSubHeadingZoneName);

			textViewZoneName.setText(zone.zoneName);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Arrayadapter for listViewChart
	 */
	private class ArrayAdapterCharts extends ArrayAdapter<ImageData> {
		/**
		 * Category and region names on each row come from the current selection, not from the
		 * chart; date text, stars and select icon come from the chart. The preview area and select
		 * icon carry their ImageData as a tag for the click listeners below.
		 */
		int resource;

		public ArrayAdapterCharts(Context context, int layoutResource,
				List<ImageData> objects) {
			super(context, layoutResource, objects);
			resource = layoutResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get the current ImageData object
			ImageData imageData = getItem(position);

			LinearLayout row = null;
			// New rows wrap the inflated layout in a LinearLayout, which is why a recycled
			// convertView can be cast back to one.
			if (convertView == null) {
				row = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, row, true);
			} else {
				row = (LinearLayout) convertView;
			}
			TextView textViewCategory = (TextView)row.findViewById(R.id.textViewBrowseChartCategory);
			TextView textViewName = (TextView)row.findViewById(R.id.textViewBrowseChartName);
			TextView textViewDate = (TextView)row.findViewById(R.id.textViewBrowseChartDate);
			textViewCategory.setText(arrayListCategories.get(selectedCategoryIndex).categoryName);
			textViewName.setText(arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName);
			textViewDate.setText(imageData.dateTimeString);
			int stars = imageData.stars;
			ImageView star5 = (ImageView) row.findViewById(R.id.imageViewBrowseChartStar5);
			ImageView star4 = (ImageView) row.findViewById(R.id.imageViewBrowseChartStar4);
			ImageView star3 = (ImageView) row.findViewById(R.id.imageViewBrowseChartStar3);
			ImageView star2 = (ImageView) row.findViewById(R.id.imageViewBrowseChartStar2);
			ImageView star1 = (ImageView) row.findViewById(R.id.imageViewBrowseChartStar1);

			// Stars above 5 still show five; 0 or less shows none.
			star5.setVisibility(stars>=5 ? View.VISIBLE : View.GONE);
			star4.setVisibility(stars>=4 ? View.VISIBLE : View.GONE);
			star3.setVisibility(stars>=3 ? View.VISIBLE : View.GONE);
			star2.setVisibility(stars>=2 ? View.VISIBLE : View.GONE);
			star1.setVisibility(stars>=1 ? View.VISIBLE : View.GONE);

			LinearLayout linearLayoutPreview = (LinearLayout) row.findViewById(R.id.linearLayoutBrowseChartPreview);
			linearLayoutPreview.setTag(imageData);
			linearLayoutPreview.setOnClickListener(onPreviewClickListener);
			
			ImageView imageViewDelete = (ImageView) row.findViewById(R.id.imageViewBrowseChartSelect);
			// Only states 0, 1 and 2 set an icon; any other value keeps whatever the recycled row
			// showed.
			switch (imageData.isAlreadyDownloaded) {
			case 0:
				imageViewDelete.setImageResource(R.drawable.checkbox1);
				break;
			case 1:
				imageViewDelete.setImageResource(R.drawable.checkbox2);
				break;
			case 2:
				imageViewDelete.setImageResource(R.drawable.icon_downloaded);
				break;
			}
			// Stores the current view in the chart so the batch failure handler can show it again.
			imageData.imageViewDelete = imageViewDelete;
			imageViewDelete.setTag(imageData);
			imageViewDelete.setOnClickListener(onSelectClickListener);

			return row;
		}

		/**
		 * Preview taps need a logged-in or remembered user and the temp directory; a cached temp
		 * file opens at once, otherwise downloadChartImage fetches it and opens the preview when
		 * done.
		 */
		View.OnClickListener onPreviewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!MainActivity.isUserAuthenticated && MainActivity.user.remember==0) {
					
					showLoginAlert();
					return;
				}
				
				if (temp==null) {
					initDirectories();
					return;
				}
				
				final ImageData imageData = (ImageData) v.getTag();
				String fileName = temp.getAbsolutePath() + "/" + imageData.imageName;

				//check if image is already present in temp folder, if not then download it
				File file = new File(fileName);
				if (file.exists()) {
					showPreviewDialog(imageData);
				} else {
					Chart chart = new Chart();
					chart.imageName = imageData.imageName;
					downloadChartImage(chart);
				}
			}
		};

		/**
		 * A saved chart opens the stored-charts screen and finishes this activity; any other chart
		 * toggles between 0 and 1.
		 */
		View.OnClickListener onSelectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ImageData imageData = (ImageData) v.getTag();
				Log.i(TAG, "ArrayAdapterCharts :: onSelectClickListener : imageName: "+imageData.imageName);
				if (imageData.isAlreadyDownloaded == 2) {
					startActivity(new Intent(getActivity(), StoredCharts_Main.class));
					getActivity().finish();
				} else {
					if (imageData.isAlreadyDownloaded==1) {
						imageData.isAlreadyDownloaded = 0;
						arrayAdapterCharts.notifyDataSetChanged();
					} else {
						imageData.isAlreadyDownloaded = 1;
						arrayAdapterCharts.notifyDataSetChanged();
					}
				}
				isAnyChartSelected();
			}
		};

	}

	/**
	 * Scales bm by separate x and y factors to the requested size; with the aspect-preserving
	 * sizes from showPreviewDialog both factors are equal. Filtering is off, so pixels are sampled
	 * without smoothing.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    // scale the bitmap to the requested size
	    Matrix matrix = new Matrix();
	    matrix.postScale(newWidth / width, newHeight / height);

	    Bitmap resizedBitmap = Bitmap.createBitmap(
	        bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
	
	/**
	 * Reads the current configuration, so it follows the orientation at the moment the dialog is
	 * built.
	 */
	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
