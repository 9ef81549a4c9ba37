/*
 * Shows a paged news feed for the city saved in the "data" preferences, registers the device with
 * the server and handles push messages. Three request classes build the list: FeedLoadRequest
 * after onCreate, FeedRefreshRequest after the reload menu item and FeedIntentRefreshRequest after
 * a refresh_activity intent. Each of them receives this activity and updates its page and
 * endOfScroll fields and, through enableReload, its reload item. Push intents come from the launch
 * intent, from onNewIntent or from the receivers registered between onResume and onPause, and they
 * end in checkMessage or showPushDialog.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONGetService;
import com.Lanlatix.SIMapp.utils.JSONPostMultService;
import com.Lanlatix.SIMapp.utils.JSONPostService;
import com.Lanlatix.SIMapp.utils.ProtocolStatus;
import com.Lanlatix.SIMapp.views.RefreshScrollView;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.exception.PushWooshException;
import com.arellomobile.android.push.tags.SendPushTagsCallBack;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DefaultActivity, from which enableMainMenuButtons, NEWS_ACTIVITY and getSupportActionBar
 * are inherited.
 */
public class FeedActivity extends DefaultActivity {
    
    /**
     * Intent extra keys for NewDetailsActivity. The three detail request classes write the same
     * strings as literals, so a change here must be made there too.
     */
    public static final String NEWDETAIL_ENTITY = "com.lanlatix.simapp.NEWDETAIL_ENTITY";
    public static final String NEWDETAIL_TIME = "com.lanlatix.simapp.NEWDETAIL_TIME";
    public static final String NEWDETAIL_IMAGE = "com.lanlatix.simapp.NEWDETAIL_IMAGE";
    public static final String NEWDETAIL_TEXT = "com.lanlatix.simapp.NEWDETAIL_TEXT";

    
    	/**
    	 * Set by onCreateOptionsMenu and null until then, which enableReload checks.
    	 */
    	Menu menu;
    	/**
    	 * The "data" preferences, holding city_id, city_name, district_id, token and PUSH_TOKEN.
    	 * onCreate sets this field, and onNewIntent sets it again on a refresh.
    	 */
    	SharedPreferences data;
    	/**
    	 * Next page number for the scroll listener. The first load asks for page 0, and its reply
    	 * sets this to 1. Each appended page adds 1, so the requests go 0, 1, 2 and so on.
    	 */
    	int page = 0;
    	/**
    	 * True while a next-page request started by scrolling is pending, so repeated scroll
    	 * events near the bottom start only one request. The feed requests clear it when an
    	 * appended page arrives or fails.
    	 */
    	boolean endOfScroll = false;
    	/** Run when an appended page fails, so the next scroll to the bottom asks for it again. */
    	final Runnable retryPage = new Runnable() {
    		public void run() {
    			endOfScroll = false;
    		}
    	};
    	/**
    	 * Passed with APP_ID to the PushManager created in onCreate.
    	 */
    	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    	
    	/**
    	 * Receives the push library's registration broadcast and hands it to checkMessage, which
    	 * stores the token found in REGISTER_EVENT.
    	 */
    	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
			@Override
			public void onRegisterActionReceive(Context context, Intent intent) {
				checkMessage(intent);
			}
		};

	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.feed, menu);
			// The feed requests and their error runnables re-enable the reload item through this
			// field, in enableReload.
			this.menu = menu;
			return super.onCreateOptionsMenu(menu);
		}

	/**
	 * Re-enables the reload item. A reply that comes before the menu is made leaves it alone, as
	 * it starts enabled.
	 */
	void enableReload() {
		if (menu != null)
			menu.findItem(R.id.reload_feed).setEnabled(true);
	}

	/**
	 * The reload item replaces the feed with the item_feed_refresh view and requests page 0 again
	 * with FeedRefreshRequest. It then installs a scroll listener that loads further pages with
	 * that same class. Other items go to the superclass.
	 */
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch(item.getItemId()) {
				case R.id.reload_feed:
					// Local copy for the listener below. It shadows the field and reads the same
					// "data" file.
					final SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
					final LinearLayout lvloadingView = (LinearLayout) getLayoutInflater().inflate(R.layout.item_feed_refresh, null);
					RefreshScrollView refreshScrollView = (RefreshScrollView) findViewById(R.id.scrollContent);
					// Back to the top first, so the short placeholder leaves no scroll position to
					// clamp, which would fire the new listener for a stale page.
					refreshScrollView.scrollTo(0, 0);
					refreshScrollView.removeAllViews();
					// This view stays the only child until a reply replaces it. After a failed
					// load it stays, and the reload item is enabled again.
					refreshScrollView.addView(lvloadingView);
					new FeedRefreshRequest(this, JSONGetService.RETURN_ARRAY, false).execute(
							new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0))+"/0"});
					refreshScrollView = (RefreshScrollView) findViewById(R.id.scrollContent);
					
					// Replaces the listener from onCreate, so later pages use FeedRefreshRequest.
					// Example: a child bottom of 2000, a view height of 800 and a scrollY of 1185
					// give diff 15. That is at most 20, so page number page is fetched unless a
					// request is already pending.
					refreshScrollView.setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
						@Override
						public void onScrollChanged(RefreshScrollView scrollView, int x, int y, int oldx, int oldy) {
							// The scroll view's last child is the feed list or the loading view,
							// and its bottom marks the end of the content.
							View lv = scrollView.getChildAt(scrollView.getChildCount() - 1);
							int diff = (lv.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));
							if (diff<=20) {
								if (!endOfScroll) {
									endOfScroll = true;
									new FeedRefreshRequest(FeedActivity.this, JSONGetService.RETURN_ARRAY, true).execute(
											new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0))+"/"+Integer.toString(page)});
								}
							}
						}
					});
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
			// True reports the reload item as handled.
			return true;
		}

	/**
	 * Sets the title and menu buttons, starts the push manager, handles any push data on the
	 * launch intent and loads page 0. It then installs the paging listener, posts the device data
	 * to server/addDevice and sends the city and district tags.
	 */
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			class RegisterDevice2Service extends JSONPostMultService {
				public RegisterDevice2Service(MultipartEntity postData) {
					super(postData);
				}
				@Override
				protected void onGetJSONData(JSONObject json) {}
				@Override
				protected void onTimeoutError() {}
				@Override
				protected void onGenericError() {}
			}
			super.onCreate(savedInstanceState);
			data = getSharedPreferences("data", Context.MODE_PRIVATE);
			
			setContentView(R.layout.activity_feed);
			// The device's Settings.Secure.ANDROID_ID, sent as the uuid field here and in
			// checkMessage.
			final String ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			
			// The feed string followed by the city name in parentheses. The name is empty when
			// city_name is missing.
			setTitle(this.getResources().getString(R.string.feed) +  " (" + data.getString("city_name", "") + ")");
			enableMainMenuButtons(NEWS_ACTIVITY);
			// onResume registers the receivers and onPause unregisters them.
			
			// Create and start push manager
			pushManager = new PushManager(this, APP_ID, SENDER_ID);
			pushManager.onStartup(this);

			// Handle push data delivered with the launching intent
			checkMessage(getIntent());
			
			// The first page is page 0. Its reply sets page to 1 and replaces the scroll content.
			new FeedLoadRequest(this, JSONGetService.RETURN_ARRAY, false).execute(
							new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/0"});
			RefreshScrollView refreshScrollView = (RefreshScrollView) findViewById(R.id.scrollContent);
			
			// Paging listener for the feed loaded here. It uses the same rule as the reload
			// listener: fetch when the content bottom is within 20 pixels of the viewport bottom,
			// here with FeedLoadRequest.
			refreshScrollView.setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
				@Override
				public void onScrollChanged(RefreshScrollView scrollView, int x, int y, int oldx, int oldy) {
					View lv = scrollView.getChildAt(scrollView.getChildCount() - 1);
					int diff = (lv.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));

					if (diff<=20) {
						if (!endOfScroll) {
							// Set before the request starts, so scroll events during the request
							// start no second one. The request clears it on success, or through
							// retryPage on failure.
							endOfScroll = true;
							new FeedLoadRequest(FeedActivity.this, JSONGetService.RETURN_ARRAY, true).execute(
									new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0))+"/"+Integer.toString(page)});
						}
					}
				}
			});

			// Device registration fields in the data[Model][field] form. city_id and district_id
			// fall back to 0, and token and PUSH_TOKEN fall back to empty strings. checkMessage
			// posts the same list again once a new push token is stored.
			ArrayList<NameValuePair> dataParams = new ArrayList<NameValuePair>(8);
			dataParams.add(new BasicNameValuePair("data[Account][token]",
				data.getString("token", "")));
			dataParams.add(new BasicNameValuePair("data[Device][city_id]",
				Integer.toString(data.getInt("city_id", 0))));
			dataParams.add(new BasicNameValuePair("data[Device][district_id]",
				Integer.toString(data.getInt("district_id", 0))));
			dataParams.add(new BasicNameValuePair("data[Device][app_version]",
				"1.31N"));
			dataParams.add(new BasicNameValuePair("data[Device][push_token]",
				data.getString("PUSH_TOKEN", "")));
			dataParams.add(new BasicNameValuePair("data[Device][name]", android.os.Build.DEVICE));
			dataParams.add(new BasicNameValuePair("data[Device][uuid]", ANDROID_ID));
			dataParams.add(new BasicNameValuePair("data[Device][platform]", "Android"));
			dataParams.add(new BasicNameValuePair("data[Device][version]", android.os.Build.VERSION.RELEASE));

			// Replies and errors are ignored, and nothing here waits for the post.
			new JSONPostService(dataParams) {							
				@Override
				protected void onGetJSONData(JSONObject json) {}									
				@Override
				protected void onTimeoutError() {}								
				@Override
				protected void onGenericError() {}									
			}.execute(new String[] { 
				getResources().getString(R.string.domain) + "server/addDevice" });

			// Send tags
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("city_id", data.getInt("city_id", 0));
			tags.put("district_id", data.getInt("district_id", 0));
			pushManager.sendTagsFromUI(this, tags, new SendPushTagsCallBack() {
				@Override
				public void taskStarted() {}
				@Override
				public void onSentTagsSuccess(Map<String, String> stringStringMap) {

				}
				@Override
				public void onSentTagsError(PushWooshException e) {

				}
			});
		}
	
	
	/**
	 * PUSH_RECEIVE_EVENT shows the push dialog. REGISTER_EVENT stores the new push token and posts
	 * the device data again with it. A null intent does nothing. Afterwards resetIntentValues
	 * removes one handled extra from the activity's current intent, so that intent does not repeat
	 * the event when it is checked again.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showPushDialog(intent);
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
				editor.putString("PUSH_TOKEN", intent.getStringExtra("REGISTER_EVENT"));
				// commit writes synchronously, so the PUSH_TOKEN read below through data already
				// sees the new token.
				editor.commit();
				final String ANDROID_ID = android.provider.Settings.Secure.getString(
					getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// The same nine fields as in onCreate, now carrying the stored token.
				ArrayList<NameValuePair> dataParams = new ArrayList<NameValuePair>(8);
				dataParams.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));
				dataParams.add(new BasicNameValuePair("data[Device][city_id]", Integer.toString(data.getInt("city_id", 0))));
				dataParams.add(new BasicNameValuePair("data[Device][district_id]", Integer.toString(data.getInt("district_id", 0))));
				dataParams.add(new BasicNameValuePair("data[Device][app_version]", "1.31N"));
				dataParams.add(new BasicNameValuePair("data[Device][push_token]", data.getString("PUSH_TOKEN", "")));
				dataParams.add(new BasicNameValuePair("data[Device][name]", android.os.Build.DEVICE));
				dataParams.add(new BasicNameValuePair("data[Device][uuid]", ANDROID_ID));
				dataParams.add(new BasicNameValuePair("data[Device][platform]", "Android"));
				dataParams.add(new BasicNameValuePair("data[Device][version]", android.os.Build.VERSION.RELEASE));

				new JSONPostService(dataParams) {									
					@Override
					protected void onGetJSONData(JSONObject json) {}									
					@Override
					protected void onTimeoutError() {}								
					@Override
					protected void onGenericError() {}									
				}.execute(new String[] {getResources().getString(R.string.domain) + "server/addDevice" });
			}
			resetIntentValues();
		}
	}
	
	/**
	 * Removes from getIntent() only the first of five push extras found, in the order listed, then
	 * sets the intent back. Example: an intent with both REGISTER_EVENT and UNREGISTER_EVENT loses
	 * only REGISTER_EVENT.
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		setIntent(mainAppIntent);
	}
	
	/**
	 * A refresh_activity extra reloads the preferences, the title and the feed, starting from page
	 * 0 with FeedIntentRefreshRequest. The intent is then made current, so that checkMessage's
	 * reset acts on it. Last, it is replaced by an empty Intent, so a later getIntent() carries
	 * none of the handled extras.
	 */
	@Override
	    protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			if (intent.hasExtra("refresh_activity")) {
				// Reloads the field so the title and the tags sent after each page use the
				// possibly changed city.
				data = getSharedPreferences("data", Context.MODE_PRIVATE);
				getSupportActionBar().setTitle(this.getResources().getString(R.string.feed) +  " (" + data.getString("city_name", "") + ")");
				final SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
				final LinearLayout lvloadingView = (LinearLayout) getLayoutInflater().inflate(R.layout.item_feed_refresh, null);
				RefreshScrollView refreshScrollView = (RefreshScrollView) findViewById(R.id.scrollContent);
				// Back to the top first, as on reload.
				refreshScrollView.scrollTo(0, 0);
				refreshScrollView.removeAllViews();
				refreshScrollView.addView(lvloadingView);
				new FeedIntentRefreshRequest(this, JSONGetService.RETURN_ARRAY, false).execute(
						new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0))+"/0"});
				refreshScrollView = (RefreshScrollView) findViewById(R.id.scrollContent);
				
				// Paging listener for the feed refreshed by the intent. It uses the same 20-pixel
				// rule and fetches with FeedIntentRefreshRequest.
				refreshScrollView.setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
					@Override
					public void onScrollChanged(RefreshScrollView scrollView, int x, int y, int oldx, int oldy) {
						View lv = scrollView.getChildAt(scrollView.getChildCount() - 1);
						int diff = (lv.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));
						if (diff<=20) {
							if (!endOfScroll) {
								endOfScroll = true;
								new FeedIntentRefreshRequest(FeedActivity.this, JSONGetService.RETURN_ARRAY, true).execute(
										new String[] {getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0))+"/"+Integer.toString(page)});
							}
						}
					}
				});
			}
			setIntent(intent);
	        checkMessage(intent);
	        setIntent(new Intent());
	    }
	
	/**
	 * Shows the dialog for a push intent. The "title" extra is the message and "u" holds JSON
	 * whose "type" picks the action: 1 opens news "newID", 2 protocol "protocol", 3 research
	 * "research_id". The Yes button keeps the pushType and pushResource of its own message.
	 */
	public void showPushDialog(Intent intent) {
		String title = intent.getExtras().getString("title");
		// A message without "u" is read as one without a type.
		String jsonData = intent.getExtras().getString("u", "{}");
		// create() returns the dialog itself, and its buttons are set on it before show.
		final AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
		
		dialogBuilder.setTitle("Aviso");
		pushType = 0;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			// getInt throws JSONException when "type" is missing, as with the "{}" default, and
			// control then reaches the catch.
			pushType = jsonObj.getInt("type");
			switch (jsonObj.getInt("type")) {
			case 1:
				pushType = 1;
				pushResource = jsonObj.getString("newID");
				// The question is appended to the message text after a space.
				title += " Deseja visualizá-la agora?";
				break;
			case 2:
				pushType = 2;
				pushResource = jsonObj.getString("protocol");
				title += " Deseja visualizá-la agora?";
				break;
			case 3:
				pushType = 3;
				pushResource = jsonObj.getString("research_id");
				title += " Deseja colaborar agora?";
				break;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Missing or malformed data offers only OK, whatever an earlier message held.
			pushType = 0;
		}

		dialogBuilder.setMessage(title);
		if (pushType!=0) {
			// Kept per dialog, so Yes opens this message's item even after a newer message came.
			final int type = pushType;
			final String resource = pushResource;
			dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each case fetches the item named by resource and opens its screen. Timeouts
					// and other failures show alerts on the UI thread.
					switch (type) {
					case 1:
						// Fetches server/newsDetails/<id> and opens NewDetailsActivity; a JSON
						// error shows the generic error.
						new JSONGetService() {
							@Override
							public void onGetJSONData(JSONObject json) {
								try {
									Intent intent = new Intent(FeedActivity.this, NewDetailsActivity.class);
									intent.putExtra(FeedActivity.NEWDETAIL_IMAGE, json.getJSONObject("News").getString("image"));
									intent.putExtra(FeedActivity.NEWDETAIL_ENTITY, json.getJSONObject("Entity").getString("name"));
									intent.putExtra(FeedActivity.NEWDETAIL_TIME, json.getJSONObject("News").getString("date"));
									intent.putExtra(FeedActivity.NEWDETAIL_TEXT, json.getJSONObject("News").getString("text"));
									startActivity(intent);
									overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
								} catch (JSONException e) { onGenericError(); }									
							}
							@Override
							protected void onTimeoutError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
									}
								});										
							}									
							@Override
							protected void onGenericError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
									}
								});
							}									
						}.execute(new String[] { 
								getResources().getString(R.string.domain) + "server/newsDetails/" + resource });
						break;
					case 2:
						// Protocol details are posted with only the account token, and the
						// protocol number goes in the URL.
						ArrayList<NameValuePair> dataParams = new ArrayList<NameValuePair>(1);
						dataParams.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));
						class ProtocolDetailsRequest extends JSONPostService {
							public ProtocolDetailsRequest(ArrayList<NameValuePair> dataParams) {
								super(dataParams);
							}
							@Override
							protected void onGetJSONData(JSONObject json) {
								try {
									// Request holds the protocol and RequestStatus its history. An
									// id of 0 or less is shown as the protocol_not_find alert
									// instead of opening ProtocolActivity.
									JSONObject r = json.getJSONObject("Request");
									JSONArray s = json.getJSONArray("RequestStatus");
									if (r.getInt("id")>0) {
										Intent intent = new Intent(FeedActivity.this, ProtocolActivity.class);
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_ID", r.getInt("id"));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_DATE", r.getString("date"));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_PHOTO", r.getString("photo"));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_REASON", json.getJSONObject("Reason").getString("name").toUpperCase());
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_DESCRIPTION", r.getString("description"));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_ADDRESS", r.getString("address"));
										// The server sends the text "null" for missing requester
										// fields, and these become empty strings.
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_NAME", (r.getString("requestor_name").equals("null") ? "" : r.getString("requestor_name")));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_CPF", (r.getString("requestor_cpf").equals("null") ? "" : r.getString("requestor_cpf")));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_RG", (r.getString("requestor_rg").equals("null") ? "" : r.getString("requestor_rg")));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_ADDRESS", (r.getString("requestor_address").equals("null") ? "" : r.getString("requestor_address")));
										// Phones are built as "(ddd) number". Example: ddd "null"
										// and number "1234" give "() 1234".
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_PHONE1", "(" + (r.getString("requestor_ddd").equals("null") ? "" : r.getString("requestor_ddd")) + ") " + (r.getString("requestor_telephone").equals("null") ? "" : r.getString("requestor_telephone")));
										intent.putExtra("com.lanlatix.simapp.PROTOCOL_COLAB_PHONE2", "(" + (r.getString("requestor_ddd2").equals("null") ? "" : r.getString("requestor_ddd2")) + ") " + (r.getString("requestor_cellphone").equals("null") ? "" : r.getString("requestor_cellphone")));
										// Each status entry becomes a ProtocolStatus from its id,
										// status, message and date, kept in server order and
										// passed as a parcelable list.
										ArrayList<ProtocolStatus> rs = new ArrayList<ProtocolStatus>();
										for (int i=0; i<s.length(); i++) {
											JSONObject status = s.getJSONObject(i);
											rs.add(new ProtocolStatus(status.getInt("id"), status.getInt("status"), status.getString("message"), status.getString("date")));
										}
										intent.putParcelableArrayListExtra("com.lanlatix.simapp.PROTOCOL_STATUS", rs);
										startActivity(intent);
										overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
									}
									else { Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.protocol_not_find)); }
								} catch (JSONException e) { onGenericError(); }										
							}										
							@Override
							protected void onTimeoutError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
									}
								});
							}
							@Override
							protected void onGenericError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
									}
								});
							}
						}
						new ProtocolDetailsRequest(dataParams).execute(new String[] { 
								getResources().getString(R.string.domain) + "server/protocolDetails/" +  resource });
						break;
					case 3:
						// Research details are posted with the account token, and the research id
						// goes in the URL.
						ArrayList<NameValuePair> tokenParams = new ArrayList<NameValuePair>(1);
						tokenParams.add(new BasicNameValuePair("data[Account][token]", data.getString("token", "")));
						class ResearchRequest extends JSONPostService {
							public ResearchRequest(ArrayList<NameValuePair> tokenParams) {
								super(tokenParams);
							}
							@Override
							public void onGetJSONData(JSONObject json) {
								try {
									Intent intent = new Intent(FeedActivity.this, ResearchActivity.class);
									JSONObject research = json.getJSONObject("Research");
									// The id and the five response texts are all read as strings.
									// If any field is missing, the generic error is shown and
									// nothing opens.
									intent.putExtra("com.lanlatix.simapp.RESEARCH_ID", research.getString("id"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_TITLE", research.getString("title"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_QUESTION", research.getString("question"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE1", research.getString("response_1"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE2", research.getString("response_2"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE3", research.getString("response_3"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE4", research.getString("response_4"));
									intent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE5", research.getString("response_5"));
									// Started for a result with request code 0.
									startActivityForResult(intent, 0);
									overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
								} catch (JSONException e) { onGenericError(); }										
							}										
							@Override
							protected void onTimeoutError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
									}
								});										
							}										
							@Override
							protected void onGenericError() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {										
										Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
									}
								});										
							}									
						}
						new ResearchRequest(tokenParams)
								.execute(new String[] { getResources().getString(R.string.domain) + "server/research/" + resource });	
						break;
					}
				}
			});
			// The No button only closes the dialog.
			dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});	
		}
		else {
			// Without a type, a single OK button only closes the dialog.
			dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
		}


		dialogBuilder.show();
	}

	/**
	 * Created in onCreate, where it is started and used to send tags.
	 */
	PushManager pushManager;
	/**
	 * Passed with SENDER_ID to the PushManager.
	 */
	public static final String APP_ID = "YOUR_PUSHWOOSH_APP_ID";

	/**
	 * News id, protocol or research id read from the last push JSON, according to pushType. Each
	 * dialog copies it into its own Yes handler.
	 */
	private String pushResource;
	/**
	 * 0 when the push JSON gives no type; showPushDialog then offers only OK.
	 */
	private int pushType = 0;

	/**
	 * Shows the push dialog for each message broadcast that arrives while it is registered, that
	 * is between onResume and onPause.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			showPushDialog(intent);
		}
	};

	/**
	 * Both action strings are prefixed with the package name. The second receiver gets the
	 * registration result that checkMessage handles.
	 */
	public void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		registerReceiver(mReceiver, intentFilter);
		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Each call is wrapped on its own, so one failing does not skip the other and onPause still
	 * completes.
	 */
	public void unregisterReceivers() {
		//Unregister receivers on pause
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Pairs with onPause, so push broadcasts reach this activity only while it is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
	}
	
	/**
	 * Asks before leaving. Only Yes runs the normal back behaviour, followed by a fade transition;
	 * No just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		final AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
		dialogBuilder.setTitle("Aviso");
		dialogBuilder.setMessage("Deseja realmente sair?");
		dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FeedActivity.super.onBackPressed();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.not), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});				
		dialogBuilder.show();
	}
}
