/*
 * Lets the user pick a category on a wheel and one of their favorite regions in an expandable
 * list, then fetches the chart list for that pair, previews charts and saves the chosen ones to
 * device storage. Category and area data are copied from static lists in BrowseCharts_Main by
 * updateCategoryResult, then narrowed in a fixed chain: updateZoneList, filterFavorites and
 * updateAllRegionsList. The three selected indices are shared state: the adapters, the chart
 * request, the downloads, the offline database rows and gotoChartView all read them. Network work
 * runs on plain threads and posts its results back with runOnUiThread. Each chart row's
 * isAlreadyDownloaded value (0 unselected, 1 selected, 2 saved) drives its checkbox icon, the
 * batch download and what a tap does.
 */
package sat.terrafin.browsecharts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import java.util.Iterator;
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
import sat.terrafin.classobjects.FavoriteRegions;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.storedcharts.StoredCharts_Main;
import sat.terrafin.webparser.ChartDataParser;

public class BrowseCharts_FavoriteRegionsFragment extends Fragment
{
	private final String TAG						= "BrowseChart_FvrtRegion";

	/**
	 * Request code passed to requestPermissions, and the only code onRequestPermissionsResult
	 * reacts to.
	 */
	private final int REQUEST_CODE_STORAGE_PERMISSION = 103;

	/**
	 * The search panel and the result panel are shown one at a time; the button listeners and
	 * shouldOverrideBackPressed swap their visibility.
	 */
	LinearLayout linearLayoutSearch;
	RelativeLayout relativeLayoutResult;

	Button buttonChangeSearch,buttonDownloadSelectedCharts,buttonShowAvailableCharts;
	ExpandableListView listViewRegion;
	ListView listViewChart;
	TextView textViewCategory,textViewRegion;
	WheelView wheelViewCategory;
	ArrayAdapterCharts arrayAdapterCharts;
	ArrayAdapterRegions arrayAdapterRegions;

	ArrayWheelAdapter<String> arrayWheelAdapterCategories;

	/**
	 * Set while the category wheel is moving and cleared when the scroll finishes.
	 */
	boolean isCategoryWheelScrolling	= false;

	/**
	 * isRegionUpdating and isZoneDownloading are raised only while updateAllRegionsList and
	 * updateZoneList run. When isCategoryDownloading is true, a finished wheel scroll shows the
	 * downloading dialog instead of rebuilding the zone list.
	 */
	boolean isRegionUpdating;
	boolean isZoneDownloading;
	boolean isCategoryDownloading;

	/**
	 * Written by the authentication thread and read in the runnable it posts to the UI thread; it
	 * stays false when the request throws.
	 */
	boolean isAuthenticated;

	/**
	 * selectedCategoryIndex indexes arrayListCategories and the wheel. The zone and region indices
	 * are the group and child positions in arrayListRegions, not in arrayListZones.
	 */
	private int selectedCategoryIndex	= 0;
	private int selectedZoneIndex		= 0;
	private int selectedRegionIndex		= 0;

	boolean isRegionNotChange;

	/**
	 * arrayListZones holds the selected category's zones that also appear in an area, pruned to
	 * the favorites. arrayListRegions holds one wrapper per such zone that still has regions, and
	 * the region list view draws directly from it.
	 */
	ArrayList<Category> arrayListCategories;
	ArrayList<Zone> arrayListZones;
	ArrayList<Zone> arrayListRegions;
	ArrayList<Area> arrayListAreas;

	/**
	 * The same list object is handed to ArrayAdapterCharts, so clearing or adding here changes
	 * what the chart list shows once notifyDataSetChanged runs.
	 */
	ArrayList<ImageData> arrayListCharts;
	/**
	 * Favorites read from the database, one entry per zone name, each holding that zone's favorite
	 * regions.
	 */
	ArrayList<FavoriteRegions> arrayListFavoriteRegions;

	/**
	 * Built in the same order as arrayListCategories, so the wheel's current item is also the
	 * category index.
	 */
	String[] arrayCategoryNames;

	/**
	 * dir is the folder for saved charts and temp its preview subfolder. Both stay null until
	 * initDirectories gets past the permission check, which is why so many paths test them first.
	 */
	private File dir,temp;
	String urlChartsDownload;
	/**
	 * Raised for the whole batch run so the download button ignores further taps until the worker
	 * thread posts its end.
	 */
	boolean isChartDownloading;

	/**
	 * Static, so it outlives this fragment instance. It holds the zone and region that were
	 * selected before the lists are rebuilt; updateAllRegionsList matches them again by name.
	 */
	static Zone selectedFavoriteZone;
	static Region selectedFavoriteRegion;

