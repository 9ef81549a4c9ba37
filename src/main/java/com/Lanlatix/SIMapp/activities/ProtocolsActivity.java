/*
 * Lists the protocols of the stored account and opens one in ProtocolActivity when its row is
 * tapped. onCreate first builds one click listener shared by all rows, then posts the account
 * token to the protocols endpoint. A successful reply becomes a vertical list of rows that
 * replaces the contents of protocols_content. A tap posts the token again to the details endpoint
 * for the tapped protocol, copies the reply into Intent extras under the keys declared here, and
 * starts the detail screen. Failed, malformed or timed-out replies end in an alert dialog instead.
 */
package com.Lanlatix.SIMapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;
import com.Lanlatix.SIMapp.utils.ProtocolStatus;
import com.Lanlatix.SIMapp.views.EntityLayout;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolsActivity extends DefaultActivity {

    /**
     * These are the extra keys shared with ProtocolActivity, which reads each value back under the
     * same constant, so each key must stay identical on both sides.
     */
    public static final String PROTOCOL_ID =                    "com.lanlatix.simapp.PROTOCOL_ID";
    public static final String PROTOCOL_STATUS =                "com.lanlatix.simapp.PROTOCOL_STATUS";
    public static final String PROTOCOL_PHOTO =                 "com.lanlatix.simapp.PROTOCOL_PHOTO";
    public static final String PROTOCOL_DATE =                  "com.lanlatix.simapp.PROTOCOL_DATE";
    public static final String PROTOCOL_REASON =                "com.lanlatix.simapp.PROTOCOL_REASON";
    public static final String PROTOCOL_DESCRIPTION =           "com.lanlatix.simapp.PROTOCOL_DESCRIPTION";
    public static final String PROTOCOL_ADDRESS =               "com.lanlatix.simapp.PROTOCOL_ADDRESS";
    public static final String PROTOCOL_COLAB_NAME =            "com.lanlatix.simapp.PROTOCOL_COLAB_NAME";
    public static final String PROTOCOL_COLAB_CPF =             "com.lanlatix.simapp.PROTOCOL_COLAB_CPF";
    public static final String PROTOCOL_COLAB_RG =              "com.lanlatix.simapp.PROTOCOL_COLAB_RG";
    public static final String PROTOCOL_COLAB_ADDRESS =         "com.lanlatix.simapp.PROTOCOL_COLAB_ADDRESS";
    public static final String PROTOCOL_COLAB_PHONE1 =          "com.lanlatix.simapp.PROTOCOL_COLAB_PHONE1";
    public static final String PROTOCOL_COLAB_PHONE2 =          "com.lanlatix.simapp.PROTOCOL_COLAB_PHONE2";

    /**
     * The private "data" preferences file, opened in onCreate before any request is built. The
     * account token is read from it under "token", with "" when it is missing.
     */
    SharedPreferences data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_protocols);

        this.enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

        this.data = getSharedPreferences("data", MODE_PRIVATE);

        // Every protocol row gets this one listener. It learns which protocol was tapped from the
        // text of the row's entity_name view, so that text serves both as the label and as the key
        // in the details URL.
        final View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(1);

                // The local list named data hides the preferences field inside this method, so the
                // field is reached through ProtocolsActivity.this.
                data.add(new BasicNameValuePair("data[Account][token]", ProtocolsActivity.this.data.getString("token", "")));

                class ProtocolDetailsRequest extends JSONPostService {

                    public ProtocolDetailsRequest(ArrayList<NameValuePair> data) {

                        super(data);
                    }

                    @Override
                    protected void onGetJSONData(JSONObject json) {

                        try {

                            // A reply lacking Request, RequestStatus or any field read below
                            // throws JSONException and ends in the generic error dialog.
                            JSONObject request = json.getJSONObject("Request");
                            JSONArray request_status = json.getJSONArray("RequestStatus");

                            // An id of 0 or less is taken as no matching protocol and shows the
                            // not-found alert instead of opening the detail screen.
                            if (request.getInt("id") > 0) {

                                Intent intent = new Intent(ProtocolsActivity.this, ProtocolActivity.class);

                                intent.putExtra(ProtocolsActivity.PROTOCOL_ID,              request.getInt("id"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_DATE,            request.getString("date"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_PHOTO,           request.getString("photo"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_REASON,          json.getJSONObject("Reason").getString("name").toUpperCase());
                                intent.putExtra(ProtocolsActivity.PROTOCOL_DESCRIPTION,     request.getString("description"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_ADDRESS,         request.getString("address"));
                                // org.json returns the text "null" for a JSON null, so each
                                // requestor field is compared with that text and "" is sent in its
                                // place. The labels in ProtocolActivity then show with nothing
                                // after them.
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_NAME,      request.getString("requestor_name").equals("null") ? "" : request.getString("requestor_name"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_CPF,       request.getString("requestor_cpf").equals("null") ? "" : request.getString("requestor_cpf"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_RG,        request.getString("requestor_rg").equals("null") ? "" : request.getString("requestor_rg"));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_ADDRESS,   request.getString("requestor_address").equals("null") ? "" : request.getString("requestor_address"));
                                // Each phone is built as the area code in parentheses, a space,
                                // then the number. "11" and "5555" give "(11) 5555", a null area
                                // code gives "() 5555", and two nulls give "() ", which
                                // ProtocolActivity treats as no phone.
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_PHONE1,    "(" + (request.getString("requestor_ddd").equals("null") ? "" : request.getString("requestor_ddd")) + ") " + (request.getString("requestor_telephone").equals("null") ? "" : request.getString("requestor_telephone")));
                                intent.putExtra(ProtocolsActivity.PROTOCOL_COLAB_PHONE2,    "(" + (request.getString("requestor_ddd2").equals("null") ? "" : request.getString("requestor_ddd2")) + ") " + (request.getString("requestor_cellphone").equals("null") ? "" : request.getString("requestor_cellphone")));

                                ArrayList<ProtocolStatus> allStatus = new ArrayList<>();

                                // Statuses keep the order of the RequestStatus array, and
                                // ProtocolActivity draws its rows in that same order.
                                for(int i = 0; i < request_status.length(); i++){

                                    JSONObject status = request_status.getJSONObject(i);

                                    allStatus.add(new ProtocolStatus(
                                            status.getInt("id"),
                                            status.getInt("status"),
                                            status.getString("message"),
                                            status.getString("date")
                                    ));
                                }

                                intent.putParcelableArrayListExtra(ProtocolsActivity.PROTOCOL_STATUS, allStatus);

                                ProtocolsActivity.this.startActivity(intent);
                                // The transition animations must be set right after startActivity
                                // to apply to this switch.
                                ProtocolsActivity.this.overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);

                            } else {

                                Dialog.alert(
                                        ProtocolsActivity.this,
                                        "Aviso",
                                        ProtocolsActivity.this.getResources().getString(R.string.protocol_not_find)
                                );
                            }

                        } catch (JSONException e) {

                            // This calls the request's own onGenericError, which posts the dialog
                            // to the UI thread.
                            this.onGenericError();
                        }
                    }

                    @Override
                    protected void onTimeoutError() {

                        // Posting through runOnUiThread shows the dialog on the UI thread,
                        // whichever thread calls this method.
                        ProtocolsActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Dialog.alert(
                                        ProtocolsActivity.this,
                                        "Aviso",
                                        ProtocolsActivity.this.getResources().getString(R.string.timeout_error)
                                );
                            }
                        });
                    }

                    @Override
                    protected void onGenericError() {

                        ProtocolsActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Dialog.alert(
                                        ProtocolsActivity.this,
                                        "Aviso",
                                        ProtocolsActivity.this.getResources().getString(R.string.generic_error)
                                );
                            }
                        });
                    }
                }

                // The URL is the domain string resource followed by the details path and the
                // tapped row's protocol text, which is appended as it is.
                new ProtocolDetailsRequest(data).execute(
                        ProtocolsActivity.this.getResources().getString(R.string.domain) + "server/protocolDetails/" + ((TextView) view.findViewById(R.id.entity_name)).getText()
                );
            }
        };

        // A separate list holds the token for the list request. Its local name hides the field, so
        // the field on the next line is read through this.
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(1);

        data.add(new BasicNameValuePair("data[Account][token]", this.data.getString("token", "")));

        class ProtocolsRequest extends JSONPostService {

            public ProtocolsRequest(ArrayList<NameValuePair> data) {

                super(data);
            }

            @Override
            protected void onGetJSONData(JSONObject json) {

                try {

                    // A false success flag is handled like any other failure, with the generic
                    // error dialog.
                    if(json.getBoolean("success")){

                        // Rows go into a new container first and are swapped into
                        // protocols_content only after the loop, so the screen changes only once
                        // the whole list is built.
                        LinearLayout content = new LinearLayout(ProtocolsActivity.this);
                        content.setOrientation(LinearLayout.VERTICAL);

                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        // Margins are in pixels, and this one params object is shared by every
                        // row.
                        layout.setMargins(15, 5, 15, 5);

                        JSONArray protocols = json.getJSONArray("protocols");

                        for (int i = 0; i < protocols.length(); i++){

                            // A protocol entry that cannot be read as a string is printed and
                            // skipped, so the rest of the list still shows.
                            try {

                                // The cast requires the root of item_entities to be an
                                // EntityLayout. Inflating with a null parent drops the root's XML
                                // layout attributes, which is why the params are set explicitly.
                                EntityLayout protocol = (EntityLayout) ProtocolsActivity.this.getLayoutInflater().inflate(R.layout.item_entities, null);
                                protocol.setLayoutParams(layout);
                                ((TextView) protocol.findViewById(R.id.entity_name)).setText(protocols.getString(i));
                                protocol.setOnClickListener(onClick);
                                content.addView(protocol);

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                        LinearLayout protocols_content = (LinearLayout) ProtocolsActivity.this.findViewById(R.id.protocols_content);
                        // Anything already in protocols_content is removed, so only the new list
                        // remains.
                        protocols_content.removeAllViews();
                        protocols_content.addView(content);

                    } else {

                        this.onGenericError();
                    }

                } catch (JSONException e) {

                    // A malformed list response shows the generic error, and the screen stays
                    // unchanged.
                    e.printStackTrace();
                    this.onGenericError();
                }
            }

            @Override
            protected void onTimeoutError() {

                ProtocolsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Dialog.alert(
                                ProtocolsActivity.this,
                                "Aviso",
                                ProtocolsActivity.this.getResources().getString(R.string.timeout_error)
                        );
                    }
                });
            }

            @Override
            protected void onGenericError() {

                ProtocolsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Dialog.alert(
                                ProtocolsActivity.this,
                                "Aviso",
                                ProtocolsActivity.this.getResources().getString(R.string.generic_error)
                        );
                    }
                });
            }
        }

        // The list request starts last, after the click listener exists, because every row it
        // builds is given that listener. Its URL is the domain string resource plus
        // "server/protocols".
        new ProtocolsRequest(data).execute(getResources().getString(R.string.domain) + "server/protocols");
    }
}
