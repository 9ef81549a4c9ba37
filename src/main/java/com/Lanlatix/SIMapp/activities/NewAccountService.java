/*
 * Handles the JSON reply to the sign-up POST from MainActivity's new-account dialog. Success saves
 * the returned token and the typed e-mail, closes the dialog and shows the CEP form, so a new
 * account goes straight to the CEP step just as a login does. An "error" object marks the field
 * named by its "source" with its message and keeps the dialog open for another try. Unreadable
 * replies and timeouts show an alert.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class NewAccountService extends JSONPostService {

    final MainActivity activity;
    final EditText email;
    final EditText password;
    final EditText passwordConfirm;
    final AlertDialog dialog;

    public NewAccountService(MainActivity activity, ArrayList postParams, EditText email, EditText password, EditText passwordConfirm, AlertDialog dialog) {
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
            // Old errors are cleared first so only the latest reply's field is marked. A false
            // success without "error" leaves all three clear.
            email.setError(null);
            password.setError(null);
            passwordConfirm.setError(null);
            if (json.getBoolean("success")) {
                // account created
                SharedPreferences.Editor editor = activity.data.edit();
                editor.putString("token", json.getString("token"));
                editor.putString("email", email.getText().toString());
                // commit is synchronous, so the token is saved before the dialog closes and the
                // forms switch.
                editor.commit();
                dialog.dismiss();
                activity.showCepLayout();
            }
            else if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                // A source other than these three names marks no field and shows nothing.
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
            // Also reached when "success", "token" or the error's "source" is missing.
            onGenericError();
        }
    }

    @Override
    protected void onTimeoutError() {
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
