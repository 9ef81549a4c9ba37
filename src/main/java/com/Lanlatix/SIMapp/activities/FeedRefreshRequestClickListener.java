/*
 * Opens a news item's details when an item of the reloaded list is tapped. It requests
 * server/newsDetails/ followed by the id that the list stored with setNewId.
 */
package com.Lanlatix.SIMapp.activities;

import android.view.View;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.views.NewLayout;

class FeedRefreshRequestClickListener
    implements android.view.View.OnClickListener
{
    final FeedRefreshRequest request;

    FeedRefreshRequestClickListener(FeedRefreshRequest request)
    {
        this.request = request;
    }

    public void onClick(View view)
    {
        (new FeedRefreshDetailsRequest(this)).execute(new String[] {
            request.activity.getResources().getString(R.string.domain) + "server/newsDetails/" + Integer.toString(((NewLayout)view).getNewId())
        });
    }
}
