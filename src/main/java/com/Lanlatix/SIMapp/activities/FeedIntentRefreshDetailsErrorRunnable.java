/*
 * Shows the generic error alert for a failed news detail request from the intent-refreshed feed.
 * It reaches the activity through the request, its click listener and the list request.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedIntentRefreshDetailsErrorRunnable implements Runnable
{
    final FeedIntentRefreshDetailsRequest detailsRequest;

    FeedIntentRefreshDetailsErrorRunnable(FeedIntentRefreshDetailsRequest detailsRequest)
    {
        this.detailsRequest = detailsRequest;
    }

    @Override
	public void run()
    {
        Dialog.alert(detailsRequest.listener.request.activity, "Aviso", detailsRequest.listener.request.activity.getResources().getString(R.string.generic_error));
    }
}
