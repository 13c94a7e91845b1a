/*
 * Builds the general-settings screen: a vessel-track toggle, a temperature-readout toggle, a
 * Celsius/Fahrenheit radio group and a six-row track-interval list. Each control writes its choice
 * into the shared MainActivity.user, and the toggles and the list also call
 * MainActivity.updateUser. onCreateView inflates a portrait or landscape layout, looks up the
 * views, attaches listeners and fills the list. It then calls restoreUserSettings to push the
 * stored user values back into the widgets. Row selection lives in each item's selected flag,
 * which the inner adapter reads when drawing, and the temperature unit is also saved to the
 * default SharedPreferences.
 */
package sat.terrafin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.classobjects.UserSetting;
import sat.terrafin.classobjects.VesselTrackIntervalObject;

public class Settings_GeneralFragment extends Fragment{
	private final String TAG = "Setting_GeneralFragment";
	SharedPreferences sharedPreferences;
	
	ToggleButton toggleButtonShowVesselTrack;
	LinearLayout linearLayoutVesselTrackInterval;
	ToggleButton toggleButtonTemperatureReadout;
	RadioGroup radioGroupTemperature;
	/**
	 * Holds the interval choices in display order; a row's position p maps to a distance filter of
	 * (p + 1) * 1000.
	 */
	ArrayList<VesselTrackIntervalObject> arrayListVesselTrackInterval;
	ArrayAdapterVesselTrackInterval arrayAdapterVesselTrackInterval;
	ListView listViewVesselTrackInterval;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The landscape layout is used for every orientation other than portrait, including an
		// undefined one.
		ViewGroup rootView;
		if(isPortrait()){
			rootView = (ViewGroup) inflater.inflate(R.layout.settings_fragment_general,container,false);
		}else{
			rootView = (ViewGroup) inflater.inflate(R.layout.settings_fragment_general_landscape,container,false);
		}
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		toggleButtonShowVesselTrack = (ToggleButton) rootView.findViewById(R.id.toggleButtonSettings5GeneralShowVesselTrack);
		// The listener uses linearLayoutVesselTrackInterval, which is assigned further down; this
		// works only because it cannot fire until restoreUserSettings or a user tap, both of which
		// come after every field is set.
		toggleButtonShowVesselTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					Log.i(TAG, "showVesselTrackToggle Checked");
					MainActivity.user.vesselTrackShow = 1;
					MainActivity.updateUser();
					
