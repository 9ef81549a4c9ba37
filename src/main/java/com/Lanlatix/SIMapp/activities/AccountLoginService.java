/*
 * Reads the JSON reply to a login POST and moves MainActivity from the login form to the CEP form
 * on success. A successful reply stores the returned token and the typed e-mail in the activity's
 * preferences. MainActivity reads these on its next start to prefill the e-mail and skip ahead.
 * Each failure path, timeouts included, re-enables the login button that was disabled on tap.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AccountLoginService extends JSONPostService {

    final MainActivity activity;
    final EditText email;

    public AccountLoginService(MainActivity activity, ArrayList postParams, EditText email) {
        super(postParams);
        this.activity = activity;
        this.email = email;

    }

    @Override
    protected void onGetJSONData(JSONObject json) {
        try {
            if(json.getBoolean("success")){
                // authentication worked
                SharedPreferences.Editor editor = activity.data.edit();
                editor.putString("token", json.getString("token"));
                editor.putString("email", email.getText().toString());
                // commit writes synchronously, so the token is saved before showCepLayout swaps
                // the forms.
                editor.commit();
                activity.loginButton.setEnabled(true);
                activity.showCepLayout();
            }
            else if (json.has("error")) {
                // A rejection re-enables the button and shows the "error" string as given. A
                // reply without it, or a malformed one, shows the generic error.
                activity.loginButton.setEnabled(true);
                // authentication failed
                Dialog.alert(activity, "Aviso", json.getString("error"));
            }
            else {
                onGenericError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing "success" or "token" key lands here and shows the generic alert.
            onGenericError();
        }
    }

    @Override
    protected void onTimeoutError() {
        // Both buttons are set back to enabled inside runOnUiThread, because view changes belong
        // on the UI thread.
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
