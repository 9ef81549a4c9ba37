/*
 * Handles the JSON reply to a CEP lookup. When the CEP resolves, it saves the city and district in
 * the activity's preferences and opens FeedActivity. The city goes into activity.editor first. The
 * district is added and everything committed either at once, for a single district, or when the
 * user picks one from a list dialog. The fetched districts are kept on activity.districts so that
 * dialog can read them, and every path through onGetJSONData re-enables the CEP button that
 * MainActivity disabled.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONGetService;

import org.json.JSONException;
import org.json.JSONObject;

class CEPService extends JSONGetService {

    final MainActivity activity;

    CEPService(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onGetJSONData(JSONObject json) {
        try {
            if (json.getBoolean("success")) {
                // The editor is stored on the activity rather than in a local, so the dialog
                // listener below can add the district and commit the city with it later.
                activity.editor = activity.data.edit();
                activity.editor.putInt("city_id", json.getInt("cidade_id"));
                activity.editor.putString("city_name", json.getString("cidade"));
                activity.districts = json.getJSONArray("bairros");
                // One district is taken without asking, and two or more are offered in a dialog.
                // With none the CEP is not served, and the city stays only in the open editor.
                if (activity.districts.length() == 1) {
                    activity.editor.putInt("district_id", activity.districts.getJSONObject(0).getInt("id"));
                    activity.editor.putString("district_name", activity.districts.getJSONObject(0).getString("nome"));
                    activity.editor.commit();
                    Intent i = new Intent(activity, FeedActivity.class);
                    // CLEAR_TOP closes the activities above an existing FeedActivity in the task
                    // rather than stacking another copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                } else if (activity.districts.length() >= 2) {
                    // "Voltar" comes after the districts, and the item check skips it, so the
                    // dialog closes without saving.
                    final CharSequence[] items = new CharSequence[activity.districts.length() + 1];
                    final int[] ids = new int[activity.districts.length()];
                    for (int d = 0; d < ids.length; d++) {
                        items[d] = activity.districts.getJSONObject(d).getString("nome");
                        ids[d] = activity.districts.getJSONObject(d).getInt("id");
                    }
                    items[ids.length] = "Voltar";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle("Informe seu bairro");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Only the indices before "Voltar" are districts. They are read from
                            // activity.districts at tap time, which a newer lookup may have
                            // replaced.
                            if (item < ids.length) {
                                try {
                                    activity.editor.putInt("district_id", activity.districts.getJSONObject(item).getInt("id"));
                                    activity.editor.putString("district_name", activity.districts.getJSONObject(item).getString("nome"));
                                    activity.editor.commit();
                                    Intent i = new Intent(activity, FeedActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(i);
                                } catch (JSONException e) {
                                    // A district that fails to parse at tap time is only logged.
                                    // The dialog still closes, with nothing committed and no
                                    // activity started.
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.cep_notfound));
                }
            } else {
                // A false "success" gets the same not-found alert as an empty district list.
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.cep_notfound));
            }
        } catch (Exception e) {
            // Catching Exception also covers a missing key or a "bairros" that is not an array,
            // and both end in the generic alert.
            e.printStackTrace();
            onGenericError();
        } finally {
            // The finally block re-enables the button on every path, including after the generic
            // alert is queued.
            activity.findCEP.setEnabled(true);
        }
    }

    @Override
    protected void onTimeoutError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Timeouts re-enable the CEP button and show the alert on the UI thread.
                activity.findCEP.setEnabled(true);
                Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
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
            }
        });
    }
}
