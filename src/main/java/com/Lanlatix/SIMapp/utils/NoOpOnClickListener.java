/*
 * Dialog button listener that does nothing, so a click only dismisses the dialog.
 */
package com.Lanlatix.SIMapp.utils;

import android.content.DialogInterface;

final class NoOpOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) { }
}
