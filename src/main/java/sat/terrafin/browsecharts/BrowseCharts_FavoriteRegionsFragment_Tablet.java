/*
 * Shows the user's favorite regions, grouped by zone, for the category picked on a wheel, then
 * fetches and lists the chart images for the chosen region so they can be previewed, selected and
 * downloaded. onCreateView loads favorites from the database; the host then calls
 * updateCategoryResult with its static category and area lists, and from there updateZoneList,
 * filterFavorites, updateAllRegionsList and callImageListService run in that order. Each
 * ImageData's isAlreadyDownloaded is a three-way state (0 unselected, 1 selected, 2 file stored),
 * and isAnyChartSelected copies state 1 into isDownloading, which the batch download reads. Static
 * fields hold the chart list, preview image and last favorite zone and region across fragment
 * instances. Network calls run on plain threads and post results back with runOnUiThread.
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
import android.preference.PreferenceManager;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import sat.terrafin.classobjects.FavoriteRegions;
import sat.terrafin.classobjects.ImageData;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.storedcharts.StoredCharts_Main;
import sat.terrafin.webparser.ChartDataParser;

/**
 * Fields below are written both by UI callbacks and by worker threads; the worker threads touch
 * list contents only through runOnUiThread, except that the batch download loop iterates
 * arrayListCharts directly on its own thread.
 */
