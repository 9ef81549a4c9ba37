/*
 * Lists the researches for the city stored in the "data" preferences and opens one for answering.
 * findResearches fetches a JSON array for the city id and Android ID, builds one row per entry and
 * replaces the contents of the researches container with them. Rows for researches with no stored
 * response are clickable; the others use a disabled layout with no listener. A click fetches the
 * full research, copies its fields into intent extras under the keys declared here and starts
 * ResearchActivity for a result. When that screen returns STATUS_SUCCESS the list is fetched
 * again, so the answered research comes back in its disabled form.
 */
package com.lanlatix.simapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.JSONGetService;
import com.lanlatix.simapp.views.ResearchLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchesActivity extends DefaultActivity {
	/**
	 * Extra keys read back by ResearchActivity; all five response keys are put for every opened
	 * research, and an empty string there means the option is not shown.
	 */
	final static String RESEARCH_ID = "com.lanlatix.simapp.RESEARCH_ID";
	final static String RESEARCH_TITLE = "com.lanlatix.simapp.RESEARCH_TITLE";
	final static String RESEARCH_QUESTION = "com.lanlatix.simapp.RESEARCH_QUESTION";
	final static String RESEARCH_RESPONSE1 = "com.lanlatix.simapp.RESEARCH_RESPONSE1";
	final static String RESEARCH_RESPONSE2 = "com.lanlatix.simapp.RESEARCH_RESPONSE2";
	final static String RESEARCH_RESPONSE3 = "com.lanlatix.simapp.RESEARCH_RESPONSE3";
	final static String RESEARCH_RESPONSE4 = "com.lanlatix.simapp.RESEARCH_RESPONSE4";
	final static String RESEARCH_RESPONSE5 = "com.lanlatix.simapp.RESEARCH_RESPONSE5";
	
	/**
	 * Called from onCreate and again after a successful answer; each call sends a new request, and
	 * its reply rebuilds the whole list.
	 */
	private void findResearches(final String android_id, final int city_id) {
		class ResearchesRequest extends JSONGetService {
			/**
			 * The constructor argument is handed to JSONGetService unchanged, and this subclass
			 * overrides the JSONArray form of onGetJSONData.
			 */
			public ResearchesRequest(int returnType) {
				super(returnType);
			}
			@Override
			protected void onGetJSONData(JSONArray json) {
				final LayoutInflater inflater = getLayoutInflater();
				// Rows are collected in this detached container and only attached after the loop,
				// so a JSONException part way through leaves the previous list on screen.
				final LinearLayout content = new LinearLayout(ResearchesActivity.this);
				content.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels, so the 15 and 5 gaps are not scaled by screen density.
				layout.setMargins(15, 5, 15, 5);
				
				// One listener is shared by every clickable row; it tells rows apart by the
				// research id stored on the clicked ResearchLayout.
				final View.OnClickListener onClick = new View.OnClickListener() {
					public void onClick(View view) {
						
						// Obtém o ID da pesquisa clicada e prepara a requisição
						class ResearchRequest extends JSONGetService {
							@Override
							public void onGetJSONData(JSONObject json) {
								try {
									// Redireciona para a próxima tela enviando os extras dinâmicos
									Intent intent = new Intent(ResearchesActivity.this, ResearchActivity.class);
									// Each field is read with getString, so a missing key throws,
									// and the empty catch below drops the click without any
									// message.
									JSONObject obj = json.getJSONObject("Research");
									intent.putExtra(ResearchesActivity.RESEARCH_ID, obj.getString("id"));
									intent.putExtra(ResearchesActivity.RESEARCH_TITLE, obj.getString("title"));
									intent.putExtra(ResearchesActivity.RESEARCH_QUESTION, obj.getString("question"));
									intent.putExtra(ResearchesActivity.RESEARCH_RESPONSE1, obj.getString("response_1"));
									intent.putExtra(ResearchesActivity.RESEARCH_RESPONSE2, obj.getString("response_2"));
									intent.putExtra(ResearchesActivity.RESEARCH_RESPONSE3, obj.getString("response_3"));
									intent.putExtra(ResearchesActivity.RESEARCH_RESPONSE4, obj.getString("response_4"));
									intent.putExtra(ResearchesActivity.RESEARCH_RESPONSE5, obj.getString("response_5"));
									// Request code 0 is not checked in onActivityResult; only the
									// result code matters there.
									startActivityForResult(intent, 0);
									overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
								} catch (JSONException e) {}
							}
							protected void onTimeoutError() {
								runOnUiThread(new Runnable() {
									public void run() {
										Dialog.alert(ResearchesActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
									}
								});
							}
							protected void onGenericError() {
								runOnUiThread(new Runnable() {
									public void run() {
										Dialog.alert(ResearchesActivity.this, "Aviso", getResources().getString(R.string.generic_error));
									}
								});
							}
						};
						// The URL puts the research id before the Android ID, for example domain +
						// "server/research/12/<device id>".
						new ResearchRequest().execute(
								new String[] { getResources().getString(R.string.domain) + "server/research/" + Integer.toString(((ResearchLayout) view).getResearchId()) + "/" + android_id });
					}
				};
				
				try {
					for (int i=0; i<json.length(); i++) {
						JSONObject jsonObject = json.getJSONObject(i);
						
						ResearchLayout research;
						// The org.json getString call turns a JSON null into the text "null", so
						// this comparison picks out entries whose ResearchResponse has no id,
						// meaning the research is not answered yet.
						if (jsonObject.getJSONObject("ResearchResponse").getString("id").equals("null")) {
							// Pesquisa ainda não respondida
							research = (ResearchLayout) inflater.inflate(R.layout.item_research_normal, null);
							research.setOnClickListener(onClick);
						} else {
							// Pesquisa já respondida
							research = (ResearchLayout) inflater.inflate(R.layout.item_research_disabled, null);
						}
						
						// Define o ID da pesquisa
						research.setResearchId(jsonObject.getJSONObject("Research").getInt("id"));
						
						// Define o tamanho do layout
						research.setLayoutParams(layout);
						
						// Preenche os dados
						TextView view = (TextView) research.findViewById(R.id.entity);
						view.setText(jsonObject.getJSONObject("Entity").getString("name"));
						view = (TextView) research.findViewById(R.id.title);
						view.setText(jsonObject.getJSONObject("Research").getString("title"));
						
						// Adiciona a pesquisa na listagem
						content.addView(research);
					}
	
					// Insere a pesquisa na view principal
					LinearLayout researchesContent = (LinearLayout) findViewById(R.id.researches_content);
					// Removing the old views first makes a refresh replace the list rather than
					// add a second copy below it.
					researchesContent.removeAllViews();
					researchesContent.addView(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			/**
			 * A failure to load the list leaves nothing useful on screen, so both error dialogs
			 * here finish the activity when OK is pressed, unlike the per-research errors above,
			 * which only alert.
			 */
			protected void onTimeoutError() {
				runOnUiThread(new Runnable() {
					public void run() {
						final AlertDialog dialogBuilder = new AlertDialog.Builder(ResearchesActivity.this).create();
						dialogBuilder.setTitle("Aviso");
						dialogBuilder.setMessage(getResources().getString(R.string.timeout_error));
						dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	finish();
						    }
						});
						dialogBuilder.show();
					}
				});
			}
			protected void onGenericError() {
				runOnUiThread(new Runnable() {
					public void run() {
						final AlertDialog dialogBuilder = new AlertDialog.Builder(ResearchesActivity.this).create();
						dialogBuilder.setTitle("Aviso");
						dialogBuilder.setMessage(getResources().getString(R.string.generic_error));
						dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	finish();
						    }
						});
						dialogBuilder.show();
					}
				});
			}
		};
		new ResearchesRequest(2).execute(
				new String[] { getResources().getString(R.string.domain) + "server/researches/" + Integer.toString(city_id) + "/" + android_id });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researches);
		enableMainMenuButtons(3);

		// Define cidade
		String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences data = getSharedPreferences("data", 0);
		setTitle(getResources().getString(R.string.researches) + " (" + data.getString("city_name", "") + ")");

		// Procura as pesquisas
		findResearches(ANDROID_ID, data.getInt("city_id", 0));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Leaving ResearchActivity with Back delivers a different result code, so the list is
		// reloaded only after an answer was accepted.
		if (resultCode == ResearchActivity.STATUS_SUCCESS) {
			// Atualiza a lista de pesquisas
			String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			SharedPreferences data = getSharedPreferences("data", 0);
			findResearches(ANDROID_ID, data.getInt("city_id", 0));
		}
	}
}
