/*
 * Reads the JSON reply to a login POST. On success it saves only the returned token to the
 * activity's preferences and switches MainActivity to the CEP form. A server rejection shows the
 * server's "error" text, and malformed replies and timeouts show a string-resource alert. After a
 * timeout or generic error, both the login and CEP buttons are re-enabled.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.SharedPreferences;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class LoginService extends JSONPostService {

    final MainActivity activity;

    public LoginService(MainActivity activity, ArrayList postParams) {
        super(postParams);
        this.activity = activity;
    }

    @Override
    protected void onGetJSONData(JSONObject json) {
        try {
            if(json.getBoolean("success")){
                // authentication worked
                SharedPreferences.Editor editor = activity.data.edit();
                editor.putString("token", json.getString("token"));
                // commit is synchronous, so the token is stored before the CEP form appears and
                // before a later onCreate checks it.
                editor.commit();
                activity.loginButton.setEnabled(true);
                activity.showCepLayout();
            }
            else if (json.has("error")) {
                // Re-enabled on a server rejection as well as on success. A reply without an
                // error, or a malformed one, shows the generic error.
                activity.loginButton.setEnabled(true);
                // authentication failed
                Dialog.alert(activity, "Aviso", json.getString("error"));
            }
            else {
                onGenericError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when "success" or "token" is missing.
            onGenericError();
        }
    }

    @Override
    protected void onTimeoutError() {
        // This is posted to the UI thread because it touches buttons and shows a dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findCEP.setEnabled(true);
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
                activity.loginButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onGenericError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findCEP.setEnabled(true);
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.generic_error));
                activity.loginButton.setEnabled(true);
            }
        });
    }
}
