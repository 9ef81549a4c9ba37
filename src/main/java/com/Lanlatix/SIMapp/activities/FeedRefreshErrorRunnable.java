/*
 * Shows the generic error alert after a full reload of page 0 fails, then enables the reload item
 * again.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedRefreshErrorRunnable implements Runnable {
	final FeedRefreshRequest request;

	FeedRefreshErrorRunnable(FeedRefreshRequest request) {
		this.request = request;
	}

	public void run() {
		Dialog.alert(request.activity, "Aviso", request.activity.getResources()
				.getString(R.string.generic_error));
		request.activity.enableReload();
	}
}
