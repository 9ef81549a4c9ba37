/*
 * Fetches one news item's details after a tap on the feed loaded in onCreate and opens
 * NewDetailsActivity with the item's image, entity name, date and text. It reaches the activity
 * through its click listener and that listener's list request. Timeouts and generic errors become
 * alerts posted to the UI thread through the two detail runnable classes.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.Intent;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.JSONGetService;

import org.json.JSONException;
import org.json.JSONObject;

class FeedLoadDetailsRequest extends JSONGetService
{
    /**
     * Its request field leads to the activity as listener.request.activity.
     */
    final FeedLoadRequestClickListener listener;

    FeedLoadDetailsRequest(FeedLoadRequestClickListener listener)
    {
        super();
        this.listener = listener;
    }

    /**
     * The extra keys match FeedActivity's NEWDETAIL constants. A missing News or Entity field
     * shows the generic error.
     */
    public void onGetJSONData(JSONObject json)
    {
        Intent intent;
        try
        {
            intent = new Intent(listener.request.activity, NewDetailsActivity.class);
            intent.putExtra("com.lanlatix.simapp.NEWDETAIL_IMAGE", json.getJSONObject("News").getString("image"));
            intent.putExtra("com.lanlatix.simapp.NEWDETAIL_ENTITY", json.getJSONObject("Entity").getString("name"));
            intent.putExtra("com.lanlatix.simapp.NEWDETAIL_TIME", json.getJSONObject("News").getString("date"));
            intent.putExtra("com.lanlatix.simapp.NEWDETAIL_TEXT", json.getJSONObject("News").getString("text"));
            listener.request.activity.startActivity(intent);
            // The slide-in transition is applied right after startActivity for the detail screen.
            listener.request.activity.overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
        }
        catch(JSONException e) { onGenericError(); }
    }

    /**
     * Detail failures only alert and leave the reload item alone.
     */
    protected void onTimeoutError()
    {
        listener.request.activity.runOnUiThread(new FeedLoadDetailsTimeoutRunnable(this));
    }

    protected void onGenericError()
    {
        listener.request.activity.runOnUiThread(new FeedLoadDetailsErrorRunnable(this));
    }
}
