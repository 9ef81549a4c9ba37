/*
 * Handles the reply of a postal-code lookup started from MainActivity. On success it stages the
 * city in MainActivity's shared-preferences editor and then settles the district: with one
 * district it commits and opens FeedActivity directly, and with several it does so after a picker
 * dialog. A failed or empty reply shows a not-found alert, and an exception, a timeout or another
 * error ends in an alert dialog. Every result path re-enables MainActivity's findCEP button so the
 * lookup can be run again, and the service reads and writes MainActivity's editor, data, districts
 * and findCEP fields directly.
 */
package com.lanlatix.simapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.JSONGetService;

import org.json.JSONException;
import org.json.JSONObject;

class CEPService extends JSONGetService {
    /**
     * Owner whose fields hold the staged editor, the districts array and the findCEP button that
     * every callback touches.
     */
    final MainActivity mainActivity;

    CEPService(MainActivity activity) {
        super();
        mainActivity = activity;
    }

    protected void onGetJSONData(JSONObject json) {
        try {
            // A false "success" goes to the not-found alert, while a missing key throws
            // JSONException and ends in onGenericError.
            if (json.getBoolean("success")) {
                // City values are staged here and committed only together with a district. If
                // "Voltar" is picked, or the array is empty, nothing is persisted.
                mainActivity.editor = mainActivity.data.edit();
                mainActivity.editor.putInt("city_id", json.getInt("cidade_id"));
                mainActivity.editor.putString("city_name", json.getString("cidade"));

                // Kept on the activity so the picker listener, which runs after this method
                // returns, can read it.
                mainActivity.districts = json.getJSONArray("bairros");
                if (mainActivity.districts.length() == 1) {
                    mainActivity.editor.putInt("district_id", mainActivity.districts.getJSONObject(0).getInt("id"));
                    mainActivity.editor.putString("district_name", mainActivity.districts.getJSONObject(0).getString("nome"));
                    mainActivity.editor.commit();
                    Intent intent = new Intent(mainActivity, FeedActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
                    mainActivity.startActivity(intent);

                } else if (mainActivity.districts.length() >= 2) {
                    // The districts are listed with a last "Voltar" entry. A picked index before
                    // it maps directly to the array position.
                    CharSequence[] items = new CharSequence[mainActivity.districts.length() + 1];

                    // With three districts, items has four entries and districtIds has length 3,
                    // so index 3 is "Voltar".
                    final int[] districtIds = new int[mainActivity.districts.length()];
                    for (int d = 0; d < districtIds.length; d++) {
                        items[d] = mainActivity.districts.getJSONObject(d).getString("nome");
                        districtIds[d] = mainActivity.districts.getJSONObject(d).getInt("id");
                    }
                    items[districtIds.length] = "Voltar";
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Informe seu bairro");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the last index is the "Voltar" entry and does nothing
                            if (which < districtIds.length) {
                                try {
                                    mainActivity.editor.putInt("district_id", mainActivity.districts.getJSONObject(which).getInt("id"));
                                    mainActivity.editor.putString("district_name", mainActivity.districts.getJSONObject(which).getString("nome"));
                                    mainActivity.editor.commit();
                                    Intent intent = new Intent(mainActivity, FeedActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
                                    mainActivity.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    Dialog.alert(mainActivity, "Aviso", mainActivity.getResources().getString(R.string.cep_notfound));
                }
            } else {
                Dialog.alert(mainActivity, "Aviso", mainActivity.getResources().getString(R.string.cep_notfound));
            }
        } catch (Exception exception) {
            onGenericError();
        } finally {
            // Runs on every exit, including the picker path, so the button is usable again while
            // the dialog is still open.
            mainActivity.findCEP.setEnabled(true);
        }
    }

    /**
     * Posts the work with runOnUiThread so the button and the alert are handled on the UI thread.
     */
    protected void onTimeoutError() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.findCEP.setEnabled(true);
                Dialog.alert(mainActivity, "Aviso", mainActivity.getResources().getString(R.string.timeout_error));
            }
        });
    }

    /**
     * Also called from the catch in onGetJSONData, where the finally block re-enables the button
     * as well.
     */
    protected void onGenericError() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.findCEP.setEnabled(true);
                Dialog.alert(mainActivity, "Aviso", mainActivity.getResources().getString(R.string.generic_error));
            }
        });
    }
}
