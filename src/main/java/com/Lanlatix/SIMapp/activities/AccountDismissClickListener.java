/*
 * Closes the account dialog it was built with when its view is tapped. The activity reference is
 * only stored.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.view.View;

class AccountDismissClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AlertDialog dialog;

    AccountDismissClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
