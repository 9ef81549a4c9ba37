/*
 * Lists the protocol numbers stored under "protocols" in the "data" preferences. When a row is
 * tapped, it fetches that protocol's details from the server and opens ProtocolActivity with them.
 * onCreate builds one row per stored number, with the last array entry first, and gives every row
 * the same listener, which reads the number back from the row's text and starts a
 * ProtocolDetailsRequest. The request's callback turns the JSON reply into intent extras,
 * including a list of ProtocolStatus objects, or shows a notice when no protocol matches. Parse
 * failures and timeouts end in an alert dialog.
 */
package com.lanlatix.simapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.ArrayPersist;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.JSONGetService;
import com.lanlatix.simapp.utils.ProtocolStatus;
import com.lanlatix.simapp.views.EntityLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolsActivity extends DefaultActivity {
	/**
	 * Extra keys under which ProtocolActivity receives the fields of the chosen protocol.
	 */
	public static final String PROTOCOL_ID = "com.lanlatix.simapp.PROTOCOL_ID";
	public static final String PROTOCOL_DATE = "com.lanlatix.simapp.PROTOCOL_DATE";
	public static final String PROTOCOL_PHOTO = "com.lanlatix.simapp.PROTOCOL_PHOTO";
	public static final String PROTOCOL_DESCRIPTION = "com.lanlatix.simapp.PROTOCOL_DESCRIPTION";
	public static final String PROTOCOL_ADDRESS = "com.lanlatix.simapp.PROTOCOL_ADDRESS";
	public static final String PROTOCOL_STATUS = "com.lanlatix.simapp.PROTOCOL_STATUS";
	
	SharedPreferences data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocols);

		// The device's ANDROID_ID ends every details URL built below; it is final so the click
		// listener can capture it.
		final String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 

		enableMainMenuButtons(0);
		
		//Shared Preferences
		data = getSharedPreferences("data", MODE_PRIVATE);
		
		// This is a local class so its callbacks can reach the activity directly; each tap creates
		// a new instance.
		class ProtocolDetailsRequest extends JSONGetService {
			@Override
			protected void onGetJSONData(JSONObject json) {
				try {
					// The reply must hold a "Request" object and a "RequestStatus" array; a
					// missing key or wrong type throws JSONException, which leads to the generic
					// alert.
					JSONObject request = json.getJSONObject("Request");
					JSONArray requestStatus = json.getJSONArray("RequestStatus");
					
					// An id of 0 or below counts as not found and shows protocol_not_find instead
					// of navigating.
					if(request.getInt("id") > 0) {
						Intent intent = new Intent(ProtocolsActivity.this, ProtocolActivity.class);
						
						intent.putExtra(PROTOCOL_ID, request.getInt("id"));
						intent.putExtra(PROTOCOL_DATE, request.getString("date"));
						intent.putExtra(PROTOCOL_PHOTO, request.getString("photo"));
						intent.putExtra(PROTOCOL_DESCRIPTION, request.getString("description"));
						intent.putExtra(PROTOCOL_ADDRESS, request.getString("address"));

						ArrayList<ProtocolStatus> allStatus = new ArrayList<ProtocolStatus>();
						
						// Each status entry becomes a ProtocolStatus, kept in the order the server
						// sent them, and the list travels as a parcelable extra.
						for(int p = 0; p < requestStatus.length(); p++) {
							JSONObject status = requestStatus.getJSONObject(p);
							
							allStatus.add(new ProtocolStatus(status.getInt("id"), 
									status.getInt("status"), 
									status.getString("message"), 
									status.getString("date")));
						}
						
						intent.putParcelableArrayListExtra(PROTOCOL_STATUS, allStatus);
						
						ProtocolsActivity.this.startActivity(intent);
						ProtocolsActivity.this.overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
					} else {
						Dialog.alert(ProtocolsActivity.this, "Aviso", ProtocolsActivity.this.getResources().getString(R.string.protocol_not_find));
					}
				} catch (JSONException e) {
					onGenericError();
				}
			}
			
			@Override
			protected void onTimeoutError() {
			    // The dialog is posted with runOnUiThread so it is shown on the UI thread,
			    // whichever thread reports the error.
			    ProtocolsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog.alert(ProtocolsActivity.this, "Aviso", ProtocolsActivity.this.getResources().getString(R.string.timeout_error));
					}
				});
			}
		
			@Override
			protected void onGenericError() {
				ProtocolsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog.alert(ProtocolsActivity.this, "Aviso", ProtocolsActivity.this.getResources().getString(R.string.generic_error));
					}
				});
			}
		}
		
		View.OnClickListener onClick = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		// The row's text is its protocol number, so the URL becomes domain +
	    		// "server/protocolDetails/" + number + "/" + ANDROID_ID, e.g.
	    		// ".../protocolDetails/42/..." for row 42.
	    		new ProtocolDetailsRequest().execute(getResources().getString(R.string.domain) + "server/protocolDetails/" + ((TextView) view.findViewById(R.id.entity_name)).getText() + "/" + ANDROID_ID);
	    	}
	    };
		
	    LayoutInflater inflater = getLayoutInflater();
		
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A single LayoutParams object with 15 px side margins and 5 px vertical margins is shared
		// by every row.
		layout.setMargins(15, 5, 15, 5);
		
	    ArrayPersist arrayPersist = new ArrayPersist(data);
		
		// When nothing is stored under "protocols", no rows are built and the container keeps what
		// the layout file gave it.
		if(arrayPersist.exists("protocols")) {
			JSONArray protocols = arrayPersist.get("protocols");
			
			Log.e("lanlatix", protocols.toString());
			
			// The loop walks the array backwards so the last stored number comes first, e.g. [10,
			// 11, 12] shows 12, 11, 10.
			for (int i = protocols.length() - 1; i >= 0; i--) {
				try {
					// A non-numeric entry makes getInt throw, so that row is skipped and the rest
					// are still added.
					EntityLayout protocol = (EntityLayout) inflater.inflate(R.layout.item_entities, null);
					protocol.setLayoutParams(layout);
					
					((TextView) protocol.findViewById(R.id.entity_name)).setText(Integer.toString(protocols.getInt(i)));
					protocol.setOnClickListener(onClick);
					
					content.addView(protocol);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			LinearLayout protocolsConteiner = (LinearLayout) findViewById(R.id.protocols_content);
			// Existing children are removed before the single wrapper of rows is added, so only
			// the built list shows.
			protocolsConteiner.removeAllViews();
			protocolsConteiner.addView(content);
			
		}

	}	
}
