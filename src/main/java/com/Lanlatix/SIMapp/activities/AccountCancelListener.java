/*
 * Dialog button listener that keeps the MainActivity it is given and takes no action when clicked.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.DialogInterface;

class AccountCancelListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AccountCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
