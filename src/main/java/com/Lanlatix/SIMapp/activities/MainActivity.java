/*
 * Entry screen that takes a user from login or sign-up to a CEP lookup and then on to
 * FeedActivity. It shares state with the service classes through package-private fields. data
 * holds the stored token, e-mail, city and district, and editor carries a pending edit from
 * CEPService's reply to its district dialog. districts holds the last lookup's list, and the two
 * buttons are disabled on tap and re-enabled by the services. onCreate starts the feed when city,
 * district and token are stored, and shows the CEP form when a token is stored.
 */
package com.Lanlatix.SIMapp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.views.MainLayout;
import com.arellomobile.android.push.PushManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class MainActivity extends Activity {

    /**
     * The preferences file "data", opened in onCreate. The services read and write the token,
     * email, city and district keys through it.
     */
    SharedPreferences data;
    /**
     * Set by CEPService with the city and left uncommitted until a district is chosen.
     */
    SharedPreferences.Editor editor;
    /**
     * Disabled on tap and re-enabled by the login services on every reply or failure.
     */
    Button loginButton;
    Button findCEP;
    /**
     * Districts from the latest CEP reply, read by the district dialog when an item is tapped.
     */
    JSONArray districts;
    private TextView newAccount;

    /**
     * Below API 11 it switches visibility at once, since setAlpha and View.animate need API 11 or
     * later.
     */
    final void showCepLayout() {
        final RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
        final RelativeLayout cepLayout = (RelativeLayout) findViewById(R.id.cep_layout);
        if (Build.VERSION.SDK_INT < 11) {
            loginLayout.setVisibility(View.GONE);
            cepLayout.setVisibility(View.VISIBLE);
        } else {
            // The CEP form starts transparent, so its one-second fade runs from 0 to 1 while the
            // login form fades out in 100 ms.
            cepLayout.setAlpha(0.0f);
            cepLayout.setVisibility(View.VISIBLE);
            cepLayout.animate()
                    .alpha(1.0f)
                    .setDuration(1000)
                    .setListener(null);
            // GONE is set only after the fade ends, so the hidden login form stops taking space
            // and touches.
            loginLayout.animate()
                    .alpha(0.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginLayout.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent broadcastIntent = new Intent("BROADCAST_FINISH");
        this.sendBroadcast(broadcastIntent);

        if (Build.VERSION.SDK_INT > 9) {
            setTheme(R.style.NoActionBar);
        }

        data = getSharedPreferences("data", MODE_PRIVATE);
        PushManager manager = new PushManager(this, "YOUR_PUSHWOOSH_APP_ID", "YOUR_GCM_SENDER_ID");
        manager.onStartup(this);

        // Example: city_id 5, district_id 12 and a saved token open the feed, while a 0 for either
        // id (the default when absent) keeps this screen. The layout below is still built, since
        // nothing returns early.
        if ((data.getInt("city_id", 0) != 0) && (data.getInt("district_id", 0) != 0) && (data.getString("token", "") != "")) {
            // user already logged-in
            Intent i = new Intent(this, FeedActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        final MainLayout layout = new MainLayout(this, null, R.layout.activity_main);
        setContentView(layout);

        if (data.getString("token", "") != "") {
            showCepLayout();
        }

        newAccount = (TextView) findViewById(R.id.new_account);
        newAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog with its own fields, so a service's reply updates
                // only that dialog.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.setTitle("Nova Conta");
                final RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_account, null);
                final EditText email = (EditText) dialogLayout.findViewById(R.id.email);
                final EditText password = (EditText) dialogLayout.findViewById(R.id.password);
                final EditText passwordConfirm = (EditText) dialogLayout.findViewById(R.id.password_confirm);
                dialog.setView(dialogLayout, 10, 10, 10, 10);
                // The no-op listeners make both buttons appear. The positive one is replaced after
                // show(), because getButton needs a shown dialog, so a tap no longer
                // auto-dismisses and field errors stay visible.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, ("Criar"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // noop
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ("Voltar"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<NameValuePair> postParams = new ArrayList<>(3);
                        postParams.add(new BasicNameValuePair("data[Account][email]", email.getText().toString()));
                        postParams.add(new BasicNameValuePair("data[Account][password]", password.getText().toString()));
                        postParams.add(new BasicNameValuePair("data[Account][password_confirm]", passwordConfirm.getText().toString()));
                        NewAccountService service = new NewAccountService(MainActivity.this, postParams, email, password, passwordConfirm, dialog);
                        service.execute(getResources().getString(R.string.domain) + "server/createAccount");
                    }
                });
            }
        });

        loginButton = (Button) findViewById(R.id.buttonLogin);
        final EditText email = (EditText) findViewById(R.id.email);
        // Prefills the e-mail saved by the last successful login or sign-up, or leaves it empty
        // when none is saved.
        email.setText(data.getString("email", ""));
        final EditText password = (EditText) findViewById(R.id.password);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks double submits until the login service re-enables
                // it.
                v.setEnabled(false);
                ArrayList<NameValuePair> postParams = new ArrayList<>(2);
                postParams.add(new BasicNameValuePair("data[Account][email]", email.getText().toString()));
                postParams.add(new BasicNameValuePair("data[Account][password]", password.getText().toString()));
                AccountLoginService service = new AccountLoginService(MainActivity.this, postParams, email);
                service.execute(getResources().getString(R.string.domain) + "server/login");
            }
        });

        findCEP = (Button) findViewById(R.id.buttonFindCEP);
        findCEP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is looked up on each tap. Only an empty entry is rejected here, and
                // any other text goes into the URL path as typed.
                EditText cep = (EditText) findViewById(R.id.cep);
                if (cep.getText().length() > 0) {
                    v.setEnabled(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(cep.getWindowToken(), 0);
                    CEPService service = new CEPService(MainActivity.this);
                    service.execute(getResources().getString(R.string.domain) + "server/cep/" + cep.getText());
                }
                else {
                    Dialog.alert(MainActivity.this, "Aviso", "Digite um CEP");
                }
            }
        });

        // Below API 13 the deprecated getHeight is used, since Display.getSize needs API 13.
        int windowHeight;
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            windowHeight = size.y;
        } else {
            windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        }
        // On screens 400 pixels tall or less, the top image is fixed at 140 pixels and the bottom
        // image collapsed to zero height.
        if (windowHeight <= 400) {
            RelativeLayout.LayoutParams mParamsOriginal = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 140);
            findViewById(R.id.top_image).setLayoutParams(mParamsOriginal);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) findViewById(R.id.bottom_image)
                    .getLayoutParams();
            mParams.height = 0;
            findViewById(R.id.bottom_image).setLayoutParams(mParams);
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Only "Sim" runs the normal back handling, which finishes
        // this activity, with a fade transition.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Aviso");
        dialog.setMessage("Deseja realmente sair?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.super.onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.not), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
}