public class BrowseCharts_FavoriteRegionsFragment_Tablet extends Fragment{
	private final String TAG="BrwsChrt_FvrtReg_Tblt";
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, where a grant reruns
	 * initDirectories.
	 */
	private final int REQUEST_CODE_STORAGE_PERMISSION=104;
	/**
	 * Static, so the adapter and its list outlive one fragment instance; onCreateView rebinds a
	 * new adapter to whichever list object is current.
	 */
	static ArrayAdapterCharts arrayAdapterCharts;
	/**
	 * Kept across recreation only when prefs_stop_favorite_charts_reloading is set and the list is
	 * not empty; the chart adapter wraps this exact object, so code must clear and add to it
	 * rather than assign a new list.
	 */
	static ArrayList<ImageData> arrayListCharts;
	ArrayList<FavoriteRegions> arrayListFavoriteRegions;
	ExpandableListView listViewRegion;
	ListView listViewChart;
	ArrayAdapterRegions arrayAdapterRegions;  
	WheelView wheelViewCategory;
	private File dir;
	private File temp;
	ArrayList<Category> arrayListCategories;
	ArrayList<Area> arrayListAreas;
	ArrayList<Zone> arrayListZones;//showing zones filterred according to favorite zones(category index will be set)
	/**
	 * Holds new Zone objects wrapping the favorite regions; only zones with at least one region
	 * are added, and its positions are the group and child positions of the expandable list.
	 */
	ArrayList<Zone> arrayListRegions;//showing regions filterred according to favorite region	(category index and zone index will be set)
	ArrayWheelAdapter<String> arrayWheelAdapterCategories;
	/**
	 * These flags gate re-entry: isCategoryDownloading blocks wheel-driven reloads, and
	 * isChartDownloading blocks a second batch download while one runs.
	 */
	boolean isCategoryDownloading;
	boolean isZoneDownloading;
	boolean isRegionUpdating;
	boolean isChartDownloading;
	boolean isAuthenticated;
	SharedPreferences sharedPreferences;
	String urlChartsDownload;
	boolean isCategoryWheelScrolling=false;
	/**
	 * selectedCategoryIndex indexes arrayListCategories; the zone and region indexes index
	 * arrayListRegions and its regionsList, not arrayListZones.
	 */
	int selectedCategoryIndex=0,selectedZoneIndex=0,selectedRegionIndex=0;
	String[] arrayCategoryNames;
	Button buttonDownloadSelectedCharts;
	/**
	 * The image whose preview is being shown or fetched; cleared when the preview dialog closes.
	 */
	static ImageData imageDataPreview;
	/**
	 * Remembered before a category change so updateAllRegionsList can find the same zone and
	 * region by name in the new category.
	 */
	static Zone selectedFavoriteZone;
	static Region selectedFavoriteRegion;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG,"onCreateView :: "+(isPortrait()?"portrait":"landscape"));
		// The portrait and landscape layouts must both contain every view id looked up below.
		ViewGroup viewGroup=(ViewGroup)inflater.inflate((isPortrait()?R.layout.browse_charts_fragment_favorite_regions_tablet_portrait:R.layout.browse_charts_fragment_favorite_regions_tablet_landscape), container, false);
		// Run early so dir and temp exist when permission is already granted; otherwise both stay
		// null and later actions call initDirectories again instead of proceeding.
		initDirectories();
		sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		buttonDownloadSelectedCharts=(Button)viewGroup.findViewById(R.id.buttonBrowseChartsFavoriteRegionsDownloadSelectedCharts);
		buttonDownloadSelectedCharts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isChartDownloading)downloadSelectedCharts();
				
			}
		});
		// Scales the text relative to its inflated pixel size, for example 20px becomes 22px.
		buttonDownloadSelectedCharts.setTextSize(TypedValue.COMPLEX_UNIT_PX,buttonDownloadSelectedCharts.getTextSize()*1.1f);
		wheelViewCategory=(WheelView)viewGroup.findViewById(R.id.wheelViewBrowseChartsFavoriteRegionsCategory);
		listViewRegion=(ExpandableListView)viewGroup.findViewById(R.id.expandableListViewBrowseChartsFavoriteRegionsRegion);
		listViewChart=(ListView)viewGroup.findViewById(R.id.listViewBrowseChartsFavoriteRegionsChart);
		arrayListCategories=new ArrayList<Category>();
		arrayListAreas=new ArrayList<Area>();
		arrayListZones=new ArrayList<Zone>();
		arrayListRegions=new ArrayList<Zone>();
		// The list is replaced unless both the preference is set and the static list still has
		// items; updateAllRegionsList later consumes the same preference.
		if(!sharedPreferences.getBoolean("prefs_stop_favorite_charts_reloading", false)||arrayListCharts==null||arrayListCharts.size()<=0){
			arrayListCharts=new ArrayList<ImageData>();
		}
		
		arrayListFavoriteRegions=new ArrayList<FavoriteRegions>();
		// Loads favorites before any category data arrives, since filterFavorites needs
		// arrayListFavoriteRegions filled.
		updateFavoriteRegionsList();
		// Empty until updateCategoryResult supplies names, so the wheel starts with no items.
		arrayCategoryNames=new String[0];
		arrayWheelAdapterCategories=new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
		arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
		arrayAdapterRegions=new ArrayAdapterRegions(getActivity());
		arrayAdapterCharts=new ArrayAdapterCharts(getActivity(), R.layout.row_browse_charts_tablet, arrayListCharts);
		wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
		listViewRegion.setAdapter(arrayAdapterRegions);
		listViewChart.setAdapter(arrayAdapterCharts);
		// The wheel only acts when scrolling stops, so one flick triggers one reload instead of
		// one per passing item.
		wheelViewCategory.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				isCategoryWheelScrolling=true;
			}
			public void onScrollingFinished(WheelView wheel) {
				isCategoryWheelScrolling=false;
				// The current item is read after the scroll finishes, which is how a programmatic
				// scroll from updateCategoryResult also sets the index.
				selectedCategoryIndex=wheelViewCategory.getCurrentItem();
				if(!isCategoryDownloading){
					// Both bounds checks are needed because the zone and region indexes may belong
					// to a previous, larger list.
					if(arrayListRegions!=null&&arrayListRegions.size()>selectedZoneIndex){
						selectedFavoriteZone=arrayListRegions.get(selectedZoneIndex);
						if(selectedFavoriteZone.regionsList.size()>selectedRegionIndex){
							selectedFavoriteRegion=selectedFavoriteZone.regionsList.get(selectedRegionIndex);
						}
					}
					// Rebuilds zones, favorites and regions for the new category and then fetches
					// its charts.
					updateZoneList();
				}else{
					// While categories are still loading, the wheel change is not applied; only
					// the waiting dialog is shown.
					BrowseCharts_Main_Tablet.showDownloadingDialog();
				}
			}
		});
		
		listViewRegion.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
				selectedZoneIndex=groupPosition;
				selectedRegionIndex=childPosition;
				// Selection is single: every region in every zone is cleared before the tapped one
				// is marked.
				for(Zone zone:arrayListRegions){
					for(Region region:zone.regionsList){
						region.isSelected=false;
					}
				}
				arrayListRegions.get(groupPosition).regionsList.get(childPosition).isSelected=true;
				arrayAdapterRegions.notifyDataSetChanged();
				// Each region tap refetches the chart list for the new zone and region indexes.
				callImageListService();
				return true;
			}
		});
		listViewChart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				Log.i(TAG,"clicked on chart at position "+position);
				try{
					ImageData currentImage=arrayListCharts.get(position);
					// A tap toggles between 0 and 1; both branches return, so only state 2 reaches
					// the code that opens the chart.
					if(currentImage.isAlreadyDownloaded==1){//unselected
						currentImage.isAlreadyDownloaded=0;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
						return;
					}if(currentImage.isAlreadyDownloaded==0){//Selected
						currentImage.isAlreadyDownloaded=1;
						arrayAdapterCharts.notifyDataSetChanged();
						isAnyChartSelected();
						return;
					}
					//not downloading then here if already downloaded then show in zoom
					if(dir==null){
						initDirectories();
					}else{
						File imageFile=new File(dir.getAbsolutePath()+"/"+currentImage.imageName);
						// A chart missing from dir may still have been fetched as a preview into
						// temp; copying it over stores it and opens it, otherwise the user is
						// asked to download first.
						if(!imageFile.exists()){
							if(canCopyFromTempToDir(currentImage)){
								Chart chart=new Chart();
								chart.imageName=arrayListCharts.get(position).imageName;
								gotoChartView(chart);
							}else{
								Toast.makeText(getActivity(), getString(R.string.download_this_chart_first), Toast.LENGTH_LONG).show();
							}
						}else{
							Chart chart=new Chart();
							chart.imageName=arrayListCharts.get(position).imageName;
							gotoChartView(chart);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Log.i(TAG,"onCreateView ended");
		return viewGroup;
	}
	/**
	 * On Android R and later the charts folder is placed under the app's internal files directory;
	 * below R it goes under the public DCIM folder. temp is a tempCharts subfolder of dir that
	 * holds preview images. If hasPermission returns false, dir and temp keep their earlier
	 * values, which may be null.
	 */
	private void initDirectories(){
		if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Seachart needs permission to save downloaded charts in device storage.", REQUEST_CODE_STORAGE_PERMISSION)){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
				
		          String appDataDirectory=getAppDataDirectory(getActivity());
		          dir=new File(appDataDirectory+"/TerrafinCharts");
		          if(!dir.exists()){
		        	  dir.mkdirs();
		        	  Log.i(TAG,"created directory : "+dir.getAbsolutePath());
		          }
		          temp=new File(dir.getAbsolutePath()+"/tempCharts");
		          if(!temp.exists()){
		        	  temp.mkdirs();
		        	  Log.i(TAG,"created directory : "+temp.getAbsolutePath());
		          }
			}else{
				dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"TerrafinCharts");
	            if(!dir.exists()) {
	                dir.mkdirs();
	                Log.i(TAG,"created directory : "+dir.getAbsolutePath());
	            }
	            temp=new File(dir.getAbsolutePath()+"/tempCharts");
	            if(!temp.exists()) {
	                temp.mkdirs();
	                Log.i(TAG,"created directory : "+temp.getAbsolutePath());
	            }
			}
		}
	}
	/**
	 * Returns true without asking below Android M and on R or later; otherwise true only when
	 * already granted. A false result means a request or rationale dialog is in flight and the
	 * answer arrives later in onRequestPermissionsResult.
	 */
	private boolean hasPermission(String permission,String message,final int requestCode) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
			return true;
		}
		
        if(getActivity().checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        //do not request the permission again while a request is already running
        if(((BrowseCharts_Main_Tablet)getActivity()).isRequestingPermission){//we have already requested permission
        	return false;
        }else{
        	((BrowseCharts_Main_Tablet)getActivity()).isRequestingPermission=true;
        }
		//show dialog before normal runtime permission
		if(getActivity().shouldShowRequestPermissionRationale(permission)) {
			AlertDialog alertDialog=new AlertDialog.Builder(getActivity())
			    				.setMessage(message)
			    				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										getActivity().requestPermissions(new String[]{permission},requestCode);
									}
								}).create();
			alertDialog.show();
			//we have shown the rational dialog if user pressed ok it will request permission again.
			return false;
		}
		getActivity().requestPermissions(new String[]{permission},requestCode);
		return false;
	}
	/**
	 * Returns the absolute path of the app's private files directory for the given context.
	 */
	private String getAppDataDirectory(Context context) {

	    String appDataDirectoriesStr = context.getFilesDir().getAbsolutePath();

	    return appDataDirectoriesStr;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
			if(requestCode==REQUEST_CODE_STORAGE_PERMISSION){
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					initDirectories();
		        }else {
		        	Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
		        }
			}
	}
	
	/**
	 * Called from onCreateView.
	 * Loads the favorite regions from SQLITE and add into arrayListFavoriteRegions
	 */
	
	private void updateFavoriteRegionsList(){
		// Rows are grouped by zone name, for example rows (A,r1), (A,r2), (B,r3) give A with
		// [r1,r2] and B with [r3].
		arrayListFavoriteRegions.clear();
		Cursor cursor=MainActivity.dbHelper.getFavoriteRegions();
		if(cursor!=null){
			if(cursor.moveToFirst()){
				// Opening the favorites tab is scheduled only when the cursor has at least one
				// row.
				showFavoriteRegionsFragment();
				do{
					String zoneName=cursor.getString(cursor.getColumnIndex("zone"));
					String region=cursor.getString(cursor.getColumnIndex("region"));
					boolean isValueAdded=false;
					// If several entries share a zone name, the region is added to each of them;
					// entries are created only when no match exists.
					for(FavoriteRegions favoriteRegions:arrayListFavoriteRegions){
						if(favoriteRegions.zoneName.equals(zoneName)){
							Region regionObject=new Region();
							regionObject.regionName=region;
							favoriteRegions.regionsList.add(regionObject);
							isValueAdded=true;
						}
					}
					if(!isValueAdded){
						FavoriteRegions favoriteRegions=new FavoriteRegions();
						favoriteRegions.zoneName=zoneName;
						favoriteRegions.regionsList=new ArrayList<Region>();
						Region regionObject=new Region();
						regionObject.regionName=region;
						favoriteRegions.regionsList.add(regionObject);
						arrayListFavoriteRegions.add(favoriteRegions);
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		
	}
	/**
	 * The preference acts as a one-shot skip: when set, this call clears it and does nothing else;
	 * otherwise the tab click is posted after 500 ms on a Handler bound to the calling thread's
	 * looper.
	 */
	private void showFavoriteRegionsFragment(){
		final SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(!sharedPreferences.getBoolean("prefs_stop_favorite_regions_opening", false)){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
								((BrowseCharts_Main_Tablet)getActivity()).onFavoriteRegionsTabClick(null);
						}
					});
				}
			}, 500);
		}else{
			sharedPreferences.edit().putBoolean("prefs_stop_favorite_regions_opening", false).commit();
		}
	}
	/**
	 * Builds fresh Category, Area, Zone and Region objects from the host's static lists, so
	 * removals made later by filterFavorites change only these copies. On failure it empties the
	 * zone and region lists and either asks the host to fetch categories from the web (when called
	 * from app load) or just hides the dialog.
	 */
	public void updateCategoryResult(boolean isCategoryListFound,boolean isAppLoadStatusCall) {
		Log.i(TAG, "updateCategoryResult :: isListFound: "+isCategoryListFound);
		if(isCategoryListFound){
			arrayListCategories.clear();
			arrayListAreas.clear();
			// arrayCategoryNames[i] and arrayListCategories.get(i) are filled in the same loop, so
			// wheel position and list index match.
			arrayCategoryNames=new String[BrowseCharts_Main_Tablet.categoryListStatic.size()];
			for(int i=0;i<BrowseCharts_Main_Tablet.categoryListStatic.size();i++){
				Category categoryStatic=BrowseCharts_Main_Tablet.categoryListStatic.get(i);
				Category category=new Category();
				category.categoryCode=categoryStatic.categoryCode;
				category.categoryName=categoryStatic.categoryName;
				category.categoryPath=categoryStatic.categoryPath;
				Log.i(TAG, "found category "+category.categoryName);
				category.zonesList=new ArrayList<Zone>();
				if(categoryStatic.zonesList!=null){
					int zonesSize=categoryStatic.zonesList.size();
					for(int j=0;j<zonesSize;j++){
						Zone zoneStatic=categoryStatic.zonesList.get(j);
						Zone zone=new Zone();
						zone.zoneCode=zoneStatic.zoneCode;
						zone.zoneName=zoneStatic.zoneName;
						zone.regionsList=new ArrayList<Region>();
						if(zoneStatic.regionsList!=null){
							int regionsSize=zoneStatic.regionsList.size();
							for(int k=0;k<regionsSize;k++){
								Region regionStatic=zoneStatic.regionsList.get(k);
								Region region=new Region();
								region.categories=regionStatic.categories;
								region.jsChartHeight=regionStatic.jsChartHeight;
								region.jsChartWidth=regionStatic.jsChartWidth;
								region.jsHiLat=regionStatic.jsHiLat;
								region.jsHiLon=regionStatic.jsHiLon;
								region.jsLoLat=regionStatic.jsLoLat;
								region.jsLoLon=regionStatic.jsLoLon;
								region.jsMagVar=regionStatic.jsMagVar;
								region.jsxFix=regionStatic.jsxFix;
								region.regionCode=regionStatic.regionCode;
								region.regionName=regionStatic.regionName;
								region.zoneCode=regionStatic.zoneCode;
								region.zoneName=regionStatic.zoneName;
								zone.regionsList.add(region);
							}
						}
						category.zonesList.add(zone);
					}
				}
				arrayListCategories.add(category);
				arrayCategoryNames[i]=category.categoryName;
			}
			//copy the areas the same way as the categories
			int areaStaticSize=BrowseCharts_Main_Tablet.areaListStatic.size();
			for(int i=0;i<areaStaticSize;i++){
				Area areaStatic=BrowseCharts_Main_Tablet.areaListStatic.get(i);
				Area area=new Area();
				area.areaCode=areaStatic.areaCode;
				area.areaName=areaStatic.areaName;
				area.note=areaStatic.note;
				Log.i(TAG, "found area "+area.areaName);
				area.zonesList=new ArrayList<Zone>();
				if(areaStatic.zonesList!=null){
					int zonesSize=areaStatic.zonesList.size();
					for(int j=0;j<zonesSize;j++){
						Zone zoneStatic=areaStatic.zonesList.get(j);
						Zone zone=new Zone();
						zone.zoneCode=zoneStatic.zoneCode;
						zone.zoneName=zoneStatic.zoneName;
						zone.regionsList=new ArrayList<Region>();
						if(zoneStatic.regionsList!=null){
							int regionsSize=zoneStatic.regionsList.size();
							for(int k=0;k<regionsSize;k++){
								Region regionStatic=zoneStatic.regionsList.get(k);
								Region region=new Region();
								region.categories=regionStatic.categories;
								region.jsChartHeight=regionStatic.jsChartHeight;
								region.jsChartWidth=regionStatic.jsChartWidth;
								region.jsHiLat=regionStatic.jsHiLat;
								region.jsHiLon=regionStatic.jsHiLon;
								region.jsLoLat=regionStatic.jsLoLat;
								region.jsLoLon=regionStatic.jsLoLon;
								region.jsMagVar=regionStatic.jsMagVar;
								region.jsxFix=regionStatic.jsxFix;
								region.regionCode=regionStatic.regionCode;
								region.regionName=regionStatic.regionName;
								region.zoneCode=regionStatic.zoneCode;
								region.zoneName=regionStatic.zoneName;
								zone.regionsList.add(region);
							}
						}
						area.zonesList.add(zone);
					}
				}
				arrayListAreas.add(area);
			}
			
			/*If a category index is saved in preferences, then select that category from wheelview*/
			selectedCategoryIndex=0;
			if(sharedPreferences.contains("prefs_selected_category_index")){
				selectedCategoryIndex=sharedPreferences.getInt("prefs_selected_category_index",0);
			}
			arrayWheelAdapterCategories=new ArrayWheelAdapter<String>(getActivity(),arrayCategoryNames);
			arrayWheelAdapterCategories.setTextSize(MainActivity.wheelPickerTextSize);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			// This condition and the one below are exact opposites, so either a delayed wheel
			// scroll (whose finish calls updateZoneList) or a direct updateZoneList runs, never
			// both.
			if(selectedCategoryIndex>0||wheelViewCategory.getCurrentItem()!=0){
							new Handler().postDelayed(new Runnable() {
								public void run() {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											// The 500 ms delay gives the new adapter time to be
											// laid out before scrolling over 100 ms.
											wheelViewCategory.scroll(selectedCategoryIndex, 100);
										}
									});
								}
							}, 500);
			}
			if(selectedCategoryIndex<=0&&wheelViewCategory.getCurrentItem()==0){
				updateZoneList();
			}
		}else{
			arrayListZones.clear();
			arrayListRegions.clear();
			arrayCategoryNames=new String[0];
			arrayWheelAdapterCategories=new ArrayWheelAdapter<String>(getActivity(), arrayCategoryNames);
			wheelViewCategory.setViewAdapter(arrayWheelAdapterCategories);
			arrayAdapterRegions.notifyDataSetChanged();
			if(isAppLoadStatusCall){
				// When app load found no categories, the host is asked to download them; otherwise
				// the waiting dialog is simply hidden.
				BrowseCharts_Main_Tablet.getCategoryListFromWeb(getActivity());
			}else{
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
			}
		}
	}
	/**
	 * Takes the zones of the selected category, keeps those whose zoneCode also appears in some
	 * area (taking the area's zoneName), then hands off to filterFavorites. Both category and area
	 * lists must be non-empty, or it just hides the dialog. If the category has no zones, it waits
	 * while the host is still downloading, otherwise it clears regions and charts.
	 */
	public void updateZoneList(){
		Log.i(TAG, "updateZoneList");
		if(arrayListCategories==null||arrayListCategories.size()<1){
			Log.i(TAG, "category list is empty");
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
			return;
		}
		if(arrayListAreas==null||arrayListAreas.size()<1){
			Log.i(TAG, "area list is empty");
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
			return;
		}
		arrayListZones.clear();
		isZoneDownloading=true;
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		final Category category=arrayListCategories.get(selectedCategoryIndex);
		ArrayList<Zone> zoneListStatic=category.zonesList;
		if(zoneListStatic!=null&&zoneListStatic.size()>0){
			// clone copies only the list; the Zone objects are those held by arrayListCategories,
			// so name updates here and region removals in filterFavorites persist in them until
			// updateCategoryResult rebuilds the categories.
			zoneListStatic=((ArrayList<Zone>)zoneListStatic.clone());
			Log.i(TAG, "found " +zoneListStatic.size()+" zones in category at index "+selectedCategoryIndex);
			//keep only the zones that are also found in the areas
			for(int i=0;i<zoneListStatic.size();i++){
				Zone zone=zoneListStatic.get(i);
				boolean isZoneFound=false;
				// The labeled break stops at the first area zone with the same code, so the first
				// area's name is used when several match.
				out:for(Area area:arrayListAreas){
					for(Zone zoneData:area.zonesList){
						if(zoneData.zoneCode.equals(zone.zoneCode)){
							isZoneFound=true;
							zone.zoneName=zoneData.zoneName;
							break out;
						}
					}
				}
				if(isZoneFound){
					Log.i(TAG, "category: "+category.categoryName+" zone"+i+"Name: "+zone.zoneName);
					arrayListZones.add(zone);
				}
			}
			filterFavorites();
		}else{
			// The host's static flag is checked here, not this fragment's isCategoryDownloading
			// field.
			if(BrowseCharts_Main_Tablet.isCategoryDownloading){
				BrowseCharts_Main_Tablet.showDownloadingDialog();//xml is still downloading
			}else{//zone list is not loaded yet. might be server response failed
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
				Toast.makeText(getActivity(), getString(R.string.unable_to_get_zones_list), Toast.LENGTH_SHORT).show();
				arrayListRegions.clear();
				arrayAdapterRegions.notifyDataSetChanged();
				arrayListCharts.clear();
				arrayAdapterCharts.notifyDataSetChanged();
			}
		}
		// Set back to false right away, since every call made above runs synchronously.
		isZoneDownloading=false;
	}
	/**
	 * Removes zones whose name is not a favorite zone name, then removes regions whose name is not
	 * under any favorite zone. A region is matched by name across all favorite zones, so region r1
	 * favorited under zone A also keeps an r1 in zone B if B is itself a favorite. After each
	 * removal the index is stepped back so the shifted next element is not skipped.
	 */
	private void filterFavorites(){
		Log.i(TAG, "filterFavorites");
		if(arrayListZones!=null){
			for(int i=0;i<arrayListZones.size();i++){
				final Zone zone=arrayListZones.get(i);
				boolean isValueFound=false;
				for(FavoriteRegions favoriteRegions:arrayListFavoriteRegions){
					if(favoriteRegions.zoneName.equals(zone.zoneName)){
						isValueFound=true;
						break;
					}
				}
				if(!isValueFound){
					arrayListZones.remove(i);
					--i;
					continue;
				}
				//remove regions from this zone that are not in favorite regions
				for(int j=0;j<zone.regionsList.size();j++){
					Region region=zone.regionsList.get(j);
					isValueFound=false;
					out:for(FavoriteRegions favoriteRegions:arrayListFavoriteRegions){
						for(Region favoriteRegionData:favoriteRegions.regionsList){
							if(favoriteRegionData.regionName.equals(region.regionName)){
								isValueFound=true;
								break out;
							}
						}
					}
					if(!isValueFound){
						Log.i(TAG, "removing region: "+region.regionName+" from zone: "+zone.zoneName);
						zone.regionsList.remove(j);
						--j;
					}
				}
			}
			// Runs even when every zone was removed; updateAllRegionsList handles the empty list.
			updateAllRegionsList();
		}
	}
	/**
	 * Wraps each remaining zone in a new Zone that shares its Region objects, resets their
	 * isSelected, and keeps only zones with regions. It then resolves the selection: first by name
	 * from the static favorite zone and region, then overridden by saved preference indexes, then
	 * clamped to range. Finally it either keeps the already loaded charts or fetches new ones.
	 */
	private void updateAllRegionsList(){
		Log.i(TAG, "updateAllRegionsList");
		arrayListRegions.clear();
		if(arrayListZones==null||arrayListZones.size()<1){
			Log.i(TAG, "zones list is empty");
			Toast.makeText(getActivity(), getString(R.string.no_favorite_regions_found), Toast.LENGTH_SHORT).show();
			if(arrayAdapterRegions!=null)arrayAdapterRegions.notifyDataSetChanged();
			arrayListCharts.clear();
			if(arrayAdapterCharts!=null)arrayAdapterCharts.notifyDataSetChanged();
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
			return;
		}
		isRegionUpdating=true;
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		for(Zone zoneStatic:arrayListZones){
			Zone zone=new Zone();
			zone.zoneName=zoneStatic.zoneName;
			zone.zoneCode=zoneStatic.zoneCode;
			zone.regionsList=new ArrayList<Region>();
			ArrayList<Region> regionListStatic=zoneStatic.regionsList;
			if(regionListStatic!=null&&regionListStatic.size()>0){
				Log.i(TAG, "found " +regionListStatic.size()+" regions in zone at index "+selectedZoneIndex+" of category at index "+selectedCategoryIndex);
				for(Region regionStatic:regionListStatic){
					regionStatic.isSelected=false;
					zone.regionsList.add(regionStatic);
				}
			}
			if(zone.regionsList.size()>0)arrayListRegions.add(zone);
		}
		if(arrayListRegions.size()>0){
			Log.i(TAG, "after filteration arrayListRegionsFiltered size: "+arrayListRegions.size());
			/*set the selected region and zone index 
			 * 1.if the favorite region is set then it must be selected
			 * 2.if category and zone index is set but region index is not set then select first
			 * 3.if all are not set then select first (this case first two if will not be executed*/
			if(selectedFavoriteZone!=null&&selectedFavoriteRegion!=null){
				boolean isRegionFound=false;
				for(int i=0;i<arrayListRegions.size();i++){
					Zone zone=arrayListRegions.get(i);
					if(zone.zoneName.equals(selectedFavoriteZone.zoneName)){
						for(int j=0;j<zone.regionsList.size();j++){
							Region region=zone.regionsList.get(j);
							if(region.regionName.equals(selectedFavoriteRegion.regionName)){
								selectedRegionIndex=j;
								selectedZoneIndex=i;
								isRegionFound=true;
							}
						}
					}
				}
				if(!isRegionFound){
					selectedRegionIndex=0;
					selectedZoneIndex=0;
				}
			}
			
			//use the zone and region indexes saved in preferences, then remove them
			if(sharedPreferences.contains("prefs_selected_zone_index")){
				selectedZoneIndex=sharedPreferences.getInt("prefs_selected_zone_index", 0);
				sharedPreferences.edit().remove("prefs_selected_category_index").remove("prefs_selected_area_index").remove("prefs_selected_zone_index").commit();
			}
			if(sharedPreferences.contains("prefs_selected_region_index")){
				selectedRegionIndex=sharedPreferences.getInt("prefs_selected_region_index", 0);
				sharedPreferences.edit().remove("prefs_selected_category_index").remove("prefs_selected_area_index").remove("prefs_selected_zone_index").remove("prefs_selected_region_index").commit();
			}
			// For example a saved zone index 3 with only 2 zones resets both indexes to 0.
			if(arrayListRegions.size()<=selectedZoneIndex){//index out of range, select the first one
				selectedZoneIndex=0;
				selectedRegionIndex=0;
			}
			if(arrayListRegions.get(selectedZoneIndex).regionsList.size()<=selectedRegionIndex){//index out of range, select the first one
				selectedRegionIndex=0;
			}
			// Safe to index here because the list is non-empty and both indexes were just clamped,
			// and every kept zone has at least one region.
			arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).isSelected=true;
			if(selectedZoneIndex==0&&selectedRegionIndex==0){
				listViewRegion.setSelection(0);
			}
			if(arrayAdapterRegions!=null)arrayAdapterRegions.notifyDataSetChanged();
			if(sharedPreferences.getBoolean("prefs_stop_favorite_charts_reloading", false)&&arrayListCharts!=null&&arrayListCharts.size()>0){//keep the charts already loaded
				sharedPreferences.edit().putBoolean("prefs_stop_favorite_charts_reloading", false).commit();
				BrowseCharts_Main_Tablet.hideDownloadingDialog();
			}else{
				callImageListService();
			}
		}else{//ZERO regions found in all zones
			Toast.makeText(getActivity(), getString(R.string.no_favorite_regions_found), Toast.LENGTH_SHORT).show();
			arrayListCharts.clear();
			arrayAdapterCharts.notifyDataSetChanged();
			BrowseCharts_Main_Tablet.hideDownloadingDialog();
		}
		arrayAdapterRegions.notifyDataSetChanged();
		isRegionUpdating=false;
		// Refreshes the download button's look and the isDownloading flags for the charts now in
		// the list.
		isAnyChartSelected();
	}
	
	/**
	 * Builds the chart query from the category path, the selected zone's code and the selected
	 * region's code, plus the request, device type, device id and URI-encoded user name, then
	 * parses it on a worker thread. Results are labeled with the region name, sorted and shown;
	 * the waiting dialog is hidden on success, on an empty result and on exceptions.
	 */
	private void callImageListService(){
		Log.i(TAG,"callImageListService");
		if(!isOnline()){
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			// Offline returns before clearing the list, so charts already shown remain visible.
			return;
		}
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		// Cleared before the fetch so charts of the previous region are not shown while the new
		// list loads.
		arrayListCharts.clear();
		if(arrayAdapterCharts!=null)arrayAdapterCharts.notifyDataSetChanged();
		Category category=arrayListCategories.get(selectedCategoryIndex);
		String cat=category.categoryName;
		String path=category.categoryPath;
		String catId=category.categoryCode;
		String zoneId=arrayListRegions.get(selectedZoneIndex).zoneCode;
		String regionId=arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionCode;
		
		// The category named SST sends cat=1; every other category sends its own categoryCode.
		if(cat.equals("SST")){
			urlChartsDownload="https://www.chartservice.example/sstview/getCharts.php?path="+path+"&zone="+zoneId+"&region="+regionId+"&cat=1";
		}else{
			urlChartsDownload="https://www.chartservice.example/sstview/getCharts.php?path="+path+"&zone="+zoneId+"&region="+regionId+"&cat="+catId;
		}
		String request="https://www.chartservice.example/sstview/getCharts.php?path="+path;
		String deviceType=MainActivity.isTablet?"tablet":"mobile";
		String deviceID=MainActivity.getDeviceUuid(getActivity());
		String username=MainActivity.user.userName;
		urlChartsDownload+="&request="+request;
		urlChartsDownload+="&deviceType="+deviceType;
		urlChartsDownload+="&deviceID="+deviceID;
		urlChartsDownload+="&username="+Uri.encode(username);
		new Thread(){
			@Override
			public void run() {
				try{
					ChartDataParser parser=new ChartDataParser(getActivity());
					final ArrayList<ImageData> browseChartsList=parser.getImageList(urlChartsDownload);
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// A null or empty result leaves the list empty and only hides the
							// dialog.
							if(browseChartsList!=null&&browseChartsList.size()>0){
								Log.i(TAG,"browseChartsList size "+browseChartsList.size());
								for(ImageData imageData:browseChartsList){
									// The region name is read from the indexes current when the
									// result arrives, not when the request was made.
									imageData.nameToDisplay=arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex).regionName;
									arrayListCharts.add(imageData);
								}
								sortImagesList();
								listViewChart.setSelection(0);
								if(arrayAdapterCharts!=null)arrayAdapterCharts.notifyDataSetChanged();
							}
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					// This call is made from the worker thread, unlike the other dialog calls
					// here, which go through runOnUiThread.
					BrowseCharts_Main_Tablet.hideDownloadingDialog();
				}
			}
		}.start();
	}
	/**
	 * Sets each chart's stored state, then fills dateTime, dateTimeString and stars from the file
	 * name and sorts newest first. A name with six underscore-separated parts has the date in part
	 * 1, time in part 2 and stars as the first digit of part 5; any other count is read with each
	 * position shifted by one.
	 */
	public void sortImagesList(){
		checkIfImagesExist();
		for(int i=0;i<arrayListCharts.size();i++){
			String nameIn=arrayListCharts.get(i).imageName;
			int stars;
			
			//the image name holds the date as yyMMdd and the time as hhmm followed by "a" or "p"
			String[] arrayTemp=nameIn.split("_");
			if(arrayTemp.length==6){
				// Only the first character is used, so a star digit of 0 to 9 is read and a
				// non-digit makes Integer.valueOf throw.
				String temp=arrayTemp[5].substring(0,1);
				stars=Integer.valueOf(temp);
				
				// The yyMMdd date becomes day, month and year with the century 20 prefixed,
				// matching the "dd MM yyyy" parse pattern below.
				String dateString=arrayTemp[1].substring(4,6);
				dateString+=" "+arrayTemp[1].substring(2,4);
				dateString+=" 20"+arrayTemp[1].substring(0,2);
				
				String hour=arrayTemp[2].substring(0,2);
				String minute=arrayTemp[2].substring(2,4);
				// The fifth character of the time part is the a or p marker, for example "0745p"
				// gives hour 07, minute 45, marker p.
				String ampm=arrayTemp[2].substring(4,5);
				// "p" shifts the hour; 12 stays 12. For "a" the two-digit hour is used
				// unchanged, except 12, which becomes 00.
				if(ampm.equals("p")){
					if(hour.equals("01"))hour="13";
					else if(hour.equals("02"))hour="14";
					else if(hour.equals("03"))hour="15";
					else if(hour.equals("04"))hour="16";
					else if(hour.equals("05"))hour="17";
					else if(hour.equals("06"))hour="18";
					else if(hour.equals("07"))hour="19";
					else if(hour.equals("08"))hour="20";
					else if(hour.equals("09"))hour="21";
					else if(hour.equals("10"))hour="22";
					else if(hour.equals("11"))hour="23";
					else if(hour.equals("12"))hour="12";
				}else if(hour.equals("12"))hour="00";
				// Continuing the example, "0745p" becomes "19:45" here, since 07 with p maps to
				// 19.
				String dateTimeText=dateString+" "+hour+":"+minute;
				DateFormat formatRequired=new SimpleDateFormat("dd MM yyyy HH:mm",Locale.US);
				try {
					Date dateTime=formatRequired.parse(dateTimeText);
					// Formats back to a 12-hour display string, so 19:45 shows as 07:45 PM with
					// the month name in English.
					String dateTimeString=new SimpleDateFormat("MMM dd yyyy hh:mm "+"a", Locale.US).format(dateTime);
					arrayListCharts.get(i).dateTime=dateTime;
					arrayListCharts.get(i).dateTimeString=dateTimeString;
					arrayListCharts.get(i).stars=stars;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else{
				// Names with seven or more parts read date, time and stars one position later;
				// fewer than six parts makes the index throw.
				String temp=arrayTemp[6].substring(0,1);
				stars=Integer.valueOf(temp);
				
				String dateString=arrayTemp[2].substring(4,6);
				dateString+=" "+arrayTemp[2].substring(2,4);
				dateString+=" 20"+arrayTemp[2].substring(0,2);				
				
				String hour=arrayTemp[3].substring(0,2);
				String minute=arrayTemp[3].substring(2,4);
				String ampm=arrayTemp[3].substring(4,5);
				if(ampm.equals("p")){
					if(hour.equals("01"))hour="13";
					else if(hour.equals("02"))hour="14";
					else if(hour.equals("03"))hour="15";
					else if(hour.equals("04"))hour="16";
					else if(hour.equals("05"))hour="17";
					else if(hour.equals("06"))hour="18";
					else if(hour.equals("07"))hour="19";
					else if(hour.equals("08"))hour="20";
					else if(hour.equals("09"))hour="21";
					else if(hour.equals("10"))hour="22";
					else if(hour.equals("11"))hour="23";
					else if(hour.equals("12"))hour="12";
				}else if(hour.equals("12"))hour="00";
				String dateTimeText=dateString+" "+hour+":"+minute;
				DateFormat formatRequired=new SimpleDateFormat("dd MM yyyy HH:mm",Locale.US);
				try {
					Date dateTime=formatRequired.parse(dateTimeText);
					String dateTimeString=new SimpleDateFormat("MMM dd yyyy hh:mm "+"a", Locale.US).format(dateTime);
					arrayListCharts.get(i).dateTime=dateTime;
					arrayListCharts.get(i).dateTimeString=dateTimeString;
					arrayListCharts.get(i).stars=stars;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Descending by dateTime, so the newest chart comes first.
			Collections.sort(arrayListCharts, new Comparator<ImageData>() {
				public int compare(ImageData lhs, ImageData rhs) {
					if(lhs.dateTime==null||rhs.dateTime==null)return 0;
					return rhs.dateTime.compareTo(lhs.dateTime);//for descending
				}
			});
		}
	}
	/**
	 * Marks each chart 2 when its file exists in dir; otherwise resets it to 0 unless
	 * isDownloading is true, which keeps a selection made earlier. If dir is null it only retries
	 * setup and changes nothing.
	 */
	public void checkIfImagesExist(){
		if(arrayListCharts!=null&&arrayListCharts.size()>0){
			if(dir==null){
				initDirectories();
				return;
			}
			for(ImageData imageData:arrayListCharts){
				File imageFile=new File(dir.getAbsolutePath()+"/"+imageData.imageName);
				if(imageFile.exists()){
					imageData.isAlreadyDownloaded=2;
				}else if(!imageData.isDownloading){
					imageData.isAlreadyDownloaded=0;
				}
			}
		}
	}
	/**
	 * Returns true only when an active network exists and reports both connected and available.
	 */
	public boolean isOnline(){
		ConnectivityManager connectivityManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
		if(networkInfo==null)return false;
		if(!networkInfo.isConnected())return false;
		if(!networkInfo.isAvailable())return false;
		return true;
	}
	/**
	 * Groups are the zones in arrayListRegions and children their regions; it reads the list live,
	 * so every change must be followed by notifyDataSetChanged. Ids are plain positions.
	 */
	private class ArrayAdapterRegions extends BaseExpandableListAdapter{
		private Context context;
		private int colorBlack;
		private int colorWhite;
		public ArrayAdapterRegions(Context context) {
			super();
			this.context=context;
			// Colors are read once here and reused for every row.
			colorBlack=getResources().getColor(R.color.black);
			colorWhite=getResources().getColor(R.color.white);
		}
		public Object getChild(int groupPosition, int childPosition) {
			return arrayListRegions.get(groupPosition).regionsList.get(childPosition);
		}
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		public View getChildView(int groupPosition, int childPosition,boolean isLastChildd, View convertView, ViewGroup parent) {
			Region region=(Region) getChild(groupPosition, childPosition);
			TextView textViewRegionName;
			ImageView imageViewRegionTick;
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.row_region, null);
			}
			textViewRegionName=(TextView)convertView.findViewById(R.id.textViewRegionName);
			imageViewRegionTick=(ImageView)convertView.findViewById(R.id.imageViewRegionTick);
			textViewRegionName.setText(region.regionName);
			// The selected region gets white text, a visible tick and the selected background; all
			// others are reset, which matters because row views are recycled.
			if(region.isSelected){
				textViewRegionName.setTextColor(colorWhite);
				imageViewRegionTick.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background_selected);
			}else{
				textViewRegionName.setTextColor(colorBlack);
				imageViewRegionTick.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.row_background);
			}
			return convertView;
		}
		public int getChildrenCount(int groupPosition) {
			return arrayListRegions.get(groupPosition).regionsList.size();
		}
		public Object getGroup(int groupPosition) {
			return arrayListRegions.get(groupPosition);
		}
		public int getGroupCount() {
			return arrayListRegions.size();
		}
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			Zone zone=arrayListRegions.get(groupPosition);
			TextView textViewSubHeadingZoneName;
			// Every group is expanded as it is drawn, so all regions stay visible and a group
			// cannot stay collapsed.
			listViewRegion.expandGroup(groupPosition);
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.row_sub_heading, null);
			}
			textViewSubHeadingZoneName=(TextView)convertView.findViewById(R.id.textViewSubHeadingZoneName);
			textViewSubHeadingZoneName.setText(zone.zoneName);
			return convertView;
		}
		public boolean hasStableIds() {
			return true;
		}
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	/**
	 * Rows show the current category name, region name, date, star count and a select icon. The
	 * preview area and select icon carry the ImageData as their tag so the shared click listeners
	 * know which chart was tapped.
	 */
	private class ArrayAdapterCharts extends ArrayAdapter<ImageData>{
		int resource;
		public ArrayAdapterCharts(Context context, int _resource, List<ImageData> items) {
			super(context, _resource, items);
			resource=_resource;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayoutChart;
			final ImageData imageData=getItem(position);
			if(convertView==null){
				// A new LinearLayout wraps the inflated row, and recycled views are cast back to
				// LinearLayout, so convertView is always this wrapper.
				linearLayoutChart=new LinearLayout(getContext());
				LayoutInflater layoutInflater;
				layoutInflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layoutInflater.inflate(resource, linearLayoutChart, true);
			}else{
				linearLayoutChart=(LinearLayout)convertView;
			}
			TextView textViewBrowseChartCategory=(TextView)linearLayoutChart.findViewById(R.id.textViewBrowseChartCategory);
			TextView textViewBrowseChartName=(TextView)linearLayoutChart.findViewById(R.id.textViewBrowseChartName);
			TextView textViewBrowseChartDate=(TextView)linearLayoutChart.findViewById(R.id.textViewBrowseChartDate);
			// The category label comes from the current wheel selection, not from data stored on
			// the image.
			String categoryName=arrayListCategories.get(selectedCategoryIndex).categoryName;
			textViewBrowseChartCategory.setText(categoryName);
			textViewBrowseChartName.setText(imageData.nameToDisplay);
			textViewBrowseChartDate.setText(imageData.dateTimeString);
			int stars=imageData.stars;
			ImageView imageViewBrowseChartStar5=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartStar5);
			ImageView imageViewBrowseChartStar4=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartStar4);
			ImageView imageViewBrowseChartStar3=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartStar3);
			ImageView imageViewBrowseChartStar2=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartStar2);
			ImageView imageViewBrowseChartStar1=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartStar1);
			// Each star shows when the count reaches its number, for example stars 3 shows stars 1
			// to 3 and hides 4 and 5.
			imageViewBrowseChartStar5.setVisibility((stars<5?View.GONE:View.VISIBLE));
			imageViewBrowseChartStar4.setVisibility((stars<4?View.GONE:View.VISIBLE));
			imageViewBrowseChartStar3.setVisibility((stars<3?View.GONE:View.VISIBLE));
			imageViewBrowseChartStar2.setVisibility((stars<2?View.GONE:View.VISIBLE));
			imageViewBrowseChartStar1.setVisibility((stars<1?View.GONE:View.VISIBLE));
			
			LinearLayout linearLayoutBrowseChartPreview=(LinearLayout)linearLayoutChart.findViewById(R.id.linearLayoutBrowseChartPreview);
			linearLayoutBrowseChartPreview.setTag(imageData);
			linearLayoutBrowseChartPreview.setOnClickListener(onPreviewClickListener);
			
			ImageView imageViewBrowseChartSelect=(ImageView)linearLayoutChart.findViewById(R.id.imageViewBrowseChartSelect);
			// Values other than 0, 1 and 2 leave whatever image the recycled view had.
			switch(imageData.isAlreadyDownloaded){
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
			// The row's select icon is kept on the ImageData so the batch download's failure
			// handler can change its visibility.
			imageData.imageViewDelete=imageViewBrowseChartSelect;
			
			imageViewBrowseChartSelect.setTag(imageData);
			imageViewBrowseChartSelect.setOnClickListener(onSelectClickListener);
			return linearLayoutChart;
		}
		/**
		 * Requires a login (or a remembered user). If the image is already in temp, the dialog
		 * opens at once; otherwise downloadChartImage fetches it and sets imageDataPreview again
		 * when done, so it is cleared here.
		 */
		View.OnClickListener onPreviewClickListener=new View.OnClickListener() {
			public void onClick(View v) {
				if(!MainActivity.isUserAuthenticated&&MainActivity.user.remember==0){
					showLoginAlert();
					return;
				}
				if(temp==null){
					initDirectories();
					return;
				}
				imageDataPreview=(ImageData)v.getTag();
				File imageFile=new File(temp.getAbsolutePath()+"/"+imageDataPreview.imageName);
				if(imageFile.exists()){
					showPreviewDialog();
				}else{
					Chart chart=new Chart();
					chart.imageName=imageDataPreview.imageName;
					downloadChartImage(chart);
					imageDataPreview=null;
				}
			}
		};
		View.OnClickListener onSelectClickListener=new View.OnClickListener() {
			/*Based on imagedatas isalready downloaded chart is selected or not
			 * 0 not selected (gray)
			 * 1 selected 
			 * 2 already exist (green)*/
			public void onClick(View v) {
				ImageData imageData=(ImageData)v.getTag();
				Log.i(TAG, "ArrayAdapterCharts :: onSelectClickListener : imageName: "+imageData.imageName);
				// A stored chart opens the stored charts screen and finishes the current activity.
				if(imageData.isAlreadyDownloaded==2){//downloaded
					Intent intent=new Intent(getActivity(),StoredCharts_Main.class);
					startActivity(intent);
					getActivity().finish();
				}else if(imageData.isAlreadyDownloaded==1){//selected
					imageData.isAlreadyDownloaded=0;
					arrayAdapterCharts.notifyDataSetChanged();
				}else{//unselected
					imageData.isAlreadyDownloaded=1;
					arrayAdapterCharts.notifyDataSetChanged();
				}
				// Called after every tap to sync isDownloading with state 1 and update the
				// download button.
				isAnyChartSelected();
			}
		};
	}
	/**
	 * Decodes the preview from temp and fits it into an area derived from the screen: portrait
	 * uses 80% of the shorter side by 75% of the longer, landscape 90% of the longer by 60% of the
	 * shorter. The shrink factor is the larger of the two size ratios and is applied only when
	 * above 1, so images are never enlarged. A file that cannot be decoded gives a null bitmap,
	 * and the resulting exception is caught and printed.
	 */
	void showPreviewDialog(){
		if(imageDataPreview==null)return;
		try{
    		if(temp==null){
    			initDirectories();
    			return;
    		}
			String path=temp.getAbsolutePath()+"/"+imageDataPreview.imageName;
			final Bitmap bitmap=BitmapFactory.decodeFile(path);
			final Dialog dialog=new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window= dialog.getWindow();
			window.getDecorView().getRootView().setPadding(0, 0, 0, 0);
			window.setGravity(Gravity.CENTER);
			dialog.setContentView(R.layout.dialog_chart_preview);
			dialog.setCancelable(false);
			ImageView imageView=(ImageView)dialog.findViewById(R.id.imageViewDialogChartPreview);
			final float bitmapWidth=bitmap.getWidth();
			final float bitmapHeight=bitmap.getHeight();
			float dialogWidth,dialogHeight;
			if(isPortrait()){
				dialogWidth=(MainActivity.screenWidth<MainActivity.screenHeight?MainActivity.screenWidth*0.8f:MainActivity.screenHeight*0.8f);
				dialogHeight=(MainActivity.screenWidth<MainActivity.screenHeight?MainActivity.screenHeight:MainActivity.screenWidth)*0.75f;
			}else{
				dialogWidth=(MainActivity.screenWidth<MainActivity.screenHeight?MainActivity.screenHeight*0.9f:MainActivity.screenWidth*0.9f);
				dialogHeight=(MainActivity.screenWidth<MainActivity.screenHeight?MainActivity.screenWidth:MainActivity.screenHeight)*0.6f;
			}
			float widthRatio=bitmapWidth/dialogWidth;
			float heightRatio=bitmapHeight/dialogHeight;
			Log.i(TAG, "bitmapWidth: "+bitmapWidth+" dialogWidth: "+dialogWidth+" widthRatio: "+widthRatio);
			Log.i(TAG, "bitmapHeight: "+bitmapHeight+" dialogHeight: "+dialogHeight+" heightRatio: "+heightRatio);
			// For example a 2000x1000 image in an 800x1200 area gives ratios 2.5 and about 0.83,
			// so it is scaled by 2.5 to 800x400.
			float ratio=(widthRatio>heightRatio?widthRatio:heightRatio);
			imageView.setImageBitmap((ratio>1?getResizedBitmap(bitmap, bitmapWidth/ratio, bitmapHeight/ratio):bitmap));
			Button buttonCancel=(Button)dialog.findViewById(R.id.buttonDialogChartPreviewCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					imageDataPreview=null;
				}
			});
			
			Button buttonDownload=(Button)dialog.findViewById(R.id.buttonDialogChartPreviewSelect);
			buttonDownload.setText(getString(R.string.save));
			// Save copies the temp file into dir and stores it; if the copy fails, the chart is
			// marked selected instead so the next batch download picks it up.
			buttonDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(dir==null){
						initDirectories();
						return;
					}
					for(ImageData imageData:arrayListCharts){
						if(imageData.imageName.equals(imageDataPreview.imageName)){
							// The empty branch is intended: a successful copy already set state 2
							// and wrote the database row.
							if(canCopyFromTempToDir(imageData)){
							}else{
								imageData.isAlreadyDownloaded=1;
							}
							break;
						}
					}
					isAnyChartSelected();
					arrayAdapterCharts.notifyDataSetChanged();
					dialog.dismiss();
					imageDataPreview=null;
				}
			});
			// A chart already stored gets no Save button, only Cancel.
			if(imageDataPreview.isAlreadyDownloaded==2){
				buttonDownload.setVisibility(View.GONE);
			}
			dialog.show();
			
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	private boolean isPortrait(){
		int orientationCurrent=getActivity().getResources().getConfiguration().orientation;
		return orientationCurrent==Configuration.ORIENTATION_PORTRAIT;
	}
	/**
	 * Reads user name and password from the dialog and starts authentication; the dialog closes
	 * immediately, without waiting for the result.
	 */
	public void showLoginAlert(){
		final Dialog dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window= dialog.getWindow();
		window.getDecorView().getRootView().setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setContentView(R.layout.dialog_login);
		dialog.setCancelable(true);
		final EditText editTextUsername=(EditText)dialog.findViewById(R.id.editTextLoginDialogUsername);
		final EditText editTextPassword=(EditText)dialog.findViewById(R.id.editTextLoginDialogPassword);
		Button buttonLogin=(Button)dialog.findViewById(R.id.buttonLoginDialogLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userName=editTextUsername.getText().toString();
				String userPassword=editTextPassword.getText().toString();
				callWebserviceForUserAuthentication(userName,userPassword);
				dialog.dismiss(); 
			}
		});
		dialog.show();
	}
	/**
	 * Stores the credentials on MainActivity.user before the request, then sends a GET with basic
	 * credentials scoped to the service host and port 443 and passes the response body to
	 * isUserAccountAuthicated. Any exception leaves isAuthenticated false. The UI update sets
	 * remember to 1 or 0, saves the user and shows an alert on failure.
	 */
	public void callWebserviceForUserAuthentication(String userName,String userPassword){
		BrowseCharts_Main_Tablet.showLoginDialog();
		MainActivity.user.userName=userName;
		MainActivity.user.userPassword=userPassword;
		isAuthenticated=false;//will be true only after successfully authenticated
		new Thread(){
			@Override
			public void run() {
				try{
					HttpHost httpHost=new HttpHost("www.chartservice.example",443,"https");
			        DefaultHttpClient httpClient=new DefaultHttpClient();
			        try{
			            Log.i(TAG, "authenticating username: "+MainActivity.user.userName);
			            httpClient.getCredentialsProvider().setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
			            HttpGet httpGet=new HttpGet("https://www.chartservice.example/sstview/sstcharts");
			            HttpResponse response=httpClient.execute(httpHost,httpGet);
			            HttpEntity entity=response.getEntity();
			            String response_str=EntityUtils.toString(entity);
			            isAuthenticated=MainActivity.isUserAccountAuthicated(response_str);
			        }catch(Exception e){
			            e.printStackTrace();
			        }finally{
			            // The connection manager is shut down whether the request succeeded or
			            // threw.
			            httpClient.getConnectionManager().shutdown();
			        }
			        getActivity().runOnUiThread(new Runnable() {
						public void run() {
							BrowseCharts_Main_Tablet.hideLoginDialog();
							if(isAuthenticated){
								MainActivity.user.remember=1;
								MainActivity.updateUser();
								MainActivity.isUserAuthenticated=true;
							}else{
								MainActivity.isUserAuthenticated=false;
								MainActivity.user.remember=0;
								MainActivity.updateUser();
								MainActivity.showAlertMessage(getString(R.string.alert), getString(R.string.invalid_username_or_password), getActivity());
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Copies the selected region's bounds and chart parameters into the chart, passes it through
	 * the static MainActivity.selectedChart rather than the intent, and opens the chart view with
	 * parent flag 1.
	 */
	public void gotoChartView(Chart selectChart) {
		Region region=arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex);
		Category category=arrayListCategories.get(selectedCategoryIndex);
		
		// The four bounds are divided by 60.0, for example 1530 becomes 25.5.
		selectChart.jsHiLat=region.jsHiLat/60.0;
		selectChart.jsLoLat=region.jsLoLat/60.0;
		selectChart.jsHiLong=region.jsHiLon/60.0;
		selectChart.jsLoLong=region.jsLoLon/60.0;
		selectChart.xJsFix=region.jsxFix;
		selectChart.jsMagVar=region.jsMagVar;
		selectChart.jsChartWidth=region.jsChartWidth;
		selectChart.jsChartHeight=region.jsChartHeight;
		selectChart.category=category.categoryName;
		Intent intent=new Intent(getActivity(),DiagramDesignViewController_Tablet.class);
		intent.putExtra("intent_extra_parent_activity", 1);
		MainActivity.selectedChart=selectChart;
		MainActivity.isSampleChart=false;
		startActivity(intent);
	}
	/**
	 * Checks run in order: network, login, then temp; any failing check returns without
	 * downloading. The image is fetched from the category path plus image name into temp, and a
	 * non-200 status is thrown as an IOException. On success a new ImageData holding only the name
	 * becomes the preview and the dialog opens.
	 */
	public void downloadChartImage(final Chart chart){
		if(!isOnline()){
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		if(!MainActivity.isUserAuthenticated&&MainActivity.user.remember==0){
			showLoginAlert();
			return;
		}
		if(temp==null){
			initDirectories();
			return;
		}
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		new Thread() {
			@Override
			public void run() {
				String path="https://www.chartservice.example/sstview/"+arrayListCategories.get(selectedCategoryIndex).categoryPath+chart.imageName;
				Log.i(TAG, "downloading preview image from path: "+path);
				HttpHost httpHost=new HttpHost("www.chartservice.example",443,"https");
		        DefaultHttpClient httpClient=new DefaultHttpClient();
		        File outFile=null;
		        try{
		            
		            httpClient.getCredentialsProvider().setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
		            HttpGet httpGet=new HttpGet(path);
		            HttpResponse httpResponse=httpClient.execute(httpHost,httpGet);
		            if(httpResponse.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)throw new IOException(httpResponse.getStatusLine().toString());
		            HttpEntity responseEntity=httpResponse.getEntity();
		            // The name is checked by fileInDirectory before any stream is opened, so a
		            // rejected name lands in the catch with outFile still null.
		            outFile=fileInDirectory(temp,chart.imageName);
					try(InputStream in=responseEntity.getContent();OutputStream out=new FileOutputStream(outFile)){
						byte[] buf = new byte[1024];
						int count;

						while ((count = in.read(buf)) != -1)
							out.write(buf, 0, count);
						out.flush();
					}
		        }catch(Exception e){
		            e.printStackTrace();
		            // A partial file would be shown and saved by later taps.
		            if(outFile!=null)outFile.delete();
		            getActivity().runOnUiThread(new Runnable() {
						public void run() {
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
						}
					});
		            return;
		        }finally{
		            httpClient.getConnectionManager().shutdown();
		        }
		        getActivity().runOnUiThread(new Runnable() {
					public void run() {
						BrowseCharts_Main_Tablet.hideDownloadingDialog();
						imageDataPreview=new ImageData();
						imageDataPreview.imageName=chart.imageName;
						showPreviewDialog();
					}
				});
			}
		}.start();
	}
	/**
	 * Checks network, login, that at least one chart is selected and that dir exists, then
	 * downloads each chart whose isDownloading flag is set into dir on one worker thread. The
	 * isAnyChartSelected call here also sets those isDownloading flags the loop reads. Each chart
	 * gets its own client, shut down after the file is written; the first failure stops the rest
	 * of the batch.
	 */
	public void downloadSelectedCharts(){
		if(!isOnline()){
			MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			return;
		}
		if(!MainActivity.isUserAuthenticated&&MainActivity.user.remember==0){
			showLoginAlert();
			return;
		}
		if(!isAnyChartSelected()){
			Toast.makeText(getActivity(), getString(R.string.please_select_some_charts_first), Toast.LENGTH_SHORT).show();
			return;
		}
		if(dir==null){
			initDirectories();
			return;
		}
		BrowseCharts_Main_Tablet.showDownloadingDialog();
		// Cleared only in the completion or failure runnables, so the button stays blocked until
		// the UI thread has run one of them.
		isChartDownloading=true;
		new Thread() {
			@Override
			public void run() {
				// The chart being fetched and its client, for the cleanup when it fails.
				DefaultHttpClient httpClient=null;
				File outFile=null;
				try{
					for(final ImageData imageData:arrayListCharts){
						if(imageData.isDownloading){
							String path="https://www.chartservice.example/sstview/"+arrayListCategories.get(selectedCategoryIndex).categoryPath+imageData.imageName;
							Log.i(TAG, "downloading image from path: "+path);
							// The folder is recreated if it was removed while the screen was open.
							if(!dir.exists()){
								dir.mkdirs();
								Log.i(TAG, "directory created: "+dir.getAbsolutePath());
							}
							HttpHost httpHost=new HttpHost("www.chartservice.example",443,"https");
					        httpClient=new DefaultHttpClient();
					            httpClient.getCredentialsProvider().setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()), new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
					            HttpGet httpGet=new HttpGet(path);
					            HttpResponse httpResponse=httpClient.execute(httpHost,httpGet);
					            if(httpResponse.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)throw new IOException(httpResponse.getStatusLine().toString());
					            HttpEntity responseEntity=httpResponse.getEntity();
					            outFile=fileInDirectory(dir,imageData.imageName);
								try(InputStream in=responseEntity.getContent();OutputStream out=new FileOutputStream(outFile)){
									byte[] buf = new byte[1024];
									int count;

									while ((count = in.read(buf)) != -1)
										out.write(buf, 0, count);
									out.flush();
								}
								// Cleared after a full write so the failure cleanup deletes only
								// the chart being written when the error happened.
								outFile=null;
					        getActivity().runOnUiThread(new Runnable() {
								public void run() {
									imageData.isDownloading=false;
									imageData.isAlreadyDownloaded=2;
									arrayAdapterCharts.notifyDataSetChanged();
									Log.i(TAG, "Downloaded chart "+imageData.imageName);
									// The database row uses the category, zone and region indexes
									// current when this runnable runs on the UI thread.
									MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),arrayListRegions.get(selectedZoneIndex),arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),imageData);
									isAnyChartSelected();
								}
							});
					        httpClient.getConnectionManager().shutdown();
						}
					}
					// Reached after every flagged chart was written; the completion alert is shown
					// even when the loop wrote nothing.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
							MainActivity.showAlertMessage("", getString(R.string.chart_download_complete), getActivity());
							isChartDownloading=false;
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					if(outFile!=null)outFile.delete();
					if(httpClient!=null)httpClient.getConnectionManager().shutdown();
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Charts still in state 1 when the batch failed get isDownloading
							// cleared and their select icon shown again.
							for(int i=0;i<arrayListCharts.size();i++){
								final ImageData imageData=arrayListCharts.get(i);
								if(imageData.isAlreadyDownloaded==1){
									imageData.isDownloading=false;
									imageData.imageViewDelete.setVisibility(View.VISIBLE);
								}
							}
							arrayAdapterCharts.notifyDataSetChanged();
							BrowseCharts_Main_Tablet.hideDownloadingDialog();
							isChartDownloading=false;
						}
					});
				}
			}
		}.start();
	}
	/**
	 * Walks all charts, setting isDownloading to true exactly for state 1 and false otherwise,
	 * then updates the download button's background and icon on the UI thread. Returns whether any
	 * chart is in state 1; an empty list gives false.
	 */
	private boolean isAnyChartSelected(){
		boolean isSelected=false;
		for(int i=0;i<arrayListCharts.size();i++){
			ImageData imageData=arrayListCharts.get(i);
			if(imageData.isAlreadyDownloaded==1){
				isSelected=true;
				imageData.isDownloading=true;
			}else{
				imageData.isDownloading=false;
			}
		}
		boolean isSelectedFinal=isSelected;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				buttonDownloadSelectedCharts.setBackgroundResource(isSelectedFinal?R.drawable.button_download_selected_charts_selected:R.drawable.button_download_selected_charts);
				buttonDownloadSelectedCharts.setCompoundDrawablesWithIntrinsicBounds(0, 0, isSelectedFinal?R.drawable.button_download_selected_charts_selected_icon:R.drawable.button_download_selected_charts_icon, 0);
			}
		});
		return isSelected;
	}
	/**
	 * Needs dir and temp both set. If the image exists in temp, it is copied through
	 * fileInDirectory into dir, the chart becomes state 2 and a database row is inserted. Returns
	 * false when the temp file is missing or any step throws.
	 */
	private boolean canCopyFromTempToDir(ImageData imageData){
		if(!dir.exists()){
			dir.mkdirs();
			Log.i(TAG, "directory created: "+dir.getAbsolutePath());
		}
		File inFile=new File(temp.getAbsolutePath()+"/"+imageData.imageName);
		boolean response;
		if(inFile.exists()){
			try{
				File outFile=fileInDirectory(dir,imageData.imageName);
				try(InputStream in=new FileInputStream(fileInDirectory(temp,imageData.imageName));OutputStream out=new FileOutputStream(outFile)){
					byte[] buf = new byte[1024];
					int count;
					while ((count = in.read(buf)) != -1)
						out.write(buf, 0, count);
					out.flush();
				}
				imageData.isDownloading=false;
				imageData.isAlreadyDownloaded=2;
				arrayAdapterCharts.notifyDataSetChanged();
				Log.i(TAG, "Copied chart "+imageData.imageName+" from temp");
				MainActivity.dbHelper.insertintoTABLE_NAME_OFFLINE(arrayListCategories.get(selectedCategoryIndex),arrayListRegions.get(selectedZoneIndex),arrayListRegions.get(selectedZoneIndex).regionsList.get(selectedRegionIndex),imageData);
				response=true;
			}catch(Exception e){
				response=false;
				e.printStackTrace();
			}
		}else{
			response=false;
		}
		return response;
	}
	/**
	 * Maps the six known category names to their chart folder paths; any other name, including a
	 * different case, returns an empty string.
	 */
	public String getCategoryPath(String categoryName) {
		if(categoryName.equals("SST")){
			return "sstcharts/";
		}else if(categoryName.equals("Chlorophyll")){
			return "chlorcharts/";
		}else if(categoryName.equals("Altimetry")){
			return "altcharts/";
		}else if(categoryName.equals("Currents / Height")){
			return "curhcharts/";
		}else if(categoryName.equals("Currents / Velocity")){
			return "curvcharts/";
		}else if(categoryName.equals("Cloudfree SST")){
			return "cfcharts/";
		}else{
			return "";
		}
	}
	/**
	 * Resolves name inside directory and throws IOException if its canonical path does not start
	 * with the directory's canonical path plus a separator. A name such as "../x" or one that
	 * resolves to the directory itself is rejected, and so is a sibling that only shares the
	 * prefix, such as "TerrafinCharts2/x". All chart files are written through this check.
	 */
	private File fileInDirectory(File directory,String name) throws IOException{
		File file=new File(directory,name);
		String base=directory.getCanonicalPath();
		if(!file.getCanonicalPath().startsWith(base+File.separator)){
			throw new IOException("Invalid file name: "+name);
		}
		return file;
	}
	/**
	 * Scales by newWidth/width and newHeight/height, for example 2000 to 800 gives 0.4; false
	 * turns off bitmap filtering.
	 */
	private Bitmap getResizedBitmap(Bitmap bitmap, float newWidth, float newHeight) {
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(newWidth/width,newHeight/height);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,width, height, matrix, false);
	    return resizedBitmap;
	}
	/**
	 * Always returns false, so this fragment never asks to handle the back press itself.
	 */
	public boolean shouldOverrideBackPressed() {
		return false;
	}
}
