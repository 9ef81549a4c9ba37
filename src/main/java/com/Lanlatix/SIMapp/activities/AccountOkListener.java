/*
 * Dialog button listener that keeps the MainActivity it is given and does nothing on click.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.DialogInterface;

class AccountOkListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AccountOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
