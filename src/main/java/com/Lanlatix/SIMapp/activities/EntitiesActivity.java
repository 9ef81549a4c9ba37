/*
 * Lists the entities that can receive a request in the user's saved city and walks the user
 * through choosing one. At creation it sends a GET for that city's entity array. onGetJSONData
 * turns each element into a clickable EntityLayout, and the two error callbacks show a notice and
 * then close the screen. A tap opens a confirmation dialog; for entities flagged anonymous, a
 * second dialog asks whether to stay anonymous. The button handlers write the choice under
 * Request.* keys in the "data" preferences and set the shared fields successDialogResponse and
 * from, which the dismiss listeners read afterwards to decide which screen to start.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.JSONGetService;
import com.Lanlatix.SIMapp.views.EntityLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntitiesActivity extends DefaultActivity {
	private SharedPreferences data;
	/**
	 * Records which screen the anonymity dialog chose, FORM or END_REQUEST. Only that dialog's
	 * dismiss listener reads it.
	 */
	private int from;
	/**
	 * Button handlers set this and the dismiss listener that runs after them reads it. It stays
	 * false when a dialog is closed without a confirming button, so nothing is started.
	 */
	private boolean successDialogResponse = false;
	private final int FORM = 1,
						END_REQUEST = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entities);

		data = getSharedPreferences("data", MODE_PRIVATE);
		// The city name defaults to empty text when none is stored, which gives a title ending in
		// " ()".
		setTitle(getResources().getString(R.string.request) + " (" + data.getString("city_name", "") + ")");
		enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);
		
		
		class EntitiesRequest extends JSONGetService {
			
			public EntitiesRequest(int returnType) {
				super(returnType);
			}

			@Override
			protected void onGetJSONData(JSONArray json) {
				LayoutInflater inflater = getLayoutInflater();
				// Items are collected here and attached only after the whole array has parsed. A
				// JSONException partway through therefore leaves entities_content untouched and
				// shows the error dialog instead of a partial list.
				LinearLayout content = new LinearLayout(EntitiesActivity.this);
				content.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(15, 5, 15, 5);
				// One listener is shared by every item. It reads the entity from the tapped view,
				// so every view it is attached to must be an EntityLayout.
				final View.OnClickListener onClick = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Reset on every tap so a value left over from an earlier dialog cannot
						// trigger navigation.
						successDialogResponse = false;
						AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
						dialogBuilder.setTitle("Aviso");
						dialogBuilder.setMessage(((EntityLayout) view).getDescription() + " " + getResources().getString(R.string.send_request));
						dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	
						    	// Verifica se a entidade pede o anonimato
								if (((EntityLayout) view).isAnonymous()) {
									// Cleared before the second dialog opens so the outer dialog's
									// dismiss listener, which fires after this handler, starts
									// nothing; the anonymity dialog takes over navigation.
									successDialogResponse = false;
									AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
									dialogBuilder.setTitle("Aviso");
									dialogBuilder.setMessage(getResources().getString(R.string.anonymous));
									dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
											SharedPreferences.Editor editor = data.edit();
											// Choosing anonymity stores the entity id and sets the
											// flag to 1. It then goes straight to
											// EndRequestActivity instead of RequestorActivity.
											editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
											editor.putInt("Request.anonymous", 1);
											
											// Remove dados colaboradores, pois serão anônimos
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
											from = END_REQUEST;
	
									    }
									});
									dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									    	SharedPreferences.Editor editor = data.edit();
									    	// Declining anonymity stores the same entity with the
									    	// flag at 0, keeps the Request.colab_* entries, and
									    	// routes to RequestorActivity.
									    	editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
									    	editor.putInt("Request.anonymous", 0);
									    	editor.commit();
									    	successDialogResponse = true;
									    	from = FORM;
							
									    }
									});
									dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
										// Caso tenha confirmado na outra tela de definição do anônimo
										@Override
										public void onDismiss(DialogInterface dialog) {
											// Closing this dialog with back or an outside tap
											// leaves the flag false, so the user stays on the
											// list.
											if (successDialogResponse) {
												if(from == END_REQUEST) {
													Intent intent = new Intent(EntitiesActivity.this, EndRequestActivity.class);
													startActivity(intent);
													overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
												} else  if(from == FORM) {
													Intent intent = new Intent(EntitiesActivity.this, RequestorActivity.class);
													startActivity(intent);
													overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
												}
											}
										}
									});
									dialogBuilder.show();
								} else {
									// Entities without the anonymous flag are stored with 0.
									// Setting the flag to true lets the outer dismiss listener
									// open RequestorActivity.
									SharedPreferences.Editor editor = data.edit();
									editor.putInt("Request.entity_id", ((EntityLayout) view).getEntityId());
									editor.putInt("Request.anonymous", 0);
									editor.commit();
									
									successDialogResponse = true;
								}
						    }
						});
						dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							// Caso tenha confirmado na tela de listagem
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (successDialogResponse) {
									Intent intent = new Intent(EntitiesActivity.this, RequestorActivity.class);
									startActivity(intent);
									overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
								}
							}
						});
						dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	// Declining keeps the flag false, so the dismiss listener starts
						    	// nothing.
						    	successDialogResponse = false;
						    }
						});
						dialogBuilder.show();
					}
				};
				try {
					// Each element must hold an "Entity" object with id, flag_anonymous,
					// description and name, and any missing key raises JSONException.
					// flag_anonymous counts as true only when it equals 1.
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonObject = json.getJSONObject(i).getJSONObject("Entity");
						EntityLayout item = (EntityLayout) inflater.inflate(R.layout.item_entities, null);
						item.setEntityId(jsonObject.getInt("id"));
						item.setAnonymous(jsonObject.getInt("flag_anonymous") == 1);
						item.setDescription(jsonObject.getString("description"));
						((TextView) item.findViewById(R.id.entity_name)).setText(jsonObject.getString("name"));
						item.setLayoutParams(layout);
						item.setOnClickListener(onClick);
						content.addView(item);
					}
					
					LinearLayout entitiesContent = (LinearLayout) findViewById(R.id.entities_content);
					// Removes whatever was shown before, so a repeated callback replaces the list
					// rather than appending to it.
					entitiesContent.removeAllViews();
					entitiesContent.addView(content);
				} catch (JSONException e) {
					onGenericError();
				}
			}

			@Override
			protected void onTimeoutError() {
				// runOnUiThread builds the dialog on the UI thread. Pressing OK finishes the
				// activity.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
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

			@Override
			protected void onGenericError() {
				// Uses the same UI-thread dialog-then-finish pattern as the timeout case. A
				// JSONException while building the list also ends up here.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog dialogBuilder = new AlertDialog.Builder(EntitiesActivity.this).create();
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
			
		}
		

		// The city id defaults to 0 when none is stored, giving a URL ending in
		// server/canRequest/0. RETURN_ARRAY pairs with the JSONArray overload overridden above.
		new EntitiesRequest(JSONGetService.RETURN_ARRAY)
			.execute(getResources().getString(R.string.domain) + "server/canRequest/" + Integer.toString(data.getInt("city_id", 0)));
	}
	
}
