package com.lanlatix.simapp.activities;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlatix.simapp.R;

public class DefaultActivity extends ActionBarActivity {
	
	/**
	 * Zero matches none of the activity constants, so every menu button gets a listener.
	 */
	public static final int ENABLE_ALL_ACTIVITIES = 0;
	public static final int NEWS_ACTIVITY = 1;
	public static final int REQUESTS_ACTIVITY = 2;
	public static final int RESEARCHES_ACTIVITY = 3;
	public static final int SETTINGS_ACTIVITY = 4;
	
	/**
	 * Pass the caller's own constant so its button gets no listener and tapping it does nothing.
	 * Every other menu id must exist in the current layout, or findViewById returns null and
	 * setting the listener throws.
	 */
	protected void enableMainMenuButtons(int disableActivity) {
		if(disableActivity != NEWS_ACTIVITY) {
			LinearLayout requestButton = (LinearLayout) findViewById(R.id.menu_news);
	    	requestButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent(DefaultActivity.this, FeedActivity.class);
	            	// If the target is already in the task, the activities above it are finished
	            	// instead of stacking another copy.
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	                // Must follow startActivity to replace the default animation of this
	                // transition.
	                overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
	            }
	        });
		}
		if(disableActivity != REQUESTS_ACTIVITY) {
			LinearLayout requestButton = (LinearLayout) findViewById(R.id.menu_request);
	    	requestButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent(DefaultActivity.this, RequestActivity.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	                overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
	            }
	        });
		}
		if(disableActivity != RESEARCHES_ACTIVITY) {
			LinearLayout researchesButton = (LinearLayout) findViewById(R.id.menu_researches);
	    	researchesButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent(DefaultActivity.this, ResearchesActivity.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	                overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
	            }
	        });
		}
		if(disableActivity != SETTINGS_ACTIVITY) {
			LinearLayout settingsButton = (LinearLayout) findViewById(R.id.menu_settings);
	    	settingsButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent(DefaultActivity.this, SettingsActivity.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	                overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
	            }
	        });
		}
	}
	
	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
		// Called after super so the reverse animation replaces the default exit animation of the
		// finishing activity.
		overridePendingTransition(R.anim.back_translate_in, R.anim.back_translate_out);
    }

}
