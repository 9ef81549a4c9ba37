/*
 * Shows the timeout alert after a full reload of page 0 times out, then enables the reload item
 * again.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;

class FeedRefreshTimeoutRunnable implements Runnable {
	final FeedRefreshRequest request;

	FeedRefreshTimeoutRunnable(FeedRefreshRequest request) {
		this.request = request;
	}

	public void run() {
		Dialog.alert(request.activity, "Aviso", request.activity.getResources()
				.getString(R.string.timeout_error));
		request.activity.enableReload();
	}
}
