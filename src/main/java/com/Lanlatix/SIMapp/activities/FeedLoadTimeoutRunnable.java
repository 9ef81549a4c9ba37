/*
 * Shows the timeout alert after the full page 0 load from onCreate times out, then enables the
 * reload item again.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedLoadTimeoutRunnable implements Runnable
{
    final FeedLoadRequest request;

    FeedLoadTimeoutRunnable(FeedLoadRequest request)
    {
        this.request = request;
    }

    @Override
	public void run()
    {
        Dialog.alert(request.activity, "Aviso", request.activity.getResources().getString(R.string.timeout_error));
        request.activity.enableReload();
    }
}
