/*
 * Shows one research question passed in through the launching screen's intent extras, lets the
 * user pick one of up to five responses, and posts the choice to the server along with the stored
 * account token. The click handler builds an AnswerService whose callbacks report the outcome. A
 * true "success" flag shows a confirmation whose OK button returns STATUS_SUCCESS to the caller
 * and closes the screen. A false flag, unreadable JSON or a timeout only shows an alert and leaves
 * the screen open for another try.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchActivity extends DefaultActivity {
	/**
	 * Result codes handed back through setResult; ResearchesActivity reloads its list only when it
	 * receives STATUS_SUCCESS.
	 */
	public final static int STATUS_SUCCESS = 1;
	public final static int STATUS_ERROR = 2;
	/**
	 * Preferences file "data", holding the "token" sent with the answer and the "city_name" shown
	 * in the title.
	 */
	SharedPreferences data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_research);
		enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

		String ANDROID_ID = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID);

		data = getSharedPreferences("data", Context.MODE_PRIVATE);
		setTitle(getResources().getString(R.string.researches) + " (" + data.getString("city_name", "") + ")");

		final Intent intent = getIntent();
		((TextView)findViewById(R.id.title)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_TITLE));
		((TextView)findViewById(R.id.question)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_QUESTION));
		((RadioButton)findViewById(R.id.response1)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE1));
		((RadioButton)findViewById(R.id.response2)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE2));
		// Responses 3 to 5 are optional. ResearchesActivity always puts these extras, so an empty
		// string means the research has fewer responses, and that radio button stays in its layout
		// state instead of being made visible.
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE3).length() > 0) {
			((RadioButton)findViewById(R.id.response3)).setText(
					intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE3));
			findViewById(R.id.response3).setVisibility(View.VISIBLE);
		}
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE4).length() > 0) {
			((RadioButton)findViewById(R.id.response4)).setText(
					intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE4));
			findViewById(R.id.response4).setVisibility(View.VISIBLE);
		}
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE5).length() > 0) {
			((RadioButton)findViewById(R.id.response5)).setText(
					intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE5));
			findViewById(R.id.response5).setVisibility(View.VISIBLE);
		}

		// Registrar respuesta
		
		Button btn = (Button)findViewById(R.id.button);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup);
				int id = rg.getCheckedRadioButtonId();

				// -1 is RadioGroup's value when nothing is checked, so the request is only sent
				// after a choice.
				if (id == -1)
					Dialog.alert(ResearchActivity.this, "Aviso", 
							getResources().getString(R.string.select_response));

				else {
					RadioButton radio = (RadioButton)findViewById(id);
					// The position within the group, not the view id, identifies the response; the
					// URL adds one, so the third radio button (index 2) is sent as response 3.
					int index = rg.indexOfChild(radio);

					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));

					class AnswerService extends JSONPostService {
						AnswerService(ArrayList<NameValuePair> params) {
							super(params);
						}

						protected void onGetJSONData (JSONObject json) {							
							try {
								// A missing "success" key throws JSONException and ends in the
								// same generic alert as a false flag.
								if (json.getBoolean("success")) {
									AlertDialog alertDialog = new AlertDialog.Builder(ResearchActivity.this).create();
									alertDialog.setTitle("Aviso");
									alertDialog.setMessage(getResources().getString(R.string.answer_success));

									alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) { 
											// The result must be set before finish so the caller's
											// onActivityResult sees STATUS_SUCCESS.
											ResearchActivity.this.setResult(STATUS_SUCCESS);
											ResearchActivity.this.finish();
										}
									});

									alertDialog.show();	
								}
								else this.onGenericError();
							}
							catch (JSONException e) {this.onGenericError();}
						}

						protected void onTimeoutError () {
							// The alert is posted through runOnUiThread so the dialog is created
							// on the UI thread whichever thread reports the timeout.
							ResearchActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Dialog.alert(ResearchActivity.this, "Aviso", 
											getResources().getString(R.string.timeout_error));
								}
							});
						}

						protected void onGenericError () {
							ResearchActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Dialog.alert(ResearchActivity.this, "Aviso", 
											getResources().getString(R.string.generic_error));
								}
							});
						}
					}

					AnswerService answerService = new AnswerService (nameValuePairs);
					// The URL path is answerResearch/<research id>/<1-based response number>; for
					// example, research "12" with the second response chosen posts to
					// server/answerResearch/12/2.
					answerService.execute(getResources().getString(R.string.domain) + "server/answerResearch/" + 
							intent.getStringExtra(ResearchesActivity.RESEARCH_ID) + "/" + Integer.toString(index + 1));
				}
			}
		});
	}
}
