/*
 * POST service holding a MainActivity. Its reply handler does nothing with the JSON, while a
 * timeout or other error shows a warning alert built from the timeout_error or generic_error
 * string resource.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.json.JSONObject;

class CreateAccountService extends JSONPostService {

    final MainActivity activity;

    public CreateAccountService(MainActivity activity, ArrayList postParams) {
        super(postParams);
        this.activity = activity;
    }

    @Override
    protected void onGetJSONData(JSONObject json) {

    }

    @Override
    protected void onTimeoutError() {
        // runOnUiThread puts the alert on the UI thread whichever thread reports the timeout.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
            }
        });
    }

    @Override
    protected void onGenericError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.generic_error));
            }
        });
    }
}
