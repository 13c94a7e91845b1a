/*
 * Shows the user's saved favorite regions grouped by zone, and an edit panel where an area is
 * picked on a wheel and regions are ticked. onCreateView builds both panels, loads favorites from
 * the database, and, if online, fetches areas and zones on a background thread. A wheel scroll
 * stores the area index, and updateRegionsList builds the grouped region list for that area,
 * pre-ticking saved favorites. Ticks edit a working copy that Save writes back by replacing every
 * database row, while Cancel and Back just hide the panel. Static fields keep areas, names,
 * regions and the working copy across recreation when the saved state says the edit panel was
 * open.
 */
package sat.terrafin.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syranex.androidwheel.OnWheelScrollListener;
import com.syranex.androidwheel.WheelView;
import com.syranex.androidwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.classobjects.Area;
import sat.terrafin.classobjects.FavoriteRegions;
import sat.terrafin.classobjects.Region;
import sat.terrafin.classobjects.Zone;
import sat.terrafin.webparser.AreaParser;
import sat.terrafin.webparser.ZoneRegionParser;

/**
 * Two panels share one screen and only one is visible at a time; the Add More, Save, Cancel and
 * Back paths switch them by visibility.
 */
public class Settings_FavoriteRegionsFragment extends Fragment {
	private final String TAG = "Settings_FavoriteRegionsFragment";
	
	/**
	 * The visibility of the add panel is what onSaveInstanceState records as "isAddingRegions".
	 */
	LinearLayout linearLayoutShowFavoriteRegions, linearLayoutAddFavoriteRegions;
	Button buttonAddMoreRegions;
	
	ExpandableListView listViewFavoriteRegions;
	/**
	 * Saved favorites, one entry per zone name holding its region names; rebuilt from the database
	 * by updateFavoriteRegionsList and refilled by saveChangedFavoriteRegions.
	 */
	ArrayList<FavoriteRegions> arrayListFavoriteRegions;
	ArrayAdapterFavoriteRegions arrayAdapterFavoriteRegions;
	
	Button buttonSaveNewFavoriteRegions, buttonCancelNewFavoriteRegions;
	
	WheelView wheelViewAreas;
	ArrayWheelAdapter<String> arrayWheelAdapterAreas;
	
	ExpandableListView listViewRegions;
	ArrayAdapterSelectRegions arrayAdapterSelectRegions;
	/**
	 * Every zone fetched from the web with its regions; static, so it outlives a recreated
	 * fragment instance, and matched by zone code in updateRegionsList.
	 */
	static ArrayList<Zone> arrayListZones;
	/**
	 * Wheel position of the chosen area, used to index arrayListAreas; reset to 0 when a new fetch
	 * lands and reused after rotation to scroll the wheel back.
	 */
	private static int selectedAreaIndex = 0;
	/**
	 * Holds Zone groups built for the selected area; each is a new Zone, but its regionsList holds
	 * the same Region objects as arrayListZones, so an isSelected flag set here also shows on
	 * those objects.
	 */
	static ArrayList<Zone> arrayListRegions;
	
	ProgressDialog progressDialog;
	
	/**
	 * Wheel labels, parallel by index to arrayListAreas.
	 */
	static String[] arrayAreasNames; 
	static ArrayList<Area> arrayListAreas;
	
	/**
	 * Set by any tick or untick in the region list; Save writes the database only when it is true.
	 */
	private boolean isFavoriteRegionsChanged = false;
	/**
	 * Working copy edited in the add panel; it gets new FavoriteRegions and new lists on Add More,
	 * but the Region elements are the same objects as in arrayListFavoriteRegions.
	 */
	static ArrayList<FavoriteRegions> arrayListChangedFavoriteRegions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a tablet that is not in portrait gets the landscape layout; every other case uses
		// the default one.
		int layoutId = R.layout.settings_fragment_favorite_regions;
		if(MainActivity.isTablet && !isPortrait()) {
			layoutId = R.layout.settings_fragment_favorite_regions_landscape;
		}
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
		
		linearLayoutShowFavoriteRegions = (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsShowFavoriteRegions);
		linearLayoutAddFavoriteRegions = (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsAddFavoriteRegions);
		
