/*
 * Turns one page of news JSON into feed items in FeedActivity's scroll view and updates the
 * activity's page and endOfScroll. Each item is a NewLayout that holds its news id and shares one
 * click listener, which requests the details. A non-empty page ends with a loading item, and an
 * empty page removes the scroll listener, which stops paging. Success enables the reload item.
 * Failures alert on full loads or clear endOfScroll on appends.
 */
package com.Lanlatix.SIMapp.activities;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.DownloadImage;
import com.Lanlatix.SIMapp.utils.JSONGetService;
import com.Lanlatix.SIMapp.views.NewLayout;
import com.Lanlatix.SIMapp.views.RefreshScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the feed items for one page. With appendData false the page replaces the scroll content;
 * with it true it is appended to the existing list. Pages loaded from onCreate use this class.
 */
class FeedLoadRequest extends JSONGetService
{
    /**
     * The activity whose views, page, endOfScroll and reload item this request updates.
     */
    final FeedActivity activity;
    /**
     * False for page 0, true for pages the scroll listener fetches.
     */
    private boolean appendData;
    
    public FeedLoadRequest(FeedActivity activity, int returnType, boolean appendData) {
        super(returnType);
        this.activity = activity;
    	this.appendData = appendData;
	}

    protected void onGetJSONData(JSONArray json)
    {
        View item;
        RefreshScrollView refreshScrollView = null;
		LinearLayout linearLayout = null;
		refreshScrollView = (RefreshScrollView)activity.findViewById(R.id.scrollContent);
		if (appendData) {
			// Appending reuses the list already in the scroll view as its first child.
			linearLayout = (LinearLayout)refreshScrollView.getChildAt(0);
		}
		else {
			linearLayout = new LinearLayout(activity);
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
		}
        LayoutInflater inflater = activity.getLayoutInflater();
        // A single LayoutParams instance with 15 and 5 pixel margins is shared by every item of
        // this page.
        LinearLayout.LayoutParams initialParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        initialParams.setMargins(15, 5, 15, 5);
        android.view.View.OnClickListener listener = new FeedLoadRequestClickListener(this);
        try
        {
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject newJSONObject = json.getJSONObject(i).getJSONObject("News");
                JSONObject entityJSONObject = json.getJSONObject(i).getJSONObject("Entity");
                NewLayout newLayout;
                // A non-empty image field picks the layout with an image view, and the picture URL
                // is downloaded into it asynchronously.
                if (newJSONObject.getString("image").length() > 0)
                {
                    newLayout = (NewLayout)inflater.inflate(R.layout.item_feed_with_image, null);
                    (new DownloadImage((ImageView)newLayout.findViewById(R.id.image))).execute(new String[] {
                        newJSONObject.getString("picture")
                    });
                }
                else
                {
                    newLayout = (NewLayout)inflater.inflate(R.layout.item_feed, null);
                }
                newLayout.setNewId(newJSONObject.getInt("id"));
                newLayout.setLayoutParams(initialParams);
                newLayout.setOnClickListener(listener);
                ((TextView)newLayout.findViewById(R.id.entity)).setText(entityJSONObject.getString("name"));
                ((TextView)newLayout.findViewById(R.id.time)).setText(newJSONObject.getString("time_diff"));
                ((TextView)newLayout.findViewById(R.id.content)).setText(Html.fromHtml(newJSONObject.getString("text")));
                linearLayout.addView(newLayout);
            }
            if (json.length()>0) {
                item = activity.getLayoutInflater().inflate(R.layout.item_feed_loading, null);
            	linearLayout.addView(item);
            }
            else {
            	// With no scroll listener left, no further pages are requested until a reload or a
            	// refresh_activity intent installs a new one.
            	refreshScrollView.removeScrollViewListener();
            }
            if (appendData) {
            	// findViewById returns the first match in child order, which is the previous
            	// page's loading item. The new one therefore stays at the bottom. An empty page
            	// adds none, so no indicator remains.
            	linearLayout.removeView(linearLayout.findViewById(R.id.loading));
            	activity.endOfScroll = false;
            	// Example: after page 0 this is 1, and a successful page 1 makes it 2, which is
            	// the next page requested.
            	activity.page = activity.page + 1;
            }
            else {
            	// Replaces whatever the scroll view held with the new list.
            	refreshScrollView.removeAllViews();
            	refreshScrollView.addView(linearLayout);
            	activity.page = 1;
            }
            activity.enableReload();
        }
        catch (JSONException e) { onGenericError(); }
    }

    /**
     * Failed appended pages show no alert; only full loads report errors. A failed appended page
     * clears endOfScroll, so the next scroll to the bottom asks for it again.
     */
    protected void onTimeoutError()
    {
    	if (!appendData) {
    		activity.runOnUiThread(new FeedLoadTimeoutRunnable(this));
    	}
    	else {
    		activity.runOnUiThread(activity.retryPage);
    	}
    }

    protected void onGenericError()
    {
    	if (!appendData) {
    		activity.runOnUiThread(new FeedLoadErrorRunnable(this));
    	}
    	else {
    		activity.runOnUiThread(activity.retryPage);
    	}
    }
}
