/*
 * Runs on the UI thread to show the timeout alert for a failed news detail request from the
 * intent-refreshed feed. It does not touch the reload item.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedIntentRefreshDetailsTimeoutRunnable implements Runnable
{
    final FeedIntentRefreshDetailsRequest detailsRequest;

    FeedIntentRefreshDetailsTimeoutRunnable(FeedIntentRefreshDetailsRequest detailsRequest)
    {
        this.detailsRequest = detailsRequest;
    }

    @Override
	public void run()
    {
        Dialog.alert(detailsRequest.listener.request.activity, "Aviso", detailsRequest.listener.request.activity.getResources().getString(R.string.timeout_error));
    }
}
