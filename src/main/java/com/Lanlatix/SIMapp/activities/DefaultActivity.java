/*
 * Base screen for the app's activities: each instance registers a receiver that finishes it when a
 * BROADCAST_FINISH broadcast arrives, and unregisters it on destroy. enableMainMenuButtons wires
 * the menu views to the news feed, requests, researches and settings screens, skipping the screen
 * id passed in. Every menu jump and back press plays a matching slide animation.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.Lanlatix.SIMapp.R;

public class DefaultActivity extends ActionBarActivity {

    /**
     * Screen ids for enableMainMenuButtons; 0 matches none of the four others, so passing it wires
     * every button.
     */
    public static final int ENABLE_ALL_ACTIVITIES = 0;
    public static final int NEWS_ACTIVITY = 1;
    public static final int REQUESTS_ACTIVITY = 2;
    public static final int RESEARCHES_ACTIVITY = 3;
    public static final int SETTINGS_ACTIVITY = 4;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver destroyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter destroyFilter = new IntentFilter();
        // Any broadcast with this action finishes every subclass instance that has been created
        // and not yet destroyed, all at once.
        destroyFilter.addAction("BROADCAST_FINISH");
        destroyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(destroyReceiver,destroyFilter);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity leaves no receiver
        // registered.
        unregisterReceiver(destroyReceiver);
        super.onDestroy();
    }

    /**
     * Needs a content view holding menu_news, menu_request, menu_researches and menu_settings, so
     * call it after setContentView; the view for the passed screen gets no listener here.
     */
    protected void enableMainMenuButtons(final int activity){

        if(activity!=NEWS_ACTIVITY) {

            LinearLayout requestButton = (LinearLayout)findViewById(R.id.menu_news);
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent requestIntent = new Intent(DefaultActivity.this,FeedActivity.class);
                    // CLEAR_TOP finishes the activities above an existing instance of the target
                    // instead of stacking another copy on top.
                    requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(requestIntent);
                    overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);

                }
            });

        }

        if(activity!=REQUESTS_ACTIVITY){

            LinearLayout requestButton = (LinearLayout)findViewById(R.id.menu_request);
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                Intent requestIntent = new Intent(DefaultActivity.this,RequestActivity.class);
                requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(requestIntent);
                overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);

                }
            });

        }

        if(activity!=RESEARCHES_ACTIVITY){

            LinearLayout requestButton = (LinearLayout)findViewById(R.id.menu_researches);
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent requestIntent = new Intent(DefaultActivity.this,ResearchesActivity.class);
                    requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(requestIntent);
                    overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);

                }
            });

        }

        if(activity!=SETTINGS_ACTIVITY){

            LinearLayout settingsButton = (LinearLayout)findViewById(R.id.menu_settings);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent settingsIntent = new Intent(DefaultActivity.this,SettingsActivity.class);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(settingsIntent);
                    overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
                }
            });

        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super so the reverse slide replaces the default exit animation of the
        // finished screen.
        overridePendingTransition(R.anim.back_translate_in, R.anim.back_translate_out);

    }

}
