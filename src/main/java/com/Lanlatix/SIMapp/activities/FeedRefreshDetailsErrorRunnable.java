/*
 * Shows the generic error alert for a failed news detail request from the reloaded feed, reaching
 * the activity through the listener chain.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedRefreshDetailsErrorRunnable implements Runnable
{
    final FeedRefreshDetailsRequest detailsRequest;

    FeedRefreshDetailsErrorRunnable(FeedRefreshDetailsRequest detailsRequest)
    {
        this.detailsRequest = detailsRequest;
    }

    @Override
	public void run()
    {
        Dialog.alert(detailsRequest.listener.request.activity, "Aviso", detailsRequest.listener.request.activity.getResources().getString(R.string.generic_error));
    }
}
