/*
 * Shows the startup tutorial reached from MainActivity. A "don't show again" checkbox flips
 * MainActivity.user.showStartupDialog between 1 and 0 and saves it at once through updateUser, so
 * the choice persists even if the screen is left another way. Close opens the settings screen with
 * the side menu set to settings and finishes this activity. Back presses are ignored.
 */
package sat.terrafin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import sat.terrafin.settings.Settings_Main;

public class StartupScreen extends Activity {
	
	private Button buttonClose;
	private boolean isDontShowAgainChecked;
	private TextView textViewDontShowAgain;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);     
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		setContentView(R.layout.startup_tutorial);
		
		Log.i("StartupTutorial_5", "onCreate");
		
		if(!MainActivity.isTablet){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		
		// The initial checkbox state mirrors the stored flag, which MainActivity loaded before
		// starting this screen.
		isDontShowAgainChecked= (MainActivity.user.showStartupDialog==1);
		
		
		textViewDontShowAgain= (TextView) findViewById(R.id.textViewStartupTutorial5DontShowAgain);
		textViewDontShowAgain.setCompoundDrawablesWithIntrinsicBounds((isDontShowAgainChecked)? R.drawable.checkbox2_startup : R.drawable.checkbox1_startup, 0, 0, 0);
		
		textViewDontShowAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				isDontShowAgainChecked=!isDontShowAgainChecked;
				
				textViewDontShowAgain.setCompoundDrawablesWithIntrinsicBounds((isDontShowAgainChecked)? R.drawable.checkbox2_startup : R.drawable.checkbox1_startup, 0, 0, 0);
	
				// 1 tells MainActivity to skip this screen on the next launch; updateUser writes
				// the flag and reloads user.
				MainActivity.user.showStartupDialog=(isDontShowAgainChecked)? 1 : 0;
		  		
				MainActivity.updateUser();
			}
		});
		
		buttonClose=(Button) findViewById(R.id.buttonStartupTutorial5Close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					
				// Set before starting settings so the side menu highlights the matching entry.
				MainActivity.LeftMenuPosition=MainActivity.LEFT_MENU_SETTINGS;
        		
				Intent intent = new Intent(StartupScreen.this, Settings_Main.class);		   			
		   		startActivity(intent);
		   		
		   		finish();
		   		
		   		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		   						
			}
		});
		
		
	}

	@Override
	public void onBackPressed() {
		// Consumes the back press so the tutorial can only be left through Close.
		return;
	}
}
