/*
 * Shows the generic error alert after the full page 0 load from onCreate fails, then enables the
 * reload item again.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedLoadErrorRunnable implements Runnable
{
    final FeedLoadRequest request;

    FeedLoadErrorRunnable(FeedLoadRequest request)
    {
        this.request = request;
    }

    @Override
	public void run()
    {
        Dialog.alert(request.activity, "Aviso", request.activity.getResources().getString(R.string.generic_error));
        request.activity.enableReload();
    }
}