	/**
	 * Empty public constructor, which the fragment framework needs in order to recreate the
	 * fragment.
	 */
	public BrowseCharts_FavoriteRegionsFragment ()
	{

	}
	/**
	 * Inflates the layout, tries to prepare the storage folders, wires every listener and starts
	 * with empty lists and adapters. Categories, zones and regions only appear later, when the
	 * owning activity calls updateCategoryResult.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.browse_charts_fragment_favorite_regions, container, false);
		// Called early so a permission prompt can appear at once; dir and temp may still be null
		// when this method returns.
		initDirectories();

		linearLayoutSearch	= (LinearLayout) viewGroup.findViewById(R.id.linearLayoutBrowseChartsFavoriteRegionsSearch);
		relativeLayoutResult	= (RelativeLayout) viewGroup.findViewById(R.id.relativeLayoutBrowseChartsFavoriteRegionsResult);

		buttonShowAvailableCharts	= (Button) viewGroup.findViewById(R.id.buttonBrowseChartsFavoriteRegionsShowAvailableCharts);
		buttonShowAvailableCharts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// Before updateCategoryResult has run, the lists may be empty or shorter than the
				// stored indices. This check stops get() from throwing and only logs a warning.
				if( arrayListCategories.size() > selectedCategoryIndex && arrayListRegions.size() > selectedZoneIndex
						&& arrayListRegions.get(selectedZoneIndex).regionsList.size() > selectedRegionIndex )
				{
					// The chart list loads on a worker thread, so the header texts and the switch
					// to the result panel happen at once, while the list is still empty.
					callImageListService();

					textViewCategory.setText(arrayListCategories.get(selectedCategoryIndex).categoryName);
					textViewRegion.setText(arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName);

					linearLayoutSearch.setVisibility(View.GONE);
					relativeLayoutResult.setVisibility(View.VISIBLE);

					BrowseCharts_Main.setTabBarVisibility(false);
					// Refreshes the download button's look for the new, cleared chart list.
					isAnyChartSelected();
				}
				else
				{
					Log.i(TAG, "******** WARNING **** not all lists loaded yet **********");
				}
			}
		});

		buttonDownloadSelectedCharts	= (Button) viewGroup.findViewById(R.id.buttonBrowseChartsFavoriteRegionsDownloadSelectedCharts);
		buttonDownloadSelectedCharts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// Taps during a running batch are ignored so the same charts are not fetched
				// twice.
				if( ! isChartDownloading )
				{
					downloadSelectedCharts();
				}
			}
		});

		buttonChangeSearch = (Button) viewGroup.findViewById(R.id.buttonBrowseChartsFavoriteRegionsChangeSearch);
		buttonChangeSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				linearLayoutSearch.setVisibility(View.VISIBLE);
				relativeLayoutResult.setVisibility(View.GONE);

				BrowseCharts_Main.setTabBarVisibility(true);
			}
		});

		textViewCategory	= (TextView) viewGroup.findViewById(R.id.textViewBrowseChartsFavoriteRegionsTopBarCategory);
		textViewRegion		= (TextView) viewGroup.findViewById(R.id.textViewBrowseChartsFavoriteRegionsTopBarRegion);

		wheelViewCategory	= (WheelView) viewGroup.findViewById(R.id.wheelViewBrowseChartsFavoriteRegionsCategory);	
		listViewRegion		= (ExpandableListView) viewGroup.findViewById(R.id.expandableListViewBrowseChartsFavoriteRegionsRegion);

		listViewChart		= (ListView) viewGroup.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);

		// The lists must exist before updateFavoriteRegionsList fills the favorites and before the
		// adapters are built on them.
		arrayListCategories	= new ArrayList<Category>();
		arrayListAreas			= new ArrayList<Area>();
		arrayListZones		= new ArrayList<Zone>();
		arrayListRegions	= new ArrayList<Zone>();

		arrayListCharts		= new ArrayList<ImageData>();
		arrayListFavoriteRegions = new ArrayList<FavoriteRegions>();
		updateFavoriteRegionsList();

		// An empty array leaves the wheel blank until categories arrive.
		arrayCategoryNames			= new String[]{};
		arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);		
		arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
		arrayAdapterRegions			= new ArrayAdapterRegions(getActivity());

		arrayAdapterCharts			= new ArrayAdapterCharts(getActivity(), R.layout.row_browse_charts, arrayListCharts);
		wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
		listViewRegion.setAdapter(arrayAdapterRegions);		
		listViewChart.setAdapter(arrayAdapterCharts);		

		wheelViewCategory.addScrollingListener(new OnWheelScrollListener()
		{
			@Override
			public void onScrollingStarted (WheelView wheel)
			{
				isCategoryWheelScrolling = true;
			}
			@Override
			public void onScrollingFinished (WheelView wheel)
			{
				isCategoryWheelScrolling = false;
				isRegionNotChange = true;
				// The wheel and arrayListCategories share one order, so the wheel position is the
				// category index.
				selectedCategoryIndex  = wheelViewCategory.getCurrentItem();
				if(! isCategoryDownloading)
				{
					// remember the current selection so it can be restored after the lists are rebuilt
					if (arrayListRegions != null && arrayListRegions.size() > selectedZoneIndex)
					{
						// This holds a reference to an item of the old list; updateAllRegionsList
						// finds it again in the rebuilt list by comparing names.
						selectedFavoriteZone = arrayListRegions.get(selectedZoneIndex);
						if (selectedFavoriteZone.regionsList.size() > selectedRegionIndex)
							selectedFavoriteRegion = selectedFavoriteZone.regionsList.get(selectedRegionIndex);
					}
					// Rebuilds zones and regions for the newly chosen category.
					updateZoneList();
				}
				else
				{
					BrowseCharts_Main.showDownloadingDialog();
				}
			}
		});
		listViewRegion.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick (ExpandableListView parent,View v,int groupPosition,int childPosition,long id)
			{
				// The adapter draws groups and children straight from arrayListRegions, so the
				// click positions can be used as indices unchanged.
				selectedZoneIndex	= groupPosition;
				selectedRegionIndex = childPosition;

				// Every flag is cleared first so exactly one region is highlighted after the
				// click.
				for(Zone zone : arrayListRegions)
				{
					for (Region region : zone.regionsList)
					{
						region.isSelected = false;
					}
				}
				arrayListRegions.get(groupPosition).regionsList.get(childPosition).isSelected = true;
				arrayAdapterRegions.notifyDataSetChanged();

				// Returning true marks the click as handled.
				return true;
			}
		});
		listViewChart.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> a,View v,int position,long id)
			{
				Log.i(TAG, "clicked on chart at position " + position);
				try
				{
					// A tap toggles 0 and 1 (unselected and selected). Any other value, in
					// practice 2 for a saved chart, opens the chart view. For example, a row at 0
					// becomes 1 and lights the download button.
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
						// A null dir means storage is not ready yet; initDirectories may prompt
						// for permission, and this tap is dropped.
						if (dir == null)
						{
							initDirectories();
							return;
						}

						// A chart marked 2 whose file is gone from dir can still open if a preview
						// copy exists in temp, since canCopyFromTempToDir restores it first.
						File file = new File(dir.getAbsolutePath() + "/" + imageData.imageName);
						if (!file.exists())
						{
							// A successful copy also marks the chart 2 and records it in the
							// offline table.
							if (canCopyFromTempToDir(imageData))
							{
								Chart chart=new Chart();
								chart.imageName=arrayListCharts.get(position).imageName;
								gotoChartView(chart);
							}
							else
								Toast.makeText(getActivity(),getString(R.string.download_this_chart_first), Toast.LENGTH_LONG).show();
						}
						else
						{
							Chart chart=new Chart();
							chart.imageName=arrayListCharts.get(position).imageName;
							gotoChartView(chart);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		Log.i(TAG, "onCreateView ended");
		return viewGroup;
	}

	/**
	 * Sets dir and temp, creating any missing folder. On Android 11 and later the app's internal
	 * files directory is used and no permission is needed. Earlier versions use a subfolder of the
	 * public DCIM directory. temp always sits inside dir. Nothing is changed while the permission
	 * is missing.
	 */
	private void initDirectories()
	{
		// Returns false while permission is missing or pending; onRequestPermissionsResult calls
		// this method again after a grant.
		if (!hasPermission("android.permission.WRITE_EXTERNAL_STORAGE", "Seaview needs permission to save downloaded charts in device storage.", REQUEST_CODE_STORAGE_PERMISSION)) {
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			String appDataDirectory = getAppDataDirectory(getActivity());
			dir = new File(appDataDirectory + "/TerrafinCharts");
			if (!dir.exists()) {
				dir.mkdirs();
				Log.i(TAG, "created directory : " + dir.getAbsolutePath());
			}

			temp = new File(dir.getAbsolutePath() + "/tempCharts");
			if (!temp.exists()) {
				temp.mkdirs();
				Log.i(TAG, "created directory : " + temp.getAbsolutePath());
			}
		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TerrafinCharts");
			if (!dir.exists()) {
				dir.mkdirs();
				Log.i(TAG, "created directory : " + dir.getAbsolutePath());
			}

			temp = new File(dir.getAbsolutePath() + "/tempCharts");
			if (!temp.exists()) {
				temp.mkdirs();
				Log.i(TAG, "created directory : " + temp.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true at once below Android 6, where permissions are granted at install, and on
	 * Android 11 and later, where initDirectories does not use shared storage. Otherwise it checks
	 * the grant and, when that is missing, starts a request and returns false. A rationale dialog
	 * comes first when the platform asks for one.
	 */
	private boolean hasPermission(final String permission, String warningString, final int requestCode)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			return true;
		}

		if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}

		// The flag lives on the activity, so a second caller during a pending request returns
		// false without opening another prompt.
		boolean isRequestingPermission = ((BrowseCharts_Main) getActivity()).isRequestingPermission;
		if (isRequestingPermission)
		{
			return false;
		}

		((BrowseCharts_Main) getActivity()).isRequestingPermission = true;

		if (getActivity().shouldShowRequestPermissionRationale(permission))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setMessage(warningString)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							getActivity().requestPermissions(new String[]{permission}, requestCode);
						}
					})
					.create();
			alertDialog.show();
		} else
		{
			getActivity().requestPermissions(new String[]{permission}, requestCode);
		}
		return false;
	}

	/**
	 * Returns the absolute path of the app's internal files directory.
	 */
	private String getAppDataDirectory(Context context)
	{
		String path = context.getFilesDir().getAbsolutePath();
		return path;
	}

	/**
	 * Reruns initDirectories when the storage permission is granted, so later taps find dir and
	 * temp set; a denial only shows a toast.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]grantResults)
	{
		if (requestCode == REQUEST_CODE_STORAGE_PERMISSION)
		{
			// Only one permission is ever requested, so the first result is the one that matters.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				initDirectories();
			} else
			{
				Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Rebuilds the favorites list from the database cursor and groups rows by zone name. For
	 * example, rows (A, r1), (B, r2), (A, r3) give A with [r1, r3] and B with [r2]. A null cursor
	 * leaves the list empty, and a non-null cursor is always closed.
	 */
	private void updateFavoriteRegionsList()
	{
		arrayListFavoriteRegions.clear();
		Cursor c = MainActivity.dbHelper.getFavoriteRegions();
		if( c != null)
		{
			if(c.moveToFirst())
			{
				// Favorites exist, so the favorites tab is brought up; this happens once per load,
				// not once per row.
				showFavoriteRegionsFragment();
				do
				{
					String zone = c.getString(c.getColumnIndex("zone"));
					String region = c.getString(c.getColumnIndex("region"));
					boolean isZoneAlreadyFound = false;
					// Grouping keeps one entry per zone name, so at most one entry matches here.
					for (FavoriteRegions favoriteRegion : arrayListFavoriteRegions)
					{
						if (favoriteRegion.zoneName.equals(zone))
						{
							Region regionItem = new Region();
							regionItem.regionName = region;
							favoriteRegion.regionsList.add(regionItem);
							isZoneAlreadyFound = true;
						}
					}
					if(! isZoneAlreadyFound)
					{
						FavoriteRegions favoriteRegions = new FavoriteRegions();
						favoriteRegions.zoneName = zone;
						favoriteRegions.regionsList = new ArrayList<Region>();
						Region regionItem = new Region();
						regionItem.regionName = region;
						favoriteRegions.regionsList.add(regionItem);
						arrayListFavoriteRegions.add(favoriteRegions);
					}
				} while(c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Posts, after 500 ms, a call to the activity's favorites-tab handler with a null view. The
	 * fragment must still be attached when the delay ends, because getActivity is used inside.
	 */
	private void showFavoriteRegionsFragment()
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
						((BrowseCharts_Main) getActivity()).onFavoriteRegionsTabClick(null);
					}
				});
			}
		}, 500);
	}

	/**
	 * With isListFound true it copies the static category and area lists into this fragment's own
	 * objects, resets the wheel to the first category and rebuilds the zones. With false it clears
	 * everything, hides the show button and either fetches categories from the web (callService)
	 * or just hides the dialog.
	 */
	public void updateCategoryResult(boolean isListFound, boolean callService)
	{
		Log.i(TAG, "updateCategoryResult :: isListFound: " + isListFound);
		if(isListFound)
		{
			arrayListCategories.clear();
			arrayListAreas.clear();
			// Sized to the static list so entry i of the wheel matches category i.
			arrayCategoryNames = new String[BrowseCharts_Main.categoryListStatic.size()];
			for(int i = 0; i < BrowseCharts_Main.categoryListStatic.size(); i++)
			{
				Category data = BrowseCharts_Main.categoryListStatic.get(i);

				// New Category, Zone and Region objects are made because filterFavorites later
				// removes regions from these zone lists; copying keeps those removals out of the
				// static lists in BrowseCharts_Main.
				Category category =  new Category();
				category.categoryCode = data.categoryCode;
				category.categoryName = data.categoryName;
				category.categoryPath = data.categoryPath;
				Log.i(TAG, "found category " + category.categoryName);

				category.zonesList = new ArrayList<Zone>();
				if(data.zonesList != null)
				{
					int j = 0, jMax = data.zonesList.size();
					for(j = 0; j < jMax; j++)
					{
						Zone zoneData = data.zonesList.get(j);

						Zone zoneItem = new Zone();
						zoneItem.zoneCode = zoneData.zoneCode;
						zoneItem.zoneName = zoneData.zoneName;

						zoneItem.regionsList = new ArrayList<Region>();
						if(zoneData.regionsList != null)
						{
							int k = 0, kMax = zoneData.regionsList.size();
							for(k = 0; k < kMax; k++)
							{
								Region regionData = zoneData.regionsList.get(k);

								Region regionItem = new Region();
								// The categories field is copied by reference; the other fields
								// are plain values.
								regionItem.categories = regionData.categories;
								regionItem.jsChartHeight = regionData.jsChartHeight;
								regionItem.jsChartWidth = regionData.jsChartWidth;
								regionItem.jsHiLat = regionData.jsHiLat;
								regionItem.jsHiLon = regionData.jsHiLon;
								regionItem.jsLoLat = regionData.jsLoLat;
								regionItem.jsLoLon = regionData.jsLoLon;
								regionItem.jsMagVar = regionData.jsMagVar;
								regionItem.jsxFix = regionData.jsxFix;
								regionItem.regionCode = regionData.regionCode;
								regionItem.regionName = regionData.regionName;
								regionItem.zoneCode = regionData.zoneCode;
								regionItem.zoneName = regionData.zoneName;

								zoneItem.regionsList.add(regionItem);
							}
						}
						category.zonesList.add(zoneItem);
					}
				}

				arrayListCategories.add(category);
				arrayCategoryNames[i] = category.categoryName;
			}
			// Areas are copied the same way. updateZoneList keeps only the category zones whose
			// code appears in some area, and takes its zone name from there.
			for(int i = 0, iMax = BrowseCharts_Main.areaListStatic.size(); i < iMax; i++)
			{
				Area data = BrowseCharts_Main.areaListStatic.get(i);

				Area area =  new Area();
				area.areaCode = data.areaCode;
				area.areaName = data.areaName;
				area.note = data.note;
				Log.i(TAG, "found area " + area.areaName);

				area.zonesList = new ArrayList<Zone>();
				if(data.zonesList != null)
				{
					int j = 0, jMax = data.zonesList.size();
					for(j = 0; j < jMax; j++)
					{
						Zone zoneData = data.zonesList.get(j);

						Zone zoneItem = new Zone();
						zoneItem.zoneCode = zoneData.zoneCode;
						zoneItem.zoneName = zoneData.zoneName;

						zoneItem.regionsList = new ArrayList<Region>();
						if(zoneData.regionsList != null)
						{
							int k = 0, kMax = zoneData.regionsList.size();
							for(k = 0; k < kMax; k++)
							{
								Region regionData = zoneData.regionsList.get(k);

								Region regionItem = new Region();
								regionItem.categories = regionData.categories;
								regionItem.jsChartHeight = regionData.jsChartHeight;
								regionItem.jsChartWidth = regionData.jsChartWidth;
								regionItem.jsHiLat = regionData.jsHiLat;
								regionItem.jsHiLon = regionData.jsHiLon;
								regionItem.jsLoLat = regionData.jsLoLat;
								regionItem.jsLoLon = regionData.jsLoLon;
								regionItem.jsMagVar = regionData.jsMagVar;
								regionItem.jsxFix = regionData.jsxFix;
								regionItem.regionCode = regionData.regionCode;
								regionItem.regionName = regionData.regionName;
								regionItem.zoneCode = regionData.zoneCode;
								regionItem.zoneName = regionData.zoneName;

								zoneItem.regionsList.add(regionItem);
							}
						}
						area.zonesList.add(zoneItem);
					}
				}
				arrayListAreas.add(area);
			}
			// The selection always returns to the first category after a reload.
			selectedCategoryIndex = 0;
			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);

			// When the wheel is not on its first item, a scroll is posted after 500 ms instead of
			// rebuilding here. When it is on the first item, the zones are rebuilt at once.
			if((wheelViewCategory.getCurrentItem() != 0))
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
			if((wheelViewCategory.getCurrentItem() == 0))
			{
				updateZoneList();
			}
		}
		else
		{
			// Empties the zones, regions and wheel so nothing from a previous load stays visible.
			arrayListZones.clear();
			arrayListRegions.clear();
			arrayCategoryNames = new String[0];
			arrayWheelAdapterCategories = new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			arrayAdapterRegions.notifyDataSetChanged();

			buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
			if(callService)
				BrowseCharts_Main.getCategoryListFromWeb(getActivity());
			else
				BrowseCharts_Main.hideDownloadingDialog();
		}
	}
	/**
	 * Needs both categories and areas; if either is empty it hides the dialog and returns. It
	 * keeps the selected category's zones whose code occurs in any area, renames them with that
	 * area's zone name and hands them to filterFavorites. A category with no zones either keeps
	 * the dialog up while BrowseCharts_Main is still downloading, or shows a toast and clears the
	 * regions.
	 */
	public void updateZoneList()
	{
		Log.i(TAG, "updateZoneList");
		if(arrayListCategories == null || arrayListCategories.size() < 1)
		{
			BrowseCharts_Main.hideDownloadingDialog();
			return;
		}
		if(arrayListAreas == null || arrayListAreas.size() < 1)
		{
			BrowseCharts_Main.hideDownloadingDialog();
			return;
		}
		arrayListZones.clear();
		isZoneDownloading = true;
		BrowseCharts_Main.showDownloadingDialog();
		Category category = arrayListCategories.get(selectedCategoryIndex);
		if(category.zonesList != null && category.zonesList.size() > 0)
		{
			// The clone copies only the list. Its Zone objects are the category's own copies, so
			// the renaming here and the region removal in filterFavorites change those copies too.
			ArrayList<Zone> zoneList = (ArrayList<Zone>)category.zonesList.clone();
			Log.i(TAG, "found " + zoneList.size() + " zones in category at index " + selectedCategoryIndex);
			for(int i = 0; i < zoneList.size(); i++)
			{
				boolean isZoneFound = false;

				Zone zone = zoneList.get(i);
				// The first area holding the same zone code wins. For example, a category zone
				// with code Z1 takes the name that the first area gives Z1.
				for(Area area : arrayListAreas)
				{
					for (Zone zoneData : area.zonesList)
					{
						if (zoneData.zoneCode.equals(zone.zoneCode))
						{
							zone.zoneName = zoneData.zoneName;
							isZoneFound = true;
							break;
						}
					}
					if(isZoneFound)
						break;
				}

				// Zones found in no area are left out.
				if(isZoneFound)
				{
					Log.i(TAG, "category: " + category.categoryName + " zone" + i + "Name: " + zone.zoneName);
					arrayListZones.add(zone);
				}
			}
			filterFavorites();
		}
		else
		{
			if(BrowseCharts_Main.isCategoryDownloading)
			{
				BrowseCharts_Main.showDownloadingDialog();
			}
			else
			{
				BrowseCharts_Main.hideDownloadingDialog();
				Toast.makeText(getActivity(), getString(R.string.unable_to_get_zones_list), Toast.LENGTH_SHORT).show();
				arrayListRegions.clear();
				arrayAdapterRegions.notifyDataSetChanged();
				buttonShowAvailableCharts.setVisibility(View.INVISIBLE);
			}
		}
		// Every path after the flag was raised reaches this line, so the flag is always lowered.
		isZoneDownloading = false;
	}

	/**
	 * Drops zones whose name matches no favorite zone. Inside each kept zone it drops regions
	 * whose name matches a favorite region in any favorite zone, not only in the same zone. Then
	 * it calls updateAllRegionsList, even when no zones remain.
	 */
	private void filterFavorites()
	{
		Log.i(TAG, "filterFavorites");
		if(arrayListZones != null)
		{
			for(int i =0, iMax = arrayListZones.size(); i < iMax; i++)
			{
				Zone zone = arrayListZones.get(i);
				boolean isZoneFound = false;
				for (FavoriteRegions favoriteRegion : arrayListFavoriteRegions)
				{
					if (favoriteRegion.zoneName.equals(zone.zoneName))
					{
						isZoneFound = true;
						break;
					}
				}
				if(! isZoneFound)
				{
					Log.i(TAG, "removing zone: " + zone.zoneName);
					// After a removal the next item moves down into slot i, so i and the bound are
					// both lowered. For example, removing index 1 of 3 leaves i at 0, the loop
					// moves it to 1 and the bound is now 2, so the shifted item is still checked.
					arrayListZones.remove(i);
					i--;
					iMax--;
				}
				else
				{
					int j = 0, jMax =zone.regionsList.size();
					for(j = 0; j < jMax; j++)
					{
						Region region = zone.regionsList.get(j);
						boolean isRegionFound = false;
						for (FavoriteRegions favoriteRegion : arrayListFavoriteRegions)
						{
							for (Region favoriteRegionData : favoriteRegion.regionsList)
							{
								if (favoriteRegionData.regionName.equals(region.regionName))
								{
									isRegionFound = true;
									break;
								}
							}
							if(isRegionFound)
								break;
						}
						if(! isRegionFound)
						{
							Log.i(TAG, "removing region: " + region.regionName + " from zone: " + zone.zoneName);
							// Same index adjustment as for zones, applied to this zone's region
							// list.
							zone.regionsList.remove(j);
							j--;
							jMax--;
						}
					}
				}
			}
			updateAllRegionsList();
		}
	}

	/**
	 * Fills arrayListRegions with new Zone wrappers that hold the same Region objects as
	 * arrayListZones, clears their highlight and skips zones with no regions. It then restores the
	 * remembered selection by name or falls back to the first region, marks that region, shows the
	 * button and refreshes the list. An empty result only shows a toast.
	 */
	private void updateAllRegionsList()
	{
		Log.i(TAG, "updateAllRegionsList");
		{
			arrayListRegions.clear();
			if(arrayListZones != null && arrayListZones.size() >= 1)
			{
				isRegionUpdating = true;
				BrowseCharts_Main.showDownloadingDialog();
				for (Zone zone : arrayListZones)
				{
					Zone zoneItem = new Zone();
					zoneItem.zoneName = zone.zoneName;
					zoneItem.zoneCode = zone.zoneCode;
					zoneItem.regionsList = new ArrayList<Region>();
					ArrayList<Region> regionsList = zone.regionsList;
					if(regionsList != null && regionsList.size() > 0)
					{
						Log.i(TAG, "found " + regionsList.size() + " regions in zone at index " + selectedZoneIndex + " of category at index " + selectedCategoryIndex);
						Iterator<Region> iterator = regionsList.iterator();
						while(iterator.hasNext())
						{
							Region rgn = iterator.next();
							// The Region objects are shared with arrayListZones, so this clears
							// any highlight left from earlier.
							rgn.isSelected = false;
							zoneItem.regionsList.add(rgn);
						}
					}
					// Zones emptied by filtering are left out, so no group without children is
					// shown.
					if(zoneItem.regionsList.size() > 0)
						arrayListRegions.add(zoneItem);
				}
				if(arrayListRegions.size() > 0)
				{
					Log.i(TAG, "after filteration arrayListRegionsFiltered size: " + arrayListRegions.size());

					// restore the previously remembered favorite selection, if it is still present
					if(selectedFavoriteZone != null && selectedFavoriteRegion != null)
					{
						boolean isRegionFound = false;
						// The loops do not break, so when names repeat the last match decides the
						// indices.
						for(int i = 0; i < arrayListRegions.size() ; i++)
						{
							Zone zoneItem = arrayListRegions.get(i);
							if(zoneItem.zoneName.equals(selectedFavoriteZone.zoneName))
							{
								for(int j = 0; j < zoneItem.regionsList.size() ; j++)
								{
									Region regionItem = zoneItem.regionsList.get(j);
									if(regionItem.regionName.equals(selectedFavoriteRegion.regionName))
									{
										selectedRegionIndex = j;
										selectedZoneIndex = i;
										isRegionFound = true;
									}
								}
							}
						}
						// A remembered pair that is no longer a favorite in this category falls
						// back to the first zone's first region.
						if(! isRegionFound)
						{
							selectedRegionIndex = 0;
							selectedZoneIndex = 0;
						}
					}

					// The indices may point past a shorter list. For example, a zone index of 3
					// with only two zones resets both indices to 0; a region index too large for
					// its zone resets only the region index.
					if(arrayListRegions.size() <= selectedZoneIndex)
					{
						selectedZoneIndex   = 0;
						selectedRegionIndex = 0;
					}
					if(arrayListRegions.get(selectedZoneIndex).regionsList.size() <= selectedRegionIndex)
					{
						selectedRegionIndex = 0;
					}
					arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).isSelected = true;
					// The list is scrolled to the top only when the first region is selected;
					// otherwise it keeps its scroll position.
					if(selectedZoneIndex == 0 && selectedRegionIndex == 0)
					{
						listViewRegion.setSelection(0);
					}
					buttonShowAvailableCharts.setVisibility(View.VISIBLE);
				}
				else
					Toast.makeText(getActivity(), getString(R.string.no_favorite_regions_found), Toast.LENGTH_SHORT).show();
				if(arrayAdapterRegions != null)
					arrayAdapterRegions.notifyDataSetChanged();
				isRegionUpdating = false;
				BrowseCharts_Main.hideDownloadingDialog();
			}
			else
			{
				Log.i(TAG, "zones list is empty");
				Toast.makeText(getActivity(), getString(R.string.no_favorite_regions_found), Toast.LENGTH_SHORT).show();
				if(arrayAdapterRegions != null)
					arrayAdapterRegions.notifyDataSetChanged();
				BrowseCharts_Main.hideDownloadingDialog();
			}
		}
	}

	/**
	 * Requires a network. It clears the chart list, builds the query URL from the current
	 * category, zone and region, and runs the chart parser on a worker thread. A non-empty result
	 * is appended, sorted and scrolled to the top on the UI thread. Indices are assumed valid,
	 * which the show-charts button checks before calling.
	 */
	public void callImageListService()
	{
		Log.i(TAG, "callImageListService");
		if( ! isOnline() )
		{
			MainActivity.showAlertMessage(getString(R.string.network_error),getString(R.string.please_connect_with_internet),getActivity());
			return;
		}
		BrowseCharts_Main.showDownloadingDialog();
		arrayListCharts.clear();
		if(arrayAdapterCharts != null)
			arrayAdapterCharts.notifyDataSetChanged();
		Category category  = arrayListCategories.get(selectedCategoryIndex);
		String catName 		= category.categoryName;
		String categoryPath = category.categoryPath;
		String catCode 		= category.categoryCode;
		String zoneCode 		= arrayListRegions.get(selectedZoneIndex).zoneCode;
		String regionCode 	= arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionCode;

		// The category named SST always sends cat=1; every other category sends its own code.
		if (catName.equals("SST"))
			urlChartsDownload = "https://www.charts-service.example/sstview/getCharts.php?path=" + categoryPath + "&zone=" + zoneCode + "&region=" + regionCode + "&cat=1";
		else
			urlChartsDownload = "https://www.charts-service.example/sstview/getCharts.php?path=" + categoryPath + "&zone=" + zoneCode + "&region=" + regionCode + "&cat=" + catCode;
		// The request parameter repeats the base URL with the category path. Only the username
		// goes through Uri.encode; the other values are appended as they are.
		String request = "https://www.charts-service.example/sstview/getCharts.php?path=" + categoryPath;
		String deviceType = (MainActivity.isTablet ? "tablet" : "mobile");
		String deviceID = MainActivity.getDeviceUuid(getActivity());
		String username = MainActivity.user.userName;

		urlChartsDownload += ("&request=" + request);
		urlChartsDownload += ("&deviceType=" + deviceType);
		urlChartsDownload += ("&deviceID=" + deviceID);
		urlChartsDownload += ("&username=" + Uri.encode(username));

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					final ChartDataParser parser = new ChartDataParser(getActivity());
					// getImageList does network work, so it runs on this worker thread and only
					// the list update is posted to the UI thread.
					final ArrayList<ImageData> browseChartsList = parser.getImageList(urlChartsDownload);
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// A null or empty result leaves the list empty, and the dialog is
							// hidden either way.
							if (browseChartsList != null && browseChartsList.size() > 0)
							{
								Log.i(TAG, "browseChartsList size " + browseChartsList.size());
								for (Iterator<ImageData> iterator = browseChartsList.iterator(); iterator.hasNext(); )
								{
									ImageData imageData = iterator.next();
									arrayListCharts.add(imageData);
								}
								sortImagesList();
								listViewChart.setSelection(0);
								if(arrayAdapterCharts != null)
									arrayAdapterCharts.notifyDataSetChanged();
							}
							BrowseCharts_Main.hideDownloadingDialog();
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					BrowseCharts_Main.hideDownloadingDialog();
				}
			}
		};
		thread.start();
	}
	/**
	 * Refreshes each chart's saved state, then reads date, time and star count from the
	 * "_"-separated image name. A six-part name keeps date, time and stars in parts 1, 2 and 5;
	 * any other length shifts them to 2, 3 and 6. Date is yyMMdd and time hhmm plus a letter. For
	 * example, parts[1] 240315 and parts[2] 0230p give 15 03 2024 14:30.
	 */
	public void sortImagesList()
	{
		checkIfImagesExist();
		for (int i = 0, iMax = arrayListCharts.size(); i < iMax; i++)
		{
			String[] nameParts = arrayListCharts.get(i).imageName.split("_");
			String dateString = "";
			int stars = 0;
			if (nameParts.length == 6)
			{
				// The star count is the first character of its part, so only 0 to 9 can be read.
				stars = Integer.valueOf(nameParts[5].substring(0, 1));
				String year = nameParts[1].substring(0, 2);
				String month = nameParts[1].substring(2, 4);
				dateString = nameParts[1].substring(4, 6) + " " + month + " 20" + year;
				String hour = nameParts[2].substring(0, 2);
				String minute = nameParts[2].substring(2, 4);
				// a "p" marker means a PM time, converted to 24 hour format
				if ((nameParts[2].substring(4, 5)).equals("p"))
				{
					if (hour.equals("01"))
						hour = "13";
					else if (hour.equals("02"))
						hour = "14";
					else if (hour.equals("03"))
						hour = "15";
					else if (hour.equals("04"))
						hour = "16";
					else if (hour.equals("05"))
						hour = "17";
					else if (hour.equals("06"))
						hour = "18";
					else if (hour.equals("07"))
						hour = "19";
					else if (hour.equals("08"))
						hour = "20";
					else if (hour.equals("09"))
						hour = "21";
					else if (hour.equals("10"))
						hour = "22";
					else if (hour.equals("11"))
						hour = "23";
					else if (hour.equals("12"))
						hour = "12";
				}
				else if (hour.equals("12"))
					hour = "00";
				dateString += (" " + hour + ":" + minute);
			}
			else
			{
				stars = Integer.valueOf(nameParts[6].substring(0, 1));
				String year = nameParts[2].substring(0, 2);
				String month = nameParts[2].substring(2, 4);
				dateString = nameParts[2].substring(4, 6) + " " + month + " 20" + year;
				String hour = nameParts[3].substring(0, 2);
				String minute = nameParts[3].substring(2, 4);
				if ((nameParts[3].substring(4, 5)).equals("p"))
				{
					if (hour.equals("01"))
						hour = "13";
					else if (hour.equals("02"))
						hour = "14";
					else if (hour.equals("03"))
						hour = "15";
					else if (hour.equals("04"))
						hour = "16";
					else if (hour.equals("05"))
						hour = "17";
					else if (hour.equals("06"))
						hour = "18";
					else if (hour.equals("07"))
						hour = "19";
					else if (hour.equals("08"))
						hour = "20";
					else if (hour.equals("09"))
						hour = "21";
					else if (hour.equals("10"))
						hour = "22";
					else if (hour.equals("11"))
						hour = "23";
					else if (hour.equals("12"))
						hour = "12";
				}
				else if (hour.equals("12"))
					hour = "00";
				dateString += (" " + hour + ":" + minute);
			}

			// The built string is parsed as day month year in 24-hour time, then formatted for
			// display in US style, for example "Mar 15 2024 02:30 PM".
			DateFormat formatterToDate = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US);
			try
			{
				Date date = formatterToDate.parse(dateString);
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy hh:mm " + "a", Locale.US);
				String dateTimeString = sdf.format(date);
				arrayListCharts.get(i).dateTime = date;
				arrayListCharts.get(i).dateTimeString = dateTimeString;
				arrayListCharts.get(i).stars = stars;
			}
			catch (ParseException e)
			{
				// A name that does not parse keeps its previous date, string and stars, possibly
				// null or 0.
				e.printStackTrace();
			}
			// Sorts newest first. A chart without a parsed date compares equal to any other.
			Collections.sort(arrayListCharts, new Comparator<ImageData>()
			{
				@Override
				public int compare (ImageData d1, ImageData d2)
				{
					if (d1.dateTime == null || d2.dateTime == null)
					{
						return 0;
					}
					return d2.dateTime.compareTo(d1.dateTime);
				}
			});
		}
	}
	/**
	 * Marks each chart whose file exists in dir as 2. A missing file resets it to 0 unless it is
	 * currently selected (isDownloading), so selections survive a refresh. When dir is null it
	 * only starts initDirectories and changes nothing.
	 */
	public void checkIfImagesExist()
	{
		if(arrayListCharts != null && arrayListCharts.size() > 0)
		{
			if (dir == null)
			{
				initDirectories();
				return;
			}

			for (ImageData imageData : arrayListCharts)
			{
				File imgFile = new File(dir.getAbsolutePath() + "/" + imageData.imageName);
				if (imgFile.exists())
				{
					imageData.isAlreadyDownloaded = 2;
				}
				else
				{
					if( ! imageData.isDownloading)
						imageData.isAlreadyDownloaded = 0;
				}
			}
		}
	}

	/**
	 * Reports true only when an active network exists and is both connected and available.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
		{
			return false;
		}
		else if (!netInfo.isConnected())
		{
			return false;
		}
		else if (!netInfo.isAvailable())
		{
			return false;
		}
		return true;
	}
	/**
	 * Returns true when it handled the back press by leaving the result panel for the search panel
	 * and showing the tab bar again; otherwise it returns false and changes nothing.
	 */
	public boolean shouldOverrideBackPressed()
	{
		if(linearLayoutSearch.getVisibility() == View.GONE && relativeLayoutResult.getVisibility() == View.VISIBLE)
		{
			linearLayoutSearch.setVisibility(View.VISIBLE);
			relativeLayoutResult.setVisibility(View.GONE);
			BrowseCharts_Main.setTabBarVisibility(true);
			return true;
		}
		return false;
	}
	/**
	 * Decodes the preview from temp and sizes the dialog from the screen size and orientation. It
	 * scales the bitmap down, keeping its aspect ratio, to fit inside the dialog. Save copies the
	 * preview into dir, or marks the chart selected when the copy fails. The save button is hidden
	 * for charts already marked 2.
	 */
	private void showPreviewDialog(final ImageData imageData)
	{
		try
		{
			if (temp == null)
			{
				initDirectories();
				return;
			}

			// decodeFile returns null for a missing or unreadable file; the later getWidth call
			// then throws, the catch block swallows it and no dialog appears.
			Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath() + "/" + imageData.imageName);
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			window.getDecorView().getRootView().setPadding(0, 0, 0, 0);
			window.setGravity(Gravity.CENTER);
			dialog.setContentView(R.layout.dialog_chart_preview);
			dialog.setCancelable(true);

			ImageView imageView = (ImageView) dialog.findViewById(R.id.imageViewDialogChartPreview);
			float bitmapWidth 	= bitmap.getWidth();
			float bitmapHeight 	= bitmap.getHeight();

			float dialogWidth;
			float dialogHeight;

			// In portrait the dialog takes 80% of the shorter screen side as width and 75% of the
			// longer one as height; landscape takes 90% of the longer side and 60% of the shorter.
			// The checks on which side is longer allow for screen sizes stored in either
			// orientation.
			if (isPortrait())
			{
				if (MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = MainActivity.screenWidth * 0.8f;
					dialogHeight = MainActivity.screenHeight * 0.75f;
				}
				else
				{
					dialogWidth = MainActivity.screenHeight * 0.8f;
					dialogHeight = MainActivity.screenWidth * 0.75f;
				}
			}
			else
			{
				if (MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = MainActivity.screenHeight * 0.9f;
					dialogHeight = MainActivity.screenWidth * 0.6f;
				}
				else
				{
					dialogWidth = MainActivity.screenWidth * 0.9f;
					dialogHeight = MainActivity.screenHeight * 0.6f;
				}
			}

			float widthRatio = bitmapWidth / dialogWidth;
			float heightRatio = bitmapHeight / dialogHeight;
			Log.i(TAG, "bitmapWidth: " + bitmapWidth + " dialogWidth: " + dialogWidth + " widthRatio: " + widthRatio);
			Log.i(TAG, "bitmapHeight: " + bitmapHeight + " dialogHeight: " + dialogHeight + " heightRatio: " + heightRatio);

			// The larger ratio is used so both sides fit. For example, a 2000x1000 bitmap in an
			// 800x1200 dialog gives ratios 2.5 and 0.83, so it is shown at 800x400. A ratio of 1
			// or less shows the bitmap unscaled, never enlarged.
			float resizeRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
			if(resizeRatio > 1)
			{
				bitmapWidth = bitmapWidth/resizeRatio;
				bitmapHeight = bitmapHeight/resizeRatio;
				imageView.setImageBitmap(getResizedBitmap(bitmap, bitmapWidth, bitmapHeight));
			}
			else
			{
				imageView.setImageBitmap(bitmap);
			}

			Button cancelButton = (Button) dialog.findViewById(R.id.buttonDialogChartPreviewCancel);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
				}
			});

			Button selectButton = (Button) dialog.findViewById(R.id.buttonDialogChartPreviewSelect);
			selectButton.setText(getString(R.string.save));
			selectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (dir == null)
					{
						initDirectories();
						return;
					}

					// The chart is looked up by name because downloadChartImage passes a new
					// ImageData holding only the name, not the list's own item.
					for (ImageData data : arrayListCharts)
					{
						if(! data.imageName.equals(imageData.imageName))
						{
							continue;
						}
						// A failed copy marks the chart selected, so the next batch download
						// fetches it.
						if (canCopyFromTempToDir(data) == false)//copying did not happen
						{
							data.isAlreadyDownloaded = 1;
						}
						break;
					}
					isAnyChartSelected();
					arrayAdapterCharts.notifyDataSetChanged();
					dialog.dismiss();
				}
			});

			// A new ImageData from downloadChartImage is at 0 here, so the save button shows for
			// freshly downloaded previews.
			if (imageData.isAlreadyDownloaded == 2)
			{
				selectButton.setVisibility(View.GONE);
			}

			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Shows a login dialog; the button passes the typed username and password to
	 * callWebserviceForUserAuthentication and closes the dialog.
	 */
	public void showLoginAlert()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.getDecorView().getRootView().setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setContentView(R.layout.dialog_login);
		dialog.setCancelable(true);

		final EditText editTextUsername = (EditText) dialog.findViewById(R.id.editTextLoginDialogUsername);
		final EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextLoginDialogPassword);
		Button loginButton = (Button) dialog.findViewById(R.id.buttonLoginDialogLogin);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				String username = editTextUsername.getText().toString();
				String password = editTextPassword.getText().toString();
				callWebserviceForUserAuthentication(username, password);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Stores the credentials on MainActivity.user before the request, so later downloads reuse
	 * them. A worker thread sends them for the chart host on port 443, fetches one page and asks
	 * MainActivity.isUserAccountAuthicated to judge the response text. On success the user is
	 * saved with remember set to 1; otherwise remember is cleared, the user saved and an alert
	 * shown.
	 */
	public void callWebserviceForUserAuthentication(String username, String password)
	{
		BrowseCharts_Main.showLoginDialog();
		MainActivity.user.userName 		= username;
		MainActivity.user.userPassword 	= password;
		isAuthenticated = false;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					HttpHost targetHost = new HttpHost("www.charts-service.example", 443, "https");
					DefaultHttpClient httpclient = new DefaultHttpClient();
					try
					{
						Log.i(TAG, "authenticating username: " + MainActivity.user.userName);
						httpclient.getCredentialsProvider()
								.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
										new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
						HttpGet httpget = new HttpGet("https://www.charts-service.example/sstview/sstcharts");
						HttpResponse response = httpclient.execute(targetHost, httpget);
						HttpEntity entity = response.getEntity();

						String responseString=EntityUtils.toString(entity);
						// If execute or reading the body throws, this line is skipped and
						// isAuthenticated stays false, so the UI treats it as a failed login.
						isAuthenticated = MainActivity.isUserAccountAuthicated(responseString);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The client is shut down whether or not the request succeeded.
						httpclient.getConnectionManager().shutdown();
					}
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							BrowseCharts_Main.hideLoginDialog();
							if (isAuthenticated)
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

								String alert = getString(R.string.alert);
								String msg = getString(R.string.invalid_username_or_password);
								MainActivity.showAlertMessage(alert, msg, getActivity());
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Fills the chart with the selected region's bounds and settings and the category name, then
	 * opens the chart view. Each latitude and longitude bound is divided by 60 first. The chart is
	 * handed over through the static MainActivity.selectedChart field, not through the intent, and
	 * the extra marks parent 1.
	 */
	public void gotoChartView(Chart chart)
	{
		Region region = arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex);
		Category category = arrayListCategories.get(selectedCategoryIndex);

		chart.jsHiLat = region.jsHiLat/60.0;
		chart.jsLoLat = region.jsLoLat/60.0;
		chart.jsHiLong = region.jsHiLon/60.0;
		chart.jsLoLong = region.jsLoLon/60.0;

		chart.xJsFix = region.jsxFix;
		chart.jsMagVar = region.jsMagVar;
		chart.jsChartWidth = region.jsChartWidth;
		chart.jsChartHeight = region.jsChartHeight;
		chart.category=category.categoryName;

		Intent intent=new Intent(getActivity(),DiagramDesignViewController.class);
		intent.putExtra("intent_extra_parent_activity", 1);
		MainActivity.selectedChart=chart;
		MainActivity.isSampleChart=false;
		startActivity(intent);
	}
	/**
	 * Downloads one chart into temp for previewing. It first needs a network, a login that is
	 * either authenticated or remembered, and a ready temp folder. A non-200 status is thrown as
	 * an IOException; on success the preview dialog opens with a new ImageData carrying only the
	 * image name.
	 */
	public void downloadChartImage(final Chart chart)
	{
		if(! isOnline())
		{
			MainActivity.showAlertMessage(getString(R.string.network_error),getString(R.string.please_connect_with_internet),getActivity());
			return;
		}
		if(!MainActivity.isUserAuthenticated && MainActivity.user.remember==0)
		{
			showLoginAlert();
			return;
		}

		if (temp == null)
		{
			initDirectories();
			return;
		}

		BrowseCharts_Main.showDownloadingDialog();
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				String requestPath 		= "https://www.charts-service.example/sstview/" + arrayListCategories.get(selectedCategoryIndex).categoryPath + chart.imageName;
				Log.i(TAG, "downloading preview image from path: " + requestPath);
				HttpHost targetHost 	= new HttpHost("www.charts-service.example", 443, "https");


				DefaultHttpClient httpclient = new DefaultHttpClient();
				File targetFile = null;
				try
				{
					// The image name comes from the server list, so getFileInFolder refuses any
					// name that resolves outside temp.
					targetFile = getFileInFolder(temp, chart.imageName);
					httpclient.getCredentialsProvider()
							.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
									new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
					//creating image
					HttpGet httpget = new HttpGet(requestPath);
					HttpResponse response = httpclient.execute(targetHost, httpget);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());

					try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(targetFile))
					{
						byte buffer[] = new byte[1024];
						int dataSize;
						while ((dataSize = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, dataSize);
						}
						out.flush();
					}

					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							BrowseCharts_Main.hideDownloadingDialog();
							ImageData imageData = new ImageData();
							imageData.imageName = chart.imageName;
							showPreviewDialog(imageData);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A partial file would be shown and saved by later taps.
					if (targetFile != null)
						targetFile.delete();
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							BrowseCharts_Main.hideDownloadingDialog();
						}
					});
				}
				finally
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
		};
		thread.start();
	}
	/**
	 * Downloads every selected chart into dir, one at a time, on a worker thread. Each finished
	 * chart is marked 2 and recorded in the offline table with the current selection. The first
	 * exception ends the whole batch: its partial file is deleted and charts still selected get
	 * their checkbox back. isChartDownloading blocks repeat taps until either end is posted.
	 */
	public void downloadSelectedCharts()
	{
		if(! isOnline())
		{
			MainActivity.showAlertMessage(getString(R.string.network_error),getString(R.string.please_connect_with_internet),getActivity());
			return;
		}
		if(!MainActivity.isUserAuthenticated && MainActivity.user.remember==0)
		{
			showLoginAlert();
			return;
		}
		// Besides checking, this sets isDownloading on exactly the charts marked 1, which the
		// worker loop reads to choose what to fetch.
		if(! isAnyChartSelected())
		{
			Toast.makeText(getActivity(), getString(R.string.please_select_some_charts_first), Toast.LENGTH_SHORT).show();
			return;
		}

		if (dir == null)
		{
			initDirectories();
			return;
		}

		BrowseCharts_Main.showDownloadingDialog();
		isChartDownloading = true;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// The chart being fetched and its client, for the cleanup when it fails.
				DefaultHttpClient httpclient = null;
				File targetFile = null;
				try
				{
					// Only charts with isDownloading set are fetched; each gets a new client with
					// the stored credentials.
					for (final ImageData imageData : arrayListCharts)
					{
						if (imageData.isDownloading)
						{
							String requestPath = "https://www.charts-service.example/sstview/" + arrayListCategories.get(selectedCategoryIndex).categoryPath + imageData.imageName;
							Log.i(TAG, "downloading image from path: " + requestPath);
							if (!dir.exists())
							{
								dir.mkdirs();
								Log.i(TAG, "directory created: " + dir.getAbsolutePath());
							}

							targetFile = getFileInFolder(dir, imageData.imageName);
							HttpHost targetHost = new HttpHost("www.charts-service.example", 443, "https");

							httpclient = new DefaultHttpClient();
							httpclient.getCredentialsProvider()
									.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
											new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
							//creating image
							HttpGet httpget = new HttpGet(requestPath);
							HttpResponse response = httpclient.execute(targetHost, httpget);
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
								throw new IOException(response.getStatusLine().toString());

							try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(targetFile))
							{
								byte buffer[] = new byte[1024];
								int dataSize;
								while ((dataSize = in.read(buffer)) != -1)
								{
									out.write(buffer, 0, dataSize);
								}
								out.flush();
							}
							// Cleared once the file is completely written, so a later failure does
							// not delete a finished chart.
							targetFile = null;

							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// These updates run on the UI thread after each file, and the
									// offline row uses the category, zone and region selected at
									// that moment.
									imageData.isDownloading = false;
									imageData.isAlreadyDownloaded = 2;
									arrayAdapterCharts.notifyDataSetChanged();
									Log.i(TAG, "Downloaded chart " + imageData.imageName);
									MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),
											arrayListRegions.get(selectedZoneIndex),
											arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),
											imageData);
									isAnyChartSelected();
								}
							});
							// Each chart's client is shut down after its file; the client of a
							// failing chart is shut down in the catch block.
							httpclient.getConnectionManager().shutdown();
						}
					}
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							BrowseCharts_Main.hideDownloadingDialog();
							MainActivity.showAlertMessage("", getString(R.string.chart_download_complete),getActivity());
							isChartDownloading = false;
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (targetFile != null)
						targetFile.delete();
					if (httpclient != null)
						httpclient.getConnectionManager().shutdown();
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Charts still marked 1 were not fetched; they lose isDownloading and
							// their checkbox view, stored by the adapter, is made visible again.
							// Charts finished earlier are already 2 and stay untouched.
							for (int i = 0, iMax = arrayListCharts.size(); i < iMax; i++)
							{
								ImageData data = arrayListCharts.get(i);
								if (data.isAlreadyDownloaded == 1)
								{
									data.isDownloading = false;
									data.imageViewDelete.setVisibility(View.VISIBLE);
								}
							}
							arrayAdapterCharts.notifyDataSetChanged();
							BrowseCharts_Main.hideDownloadingDialog();
							isChartDownloading = false;
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Sets isDownloading to match state 1 on every chart and returns whether any chart is
	 * selected. For example, states [0, 1, 2] give flags [false, true, false] and true. The
	 * download button's background and icon switch to match.
	 */
	private boolean isAnyChartSelected()
	{
		boolean isSelected = false;
		for(int i = 0, iMax = arrayListCharts.size(); i < iMax; i++)
		{
			ImageData data = arrayListCharts.get(i);
			if(data.isAlreadyDownloaded == 1)
			{
				data.isDownloading = true;
				isSelected = true;
			}
			else
				data.isDownloading = false;
		}
		final boolean isAnyChartSelected = isSelected;
		// runOnUiThread runs the update at once when called on the UI thread and posts it
		// otherwise.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				buttonDownloadSelectedCharts.setBackgroundResource((isAnyChartSelected ? R.drawable.button_download_selected_charts_selected : R.drawable.button_download_selected_charts));
				buttonDownloadSelectedCharts.setCompoundDrawablesWithIntrinsicBounds(0,0,(isAnyChartSelected ? R.drawable.button_download_selected_charts_selected_icon : R.drawable.button_download_selected_charts_icon),0);
			}
		});
		return isSelected;
	}

	/**
	 * Copies the preview from temp into dir, marks the chart 2, refreshes the list and records an
	 * offline row with the current selection. Returns false when no preview file exists or the
	 * copy throws. dir and temp are set together by initDirectories, and callers check dir first.
	 */
	private boolean canCopyFromTempToDir(ImageData imageData)
	{
		if (!dir.exists())
		{
			dir.mkdirs();
			Log.i(TAG, "directory created: " + dir.getAbsolutePath());
		}
		File file = new File(temp.getAbsolutePath() + "/" + imageData.imageName);
		if (file.exists())
		{
			try
			{
				// The name is checked against dir the same way downloads are checked, before
				// anything is written.
				File targetFile = getFileInFolder(dir, imageData.imageName);
				try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(targetFile))
				{
					byte buffer[] = new byte[1024];
					int dataSize;
					while ((dataSize = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, dataSize);
					}
					out.flush();
				}

				imageData.isDownloading = false;
				imageData.isAlreadyDownloaded = 2;
				arrayAdapterCharts.notifyDataSetChanged();
				Log.i(TAG, "Copied chart " + imageData.imageName + " from temp");
				MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),
						arrayListRegions.get(selectedZoneIndex),
						arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),
						imageData);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the file for name inside folder, or throws IOException when its canonical path lies
	 * outside that folder. Every chart write in this file gets its target from here.
	 */
	private File getFileInFolder(File folder, String name) throws IOException
	{
		File file = new File(folder, name);
		// The separator is appended so a sibling folder whose name starts with the same text does
		// not pass, for example "TerrafinCharts2" next to "TerrafinCharts". Names such as "../x"
		// resolve outside the folder and are rejected.
		String basePath = folder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("Invalid chart file name: " + name);
		}
		return file;
	}

	/**
	 * Maps six known category display names to their server folder, each ending in a slash; any
	 * other name gives an empty string.
	 */
	public String getCategoryPath(String categoryName)
	{
		if (categoryName.equals("SST"))
			return "sstcharts/";
		else if (categoryName.equals("Chlorophyll"))
			return "chlorcharts/";
		else if (categoryName.equals("Altimetry"))
			return "altcharts/";
		else if (categoryName.equals("Currents / Height"))
			return "curhcharts/";
		else if (categoryName.equals("Currents / Velocity"))
			return "curvcharts/";
		else if (categoryName.equals("Cloudfree SST"))
			return "cfcharts/";
		else
			return "";
	}
	/**
	 * Draws one row per chart. Category and region text come from the current selection, so every
	 * row shows the same ones. The date and stars come from sortImagesList, and the checkbox icon
	 * from isAlreadyDownloaded. Preview and checkbox taps reach the chart through the view tag.
	 */
	private class ArrayAdapterCharts extends ArrayAdapter<ImageData>
	{
		int resource;

		public ArrayAdapterCharts(Context _context, int _resource, List<ImageData> _items)
		{
			super(_context, _resource, _items);
			resource = _resource;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			LinearLayout linearLayout = null;
			ImageData imageData = getItem(position);
			// Recycled rows are the LinearLayout wrappers created here, so the cast in the else
			// branch holds.
			if (convertView == null)
			{
				linearLayout = new LinearLayout(getContext());
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(resource, linearLayout, true);
			}
			else
			{
				linearLayout = (LinearLayout) convertView;
			}

			TextView textViewCategory   = (TextView) linearLayout.findViewById(R.id.textViewBrowseChartCategory);
			TextView textViewName	    = (TextView) linearLayout.findViewById(R.id.textViewBrowseChartName);
			TextView textViewDate	    = (TextView) linearLayout.findViewById(R.id.textViewBrowseChartDate);

			textViewCategory.setText(arrayListCategories.get(selectedCategoryIndex).categoryName);
			textViewName.setText(arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName);
			textViewDate.setText(imageData.dateTimeString);

			int stars = imageData.stars;
			ImageView imageViewStar5 = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartStar5);
			ImageView imageViewStar4 = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartStar4);
			ImageView imageViewStar3 = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartStar3);
			ImageView imageViewStar2 = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartStar2);
			ImageView imageViewStar1 = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartStar1);

			// Stars are shown cumulatively: a count of 3 shows stars 1 to 3 and hides 4 and 5, and
			// 0 hides them all.
			imageViewStar5.setVisibility((stars >= 5) ? View.VISIBLE : View.GONE);
			imageViewStar4.setVisibility((stars >= 4) ? View.VISIBLE : View.GONE);
			imageViewStar3.setVisibility((stars >= 3) ? View.VISIBLE : View.GONE);
			imageViewStar2.setVisibility((stars >= 2) ? View.VISIBLE : View.GONE);
			imageViewStar1.setVisibility((stars >= 1) ? View.VISIBLE : View.GONE);

			LinearLayout linearLayoutPreview = (LinearLayout) linearLayout.findViewById(R.id.linearLayoutBrowseChartPreview);

			linearLayoutPreview.setTag(imageData);
			linearLayoutPreview.setOnClickListener(onPreviewClickListener);

			ImageView imageViewSelect = (ImageView) linearLayout.findViewById(R.id.imageViewBrowseChartSelect);
			switch (imageData.isAlreadyDownloaded)
			{
			case 0:
				imageViewSelect.setImageResource(R.drawable.checkbox1);
				break;

			case 1:
				imageViewSelect.setImageResource(R.drawable.checkbox2);
				break;

			case 2:
				imageViewSelect.setImageResource(R.drawable.icon_downloaded);
				break;
			}
			// The checkbox view is kept on the chart so the batch failure path in
			// downloadSelectedCharts can show it again.
			imageData.imageViewDelete = imageViewSelect;
			imageViewSelect.setTag(imageData);
			imageViewSelect.setOnClickListener(onSelectClickListener);

			return linearLayout;
		}

		/**
		 * Previews require a login that is authenticated or remembered. A preview already in temp
		 * opens at once; otherwise it is downloaded first, and downloadChartImage opens it after.
		 */
		View.OnClickListener onPreviewClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				if( !MainActivity.isUserAuthenticated && MainActivity.user.remember==0)
				{
					showLoginAlert();
					return;
				}

				if (temp == null)
				{
					initDirectories();
					return;
				}

				ImageData imageData = (ImageData) v.getTag();
				File imgFile = new File(temp.getAbsolutePath() + "/" + imageData.imageName);
				if (imgFile.exists())
				{
					showPreviewDialog(imageData);
				}
				else
				{
					Chart chart = new Chart();
					chart.imageName = imageData.imageName;
					downloadChartImage(chart);
				}
			}
		};

		/**
		 * A saved chart (2) opens the stored-charts screen and finishes this activity. Otherwise
		 * the tap toggles between selected (1) and unselected (0), and the button state is then
		 * synced.
		 */
		View.OnClickListener onSelectClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				ImageData imageData = (ImageData) v.getTag();
				Log.i(TAG,"ArrayAdapterCharts :: onSelectClickListener : imageName: "+ imageData.imageName);
				if(imageData.isAlreadyDownloaded == 2)
				{
					Intent intent=new Intent(getActivity(),StoredCharts_Main.class);
					startActivity(intent);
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
	 * Two-level adapter over arrayListRegions: zones are the groups and their regions the
	 * children. The selected region shows white text, a tick and the selected background; the
	 * others show black text and no tick.
	 */
	private class ArrayAdapterRegions extends BaseExpandableListAdapter
	{
		private Context context;
		private int colorBlack;
		private int colorWhite;

		public ArrayAdapterRegions(Context _context)
		{
			context = _context;
			// Both colors are read once here instead of on every row draw.
			colorBlack = getResources().getColor(R.color.black);
			colorWhite = getResources().getColor(R.color.white);
		}
		@Override
		public Object getChild (int groupPosition, int childPosition)
		{
			return arrayListRegions.get(groupPosition).regionsList.get(childPosition);
		}

		@Override
		public long getChildId (int groupPosition, int childPosition)
		{
			// Positions are used as ids, and hasStableIds reports them as stable.
			return childPosition;
		}

		@Override
		public View getChildView (int groupPosition, int childPosition,
								  boolean isLastChild, View convertView, ViewGroup parent)
		{
			Region region =  (Region)getChild(groupPosition, childPosition);

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_region, null);
			}

			TextView textViewRegionName	=  (TextView) convertView.findViewById(R.id.textViewRegionName);
			ImageView imageViewRegionTick	=  (ImageView) convertView.findViewById(R.id.imageViewRegionTick);
			textViewRegionName.setText(region.regionName);

			if (region.isSelected)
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
		public int getChildrenCount (int groupPosition)
		{
			return arrayListRegions.get(groupPosition).regionsList.size();
		}

		@Override
		public Object getGroup (int groupPosition)
		{
			return arrayListRegions.get(groupPosition);
		}

		@Override
		public int getGroupCount ()
		{
			return arrayListRegions.size();
		}

		@Override
		public long getGroupId (int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView (int groupPosition, boolean isExpanded,
								  View convertView, ViewGroup parent)
		{
			Zone zone =  arrayListRegions.get(groupPosition);

			// Each group is expanded when it is drawn, so every zone always shows its regions.
			listViewRegion.expandGroup(groupPosition);

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_sub_heading, null);
			}

			TextView textViewSubHeadingZoneName	=  (TextView) convertView.findViewById(R.id.textViewSubHeadingZoneName);
			textViewSubHeadingZoneName.setText(zone.zoneName);

			return convertView;
		}

		@Override
		public boolean hasStableIds ()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable (int groupPosition, int childPosition)
		{
			return true;
		}
	}

	/**
	 * True when the current configuration is portrait.
	 */
	private boolean isPortrait()
	{
		boolean isPortrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
		return isPortrait;
	}

	/**
	 * Scales the bitmap to the given size with a matrix, without filtering. The factors are new
	 * size over old, so 2000 to 800 wide gives 0.4.
	 */
	private Bitmap getResizedBitmap(Bitmap bitmap, float newWidth, float newHeight)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
}
