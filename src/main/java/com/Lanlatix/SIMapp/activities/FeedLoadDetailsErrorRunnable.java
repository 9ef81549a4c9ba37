/*
 * Shows the generic error alert for a failed news detail request from the initially loaded feed,
 * reaching the activity through the listener chain.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedLoadDetailsErrorRunnable implements Runnable
{
    final FeedLoadDetailsRequest detailsRequest;

    FeedLoadDetailsErrorRunnable(FeedLoadDetailsRequest detailsRequest)
    {
        this.detailsRequest = detailsRequest;
    }

    @Override
	public void run()
    {
        Dialog.alert(detailsRequest.listener.request.activity, "Aviso", detailsRequest.listener.request.activity.getResources().getString(R.string.generic_error));
    }
}
