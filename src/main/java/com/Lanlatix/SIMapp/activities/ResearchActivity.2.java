/*
 * Shows one research question passed in by intent extras, lets the user pick one answer and sends
 * it to the server in a GET request built from the device's Android ID, the research id and the
 * answer number. Answer options three to five keep their layout visibility unless their extra text
 * is non-empty. A reply with success true shows a notice whose OK button sets STATUS_SUCCESS as
 * the result and finishes, which ResearchesActivity uses to reload its list. A false success, a
 * JSON error or a timeout only shows an alert and leaves the screen open.
 */
package com.lanlatix.simapp.activities;

import android.app.AlertDialog;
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

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.JSONGetService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResearchActivity extends DefaultActivity {
	
	/**
	 * Result code set when the server accepts an answer; ResearchesActivity reloads its list only
	 * when it receives this value.
	 */
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_ERROR = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_research);
		enableMainMenuButtons(0);

		// Define cidade
		String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Mode 0 opens the same "data" preferences file that the settings screen writes; an unset
		// city name leaves the parentheses in the title empty.
		SharedPreferences data = getSharedPreferences("data", 0);
		setTitle(getResources().getString(R.string.researches) + " (" + data.getString("city_name", "") + ")");
		
		Intent intent = getIntent();
		
		// Preenche os campos com os dados dinâmicos
		((TextView) findViewById(R.id.title)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_TITLE));
		((TextView) findViewById(R.id.question)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_QUESTION));
		((RadioButton) findViewById(R.id.response1)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE1));
		((RadioButton) findViewById(R.id.response2)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE2));
		// A zero-length response means the research has fewer options, so the matching button
		// keeps its layout visibility; options one and two are always set.
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE3).length() > 0) {
			((RadioButton) findViewById(R.id.response3)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE3));
			findViewById(R.id.response3).setVisibility(View.VISIBLE);
		}
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE4).length() > 0) {
			((RadioButton) findViewById(R.id.response4)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE4));
			findViewById(R.id.response4).setVisibility(View.VISIBLE);
		}
		if (intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE5).length() > 0) {
			((RadioButton) findViewById(R.id.response5)).setText(intent.getStringExtra(ResearchesActivity.RESEARCH_RESPONSE5));
			findViewById(R.id.response5).setVisibility(View.VISIBLE);
		}
		
		// Click do botão ENVIAR
		Button btn = (Button) findViewById(R.id.button);
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, so no request is
				// sent until an option is chosen.
				if (radioButtonId == -1) {
					Dialog.alert(ResearchActivity.this, "Aviso", getResources().getString(R.string.select_response));
				} else {
					// Obtém o índice da resposta selecionada
					RadioButton radioButton = (RadioButton) findViewById(radioButtonId);
					// The position among the group's children becomes the answer number, so it
					// matches the response only while the buttons sit in the group in order one to
					// five; for example the third button gives index 2, which is sent as "3".
					int responseIndex = radioGroup.indexOfChild(radioButton);
					
					class AnswerService extends JSONGetService {
						@Override
						protected void onGetJSONData(JSONObject json) {
							try {
								// Only a true "success" field counts; a missing field throws
								// JSONException and ends in the same generic alert.
								if (json.getBoolean("success")) {
									// Envia mensagem
									AlertDialog dialogBuilder = new AlertDialog.Builder(ResearchActivity.this).create();
									dialogBuilder.setTitle("Aviso");
									dialogBuilder.setMessage(getResources().getString(R.string.answer_success));
									dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									    	// Setting the result before finish lets the previous
									    	// screen see it in onActivityResult.
									    	setResult(STATUS_SUCCESS);
									    	finish();
									    }
									});
									dialogBuilder.show();
								} else {
									// Alguma coisa deu errado
									onGenericError();
								}
							} catch (JSONException e) {
								// Alguma coisa deu errado
								onGenericError();
							}
						}
						/**
						 * The error callbacks post their alerts with runOnUiThread, so they may be
						 * called off the main thread.
						 */
						protected void onTimeoutError() {
							runOnUiThread(new Runnable() {
								public void run() {
									Dialog.alert(ResearchActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
								}
							});
						}
						protected void onGenericError() {
							runOnUiThread(new Runnable() {
								public void run() {
									Dialog.alert(ResearchActivity.this, "Aviso", getResources().getString(R.string.generic_error));
								}
							});
						}
					};
					// The ANDROID_ID and intent locals from onCreate are captured here, so the URL
					// uses the values read when the screen was created, for example domain +
					// "server/answerResearch/<device id>/<research id>/3".
					new AnswerService().execute(
							new String[] { getResources().getString(R.string.domain)	+ "server/answerResearch/" +
									ANDROID_ID + "/" + intent.getStringExtra(ResearchesActivity.RESEARCH_ID) + "/" +
									Integer.toString(responseIndex+1) });
					
				}
			}
		});
	}
}
