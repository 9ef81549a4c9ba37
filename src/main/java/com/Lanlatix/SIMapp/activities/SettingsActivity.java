/*
 * Builds the settings screen: a terms dialog, links to the personal data and protocol screens, and
 * a city change flow driven by a postal code (CEP). The change-city button opens a dialog with a
 * CEP field; its search button sends the code to the server. Depending on the number of districts
 * in the reply, it saves city and district into the "data" preferences at once, asks the user to
 * pick a district from a list, or reports that the code was not found. After a district is saved
 * the feed screen is started with a refresh flag. The search button is disabled while a request
 * runs and re-enabled by each callback.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONGetService;
import com.Lanlatix.SIMapp.views.CheckinLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends DefaultActivity {

	/**
	 * Shared between the CEP reply, which stages the city, and the district list listener, which
	 * adds the district and commits; each new reply replaces it.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences data;
	/**
	 * Reassigned each time the city dialog opens, so the callbacks re-enable the search button of
	 * the latest dialog.
	 */
	View findCepButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtém as SharedPreferences
		CheckinLayout checkinLayout;
		data = getSharedPreferences("data", MODE_PRIVATE);
		checkinLayout = new CheckinLayout(this, null, R.layout.activity_settings);
		
		setContentView(checkinLayout);
		
		enableMainMenuButtons(SETTINGS_ACTIVITY);
				
		final Button termsButton = (Button) findViewById(R.id.terms);
		termsButton.setOnClickListener( new View.OnClickListener() {		
			public void onClick(View v) {
				Dialog.alert(SettingsActivity.this, "Termos de uso", getText(R.string.terms));	
			}
		});
		
		
		final Button myDataButton = (Button) findViewById(R.id.my_data);
		myDataButton.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, MyDataActivity.class);
				// CLEAR_TOP makes an instance of the target screen already in the back stack come
				// forward, closing the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
			}
		});
		
		
		final Button myProtocolsButton = (Button) findViewById(R.id.my_protocols);
		myProtocolsButton.setOnClickListener( new View.OnClickListener() {
	
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, ProtocolsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
			}
		});
		
		
		final Button changeCityButton = (Button) findViewById(R.id.change_city);
		changeCityButton.setOnClickListener( new View.OnClickListener() {			
			public void onClick(View v) {
				final LayoutInflater inflater = getLayoutInflater();
				// A fresh dialog layout is inflated on every click, so the CEP field starts empty
				// each time.
				final RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_city, null);
				findCepButton = dialogLayout.findViewById(R.id.buttonFindCEP);
				findCepButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						class CEPService extends JSONGetService {
							protected void onGetJSONData(JSONObject json) {
								final CharSequence[] items;
								final int[] id;
								try {
									// A reply with success false shows the same not-found message
									// as a reply with no districts.
									if (json.getBoolean("success")) {
										// The city values are only staged here. They are committed
										// together with a district, so with no districts, or when
										// "Voltar" is chosen, nothing is saved.
										editor = data.edit();
										editor.putInt("city_id",   json.getInt("cidade_id"));
										editor.putString("city_name",   json.getString("cidade"));
										final JSONArray districts = json.getJSONArray("bairros");
										
										// A single district needs no choice, so it is saved and
										// committed at once together with the staged city.
										if (districts.length() == 1) {
											editor.putInt("district_id",   districts.getJSONObject(0).getInt("id"));
											editor.putString("district_name",   districts.getJSONObject(0).getString("nome"));
											editor.commit();
											
											// Atualiza a atividade atual
											Intent intent = new Intent(SettingsActivity.this, FeedActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											// The refresh_activity extra goes to FeedActivity
											// together with CLEAR_TOP, so the user lands on the
											// feed rather than back in settings.
											intent.putExtra("refresh_activity", true);
											startActivity(intent);
										} else if (districts.length() >= 2) {
											id = new int[districts.length()];
											// The last entry, "Voltar", follows the districts. The
											// item check below skips it, so it just closes the list.
											items = new CharSequence[id.length + 1];
											for (int d = 0; d < id.length; d++) {
												items[d] = districts.getJSONObject(d).getString("nome");
												id[d] = districts.getJSONObject(d).getInt("id");
											}
											items[id.length] = "Voltar";
											final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
											builder.setTitle("Informe seu bairro");
											builder.setItems(items, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int item) {
													if (item < id.length) {
														try {
															// Position item in the list matches index item in
															// districts because items was filled in the same
															// order.
															editor.putInt("district_id", districts.getJSONObject(item).getInt("id"));
															editor.putString("district_name", districts.getJSONObject(item).getString("nome"));
															editor.commit();
															Intent intent = new Intent(SettingsActivity.this, FeedActivity.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															intent.putExtra("refresh_activity", true);
									    					startActivity(intent);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											});
											final AlertDialog alert = builder.create();
											alert.show();
										} else {
											Dialog.alert(SettingsActivity.this, "Aviso", getResources().getString(R.string.cep_notfound));
										}
									} else {
										// Dados incorretos
										Dialog.alert(SettingsActivity.this, "Aviso", getResources().getString(R.string.cep_notfound));
									}
								} catch (Exception e) { 
									// Alguma coisa deu errado no JSON
									onGenericError();
								} finally {
									// The finally block re-enables the search button after every
									// outcome of the reply, including the path where the district
									// list is still open and nothing is saved yet.
									findCepButton.setEnabled(true);
								}
							}
							@Override
							protected void onTimeoutError() {
								runOnUiThread(new Runnable() {
									public void run() {
										findCepButton.setEnabled(true);
										Dialog.alert(SettingsActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
									}
								});								
							}
							@Override
							protected void onGenericError() {
								runOnUiThread(new Runnable() {
									public void run() {
										findCepButton.setEnabled(true);
										Dialog.alert(SettingsActivity.this, "Aviso", getResources().getString(R.string.generic_error));
									}
								});								
							}
						};
						
						EditText cep = (EditText) dialogLayout.findViewById(R.id.cep);
						// An empty CEP field only shows a prompt; no request is made and the
						// button stays enabled.
						if (cep.getText().length() > 0) {
							// v is the search button itself, so disabling it blocks duplicate
							// requests until a callback re-enables it.
							v.setEnabled(false);
							final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(cep.getWindowToken(), 0);
							// The CEP text is appended to the URL as typed, giving domain +
							// "server/cep/" + the entered digits.
							new CEPService().execute(new String[] { getResources().getString(R.string.domain) + "server/cep/"   +   cep.getText() });
						} else {
							// Dados incorretos
							Dialog.alert(SettingsActivity.this, "Aviso", "Digite um CEP");
						}
					}
				}); 
				final AlertDialog dialogBuilder = new AlertDialog.Builder(SettingsActivity.this).create();
				// Título da caixa de diálogo
				dialogBuilder.setTitle("Mudar cidade");
				// The four numbers are the spacing in pixels around the custom view: left 10, top
				// 0, right 10, bottom 20.
				dialogBuilder.setView(dialogLayout, 10, 0, 10, 20);
				
				dialogBuilder.show();
			}
			
		});
		
	
	}
	
	
}
