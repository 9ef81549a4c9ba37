/*
 * Handles a tap on the create-account button. It reads the e-mail, password and confirmation
 * fields into form-style POST pairs and hands them to AccountCreateService, together with the same
 * fields and dialog. The service posts them to the server's createAccount path under the domain
 * string resource. The service, not this listener, reacts to the reply by marking fields or
 * closing the dialog.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class AccountCreateClickListener implements View.OnClickListener {

    final MainActivity activity;
    final EditText email;
    final EditText password;
    final EditText passwordConfirm;
    final AlertDialog dialog;

    AccountCreateClickListener(MainActivity activity, EditText email, EditText password, EditText passwordConfirm, AlertDialog dialog) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The capacity of 8 only presizes the list, and three pairs are added to it.
        ArrayList<NameValuePair> postParams = new ArrayList<>(8);
        postParams.add(new BasicNameValuePair("data[Account][email]", email.getText().toString()));
        postParams.add(new BasicNameValuePair("data[Account][password]", password.getText().toString()));
        postParams.add(new BasicNameValuePair("data[Account][password_confirm]", passwordConfirm.getText().toString()));
        AccountCreateService service = new AccountCreateService(activity, postParams, email, password, passwordConfirm, dialog);
        service.execute(activity.getResources().getString(R.string.domain) + "server/createAccount");
    }
}