		buttonAddMoreRegions = (Button) rootView.findViewById(R.id.buttonSettingsAddMoreRegions);
		buttonAddMoreRegions.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) { 
	            //create a copy of arrayListFavoriteRegions as arrayListChangedFavoriteRegions
	        	arrayListChangedFavoriteRegions.clear();
	        	// New lists per zone mean adding or removing regions in the edit panel leaves the
	        	// displayed favorites unchanged until Save copies the working list over.
	        	for (FavoriteRegions favoriteRegions : arrayListFavoriteRegions) {
	        		FavoriteRegions changedFavoriteRegions = new FavoriteRegions();
	        		changedFavoriteRegions.zoneName = favoriteRegions.zoneName;
	        		changedFavoriteRegions.regionsList = new ArrayList<Region>(favoriteRegions.regionsList);
	        		arrayListChangedFavoriteRegions.add(changedFavoriteRegions);
				}

	        	//switch layouts
	        	linearLayoutShowFavoriteRegions.setVisibility(View.GONE);
	        	linearLayoutAddFavoriteRegions.setVisibility(View.VISIBLE);
	        	
	        	Log.i(TAG, "onClickAddMore" 
	        			+ " favoritesCount: " + arrayListFavoriteRegions.size() 
	        			+ " zonesCount: "     + arrayListZones.size()
	        			+ " regionsCount: "   + arrayListRegions.size());
	        }
		});
		
		buttonSaveNewFavoriteRegions = (Button) rootView.findViewById(R.id.buttonSettingsFavoriteRegionsSave);
		buttonSaveNewFavoriteRegions.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	// With no ticks since the last save the database and the shown list are left as
	        	// they are.
	        	if(isFavoriteRegionsChanged){
	        		Log.i(TAG, "onClickSave saving changes");
		        	saveChangedFavoriteRegions();
		        	// Cleared so a later Save without new ticks skips the database.
		        	isFavoriteRegionsChanged = false;
	        	} else {
	        		Log.i(TAG, "onClickSave no changes");
	        	}

	        	//switch layouts
	        	linearLayoutShowFavoriteRegions.setVisibility(View.VISIBLE);
	        	linearLayoutAddFavoriteRegions.setVisibility(View.GONE);
	        }
		});
		buttonCancelNewFavoriteRegions = (Button) rootView.findViewById(R.id.buttonSettingsFavoriteRegionsCancel);
		// Cancel keeps no edits because the next Add More recopies the working list from
		// arrayListFavoriteRegions.
		buttonCancelNewFavoriteRegions.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) { 
	        	//switch layouts
	        	linearLayoutShowFavoriteRegions.setVisibility(View.VISIBLE);
	        	linearLayoutAddFavoriteRegions.setVisibility(View.GONE);
	        }
		});
		
		listViewFavoriteRegions = (ExpandableListView) rootView.findViewById(R.id.expandableListViewSettingsFavoriteRegions);
		// Created before updateFavoriteRegionsList, which clears and fills it, and read by the
		// adapter through this field.
		arrayListFavoriteRegions = new ArrayList<FavoriteRegions>();
		arrayAdapterFavoriteRegions = new ArrayAdapterFavoriteRegions(this.getActivity());
		listViewFavoriteRegions.setAdapter(arrayAdapterFavoriteRegions);

		//fill list with data from database
		updateFavoriteRegionsList();
		
		// True only when the saved state says the edit panel was visible, as after a rotation
		// while editing; then the static lists below are kept rather than reset.
		boolean isorientationChangeAfterAddingFavorite = false;
		if(savedInstanceState!=null){
			isorientationChangeAfterAddingFavorite = savedInstanceState.getBoolean("isAddingRegions", false);
		}

		wheelViewAreas = (WheelView) rootView.findViewById(R.id.wheelViewSettingsFavoriteRegionsZone);
		// The areas and zones behind the kept names stay too, so the wheel can still fill the region list.
		if(!isorientationChangeAfterAddingFavorite || (arrayListAreas == null)){
			arrayListZones = new ArrayList<Zone>();
			arrayListAreas = new ArrayList<Area>();
		}
		// Names are kept only when rotating while editing and there is at least one; otherwise the
		// wheel starts empty until the fetch replaces the array.
		if(isorientationChangeAfterAddingFavorite && (arrayAreasNames != null) && (arrayAreasNames.length>0)){
			//do nothing
		} else {
			arrayAreasNames = new String[0];
		}
		// The adapter holds this array; getZoneListFromWeb builds a new adapter because it
		// replaces the array.
		arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreasNames);
		arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);
		wheelViewAreas.setViewAdapter(arrayWheelAdapterAreas);
		wheelViewAreas.addScrollingListener(new OnWheelScrollListener(){
			@Override
			public void onScrollingStarted(WheelView wheel) {/*blank stub*/}
			@Override
			public void onScrollingFinished(WheelView wheel) {
				if((arrayAreasNames != null) && (arrayAreasNames.length>=1)){
					selectedAreaIndex = wheelViewAreas.getCurrentItem();
					updateRegionsList();
				} else {
					showProgressDialog(getActivity());
				}
			}
		});
		
		listViewRegions = (ExpandableListView) rootView.findViewById(R.id.expandableListViewSettingsFavoriteRegionsRegion);
		// The region list survives a rotation only when it has entries; otherwise it starts empty.
		if(isorientationChangeAfterAddingFavorite && (arrayListRegions != null) && (arrayListRegions.size()>0)){
			//do nothing
		} else {
			arrayListRegions = new ArrayList<Zone>();
		}
		arrayAdapterSelectRegions = new ArrayAdapterSelectRegions(getActivity());
		listViewRegions.setAdapter(arrayAdapterSelectRegions);
		
		//expandable listviews's children click listener
		listViewRegions.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition,
					int childPosition, long id) {
				
				// Positions map straight onto arrayListRegions and the zone's regionsList, the
				// same indices the select adapter renders.
				Zone zone = arrayListRegions.get(groupPosition);
				Region region = zone.regionsList.get(childPosition);
				
				// Unticking finds the working-copy zone by name, then the region by name, and
				// removes it; a zone left with no regions is dropped so no empty heading is saved.
				// Each removal inside a for-each is followed at once by a break, so iteration
				// never continues after the list changes.
				if(region.isSelected){//unfavorited region
					for(FavoriteRegions favoriteZone : arrayListChangedFavoriteRegions){
						if(zone.zoneName.equals(favoriteZone.zoneName)){
							for (Region favoriteRegion : favoriteZone.regionsList) {
								if(favoriteRegion.regionName.equals(region.regionName)) {
									favoriteZone.regionsList.remove(favoriteRegion);
									if(favoriteZone.regionsList.size()<=0){
										arrayListChangedFavoriteRegions.remove(favoriteZone);
									}
									break;//breaks only the for loop
								}
							}
							break;//breaks only the for loop
						}
					}
					region.isSelected = false;
				} else {//add region to favorites
					Log.i(TAG, "adding to favorites list :: zone: " + zone.zoneName + " region: " + region.regionName);
					FavoriteRegions myFavoriteRegions = null;
					boolean isZoneHeadingFound = false;
					// The loop does not stop at a match, so with several entries of one name the
					// last one is used.
					for (FavoriteRegions mFavoriteRegions : arrayListChangedFavoriteRegions) {
						if(zone.zoneName.equals(mFavoriteRegions.zoneName)){
							Log.i(TAG,"zoneHeading already in favorites");
							myFavoriteRegions = mFavoriteRegions;
							isZoneHeadingFound = true;
						}
					}
					if(!isZoneHeadingFound){
						Log.i(TAG,"zoneHeading not in favorites, adding new zone heading");
						myFavoriteRegions = new FavoriteRegions();
						myFavoriteRegions.zoneName = zone.zoneName;
						myFavoriteRegions.regionsList = new ArrayList<Region>();
						arrayListChangedFavoriteRegions.add(myFavoriteRegions);
					}
					
					//add to the changed favorites of this zone
					region.isSelected = true;
					myFavoriteRegions.regionsList.add(region);
				}
				// Set on both branches, so any click marks the list as changed even if it ends
				// where it started.
				isFavoriteRegionsChanged = true;
				arrayAdapterSelectRegions.notifyDataSetChanged();
				// Returning false leaves the click unreported as handled, so the list's own
				// handling still runs.
				return false;
			}
		});

		// The working copy is kept only on rotate-while-editing when it is non-empty; otherwise it
		// starts empty, and Add More refills it anyway.
		if(isorientationChangeAfterAddingFavorite && (arrayListChangedFavoriteRegions != null) && (arrayListChangedFavoriteRegions.size()>0)){
			//do nothing
		} else {
			arrayListChangedFavoriteRegions = new ArrayList<FavoriteRegions>();
		}

		// Reopens the edit panel that was visible when the state was saved.
		if(isorientationChangeAfterAddingFavorite){
        	//switch layouts
        	linearLayoutShowFavoriteRegions.setVisibility(View.GONE);
        	linearLayoutAddFavoriteRegions.setVisibility(View.VISIBLE);
		}

		// The web fetch is skipped only when a non-empty region list survived, so a rotation
		// before any regions were built fetches again.
		if(isorientationChangeAfterAddingFavorite && (arrayListRegions != null) && (arrayListRegions.size()>0)){
			//do nothing
		} else {
			//if device has internet, get zone,region,subregion list
			if(isOnline()){
				getZoneListFromWeb();
			} else {
				// Offline, an alert is shown and the area and region lists stay empty.
				MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
			}
		}
		
		//progress dialog shown while data is loading
		progressDialog = new ProgressDialog(getActivity(), R.style.customProgressDialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.downloading_data)+"\n"+getString(R.string.please_wait));
		progressDialog.setCancelable(true);
		
		// After rotation with an area other than the first, the wheel is scrolled from item 0 by
		// selectedAreaIndex items over 100 ms after a 500 ms delay; index 0 needs no scroll.
		if(isorientationChangeAfterAddingFavorite && selectedAreaIndex>0){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wheelViewAreas.scroll(selectedAreaIndex, 100);
						}
					});
				}
			}, 500);
		}
		
		return rootView;
	}
	
	/**
	 * Groups database rows into favorites by zone, in order of each zone's first row. Example:
	 * rows (A,r1), (B,r2), (A,r3) become A:[r1,r3], B:[r2].
	 */
	private void updateFavoriteRegionsList() {
		showProgressDialog(getActivity());
		arrayListFavoriteRegions.clear();
		Cursor cursorFavoriteRegions = MainActivity.dbHelper.getFavoriteRegions();
		// A null cursor leaves the list empty, but the adapter is still refreshed and the dialog
		// hidden.
		if(cursorFavoriteRegions != null) {
			if(cursorFavoriteRegions.moveToFirst()){
				do {
					String zoneName = cursorFavoriteRegions.getString(cursorFavoriteRegions.getColumnIndex("zone"));
					String regionName = cursorFavoriteRegions.getString(cursorFavoriteRegions.getColumnIndex("region"));
					
					boolean isZoneHeadingFound = false;
					// Names built here are unique, so at most one entry matches even though the
					// loop does not break.
					for(FavoriteRegions mFavoriteRegions : arrayListFavoriteRegions){
						if(mFavoriteRegions.zoneName.equals(zoneName)){
							//add region to list
							Region mRegion = new Region();
							mRegion.regionName = regionName;
							mFavoriteRegions.regionsList.add(mRegion);
							isZoneHeadingFound = true;
						}
					}
					if(!isZoneHeadingFound){
						FavoriteRegions mFavoriteRegions = new FavoriteRegions();
						mFavoriteRegions.zoneName = zoneName;
						mFavoriteRegions.regionsList = new ArrayList<Region>();

						Region mRegion = new Region();
						mRegion.regionName = regionName;
						mFavoriteRegions.regionsList.add(mRegion);
						//add zone and region to favorite list
						arrayListFavoriteRegions.add(mFavoriteRegions);
					}
				} while(cursorFavoriteRegions.moveToNext());
			}
			// Closed once every row is read.
			cursorFavoriteRegions.close();
		}

		arrayAdapterFavoriteRegions.notifyDataSetChanged();
		hideProgressDialog(getActivity());
	}

	/**
	 * Fetches areas and zones off the UI thread. Data is replaced only when both lists are
	 * non-null and non-empty; otherwise, or on any exception, the dialog is hidden and the earlier
	 * static lists stay as they were.
	 */
	private void getZoneListFromWeb() {
		showProgressDialog(getActivity());
		new Thread(){
			@Override
			public void run() {
				try {
					//fetch areas
					AreaParser areaParser = new AreaParser(getActivity());
					final ArrayList<Area> areasList = areaParser.getAreaList();

					//fetch zones
					ZoneRegionParser zoneRegionParser = new ZoneRegionParser(getActivity());
					final ArrayList<Zone> zonesList = zoneRegionParser.getZoneList(null);

					if(areasList !=null && zonesList != null){
						Log.i(TAG, "found "+areasList.size()+" areas");
						Log.i(TAG, "found "+zonesList.size()+" zones");
						if(areasList.size()>0 && zonesList.size()>0){
							// Lists and views are changed on the UI thread, where the adapters and
							// the wheel read them.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									arrayListZones.clear();
									arrayListAreas.clear();
									// The names array is sized to the area count and filled in the
									// same order as arrayListAreas, so a wheel index selects the
									// matching area.
									arrayAreasNames = new String[areasList.size()];
									// Reset so the region list built below is for the first area.
									selectedAreaIndex = 0;
									//store area names in arrayAreasNames array
									//and the areas as an arraylist in arrayListAreas
									for(int areaindex=0;areaindex<areasList.size();areaindex++){
										Area area = areasList.get(areaindex);
										arrayListAreas.add(area);
										arrayAreasNames[areaindex] = area.areaName;
									}
									//store zones as an arraylist in arrayListZones
									//a zone contains an arraylist of regions of that zone's area
									for(int zoneindex=0;zoneindex<zonesList.size();zoneindex++){
										Zone zone = zonesList.get(zoneindex);
										arrayListZones.add(zone);
									}
									// A new adapter is needed because the old one still holds the
									// previous names array.
									arrayWheelAdapterAreas = new ArrayWheelAdapter<String>(getActivity(), arrayAreasNames);
									arrayWheelAdapterAreas.setTextSize(MainActivity.wheelPickerTextSize);
									wheelViewAreas.setViewAdapter(arrayWheelAdapterAreas);

									//update regions list
									updateRegionsList();
								}
							});
						} else {
							hideProgressDialog(getActivity());
						}
					} else {
						hideProgressDialog(getActivity());
					}
				} catch (Exception e){
					e.printStackTrace();
					hideProgressDialog(getActivity());
				}
			}
		}.start();
	}

	/**
	 * Builds arrayListRegions for the area at selectedAreaIndex, one group per zone of that area.
	 * An index past the end, as when no areas are loaded and the index is 0, only hides the dialog
	 * and leaves the list as it is.
	 */
	private void updateRegionsList(){
		if(selectedAreaIndex>=arrayListAreas.size()){
			hideProgressDialog(getActivity());
			return;
		}
		final Area area = arrayListAreas.get(selectedAreaIndex);
		// An area without zones shows a toast and empties the region list.
		if((area.zonesList!=null)&&(area.zonesList.size()>0)) {
			showProgressDialog(getActivity());
			arrayListRegions.clear();
			for (Zone zoneitem : area.zonesList) {
				//set zone name and code
				Zone zone = new Zone();
				zone.zoneName = zoneitem.zoneName;
				zone.zoneCode = zoneitem.zoneCode;
				zone.regionsList = new ArrayList<Region>();
				arrayListRegions.add(zone);
				// Zones are matched by code here, while favorites below are matched by the web
				// zone's name.
				for (Zone zonefromwebsite : arrayListZones) {
					if(zonefromwebsite.zoneCode.equals(zoneitem.zoneCode)){
						ArrayList<Region> regionListFromWeb = zonefromwebsite.regionsList;
						if ((regionListFromWeb != null) && (regionListFromWeb.size() > 0)) {
							Log.i(TAG, "found " + regionListFromWeb.size() + " regions in zone at index " + selectedAreaIndex);
							//add all regions to arrayListRegions
							for (Region regionitem : regionListFromWeb) {
								zone.regionsList.add(regionitem);
							}
							
							//select items which are in database (favorite regions)
							for(FavoriteRegions myfavoriteRegionsItem : arrayListFavoriteRegions){
								if(zonefromwebsite.zoneName.equals(myfavoriteRegionsItem.zoneName)){
									for(Region regionwebitem : zone.regionsList){
										for(Region regiondbitem : myfavoriteRegionsItem.regionsList){
											//check if both regions are same
											if(regionwebitem.regionName.equals(regiondbitem.regionName)){
												//favorite already hence select it
												regionwebitem.isSelected = true;
											}
										}
									}
								}
							}

							// Runs once for each matched zone that has regions; setSelection(0)
							// returns the list to its top.
							arrayAdapterSelectRegions.notifyDataSetChanged();
							listViewRegions.setSelection(0);
							hideProgressDialog(getActivity());
						} else {
							// A matched zone with no regions leaves its group heading with no
							// children.
							hideProgressDialog(getActivity());
						}
					}
				}
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_regions_found_in_this_zone), Toast.LENGTH_SHORT).show();
			arrayListRegions.clear();
			arrayAdapterSelectRegions.notifyDataSetChanged();
			hideProgressDialog(getActivity());
		}
	}
	
	/**
	 * Replaces every favorite in the database with the working copy: it deletes all rows, then
	 * inserts one row per zone and region pair. arrayListFavoriteRegions then holds the working
	 * copy's own FavoriteRegions objects; Add More copies them again before any edit.
	 */
	protected void saveChangedFavoriteRegions() {
		showProgressDialog(getActivity());
		//remove old favorites from db
    	MainActivity.dbHelper.deleteAllFavoriteRegions();
		
		arrayListFavoriteRegions.clear();
		//save changed favorite regions in arrayListFavoriteRegions
    	for(FavoriteRegions favoriteZone : arrayListChangedFavoriteRegions) {
    		for(Region favoriteRegion : favoriteZone.regionsList) {
    			//store favorites in database
    			MainActivity.dbHelper.insertFavoriteRegion(favoriteZone.zoneName, favoriteRegion.regionName);
    		}
    		arrayListFavoriteRegions.add(favoriteZone);
    	}
		arrayAdapterFavoriteRegions.notifyDataSetChanged();
		hideProgressDialog(getActivity());
	}
    
	/**
	 * Adapter over arrayListFavoriteRegions: zones are groups and regions are children, and each
	 * child has a close button that deletes that one favorite.
	 */
	private class ArrayAdapterFavoriteRegions extends BaseExpandableListAdapter {

	    Context context;
	    public ArrayAdapterFavoriteRegions(Context context) {
	        this.context = context;
	    }

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return arrayListFavoriteRegions.get(groupPosition).regionsList.get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions.
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final Region region = (Region) getChild(groupPosition, childPosition);
			//set zone name too
			region.zoneName = arrayListFavoriteRegions.get(groupPosition).zoneName;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_favorite_regions, null);
			}
			TextView textViewRegionName  = (TextView) convertView.findViewById(R.id.textViewFavoriteRegionName);
			Button buttonClose = (Button) convertView.findViewById(R.id.buttonFavoriteRegionClose);
			textViewRegionName.setText(region.regionName);
			
			//setting the tag and onclick listener for delete button
			buttonClose.setTag(region);
			// One listener serves every row; the tag is reset on each bind because convertView can
			// be a reused row.
			buttonClose.setOnClickListener(onCloseClickListener);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return arrayListFavoriteRegions.get(groupPosition).regionsList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return arrayListFavoriteRegions.get(groupPosition);
		}
		
		private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting here writes the database at once, apart from Save. It unticks the
				// region in the current region list, reloads the favorites from the database, and
				// closes the dialog.
				final Region region = (Region) v.getTag();
				//confirm delete of favorite region through dialog
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_delete_simple);
				TextView textViewDialog     = (TextView) dialog.findViewById(R.id.textViewDeleteDialog);
				Button   buttonDialogCancel = (Button)   dialog.findViewById(R.id.buttonDeleteDialogCancel);
				Button   buttonDialogDelete = (Button)   dialog.findViewById(R.id.buttonDeleteDialogDelete);
				
				textViewDialog.setText(getString(R.string.do_you_want_to_delete_region,region.regionName));
				
				//set listeners for buttons
				buttonDialogCancel.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View view) { 
				                // dismiss dialog
				            	dialog.dismiss();
				            }
				        }
				);
				buttonDialogDelete.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View view) {
				            	MainActivity.dbHelper.deleteFavoriteRegion(region.zoneName, region.regionName);
				            	
				            	//unselect the deleted region in the regions list and refresh
				            	for(Zone zoneitem : arrayListRegions){
				            		// Stops at the first zone of that name holding the region;
				            		// zones without it are passed over.
				            		if(zoneitem.zoneName.equals(region.zoneName)){
				            			boolean isRegionFound = false;
				            			for(Region regionitem : zoneitem.regionsList){
				            				if(regionitem.regionName.equals(region.regionName)){
					            				regionitem.isSelected = false;
					            				isRegionFound = true;
				            					break;
				            				}
				            			}
				            			if(isRegionFound){
				            				arrayAdapterSelectRegions.notifyDataSetChanged();
				            				break;
				            			}
				            		}
				            	}
				            	
				            	//update favorites list, set data and refresh
				            	updateFavoriteRegionsList();
				                // dismiss dialog
				            	dialog.dismiss();
				            }
				        }
				);
				// Nothing changes until Delete is pressed; Cancel only closes the dialog.
				dialog.show();
			}
		};

		@Override
		public int getGroupCount() {
			return arrayListFavoriteRegions.size();
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded,
				View convertView, ViewGroup parent) {
			FavoriteRegions mFavoriteRegions = arrayListFavoriteRegions.get(groupPosition);
			// Each group is expanded whenever its heading is drawn, so the list is always fully
			// open.
			listViewFavoriteRegions.expandGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_sub_heading, null);
			}
			TextView row_sub_heading_text_view = (TextView) convertView.findViewById(R.id.textViewSubHeadingZoneName);
			row_sub_heading_text_view.setText(mFavoriteRegions.zoneName);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
	private class ArrayAdapterSelectRegions extends BaseExpandableListAdapter {

	    Context context;
	    public ArrayAdapterSelectRegions(Context context) {
	        this.context = context;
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
			final Region region = (Region) getChild(groupPosition, childPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_select_regions, null);
			}
			TextView textViewRegionName = (TextView) convertView.findViewById(R.id.textViewSelectRegionName);
			ImageView imageViewRegionSelect = (ImageView) convertView.findViewById(R.id.imageViewSelectRegionSelected);
			textViewRegionName.setText(region.regionName);
			// The checkbox image follows the Region's isSelected flag.
			imageViewRegionSelect.setImageResource(region.isSelected?R.drawable.checkbox2:R.drawable.checkbox1);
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
		public View getGroupView(final int groupPosition, final boolean isExpanded,
				View convertView, ViewGroup parent) {
			Zone zone = arrayListRegions.get(groupPosition);
			// Each group is expanded as it is drawn, as in the favorites adapter.
			listViewRegions.expandGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_sub_heading, null);
			}
			TextView row_sub_heading_text_view = (TextView) convertView.findViewById(R.id.textViewSubHeadingZoneName);
			row_sub_heading_text_view.setText(zone.zoneName);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreateView reads this flag to decide whether the static lists and the edit panel are
		// kept.
		outState.putBoolean("isAddingRegions", (linearLayoutAddFavoriteRegions.getVisibility()==View.VISIBLE));
		super.onSaveInstanceState(outState);
	}
    
	@Override
    public void onDestroy() {
    	// Dismissed and cleared, so show and hide calls posted later find null and do nothing.
    	if(progressDialog!=null){
	    	progressDialog.dismiss();
	    	progressDialog = null;
    	}
        super.onDestroy();
    }
	
	/**
	 * Online only when there is an active network that is both connected and available; a missing
	 * network is offline.
	 */
	public boolean isOnline() {
	 	ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	 	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	 	if (networkInfo == null) {
	 		return false;
	 	}
	 	if (! networkInfo.isConnected()) {
	 		return false;
	 	}
	 	if (! networkInfo.isAvailable()) {
	 		return false;
	 	}
	 	return true;
	}

	private boolean isPortrait() {
		// Only portrait returns true; landscape or any other value returns false.
		final int currentOrientation = getActivity().getResources().getConfiguration().orientation;
		if(currentOrientation==Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}

	/**
	 * A Back press while editing returns to the favorites panel and reports it as consumed; like
	 * Cancel it saves nothing. Otherwise it returns false and leaves the press to the caller.
	 */
	public boolean shouldOverrideBackPressed() {
		if ((linearLayoutShowFavoriteRegions.getVisibility() == View.GONE) && (linearLayoutAddFavoriteRegions.getVisibility()==View.VISIBLE)) {
			//switch layouts
			linearLayoutShowFavoriteRegions.setVisibility(View.VISIBLE);
			linearLayoutAddFavoriteRegions.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Posts to the UI thread so the fetch thread can call it; a null activity or a dialog not yet
	 * built makes it do nothing.
	 */
	private void showProgressDialog(Activity activity){
		if(activity == null){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}
		});
	}

	private void hideProgressDialog(Activity activity){
		if(activity == null){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					// Hidden, not dismissed, so the same dialog can be shown again; onDestroy
					// dismisses it.
					progressDialog.hide();
				}
			}
		});
	}
}
