/*
 * Handles the JSON reply to an account-creation POST for a dialog with e-mail, password and
 * confirmation fields. Each reply first clears old field errors. Success closes the dialog, while
 * an "error" object puts its message on the one field named by its "source". A reply that cannot
 * be read, or that lacks "success", falls to onGenericError, and a timeout shows the timeout
 * alert.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AccountCreateService extends JSONPostService {

    final MainActivity activity;
    final EditText email;
    final EditText password;
    final EditText passwordConfirm;
    final AlertDialog dialog;

    public AccountCreateService(MainActivity activity, ArrayList postParams, EditText email, EditText password, EditText passwordConfirm, AlertDialog dialog) {
        super(postParams);
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.dialog = dialog;
    }

    @Override
    protected void onGetJSONData(JSONObject json) {
        try {
            // Clearing all three first means only the field named by the latest reply shows an
            // error.
            email.setError(null);
            password.setError(null);
            passwordConfirm.setError(null);
            if (json.getBoolean("success")) {
                Log.e("acmesoft", "vaiii!!!");
                dialog.dismiss();
            }
            else if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                // A source other than these three names leaves every field clear with no alert,
                // and so does a false success without "error".
                if (error.getString("source").equals("email")) {
                    email.setError(error.getString("message"));
                }
                else if (error.getString("source").equals("password")) {
                    password.setError(error.getString("message"));
                }
                else if (error.getString("source").equals("password_confirm")) {
                    passwordConfirm.setError(error.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onGenericError();
        }
    }

    @Override
    protected void onTimeoutError() {
        // Alerts go through runOnUiThread, so they are shown on the UI thread whichever thread
        // reports the failure.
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
