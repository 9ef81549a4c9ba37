package com.lanlatix.simapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.arellomobile.android.push.PushManager;
import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;

import org.json.JSONArray;

/**
 * Entry screen that resolves a CEP into a city and district. The fields are non-private because
 * CEPService writes to them.
 */
public class MainActivity extends Activity {
    SharedPreferences data;
    public SharedPreferences.Editor editor;
    public JSONArray districts;
    public Button findCEP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied only when SDK_INT is above 9.
        if (Build.VERSION.SDK_INT > 9) {
            setTheme(R.style.NoActionBar);
        }
        data = getSharedPreferences("data", 0);
        PushManager pushManager = new PushManager(this, "PUSH_APP_ID", "PUSH_PROJECT_NUMBER");
        pushManager.onStartup(this);
 
        // Both ids must be non-zero, where 0 is the default when unset, to go straight to the
        // feed. The layout below is still set either way.
        if (data.getInt("city_id", 0) != 0 && data.getInt("district_id", 0) != 0) {
            Intent intent = new Intent(MainActivity.this, FeedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
            startActivity(intent);
        }
        setContentView(R.layout.activity_main);


        findCEP = (Button) findViewById(R.id.buttonFindCEP);
        findCEP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText cep = (EditText) findViewById(R.id.cep);
               // The button stays disabled until a CEPService callback re-enables it, which keeps
               // duplicate requests from starting.
               if (cep.getText().length() > 0) {
                    view.setEnabled(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(cep.getWindowToken(), 0);
                   // The CEP is appended as typed. For example, "12345678" gives the domain
                   // followed by "server/cep/12345678".
                   new CEPService(MainActivity.this).execute((
                        new StringBuilder(getResources().getString(R.string.domain))
                                .append("server/cep/").append(cep.getText())
                   ).toString());

                } else {
                    Dialog.alert(MainActivity.this, "Aviso", "Digite um CEP");
                }
            }
       });
   }

    /**
     * Leaving requires confirmation. Only "Sim" calls the default back handling, and the negative
     * button just closes the dialog.
     */
    public void onBackPressed() {
        AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();

        dialogBuilder.setTitle("Aviso");
        dialogBuilder.setMessage("Deseja realmente sair?");
        dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.super.onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.not), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }
}
