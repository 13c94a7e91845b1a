/*
 * Builds the rows of the navigation drawer list from a list of menu titles. Each row shows its
 * title, an icon picked by its position, and a selected look (highlighted background, white text)
 * when its position equals MainActivity.LeftMenuPosition, or a plain look (normal background,
 * black text) otherwise. Both colors are resolved once in the constructor and reused for every
 * row, and rows handed back through convertView are reused instead of being inflated again.
 */
package sat.terrafin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ArrayAdapterMenuItem extends ArrayAdapter<String>{
	private Context context;
	private int resource;
	
	/**
	 * Resolved once from resources in the constructor, so getView does no color lookups per row.
	 */
	private int colorWhite, colorBlack;
	
	public ArrayAdapterMenuItem(Context context,int resource, ArrayList<String> objects){
		super(context, resource, objects);
		
		this.context=context;
		this.resource=resource;
		
		colorWhite=context.getResources().getColor(R.color.white);
		colorBlack=context.getResources().getColor(R.color.black);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		String leftMenuItem=getItem(position);
		
		 // With no recycled row, a new LinearLayout is made and the row layout is inflated into it
		 // with attachToRoot true, so the outer layout wraps the inflated content; a recycled row
		 // is cast back to LinearLayout, which matches what this method returns.
		 if (convertView == null) {
			 linearLayout = new LinearLayout(getContext());
			 LayoutInflater vi;

			    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    vi.inflate(resource, linearLayout, true);
		 }
		 else {    
			 linearLayout = (LinearLayout) convertView;     
		 }	
		 
		 // Both lookups search the inflated tree, so these IDs must exist in the layout resource
		 // passed to the constructor.
		 TextView textViewLeftMenuItem=(TextView)linearLayout.findViewById(R.id.textViewLeftMenuItemTitle);
		 
		 ImageView imageViewLeftMenuItem=(ImageView)linearLayout.findViewById(R.id.imageViewLeftMenuItemIcon);
		 
		 // Appending "" turns a null item into the text "null" instead of passing null to setText.
		 textViewLeftMenuItem.setText(leftMenuItem+"");
		 
		 // Positions matching none of the four MainActivity constants keep whatever icon,
		 // background and text color the view already had.
		 switch(position){
		 case MainActivity.LEFT_MENU_STORED_CHARTS:
			 imageViewLeftMenuItem.setImageResource(R.drawable.left_menu_stored_charts_icon);
			 // Background and color are set in both branches because a recycled row still carries
			 // the last row's look; if LeftMenuPosition equals LEFT_MENU_STORED_CHARTS, only this
			 // row gets the selected background.
			 if(position==MainActivity.LeftMenuPosition){
				 linearLayout.setBackgroundResource(R.drawable.row_background_selected);
				 textViewLeftMenuItem.setTextColor(colorWhite);
			 }else{
				 linearLayout.setBackgroundResource(R.drawable.row_background);
				 textViewLeftMenuItem.setTextColor(colorBlack);
			 }
			 break;
			 
		 case MainActivity.LEFT_MENU_BROWSE_CHARTS:
			 imageViewLeftMenuItem.setImageResource(R.drawable.left_menu_browse_charts_icon);
			 if(position==MainActivity.LeftMenuPosition){
				 linearLayout.setBackgroundResource(R.drawable.row_background_selected);
				 textViewLeftMenuItem.setTextColor(colorWhite);
			 }else{
				 linearLayout.setBackgroundResource(R.drawable.row_background);
				 textViewLeftMenuItem.setTextColor(colorBlack);
			 }
			 break;
		 case MainActivity.LEFT_MENU_SETTINGS:
			 imageViewLeftMenuItem.setImageResource(R.drawable.left_menu_settings_icon);
			 if(position==MainActivity.LeftMenuPosition){
				 linearLayout.setBackgroundResource(R.drawable.row_background_selected);
				 textViewLeftMenuItem.setTextColor(colorWhite);
			 }else{
				 linearLayout.setBackgroundResource(R.drawable.row_background);
				 textViewLeftMenuItem.setTextColor(colorBlack);
			 }
			 break;
		 case MainActivity.LEFT_MENU_HELP:
			 imageViewLeftMenuItem.setImageResource(R.drawable.left_menu_help_icon);
			 if(position==MainActivity.LeftMenuPosition){
				 linearLayout.setBackgroundResource(R.drawable.row_background_selected);
				 textViewLeftMenuItem.setTextColor(colorWhite);
			 }else{
				 linearLayout.setBackgroundResource(R.drawable.row_background);
				 textViewLeftMenuItem.setTextColor(colorBlack);
			 }
			 break;
		 }
		 return linearLayout;
	}
}
