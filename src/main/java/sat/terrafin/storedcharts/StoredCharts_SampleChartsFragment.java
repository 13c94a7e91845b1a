/*
 * Lists the sample charts stored in the user database, grouped by the first letter of their region
 * and newest first within each letter, and lets the user preview, open or delete all of them.
 * onCreateView wires up the list, the adapter and the delete-all dialog, then calls
 * getSampleChartsFromDataBase, which refills the one list the adapter is bound to and switches the
 * empty-state views. A row click opens the chart through gotoChartView; a click on a row's preview
 * area stores the chart in the static chartPreview and calls showPreviewDialog, whose Select
 * button also leads to gotoChartView. The static chartPreview and isSavingState fields carry an
 * open preview across fragment recreation: onSaveInstanceState sets the flag, onDestroy then keeps
 * the chart, and the next onCreateView reopens the dialog.
 */
package sat.terrafin.storedcharts;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import sat.terrafin.MainActivity;
import sat.terrafin.R;
import sat.terrafin.chartview.DiagramDesignViewController;
import sat.terrafin.chartview.DiagramDesignViewController_Tablet;
import sat.terrafin.classobjects.Chart;
import sat.terrafin.db.UserDatabaseHelper;

/**
 * Shows all Sample Charts stored in the data base
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class StoredCharts_SampleChartsFragment extends Fragment
{
	// Log tag used by every log call in this class.
	private final static String
		TAG = "StordChrts_SmplChrtsFrg";
	/*
	 * UI variables
	 */
	ListView listViewSampleCharts;
	TextView textViewNoRecordsFound;
	Button buttonDeleteAll;
	/*
	 *  Other
	 */
	static Chart
		chartPreview;
	// True from onSaveInstanceState until the next onCreateView; onDestroy reads it to tell a
	// recreation from a final close. Static, like chartPreview above it, so both outlive the
	// fragment instance.
	static boolean
		isSavingState;
	Dialog dialogPreview;	// the preview dialog on screen, dismissed when the fragment is destroyed
	ArrayAdapterSampleCharts arrayAdapterSampleCharts;
	// Backing list of the adapter. It is cleared and refilled in place, never replaced, so the
	// adapter keeps seeing it and only needs notifyDataSetChanged.
	ArrayList<Chart> arrayListSampleCharts;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) 
	{
		ViewGroup viewRoot = (ViewGroup)inflater.inflate(R.layout.stored_charts_fragment_sample_charts, parentView, false);
		
		// Row layout passed to the adapter; tablets and phones use different row resources but the
		// same view ids.
		int rowResource;
		
		if(MainActivity.isTablet)
		{
			// Inflate 'Tablet' layout here
			rowResource = R.layout.row_sample_charts_tablet;
		}
		else
		{
			// Inflate 'Phones' layout here
			rowResource = R.layout.row_sample_charts;
		}

		listViewSampleCharts = 		(ListView)viewRoot.findViewById(R.id.listViewStoredCharts5SampleCharts); 
		arrayListSampleCharts = 	new ArrayList<Chart>();
		// The adapter gets the very list this fragment fills, so later changes to
		// arrayListSampleCharts show up in the list view.
		arrayAdapterSampleCharts = 	new ArrayAdapterSampleCharts(getActivity(), rowResource, arrayListSampleCharts);
		listViewSampleCharts.setAdapter(arrayAdapterSampleCharts);
		listViewSampleCharts.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parentAdapterView, View currentView, int position, long id)
			{
				// The position indexes arrayListSampleCharts directly, which matches the rows
				// because the adapter shows that same list.
				gotoChartView(arrayListSampleCharts.get(position));
			}
		});
		 
		buttonDeleteAll = 		(Button)viewRoot.findViewById(R.id.buttonStoredCharts5SampleChartsDeleteAll);
		buttonDeleteAll.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_delete_simple);

				TextView textViewDeleteDialog = (TextView)dialog.findViewById(R.id.textViewDeleteDialog);
				Button buttonDeleteDialogCancel = (Button)dialog.findViewById(R.id.buttonDeleteDialogCancel);
				Button buttonDeleteDialogDelete = (Button)dialog.findViewById(R.id.buttonDeleteDialogDelete);

				textViewDeleteDialog.setText(getString(R.string.do_you_want_to_delete_all_sample_charts_from_device));			

				buttonDeleteDialogCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				buttonDeleteDialogDelete.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each chart is deleted by its imageName, one database call per row; the
						// reload afterwards rebuilds the list from whatever remains.
						for(Chart singleChart : arrayListSampleCharts)
						{
							Log.i(TAG, "Hello deleting sample chart " + singleChart.imageName);
							MainActivity.dbHelper.deleteSampleChart(singleChart.imageName);
						}
						
						getSampleChartsFromDataBase();
						arrayAdapterSampleCharts.notifyDataSetChanged();
						
						dialog.dismiss();
					}
				});


				dialog.show();
			}
		});
		
		// On tablets the button text grows by 10% of its current pixel size, e.g. 20px becomes
		// 22px.
		if(MainActivity.isTablet)
			buttonDeleteAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonDeleteAll.getTextSize()*1.1f);
		
		textViewNoRecordsFound = 	(TextView)viewRoot.findViewById(R.id.textViewStoredCharts5SampleChartsNoRecordsFound);
		// Must run after buttonDeleteAll and textViewNoRecordsFound are assigned, because the
		// reload sets their visibility.
		getSampleChartsFromDataBase();

		// Reopens a preview that was showing when state was saved; the flag is cleared first so a
		// later onDestroy without a save forgets chartPreview.
		if(isSavingState)
		{
			isSavingState = false;
			if(chartPreview != null)
				showPreviewDialog();
		}
		
		return viewRoot;
	}



	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Set before teardown so onDestroy keeps chartPreview and the recreated fragment's
		// onCreateView sees the flag.
		isSavingState = true;
		// Keeps the preview dialog open after recreation
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroy()
	{
		// With no pending save this is a final close, so the preview chart is forgotten and will
		// not be reopened.
		if(!isSavingState)
			chartPreview = null;
		// The recreated fragment opens its own preview, so this one goes with its window.
		if(dialogPreview != null)
			dialogPreview.dismiss();

		super.onDestroy();
	}


	/**
	 * Read all Sample Charts from data base and show them in list
	 */
	public void getSampleChartsFromDataBase()
	{
		arrayListSampleCharts.clear();
		// Creates and opens the shared helper when none exists yet, so the list can load even if
		// MainActivity has not done so.
		if(MainActivity.dbHelper == null)
		{
			MainActivity.dbHelper = new UserDatabaseHelper(getActivity());
			MainActivity.dbHelper.openDataBase();
		}
		Chart storedChart ;
		Cursor cursor = MainActivity.dbHelper.getSampleCharts();
		if(cursor != null)
		{
			Log.i(TAG, "getSampleCharts :: cursor count: " + cursor.getCount());
			// An empty cursor leaves moveToFirst after the last row, so the loop body is skipped
			// and the list stays empty.
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				storedChart = new Chart();
				
				storedChart.imageName = cursor.getString(cursor.getColumnIndex("imageName"));
				storedChart.category = cursor.getString(cursor.getColumnIndex("category"));
				storedChart.date = cursor.getString(cursor.getColumnIndex("date"));
				storedChart.region = cursor.getString(cursor.getColumnIndex("region"));
				storedChart.time = cursor.getString(cursor.getColumnIndex("time"));
				storedChart.zone = cursor.getString(cursor.getColumnIndex("zone"));
				storedChart.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
				storedChart.regionCode = cursor.getString(cursor.getColumnIndex("rCode"));
				storedChart.zoneCode = cursor.getString(cursor.getColumnIndex("zCode"));

				storedChart.jsChartHeight = 	cursor.getDouble(cursor.getColumnIndex("jsChartHeight"));
				storedChart.jsChartWidth = 		cursor.getDouble(cursor.getColumnIndex("jsChartWidth"));
				storedChart.jsHiLat = 			cursor.getDouble(cursor.getColumnIndex("jsHiLat"));
				storedChart.jsHiLong = 			cursor.getDouble(cursor.getColumnIndex("jsHiLong"));
				storedChart.jsLoLat = 			cursor.getDouble(cursor.getColumnIndex("jsLoLat"));
				storedChart.jsLoLong = 			cursor.getDouble(cursor.getColumnIndex("jsLoLong"));
				storedChart.jsMagVar = 			cursor.getDouble(cursor.getColumnIndex("jsMagVar"));
				storedChart.xJsFix = 			cursor.getDouble(cursor.getColumnIndex("xJsFix"));
				storedChart.stars = 			cursor.getInt(cursor.getColumnIndex("stars"));
				
				// All four bounds are divided by 60 right after loading, e.g. a stored jsHiLat of
				// 1800 becomes 30.0; everything that later reads these fields, including
				// gotoChartView's log, sees the divided values.
				storedChart.jsHiLat /= 60.0;
				storedChart.jsLoLat /= 60.0;
				
				storedChart.jsHiLong /= 60.0;
				storedChart.jsLoLong /= 60.0;
				
				arrayListSampleCharts.add(storedChart);

				cursor.moveToNext();
			}
			cursor.close();
		}
		Log.i(TAG, "getSampleCharts :: arrayListSampleCharts size: " + arrayListSampleCharts.size());

		// An empty result hides Delete All and shows the no-records text; otherwise the list is
		// sorted and rebuilt.
		if(arrayListSampleCharts.size() < 1)
		{
			buttonDeleteAll.setVisibility(View.INVISIBLE);
			arrayAdapterSampleCharts.notifyDataSetChanged();
			
			textViewNoRecordsFound.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonDeleteAll.setVisibility(View.VISIBLE);
			textViewNoRecordsFound.setVisibility(View.GONE);
			
			sortListBasedOnRegionName();
			
			// For each letter A to Z in turn, charts whose region starts with it are collected,
			// sorted newest first and appended, so the rebuilt list runs letter by letter. Only
			// indices 0 to 25 are visited, and a region whose first character is not an uppercase
			// A to Z matches no letter and is not put into the rebuilt list.
			final String
			charsToMatch[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", 
				"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", null};
			
			ArrayList<Chart> 
				sameStartCharsList = new ArrayList<Chart>();
			
			ArrayList<Chart> 
				sortedList = new ArrayList<Chart>();
			
			for(int i=0; i<26; i++)
			{
				// The buffer is reused per letter; its charts have already been copied into
				// sortedList before it is cleared.
				sameStartCharsList.clear();

				for(Chart singleChart : arrayListSampleCharts)
				{
					if(singleChart.region.substring(0, 1).equals(charsToMatch[i]))
						sameStartCharsList.add(singleChart);
				}
				sortListBasedOnDateTime(sameStartCharsList);	
				
				if(sameStartCharsList.size() > 0)
				{
					for(Chart singleChart : sameStartCharsList)
					{
						sortedList.add(singleChart);
					}
				}
			}
			
			// Copies back into the same list instance the adapter holds rather than assigning
			// sortedList.
			arrayListSampleCharts.clear();
			
			for(Chart singleChart : sortedList)
				arrayListSampleCharts.add(singleChart);
			
			arrayAdapterSampleCharts.notifyDataSetChanged();
		}
	}
	

	
	
	/**
	 * Sort charts by the first letter of the region name
	 */
	private void sortListBasedOnRegionName()
	{
		// Only the first character is compared, in reverse order, and the reverse below turns the
		// result into A-to-Z order; a chart with a null region compares equal to everything.
		Collections.sort(arrayListSampleCharts, new Comparator<Chart>() 
		{
			@Override
			public int compare(Chart arg0, Chart arg1) 
			{
				if(arg0.region != null && arg1.region != null)
				{
					String
					from = arg0.region.substring(0, 1),
					to = arg1.region.substring(0, 1);

					return to.compareTo(from);
				}

				return 0;
			}
		});
		Collections.reverse(arrayListSampleCharts);
	}

	
	
	/**
	 * Sort charts by date, newest first
	 */
	@SuppressLint("SimpleDateFormat")
	private void sortListBasedOnDateTime(ArrayList<Chart> chartList)
	{
		// Pattern is a two-digit day, an abbreviated month name, a four-digit year and 12-hour
		// time with an AM/PM marker; Locale.US makes month and marker names parse in English
		// whatever the device locale.
		DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US);
		for(Chart chart : chartList)
		{
			try
			{
				// A string that fails to parse is only logged, and that chart keeps whatever
				// dateObject it already had.
				chart.dateObject = dateFormat.parse(chart.dateTime);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		Collections.sort(chartList, new Comparator<Chart>() 
		{
			@Override
			public int compare(Chart lhs, Chart rhs) 
			{
				// Swapping the operands gives newest first; a pair where either date is missing
				// compares equal.
				if(lhs.dateObject != null && rhs.dateObject != null)
					return rhs.dateObject.compareTo(lhs.dateObject);

				return 0;
			}
		});
	}
	

	// Binds each chart to a row: category, region and date text, one to five star icons, and a
	// preview area that opens the preview dialog.
	private class ArrayAdapterSampleCharts extends ArrayAdapter<Chart>
	{
		/**
		 * One listener serves every row; it learns which chart was tapped from the tag that
		 * getView puts on the preview area.
		 */
		OnClickListener onPreviewClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored statically so the preview can be reopened by a recreated fragment.
				chartPreview = (Chart)v.getTag();
				showPreviewDialog();
			}
		};

		int resource;
		public ArrayAdapterSampleCharts(Context context, int resource, ArrayList<Chart> objects)
		{
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Chart chart = getItem(position);
			LinearLayout rowLayout;

			// New rows wrap the inflated layout in a LinearLayout, so every row this adapter hands
			// out is a LinearLayout, which is what lets a recycled convertView be cast back.
			if(convertView == null)
			{
				rowLayout = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, rowLayout, true);
			}
			else
				rowLayout = (LinearLayout)convertView;

			TextView
			textViewSampleChartCategory = 	(TextView)rowLayout.findViewById(R.id.textViewSampleChartCategory),
			textViewSampleChartName = 		(TextView)rowLayout.findViewById(R.id.textViewSampleChartName),
			textViewSampleChartDate = 		(TextView)rowLayout.findViewById(R.id.textViewSampleChartDate);
			
			// Setting values to text views
			textViewSampleChartCategory.setText(chart.category); 
			textViewSampleChartName.setText(chart.region);
			textViewSampleChartDate.setText(chart.dateTime); 
			
			ImageView
				imageViewSampleChartStar5 = 	(ImageView)rowLayout.findViewById(R.id.imageViewSampleChartStar5),
				imageViewSampleChartStar4 = 	(ImageView)rowLayout.findViewById(R.id.imageViewSampleChartStar4),
				imageViewSampleChartStar3 = 	(ImageView)rowLayout.findViewById(R.id.imageViewSampleChartStar3),
				imageViewSampleChartStar2 = 	(ImageView)rowLayout.findViewById(R.id.imageViewSampleChartStar2),
				imageViewSampleChartStar1 = 	(ImageView)rowLayout.findViewById(R.id.imageViewSampleChartStar1);
			
			// Star N shows when stars is at least N: 3 shows stars 1 to 3 and hides 4 and 5; 0 or
			// less hides all, above 5 shows all five.
			int stars = chart.stars;
			imageViewSampleChartStar5.setVisibility(stars < 5 ? View.GONE : View.VISIBLE);
			imageViewSampleChartStar4.setVisibility(stars < 4 ? View.GONE : View.VISIBLE);
			imageViewSampleChartStar3.setVisibility(stars < 3 ? View.GONE : View.VISIBLE);
			imageViewSampleChartStar2.setVisibility(stars < 2 ? View.GONE : View.VISIBLE);
			imageViewSampleChartStar1.setVisibility(stars < 1 ? View.GONE : View.VISIBLE);
			
			LinearLayout linearLayoutSampleChartPreview = (LinearLayout)rowLayout.findViewById(R.id.linearLayoutSampleChartPreview);
			// The tag is rewritten on every bind, so a recycled row's preview opens the chart now
			// at that position.
			linearLayoutSampleChartPreview.setTag(chart);
			linearLayoutSampleChartPreview.setOnClickListener(onPreviewClickListener);
			return rowLayout;
		}
	}

	
	private void showPreviewDialog()
	{
		if(chartPreview == null)
			return;

		// Drops the last four characters of imageName to get the drawable name, e.g. "abc.png"
		// becomes "abc", which is then looked up at runtime in this package's drawables.
		String name = chartPreview.imageName.substring(0, chartPreview.imageName.length()-4);
		Log.i(TAG, "sample chart preview image name: " + name);
		int resId = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		
		final Dialog dialog = new Dialog(getActivity());
		// Kept in a field so onDestroy can dismiss it.
		dialogPreview = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = dialog.getWindow();
		window.getDecorView().getRootView().setPadding ( 0, 0, 0, 0);
		window.setGravity(Gravity.CENTER);
		dialog.setContentView(R.layout.dialog_chart_preview);
		// Not cancelable, so back and outside touches do nothing; only the Cancel and Select
		// buttons close it.
		dialog.setCancelable(false);

		ImageView imageViewDialogChartPreview = (ImageView)dialog.findViewById(R.id.imageViewDialogChartPreview);
		float
			bitmapWidth = bitmap.getWidth(),
			bitmapHeight = bitmap.getHeight();

		// Decide on width & height to use
		// The dialog takes a share of the screen width and height, based on orientation
		float 
		widthMultiplier = 0,
		heightMultiplier = 0,
		dialogWidth = 0,
		dialogHeight = 0;

			// In portrait the dialog is 80% of the shorter screen side wide and 75% of the longer
			// side high; in landscape it is 90% of the longer side wide and 60% of the shorter
			// side high. Comparing screenWidth with screenHeight picks the right sides whichever
			// way round they were recorded.
			if(isPortrait())
			{
				widthMultiplier = 0.8f;
				heightMultiplier = 0.75f;
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = MainActivity.screenWidth * widthMultiplier;
					dialogHeight = MainActivity.screenHeight * heightMultiplier;
				}
				else
				{
					dialogWidth = MainActivity.screenHeight * widthMultiplier;
					dialogHeight = MainActivity.screenWidth * heightMultiplier;
				}
			}
			else
			{
				widthMultiplier = 0.9f;
				heightMultiplier = 0.6f;
				if(MainActivity.screenWidth < MainActivity.screenHeight)
				{
					dialogWidth = MainActivity.screenHeight * widthMultiplier;
					dialogHeight = MainActivity.screenWidth * heightMultiplier;
				}
				else
				{
					dialogWidth = MainActivity.screenWidth * widthMultiplier;
					dialogHeight = MainActivity.screenHeight * heightMultiplier;
				}
			}

		float
		widthRatio = bitmapWidth/dialogWidth,
		heightRatio = bitmapHeight/dialogHeight;

		Log.i(TAG, "bitmapWidth: " + bitmapWidth + " dialogWidth: " + dialogWidth + " widthRatio: " + widthRatio);
		Log.i(TAG, "bitmapHeight: " + bitmapHeight + " dialogHeight: " + dialogHeight + " heightRatio: " + heightRatio);

		float finalRatio;
		// The larger ratio wins so both sides fit: a 2000x1000 bitmap in an 800x1200 dialog gives
		// ratios 2.5 and about 0.83, so both sides are divided by 2.5 to 800x400, keeping the
		// aspect ratio.
		if(widthRatio > heightRatio)
			finalRatio = widthRatio;
		else
			finalRatio = heightRatio;

		// Only shrinks; a bitmap already within the dialog, with a ratio of 1 or less, is shown at
		// its own size.
		if(finalRatio > 1)
		{
			bitmapWidth /= finalRatio;
			bitmapHeight /= finalRatio;
			
			bitmap = getResizedBitmap(bitmap, bitmapWidth, bitmapHeight);
		}
		imageViewDialogChartPreview.setImageBitmap(bitmap);

		Button 
		buttonDialogChartPreviewCancel = (Button)dialog.findViewById(R.id.buttonDialogChartPreviewCancel),
		buttonDialogChartPreviewSelect = (Button)dialog.findViewById(R.id.buttonDialogChartPreviewSelect);
		
		buttonDialogChartPreviewCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Clearing chartPreview keeps the preview from being reopened after a recreation.
				chartPreview = null;
			}
		});
		buttonDialogChartPreviewSelect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// The dialog is dismissed first; gotoChartView then clears chartPreview itself.
				gotoChartView(chartPreview);
			}
		});
	
		dialog.show();
	}

	
	public void gotoChartView(Chart chartToDraw)
	{
		Log.i(TAG, "Selected Sample Chart: jsHiLat: " + chartToDraw.jsHiLat + " jsLoLat: " + chartToDraw.jsLoLat + " jsHiLong: " + chartToDraw.jsHiLong + " jsLoLong: " + chartToDraw.jsLoLong);
		Intent activityChart ;
		if(MainActivity.isTablet)
		{
			activityChart = new Intent(getActivity(), DiagramDesignViewController_Tablet.class);
			// Both branches put the same extra value 0; only the target activity class differs.
			activityChart.putExtra("intent_extra_parent_activity", 0);
		}
		else
		{
			activityChart = new Intent(getActivity(), DiagramDesignViewController.class);
			activityChart.putExtra("intent_extra_parent_activity", 0);
		}
		// The chart reaches the next screen through static MainActivity fields rather than the
		// intent, so they are set before startActivity.
		MainActivity.selectedChart = chartToDraw;
		MainActivity.isSampleChart = true;
		startActivity(activityChart);
		// Cleared so that returning to this screen does not reopen the preview.
		chartPreview = null;
	}
	
	
	private Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Scale factors are target size over current size, e.g. 2000 pixels wide to 800 gives 0.4.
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
	

		private boolean isPortrait()
		{
			// Only ORIENTATION_PORTRAIT counts as portrait; any other value makes
			// showPreviewDialog use the landscape sizes.
			return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		}

}