					toggleButtonShowVesselTrack.setBackgroundResource(R.drawable.toggle_button_on);
					// INVISIBLE hides the interval container but keeps its space in the layout.
					linearLayoutVesselTrackInterval.setVisibility(View.VISIBLE);
				}else{
					Log.i(TAG, "showVesselTrackToggle unchecked");
					MainActivity.user.vesselTrackShow = 0;
					MainActivity.updateUser();
					
					toggleButtonShowVesselTrack.setBackgroundResource(R.drawable.toggle_button_off);
					linearLayoutVesselTrackInterval.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		toggleButtonTemperatureReadout = (ToggleButton) rootView.findViewById(R.id.toggleButtonSettings5GeneralTemperatureReadout);
		toggleButtonTemperatureReadout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					Log.i(TAG, "temperatureReadoutToggle Checked");
					MainActivity.user.showTemp = 1;
					MainActivity.updateUser();
					
					toggleButtonTemperatureReadout.setBackgroundResource(R.drawable.toggle_button_on);
					// Every child of the group is cast to RadioButton, so the group must hold only
					// radio buttons; disabling them locks the unit choice without changing the
					// stored value.
					for (int i = 0; i < radioGroupTemperature.getChildCount(); i++) {
						((RadioButton) radioGroupTemperature.getChildAt(i)).setEnabled(true);
					}
				}else{
					Log.i(TAG, "temperatureReadoutToggle unchecked");
					MainActivity.user.showTemp = 0;
					MainActivity.updateUser();
					
					toggleButtonTemperatureReadout.setBackgroundResource(R.drawable.toggle_button_off);
					for (int i = 0; i < radioGroupTemperature.getChildCount(); i++) {
						((RadioButton) radioGroupTemperature.getChildAt(i)).setEnabled(false);
					}
				}
			}
		});
		
		radioGroupTemperature = (RadioGroup) rootView.findViewById(R.id.radioGroupSettings5GeneralTemp);
		radioGroupTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Unlike the toggles, this updates only the in-memory user and the preference file
				// and does not call MainActivity.updateUser; an id other than the two known
				// buttons commits an editor with no changes.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(checkedId == R.id.radioButtonSettings5GeneralTempInC){
					editor.putBoolean("prefs_is_temperature_celsius", true);
					MainActivity.user.isTemperatureCelsius = true;
				}else if(checkedId == R.id.radioButtonSettings5GeneralTempInF){
					editor.putBoolean("prefs_is_temperature_celsius", false);
					MainActivity.user.isTemperatureCelsius = false;
				}
				
				editor.commit();
			}
		});
		
		linearLayoutVesselTrackInterval = (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsGeneralVesselTrackIntervalContainer);
		
		listViewVesselTrackInterval = (ListView) rootView.findViewById(R.id.listViewSettings5GeneralVesselTrackInterval);
		
		arrayListVesselTrackInterval = new ArrayList<VesselTrackIntervalObject>();
		arrayAdapterVesselTrackInterval = new ArrayAdapterVesselTrackInterval(getActivity(), R.layout.row_vessel_track_interval, arrayListVesselTrackInterval);
		listViewVesselTrackInterval.setAdapter(arrayAdapterVesselTrackInterval);
		listViewVesselTrackInterval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
				// Clears every other row so that exactly one is selected. For example, tapping
				// position 2 selects the third row and sets distanceFilter to 3000, and the last
				// row, position 5, gives 6000.
				for (int i = 0; i < arrayListVesselTrackInterval.size(); i++) {
					VesselTrackIntervalObject interval = arrayListVesselTrackInterval.get(i);
					interval.setSelected(i == position);
				}
				
				MainActivity.user.distanceFilter = (position + 1) * 1000;
				MainActivity.updateUser();
				
				// getView reads the selected flags, so the list must be redrawn after they change.
				arrayAdapterVesselTrackInterval.notifyDataSetChanged();
			}
		});
		
		// The order of these adds fixes the position-to-distance mapping; the 2 km default
		// selection is overwritten by restoreUserSettings.
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.one_km), false));
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.two_km), true));
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.three_km), false));
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.four_km), false));
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.five_km), false));
		arrayListVesselTrackInterval.add(new VesselTrackIntervalObject(getString(R.string.never), false));
		arrayAdapterVesselTrackInterval.notifyDataSetChanged();
		
		// This must run after every view field is assigned, because setChecked and check fire the
		// listeners above when the state changes, which touch those views, call updateUser or
		// rewrite the preference.
		restoreUserSettings();
		
		return rootView;
	}
	
	/**
	 * Repeats the listeners' visual changes itself, because setChecked fires a listener only when
	 * the checked state actually changes.
	 */
	private void restoreUserSettings(){
		UserSetting user = MainActivity.user;
		
		if(user.vesselTrackShow == 1){
			toggleButtonShowVesselTrack.setChecked(true);
			toggleButtonShowVesselTrack.setBackgroundResource(R.drawable.toggle_button_on);
			linearLayoutVesselTrackInterval.setVisibility(View.VISIBLE);
		}else{
			toggleButtonShowVesselTrack.setChecked(false);
			toggleButtonShowVesselTrack.setBackgroundResource(R.drawable.toggle_button_off);
			linearLayoutVesselTrackInterval.setVisibility(View.INVISIBLE);
		}
		
		if(user.showTemp == 1){
			toggleButtonTemperatureReadout.setChecked(true);
			toggleButtonTemperatureReadout.setBackgroundResource(R.drawable.toggle_button_on);
			for (int i = 0; i < radioGroupTemperature.getChildCount(); i++) {
				((RadioButton) radioGroupTemperature.getChildAt(i)).setEnabled(true);
			}
		}else{
			toggleButtonTemperatureReadout.setChecked(false);
			toggleButtonTemperatureReadout.setBackgroundResource(R.drawable.toggle_button_off);
			for (int i = 0; i < radioGroupTemperature.getChildCount(); i++) {
				((RadioButton) radioGroupTemperature.getChildAt(i)).setEnabled(false);
			}
		}
		
		// Inverts the (position + 1) * 1000 mapping: 3000 gives 2 and 2500 gives 1 by integer
		// division. 0 gives -1 and 7000 gives 6, and since both fall outside 0..5, no row is
		// selected.
		int selectedDistanceIndex = user.distanceFilter / 1000 - 1;
		for (int i = 0; i < arrayListVesselTrackInterval.size(); i++) {
			arrayListVesselTrackInterval.get(i).setSelected(i == selectedDistanceIndex);
		}
		
		// check fires the group listener, so restoring also writes the current unit back to the
		// preferences.
		if(user.isTemperatureCelsius){
			radioGroupTemperature.check(R.id.radioButtonSettings5GeneralTempInC);
		}else{
			radioGroupTemperature.check(R.id.radioButtonSettings5GeneralTempInF);
		}
	}
	/**
	 * Draws a selected row with a white label, a visible check mark and the selected background,
	 * and any other row with a black label, a hidden mark and the plain background.
	 */
	private class ArrayAdapterVesselTrackInterval extends ArrayAdapter<VesselTrackIntervalObject>{
		
		private int resource;
		private int colorBlack;
		private int colorWhite;
		
		public ArrayAdapterVesselTrackInterval(Context context,int resource,ArrayList<VesselTrackIntervalObject> objects) {
			super(context, resource, objects);
			this.resource = resource;
			
			// The colors are resolved once, through the enclosing fragment's resources, so the
			// adapter must be built while the fragment is attached.
			colorBlack = getResources().getColor(R.color.black);
			colorWhite = getResources().getColor(R.color.white);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VesselTrackIntervalObject vesselTrackIntervalObject = getItem(position);

			RelativeLayout row;
			// A new row wraps the inflated resource in a fresh RelativeLayout, and a recycled row
			// is cast back to RelativeLayout, so convertView must be a row this adapter created.
			if (convertView == null) {
				row = new RelativeLayout(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, row, true);
			} else {
				row = (RelativeLayout) convertView;
			}
			
			TextView textViewDistance = (TextView) row.findViewById(R.id.textViewVesselTrackIntervalDistance);
			ImageView imageViewChecked = (ImageView) row.findViewById(R.id.imageViewVesselTrackIntervalChecked);
			
			textViewDistance.setText(vesselTrackIntervalObject.getInterval());
			
			if(vesselTrackIntervalObject.isSelected()){
				textViewDistance.setTextColor(colorWhite);
				imageViewChecked.setVisibility(View.VISIBLE);
				row.setBackgroundResource(R.drawable.row_background_selected);
			}else{
				textViewDistance.setTextColor(colorBlack);
				imageViewChecked.setVisibility(View.INVISIBLE);
				row.setBackgroundResource(R.drawable.row_background);
			}
	
			return row;
		}
	}
	
	/**
	 * Reads the hosting activity's current configuration, so the fragment must be attached when
	 * this is called.
	 */
	private boolean isPortrait(){
		return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
