/*
 * Lists the entities a request can be made to for the stored city, and turns a tap into the first
 * step of a request. onCreate fetches a JSON array from the server's canRequest path for city_id,
 * and the local EntitiesRequest class inflates one EntityLayout per element into entities_content.
 * Tapping an item asks for confirmation, and the entity id and an anonymity value are then written
 * to the "data" preferences under Request.* keys. A dismiss listener then opens RequestorActivity,
 * or EndRequestActivity for a confirmed anonymous request, with the successDialogResponse and from
 * fields carrying the button choice from the click handlers to those listeners. Timeouts and other
 * errors show a dialog whose OK closes the activity.
 */
package com.lanlatix.simapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.JSONGetService;
import com.lanlatix.simapp.views.EntityLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntitiesActivity extends DefaultActivity {
    /**
     * Preferences file "data", opened in onCreate; it supplies city_id and city_name and receives
     * the Request.* keys.
     */
    private SharedPreferences data;
    /**
     * Set by dialog buttons and read by the dismiss listeners; it is true only when a button asked
     * for navigation.
     */
    private boolean successDialogResponse = false;
    /**
     * Which screen the anonymity dialog chose, FORM or END_REQUEST; only that dialog's dismiss
     * listener reads it.
     */
    private int from;
    
    private final int FORM = 1;
    private final int END_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entities);

        // Mode 0 is Context.MODE_PRIVATE.
        data = getSharedPreferences("data", 0);

        // With no city_name stored, the title ends in " ()".
        setTitle(getResources().getString(R.string.request) + " (" + data.getString("city_name", "") + ")");
        
        enableMainMenuButtons(0);

        // Declared inside onCreate so its callbacks use the enclosing activity's fields, resources
        // and finish().
        class EntitiesRequest extends JSONGetService {
            public EntitiesRequest(int returnType) {
                super(returnType);
            }

            /**
             * Builds the whole list in a detached layout first and swaps it in only when every
             * element parsed, so a JSONException leaves the previous list on screen.
             */
            protected void onGetJSONData(JSONArray json) {
                final LayoutInflater inflater = getLayoutInflater();
                LinearLayout content = new LinearLayout(EntitiesActivity.this);
                content.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // setMargins takes pixels, so this spacing is not scaled by screen density.
                layout.setMargins(15, 5, 15, 5);

                // One listener serves every item; the tapped view itself supplies the entity id,
                // description and anonymous flag.
                View.OnClickListener onClick = new View.OnClickListener(){
                    @Override
                    public void onClick(final View view) {
                        // Cleared first so that dismissing the dialog with back, which calls no
                        // button, opens nothing.
                        successDialogResponse = false;

                        AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
                        dialogBuilder.setTitle("Aviso");
                        dialogBuilder.setMessage(((EntityLayout) view).getDescription() + " " + getResources().getString(R.string.send_request));
                        dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (((EntityLayout) view).isAnonymous())
                                {
                                    // Kept false because the outer dialog dismisses after this
                                    // handler returns; its dismiss listener must then do nothing
                                    // and leave navigation to the anonymity dialog built here.
                                    successDialogResponse = false;

                                    AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
                                    dialogBuilder.setTitle("Aviso");
                                    dialogBuilder.setMessage(getResources().getString(R.string.anonymous));
                                    dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences.Editor editor = data.edit();
                                            editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
                                            editor.putInt("Request.anonymous", 1);
                                            // An anonymous request drops any requester details
                                            // left from an earlier request.
                                            editor.remove("Request.colab_name");
                                            editor.remove("Request.colab_cpf");
                                            editor.remove("Request.colab_rg");
                                            editor.remove("Request.colab_address");
                                            editor.remove("Request.colab_ddd1");
                                            editor.remove("Request.colab_phone1");
                                            editor.remove("Request.colab_ddd2");
                                            editor.remove("Request.colab_phone2");
                                            editor.commit();
                                            
                                            successDialogResponse = true;
                                            // END_REQUEST skips the requester form.
                                            from = END_REQUEST;
                                        }
                                    });
                                    dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences.Editor editor = data.edit();
                                            editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
                                            // Declining anonymity stores 0 and keeps any earlier
                                            // requester details, then routes to the form.
                                            editor.putInt("Request.anonymous", 0);
                                            editor.commit();
                                            
                                            successDialogResponse = true;
                                            from = FORM;
                                        }
                                    });
                                    // Navigation waits for the dismiss so this dialog is gone
                                    // before the next activity starts; leaving with back keeps
                                    // successDialogResponse false, so nothing opens.
                                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (successDialogResponse)
                                            {
                                                if (from == END_REQUEST)
                                                {
                                                    Intent intent = new Intent(EntitiesActivity.this, EndRequestActivity.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
                                                }
                                                else if (from == FORM)
                                                {                   
                                                    Intent intent = new Intent(EntitiesActivity.this, RequestorActivity.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
                                                }
                                            }
                                        }
                                    });
                                    dialogBuilder.show();
                                }
                                else
                                {
                                    // Entities that do not allow anonymity always store 0, and the
                                    // outer dismiss listener then opens RequestorActivity.
                                    SharedPreferences.Editor editor = data.edit();
                                    editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
                                    editor.putInt("Request.anonymous", 0);
                                    editor.commit();
                                    
                                    successDialogResponse = true;
                                }
                            }
                        });
                        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {            
                                // True only after the non-anonymous branch above; the anonymous
                                // branch reset it before showing its own dialog.
                                if (successDialogResponse)
                                {                   
                                    Intent intent = new Intent(EntitiesActivity.this, RequestorActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
                                }
                            }
                        });
                        dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Refusal leaves the flag false, so the dismiss listener opens
                                // nothing.
                                successDialogResponse = false;
                            }
                        });
                        dialogBuilder.show();
                    }
                };

                try
                {
                    for (int i = 0; i < json.length(); i++) {
                        // Each element must wrap its fields in an "Entity" object with id,
                        // flag_anonymous, description and name; any missing key throws and aborts
                        // the whole list.
                        JSONObject jsonObject = json.getJSONObject(i).getJSONObject("Entity");

                        EntityLayout item = (EntityLayout) inflater.inflate(R.layout.item_entities, null);
                        item.setEntityId(jsonObject.getInt("id"));
                        // Only the value 1 marks an entity as anonymous; 0 or any other number
                        // does not.
                        item.setAnonymous((jsonObject.getInt("flag_anonymous") == 1));
                        item.setDescription(jsonObject.getString("description"));
                        ((TextView) item.findViewById(R.id.entity_name)).setText(jsonObject.getString("name"));
                        item.setLayoutParams(layout);
                        item.setOnClickListener(onClick);

                        content.addView(item);
                    }

                    LinearLayout entitiesContent = (LinearLayout) findViewById(R.id.entities_content);
                    // Cleared before adding so that repeated responses never stack lists.
                    entitiesContent.removeAllViews();
                    entitiesContent.addView(content);
                }
                catch (JSONException exception)
                {
                    // A malformed element sends the user out through the generic error dialog
                    // instead of showing a partial list.
                    onGenericError();
                }
            }

            /**
             * Posted to the UI thread; OK finishes the activity, which returns to the previous
             * screen.
             */
            protected void onTimeoutError() {
                EntitiesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
                        dialogBuilder.setTitle("Aviso");
                        dialogBuilder.setMessage(getResources().getString(R.string.timeout_error));
                        dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialogBuilder.show();
                    }
                });
            }

            /**
             * Same flow as onTimeoutError, with the generic error text.
             */
            protected void onGenericError() {
                EntitiesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
                        dialogBuilder.setTitle("Aviso");
                        dialogBuilder.setMessage(getResources().getString(R.string.generic_error));
                        dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialogBuilder.show();
                    }
                });
            }
        }
        // With city_id 42, the URL is the domain string followed by "server/canRequest/42", and a
        // missing city_id sends 0. The argument 2 goes to the JSONGetService constructor as
        // returnType.
        new EntitiesRequest(2).execute((
            new StringBuilder(getResources().getString(R.string.domain))
                .append("server/canRequest/")
                .append(Integer.toString(data.getInt("city_id", 0)))
        ).toString());
    }
}
