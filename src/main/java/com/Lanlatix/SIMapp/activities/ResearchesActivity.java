/*
 * Lists the researches for the city stored in preferences and opens one for answering.
 * findResearches posts the account token to the researches endpoint and builds one row per
 * research in a new container. Rows whose research has no recorded response get a shared click
 * listener. That listener fetches the full research and starts ResearchActivity for a result,
 * passing its fields as extras. A STATUS_SUCCESS result runs findResearches again to refetch the
 * list. Failures loading the list offer only an OK button that closes the screen, while failures
 * loading a single research just show an alert.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;
import com.Lanlatix.SIMapp.views.ResearchLayout;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchesActivity extends DefaultActivity {
	/**
	 * Extra keys read by ResearchActivity in the same package; both sides must use these
	 * constants.
	 */
	static final String RESEARCH_ID = "com.lanlatix.simapp.RESEARCH_ID";
	static final String RESEARCH_TITLE = "com.lanlatix.simapp.RESEARCH_TITLE";
	static final String RESEARCH_QUESTION = "com.lanlatix.simapp.RESEARCH_QUESTION";
	static final String RESEARCH_RESPONSE1 = "com.lanlatix.simapp.RESEARCH_RESPONSE1";
	static final String RESEARCH_RESPONSE2 = "com.lanlatix.simapp.RESEARCH_RESPONSE2";
	static final String RESEARCH_RESPONSE3 = "com.lanlatix.simapp.RESEARCH_RESPONSE3";
	static final String RESEARCH_RESPONSE4 = "com.lanlatix.simapp.RESEARCH_RESPONSE4";
	static final String RESEARCH_RESPONSE5 = "com.lanlatix.simapp.RESEARCH_RESPONSE5";
	/**
	 * Preferences file "data", supplying "token", "city_id" and "city_name".
	 */
	SharedPreferences data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researches);
		enableMainMenuButtons(RESEARCHES_ACTIVITY);

		String ANDROID_ID = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID);

		data = getSharedPreferences("data", Context.MODE_PRIVATE);
		setTitle(getResources().getString(R.string.researches) + " (" + data.getString("city_name", "") + ")");
		// A city id that was never stored defaults to 0 and is still requested.
		this.findResearches(ANDROID_ID, data.getInt("city_id", 0));
	}

	private void findResearches(String id, int city) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));
		
		class ResearchesRequest extends JSONPostService {
			ResearchesRequest(int type, ArrayList<NameValuePair> params) {
				super(type, params);
			}

			/**
			 * Rows go into a new container rather than straight into the content view, so a reply
			 * that fails to parse part way never replaces the list already shown.
			 */
			protected void onGetJSONData (JSONArray json) {
				LayoutInflater inf = getLayoutInflater();
				LinearLayout layout = new LinearLayout(ResearchesActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels, so these spacings do not scale with screen density.
				lp.setMargins(15, 5, 15, 5);
				
				// A single listener serves every clickable row. It learns which research was
				// tapped from the ResearchLayout it receives, so it must only be attached to
				// ResearchLayout views that carry an id.
				View.OnClickListener oclBtn = new View.OnClickListener() {

		            @Override public void onClick(View v) {
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						nameValuePairs.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));
		            	
		            	class ResearchRequest extends JSONPostService {
		        			public ResearchRequest(ArrayList<NameValuePair> params) {
		        				super(params);
		        			}

		        			public void onGetJSONData (JSONObject json) {
		        				try {
		        					Intent intent = new Intent(ResearchesActivity.this, ResearchActivity.class);
		        					// All eight fields must be present; if any is missing, the
		        					// JSONException is only printed and no screen opens.
		        					// ResearchActivity shows responses 3 to 5 only when their
		        					// strings are non-empty.
		        					JSONObject obj = json.getJSONObject("Research");
		        					intent.putExtra(RESEARCH_ID, obj.getString("id"));
		        					intent.putExtra(RESEARCH_TITLE, obj.getString("title"));
		        					intent.putExtra(RESEARCH_QUESTION, obj.getString("question"));
		        					intent.putExtra(RESEARCH_RESPONSE1, obj.getString("response_1"));
		        					intent.putExtra(RESEARCH_RESPONSE2, obj.getString("response_2"));
		        					intent.putExtra(RESEARCH_RESPONSE3, obj.getString("response_3"));
		        					intent.putExtra(RESEARCH_RESPONSE4, obj.getString("response_4"));
		        					intent.putExtra(RESEARCH_RESPONSE5, obj.getString("response_5"));
		        					// Request code 0 is not checked in onActivityResult, which
		        					// reacts to the result code alone.
		        					startActivityForResult(intent, 0);
		        					overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
		        				} catch (JSONException e) {e.printStackTrace();}
		        			}

		        			protected void onTimeoutError () {
		        				ResearchesActivity.this.runOnUiThread(new Runnable() {
		        					public void run() {
		        						Dialog.alert(ResearchesActivity.this, "Aviso", 
		        								getResources().getString(R.string.timeout_error));
		        					}
		        				});
		        			}

		        			protected void onGenericError () {
		        				ResearchesActivity.this.runOnUiThread(new Runnable() {
		        					public void run() {
		        						Dialog.alert(ResearchesActivity.this, "Aviso", 
		        								getResources().getString(R.string.generic_error));
									}
		        				});
		        			}
		        		}

		        		ResearchLayout researchLayout = (ResearchLayout)v;
		        		ResearchRequest service = new ResearchRequest (nameValuePairs);
		        		service.execute(getResources().getString(R.string.domain) + 
		        				"server/research/" + Integer.toString(researchLayout.getResearchId()));
		            }
		        };

				// An empty array skips the loop and still replaces the content with an empty
				// container.
				try {
					for (int i = 0; i < json.length(); i++) {
						JSONObject obj = json.getJSONObject(i);
						ResearchLayout rl;

						// org.json's getString returns the text "null" for a JSON null. So an item
						// like {"ResearchResponse":{"id":null}} gives a clickable normal row,
						// while {"id":"7"} gives a disabled row with no listener.
						if (obj.getJSONObject("ResearchResponse").getString("id").equals("null")) {
							rl = (ResearchLayout)inf.inflate(R.layout.item_research_normal, null);
							rl.setOnClickListener(oclBtn);
						}
						else
							rl = (ResearchLayout)inf.inflate(R.layout.item_research_disabled, null);

						// Stored on the row so the click listener can build the research/<id> URL.
						rl.setResearchId(obj.getJSONObject("Research").getInt("id"));
						rl.setLayoutParams(lp); 
						((TextView)rl.findViewById(R.id.entity)).setText(obj.getJSONObject("Entity").getString("name"));
						((TextView)rl.findViewById(R.id.title)).setText(obj.getJSONObject("Research").getString("title"));
						layout.addView(rl);
					}

					LinearLayout content = (LinearLayout)findViewById(R.id.researches_content);
					// Clearing before adding keeps a reload from stacking a second list under the
					// first.
					content.removeAllViews();
					content.addView(layout);
				} catch (JSONException e) {e.printStackTrace();}
			}

			/**
			 * Unlike the per-research handlers, list failures end the screen once the user presses
			 * OK.
			 */
			protected void onTimeoutError () {
				ResearchesActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alertDialog = new AlertDialog.Builder(ResearchesActivity.this).create();
						alertDialog.setTitle("Aviso");
						alertDialog.setMessage(getResources().getString(R.string.timeout_error));
						
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								ResearchesActivity.this.finish();
							}
						});

						alertDialog.show();	
					}
				});
			}

			protected void onGenericError () {
				ResearchesActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alertDialog = new AlertDialog.Builder(ResearchesActivity.this).create();
						alertDialog.setTitle("Aviso");
						alertDialog.setMessage(getResources().getString(R.string.generic_error));
						
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								ResearchesActivity.this.finish();
							}
						});

						alertDialog.show();		
					}
				});
			}
		}

		// RETURN_ARRAY is passed so the reply is parsed as a JSON array, matching the JSONArray
		// overload of onGetJSONData above.
		ResearchesRequest researchesRequest = new ResearchesRequest (JSONPostService.RETURN_ARRAY, nameValuePairs);
		researchesRequest.execute(getResources().getString(R.string.domain) + "server/researches/" + Integer.toString(city));
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Pressing back in ResearchActivity yields RESULT_CANCELED (0), which does not match, so
		// the list is only refetched after a recorded answer.
		if(resultCode == ResearchActivity.STATUS_SUCCESS) {
			String ANDROID_ID = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// Reads the same "data" file as the field, through a local variable that shadows it.
			SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
			this.findResearches(ANDROID_ID, data.getInt("city_id", 0));
		} 
		
	}
}
