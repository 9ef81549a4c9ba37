/*
 * Shows a news feed for the city stored in the "data" preferences, fetched from the server as JSON
 * pages, and answers push notifications that offer to open a news item, a protocol or a research.
 * onCreate requests page 0, and a scroll listener requests each following page when the view nears
 * its bottom; the page and endOfScroll fields are shared between that listener and the request
 * classes that append rows. The reload menu item and a "refresh_activity" intent first show a
 * placeholder and then repeat the same page 0 load. Push receivers are registered in onResume and
 * removed in onPause, while the launch intent and any new intent go through checkMessage, which
 * either shows the push dialog or stores the push token. onCreate also posts the device details to
 * the server and sends city and district tags to the push service.
 */
package com.lanlatix.simapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.exception.PushWooshException;
import com.arellomobile.android.push.tags.SendPushTagsCallBack;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.DownloadImage;
import com.lanlatix.simapp.utils.JSONGetService;
import com.lanlatix.simapp.utils.JSONPostService;
import com.lanlatix.simapp.utils.ProtocolStatus;
import com.lanlatix.simapp.views.NewLayout;
import com.lanlatix.simapp.views.RefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends DefaultActivity {

	/**
	 * Extra keys read by NewDetailsActivity; each of the three news-details handlers fills all
	 * four from the News and Entity objects of a server/newsDetails response.
	 */
	final static public String NEWDETAIL_IMAGE = "com.lanlatix.simapp.NEWDETAIL_IMAGE";
	final static public String NEWDETAIL_ENTITY = "com.lanlatix.simapp.NEWDETAIL_ENTITY";
	final static public String NEWDETAIL_TIME = "com.lanlatix.simapp.NEWDETAIL_TIME";
	final static public String NEWDETAIL_TEXT = "com.lanlatix.simapp.NEWDETAIL_TEXT";
	
	/**
	 * Number of the next page a scroll request asks for. A full load fetches page 0 and then sets
	 * this to 1, and each appended page adds 1, so after the full load and two appended pages the
	 * next request is for page 3.
	 */
	int page = 0;
	/**
	 * Set true just before a scroll-triggered request and back to false only after a page is
	 * appended, so scrolling near the bottom while that request is pending starts no second
	 * request. A failed appended page sets it back to false as well.
	 */
	boolean endOfScroll = false;
	/** Run when an appended page fails, so the next scroll to the bottom asks for it again. */
	final Runnable retryPage = new Runnable() {
		public void run() {
			endOfScroll = false;
		}
	};
	/**
	 * Set when the options menu is inflated; the feed handlers use it to enable the reload item
	 * when a full load ends, whether it succeeds or fails.
	 */
	Menu menu;
	/**
	 * The "data" preferences, read for city_id, district_id, city_name and PUSH_TOKEN; onNewIntent
	 * reassigns it before retitling the screen.
	 */
	private SharedPreferences data;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed, menu);
		this.menu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Receives the push library's registration broadcast while registered in onResume;
	 * checkMessage stores the token it carries under PUSH_TOKEN.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};
	
	/**
	 * Set by the most recent parse in showPushDialog: 1 for a news item, 2 for a protocol, 3 for a
	 * research, and 0 when parsing failed and only OK is offered. pushResource holds the id read
	 * for that type.
	 */
	private int pushType = 0;
	private String pushResource;
	
	/**
	 * Builds a dialog from a push intent's "title" and its "u" extra, a JSON object whose "type"
	 * chooses the action. A missing "u" becomes "{}", so getInt("type") throws and the dialog
	 * offers OK only; with {"type":2,"protocol":"15"} it offers Sim and, on Sim, loads protocol
	 * 15.
	 */
	public void showPushDialog(Intent intent) {
		String message = intent.getExtras().getString("title");
		String data = intent.getExtras().getString("u", "{}");
		// Device id appended to the protocol and research request paths; final so the click
		// listener below can capture it.
		final String ANDROID_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
		dialogBuilder.setTitle("Aviso");
		
		JSONObject jsonData;
		try {
			jsonData = new JSONObject(data);
			pushType = jsonData.getInt("type");
			
			// Each known type reads its own id key and appends a question to the title; a missing
			// key throws, and the catch below sets the type back to 0.
			switch(jsonData.getInt("type")) {
				case 1:
					pushType = 1;
					pushResource = jsonData.getString("newID");
					message += " Deseja visualiz\u00e1-la agora?";
					break;
				case 2:
					pushType = 2;
					pushResource = jsonData.getString("protocol");
					message += " Deseja visualiz\u00e1-la agora?";
					break;
				case 3:
					pushType = 3;
					pushResource = jsonData.getString("research_id");
					message += " Deseja colaborar agora?";
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Missing or malformed data offers only OK, whatever an earlier message held.
			pushType = 0;
		}
		
		dialogBuilder.setMessage(message);
		
		if(pushType != 0) {
			// Kept per dialog, so Yes opens this message's item even after a newer message came.
			final int type = pushType;
			final String resource = pushResource;
			// Sim starts one request per type; each request class opens its screen on a good
			// response and posts an alert on timeout or error.
			dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	switch(type) {
			    		case 1: 
			    			
			    			// Loads one news item and opens NewDetailsActivity. A missing key in
			    			// the response goes to onGenericError and no screen opens. The details
			    			// screen gets News.date, while the feed list shows News.time_diff.
			    			class DetailsRequest extends JSONGetService {
		    		    		public void onGetJSONData(JSONObject json) {
		    		    			
		    		    			try {
		    		    				Intent showDetailsIntent = new Intent(FeedActivity.this, NewDetailsActivity.class);
		    		    				showDetailsIntent.putExtra(NEWDETAIL_IMAGE, json.getJSONObject("News").getString("image"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_ENTITY, json.getJSONObject("Entity").getString("name"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_TIME, json.getJSONObject("News").getString("date"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_TEXT, json.getJSONObject("News").getString("text"));
		    		    				
		    		    				startActivity(showDetailsIntent);
		    		    				overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
		    		    				
		    		    			} catch (JSONException e) { onGenericError(); }
		    		    			
		    		    		}
		    		    		
		    		    		// Alerts go through runOnUiThread so they are shown on the UI
		    		    		// thread whichever thread runs this handler.
		    		    		protected void onTimeoutError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    		
		    		    		protected void onGenericError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    		
		    		    	}
			    			// For resource "42" this fetches <domain>server/newsDetails/42, with
			    			// the domain taken from R.string.domain.
			    			new DetailsRequest().execute(new String[]{ getResources().getString(R.string.domain) + "server/newsDetails/" + resource});
			    			
			        		break;
			        		
			    		case 2:
			    			
			    			// Reads the Request object and its RequestStatus array; both must be
			    			// present or the generic alert is shown instead of a screen.
			    			class ProtocolDetailsRequest extends JSONGetService {
		    		    		protected void onGetJSONData(JSONObject json) {
		    		    			try {
		    		    				JSONObject protocolData = json.getJSONObject("Request");
		    		    				JSONArray protocolStatus = json.getJSONArray("RequestStatus");
		    		    				
		    		    				// An id of 0 or less counts as not found and shows
		    		    				// protocol_not_find instead of opening ProtocolActivity.
		    		    				if(protocolData.getInt("id") > 0) {
		    		    					Intent showDetailsIntent = new Intent(FeedActivity.this, ProtocolActivity.class);
		    		    					showDetailsIntent.putExtra("com.lanlatix.simapp.PROTOCOL_ID", protocolData.getInt("id"));
		    		    					showDetailsIntent.putExtra("com.lanlatix.simapp.PROTOCOL_DATE", protocolData.getString("date"));
		    		    					showDetailsIntent.putExtra("com.lanlatix.simapp.PROTOCOL_PHOTO", protocolData.getString("photo"));
		    		    					showDetailsIntent.putExtra("com.lanlatix.simapp.PROTOCOL_DESCRIPTION", protocolData.getString("description"));
		    		    					showDetailsIntent.putExtra("com.lanlatix.simapp.PROTOCOL_ADDRESS", protocolData.getString("address"));

		    		    					// Each status entry needs id, status, message and
		    		    					// date; the list is passed as a parcelable list extra,
		    		    					// so ProtocolStatus has to be Parcelable.
		    		    					ArrayList<ProtocolStatus> allStatus = new ArrayList<ProtocolStatus>(); 
		    		    					for(int p = 0; p < protocolStatus.length(); p++) {
		    		    						JSONObject tempStatus = protocolStatus.getJSONObject(p);
		    		    						allStatus.add(new ProtocolStatus(tempStatus.getInt("id"), tempStatus.getInt("status"), tempStatus.getString("message"), tempStatus.getString("date")));
		    		    					}
		    		    					showDetailsIntent.putParcelableArrayListExtra("com.lanlatix.simapp.PROTOCOL_STATUS", allStatus);
		    		    					
		    		    					startActivity(showDetailsIntent);
		    		    					overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
		    		    				} else {
		    		    					Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.protocol_not_find));
		    		    				}
		    		    				
		    		    			} catch (JSONException e) { onGenericError(); }
		    		    			
		    		    		}
		    		    		
		    		    		protected void onTimeoutError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    		
		    		    		protected void onGenericError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    	}
			    			// Path is server/protocolDetails/<protocol>/<device id>, so protocol
			    			// 15 on device abc gives <domain>server/protocolDetails/15/abc.
			    			new ProtocolDetailsRequest().execute(new String[]{ getResources().getString(R.string.domain) + "server/protocolDetails/" + resource + "/" + ANDROID_ID});			    			
			        		break;
			        		
			    		case 3:
			    			
			    			// Opens ResearchActivity with the research id, title, question and the
			    			// five responses, all read as strings; a missing response key ends in
			    			// the generic alert.
			    			class ResearchRequest extends JSONGetService {
		    		    		public void onGetJSONData(JSONObject json) {
		    		    			try {
		    		    				Intent showResearchIntent = new Intent(FeedActivity.this, ResearchActivity.class);
		    		    				
		    		    				JSONObject research = json.getJSONObject("Research");
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_ID", research.getString("id"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_TITLE", research.getString("title"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_QUESTION", research.getString("question"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE1", research.getString("response_1"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE2", research.getString("response_2"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE3", research.getString("response_3"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE4", research.getString("response_4"));
		    		    				showResearchIntent.putExtra("com.lanlatix.simapp.RESEARCH_RESPONSE5", research.getString("response_5"));
		    		    				
		    		    				// Started for a result with request code 0, unlike the
		    		    				// other screens opened from this class.
		    		    				startActivityForResult(showResearchIntent, 0);
		    		    				overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
		    		    				
		    		    			} catch (JSONException e) { onGenericError(); }
		    		    			
		    		    		}
		    		    		
		    		    		protected void onTimeoutError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    		
		    		    		protected void onGenericError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    	}
			    			// Path is server/research/<research_id>/<device id>.
			    			new ResearchRequest().execute(new String[]{ getResources().getString(R.string.domain) + "server/research/" + resource + "/" + ANDROID_ID});
			    			
			        		break;
		        	}
		        }
	        });
			// The negative button only closes the dialog.
			dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.not), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {}
	        });
		} else {
			// A message that could not be parsed gets a single OK that just closes the dialog.
			dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {}
	        });
		}

		dialogBuilder.show();
	}
	
    /**
     * While registered, an incoming push message opens the dialog directly instead of going
     * through checkMessage.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
        	showPushDialog(intent);
        }
    };
    
    /**
     * Both actions are built from the package name, so the filters match only actions prefixed
     * with this app's package.
     */
    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

        registerReceiver(mReceiver, intentFilter);

        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }

    /**
     * Each unregister has its own try, so a failure on the first, such as a receiver that was
     * never registered, still lets the second run; the exceptions are dropped.
     */
    public void unregisterReceivers() {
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
     * Paired with onPause, so mReceiver shows push dialogs only while the activity is between
     * onResume and onPause.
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
	 * Only reload_feed is handled here, and it returns true; any other item goes to
	 * DefaultActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
			case R.id.reload_feed:
				
				// Follows the same steps as FeedRequest in onCreate. The constructor passes 2 to
				// JSONGetService, and appendData chooses between replacing the list with page 0
				// and extending it with a later page.
				class FeedRefreshRequest extends JSONGetService {
					final FeedActivity activity;
					private boolean appendData;
					
					public FeedRefreshRequest(FeedActivity activity, int returnType, boolean appendData) {
						super(returnType);
						this.activity = activity;
						this.appendData = appendData;
					}
					
					// In append mode the scroll view's first child must already be the list from a
					// full load. Otherwise a fresh vertical list is built, and it is attached only
					// after every item has been added.
					protected void onGetJSONData(JSONArray json) {
	    				final RefreshScrollView scrollView = (RefreshScrollView) activity.findViewById(R.id.scrollContent);
	    				
	    				LinearLayout vertical;
	    				
	    				if(appendData) {
	    					vertical = (LinearLayout) scrollView.getChildAt(0);
	    				} else {
	    					vertical = new LinearLayout(activity);
	    					vertical.setOrientation(LinearLayout.VERTICAL);
	    				}

	    				LayoutInflater inflater = activity.getLayoutInflater();
	    				NewLayout item;
	    				
	    				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
	    					LinearLayout.LayoutParams.MATCH_PARENT,
	    					LinearLayout.LayoutParams.WRAP_CONTENT
	    				);
	    				
	    				// Margins are in pixels: 15 left and right, 5 above and below each item.
	    				layout.setMargins(15, 5, 15, 5);
	    				
	    				// One listener serves every item of this page; it reads the news id from
	    				// the clicked NewLayout and fetches that item's details.
	    				View.OnClickListener onClick = new View.OnClickListener() {
	    					
	    					public void onClick(View v) {
	    						
	    						class DetailsRequest extends JSONGetService {
	    		    		    		public void onGetJSONData(JSONObject json) {
	    		    		    			
	    		    		    			try {
	    		    		    				Intent showDetailsIntent = new Intent(FeedActivity.this, NewDetailsActivity.class);
	    		    		    				showDetailsIntent.putExtra(NEWDETAIL_IMAGE, json.getJSONObject("News").getString("image"));
	    		    		    				showDetailsIntent.putExtra(NEWDETAIL_ENTITY, json.getJSONObject("Entity").getString("name"));
	    		    		    				showDetailsIntent.putExtra(NEWDETAIL_TIME, json.getJSONObject("News").getString("date"));
	    		    		    				showDetailsIntent.putExtra(NEWDETAIL_TEXT, json.getJSONObject("News").getString("text"));
	    		    		    				
	    		    		    				startActivity(showDetailsIntent);
	    		    		    				overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
	    		    		    				
	    		    		    			} catch (JSONException e) { onGenericError(); }
	    		    		    			
	    		    		    		}
	    		    		    		
	    		    		    		protected void onTimeoutError() {
	    		    		    			runOnUiThread(new Runnable() {
	    		    		    			    public void run() {
	    		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
	    		    		    			    }
	    		    		    			});
	    		    		    		}
	    		    		    		
	    		    		    		protected void onGenericError() {
	    		    		    			runOnUiThread(new Runnable() {
	    		    		    			    public void run() {
	    		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
	    		    		    			    }
	    		    		    			});
	    		    		    		}
	    		    		    	}
	    						new DetailsRequest().execute(new String[]{ activity.getResources().getString(R.string.domain) + "server/newsDetails/" + Integer.toString(((NewLayout)v).getNewId())});
	    						
	    					}
	    					
	    				};
	    				
	    				try {
	    					//Loop the array
	    					JSONObject currentObject;
	    					JSONObject entity;
		    				for(int i = 0; i < json.length(); i++) {
		    					
		    					// Every element needs News and Entity objects. A missing key jumps
		    					// to onGenericError, and in a full load the list built so far is
		    					// never attached, so the refresh placeholder stays on screen.
		    					currentObject = json.getJSONObject(i).getJSONObject("News");
		    					entity = json.getJSONObject(i).getJSONObject("Entity");
		    					
		    					
		    					// An empty image string picks the text-only layout; otherwise
		    					// DownloadImage loads the picture URL into the item's image view.
		    					if (currentObject.getString("image").length() > 0) {
		    						item = (NewLayout) inflater.inflate(R.layout.item_feed_with_image, null);
		    						new DownloadImage((ImageView)item.findViewById(R.id.image)).execute(new String[]{ currentObject.getString("picture") });
								} else {
									item = (NewLayout) inflater.inflate(R.layout.item_feed, null);
								}
		    					
		    					// The id is stored on the view so the shared click listener can
		    					// build the details URL from it.
		    					item.setNewId(currentObject.getInt("id"));
		    					item.setLayoutParams(layout);
		    					
		    					item.setOnClickListener(onClick);
		    					
		    					((TextView) item.findViewById(R.id.entity)).setText(entity.getString("name"));
		    					((TextView) item.findViewById(R.id.time)).setText(currentObject.getString("time_diff"));
		    					((TextView) item.findViewById(R.id.content)).setText(Html.fromHtml(currentObject.getString("text").toString()));
		    					
		    					vertical.addView(item);
		    				}
		    				
		    				//Loading item at the end of the list
		    				if(json.length() > 0) {
		    					// A non-empty page ends with a loading row, which the next
		    					// appended page removes.
		    					vertical.addView(activity.getLayoutInflater().inflate(R.layout.item_feed_loading, null));
		    				} else {
		    					// An empty page removes the scroll listener, so no further page is
		    					// requested until a reload or refresh intent installs a new
		    					// listener.
		    					scrollView.removeScrollViewListener();
		    				}
		    				
		    				if(appendData) {
								// Removes the first R.id.loading view in child order, the one left
								// by the earlier page, while the row just added stays last. After
								// an empty appended page no new row was added, so no loading row
								// remains.
								vertical.removeView(vertical.findViewById(R.id.loading));
								// Clearing the flag lets the next scroll near the bottom request
								// again; when page 1 has just been appended, page becomes 2.
								activity.endOfScroll = false;
								activity.page = activity.page + 1;
							} else {
								// The refresh placeholder or the old list is swapped for the new
								// list; page is set to 1 because page 0 has just been shown.
								scrollView.removeAllViews();
								scrollView.addView(vertical);
								activity.page = 1;
							}
		    				
		    				// Runs after a successful full load and after a successful appended
		    				// page alike.
		    				activity.menu.findItem(R.id.reload_feed).setEnabled(true);
	    				} catch (JSONException e) { onGenericError(); }
	    				
					}
					
					// Appended pages fail quietly through retryPage; only a full load alerts and
					// enables reload, as in FeedRequest.
					protected void onTimeoutError() {
						if(!appendData) {
							activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
							    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
							    }
							});
						}
						else {
							activity.runOnUiThread(activity.retryPage);
						}
					}
					
					protected void onGenericError() {
						if(!appendData) {
							activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.generic_error));
							    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
							    }
							});
						}
						else {
							activity.runOnUiThread(activity.retryPage);
						}
					}
				}
				
				// Shadows the field with a fresh read of the "data" preferences; the scroll
				// listener below reads city_id from this local variable.
				SharedPreferences data = this.getSharedPreferences("data", MODE_PRIVATE);

				// The placeholder fills the scroll view until the page 0 response replaces it.
				LinearLayout refreshFeed = (LinearLayout) getLayoutInflater().inflate(R.layout.item_feed_refresh, null);
				
				RefreshScrollView feedView = ((RefreshScrollView) this.findViewById(R.id.scrollContent));
				feedView.removeAllViews();
				feedView.addView(refreshFeed);
				
				// Asks for page 0 of the stored city, so city_id 7 gives <domain>server/news/7/0;
				// a missing city_id sends 0.
				new FeedRefreshRequest(this, 2, false).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + 0});
				
				((RefreshScrollView)findViewById(R.id.scrollContent)).setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
					@Override
					public void onScrollChanged(RefreshScrollView scrollView,
							int x, int y, int oldx, int oldy) {

						// Every load leaves a single child in the scroll view, so this is the list
						// or the placeholder. diff is how far its bottom lies below the visible
						// bottom: with bottom 2000, height 800 and scrollY 1190, diff is 10, which
						// is within 20 and starts a request.
						View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
						int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
						
						if(diff <= 20) {
							// endOfScroll stays true until the page arrives or fails, so the many
							// scroll events near the bottom start only one request.
							if(!endOfScroll) {
								endOfScroll = true;
								// Requests the current page value, so right after the first load
								// this fetches <domain>server/news/7/1 for city 7.
								new FeedRefreshRequest(FeedActivity.this, 2, true).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + Integer.toString(page)});
							}
						}
					}
				});
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}

	/**
	 * Order matters: preferences and layout come first, then push startup and the launch intent,
	 * then the page 0 request and scroll listener, then device registration and push tags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is MODE_PRIVATE, so this opens the same "data" file that the other methods open
		// by name.
		data = this.getSharedPreferences("data", 0);

		setContentView(R.layout.activity_feed);
		
		final String ANDROID_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// The title shows the stored city name, or empty brackets when none is stored.
		setTitle(getResources().getString(R.string.feed) + " (" + data.getString("city_name", "") + ")");
		enableMainMenuButtons(1);
		
		// The push setup runs before checkMessage so that an event delivered in the launch intent
		// is handled at startup. onResume registers the receivers.
        PushManager pushManager = new PushManager(this, APP_ID, SENDER_ID);
        pushManager.onStartup(this);
        checkMessage(getIntent());
		
		// Builds feed rows from a JSON array whose elements each hold a News and an Entity object;
		// the two reload paths use FeedRefreshRequest, which follows the same steps.
		class FeedRequest extends JSONGetService {
			final FeedActivity activity;
			private boolean appendData;
			
			public FeedRequest(FeedActivity activity, int returnType, boolean appendData) {
				super(returnType);
				this.activity = activity;
				this.appendData = appendData;
			}
			
			protected void onGetJSONData(JSONArray json) {
				final RefreshScrollView scrollView = (RefreshScrollView) activity.findViewById(R.id.scrollContent);
				
				LinearLayout vertical;
				
				if(appendData) {
					vertical = (LinearLayout) scrollView.getChildAt(0);
				} else {
					vertical = new LinearLayout(activity);
					vertical.setOrientation(LinearLayout.VERTICAL);
				}

				LayoutInflater inflater = activity.getLayoutInflater();
				NewLayout item;
				
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				
				layout.setMargins(15, 5, 15, 5);
				
				View.OnClickListener onClick = new View.OnClickListener() {
					
					public void onClick(View v) {
						
						class DetailsRequest extends JSONGetService {
		    		    		public void onGetJSONData(JSONObject json) {
		    		    			
		    		    			try {
		    		    				Intent showDetailsIntent = new Intent(FeedActivity.this, NewDetailsActivity.class);
		    		    				showDetailsIntent.putExtra(NEWDETAIL_IMAGE, json.getJSONObject("News").getString("image"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_ENTITY, json.getJSONObject("Entity").getString("name"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_TIME, json.getJSONObject("News").getString("date"));
		    		    				showDetailsIntent.putExtra(NEWDETAIL_TEXT, json.getJSONObject("News").getString("text"));
		    		    				
		    		    				startActivity(showDetailsIntent);
		    		    				overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
		    		    				
		    		    			} catch (JSONException e) { onGenericError(); }
		    		    			
		    		    		}
		    		    		
		    		    		protected void onTimeoutError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    		
		    		    		protected void onGenericError() {
		    		    			runOnUiThread(new Runnable() {
		    		    			    public void run() {
		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
		    		    			    }
		    		    			});
		    		    		}
		    		    	}
						new DetailsRequest().execute(new String[]{ activity.getResources().getString(R.string.domain) + "server/newsDetails/" + Integer.toString(((NewLayout)v).getNewId())});
						
					}
					
				};
				
				try {
					//Loop the array
					JSONObject currentObject;
					JSONObject entity;
    				for(int i = 0; i < json.length(); i++) {
    					
    					currentObject = json.getJSONObject(i).getJSONObject("News");
    					entity = json.getJSONObject(i).getJSONObject("Entity");
    					
    					
    					// An item with image "" and text "<b>Hi</b>" gets the item_feed layout and
    					// shows a bold Hi, because the text is passed through Html.fromHtml.
    					if (currentObject.getString("image").length() > 0) {
    						item = (NewLayout) inflater.inflate(R.layout.item_feed_with_image, null);
    						new DownloadImage((ImageView)item.findViewById(R.id.image)).execute(new String[]{ currentObject.getString("picture") });
						} else {
							item = (NewLayout) inflater.inflate(R.layout.item_feed, null);
						}
    					
    					item.setNewId(currentObject.getInt("id"));
    					item.setLayoutParams(layout);
    					
    					item.setOnClickListener(onClick);
    					
    					((TextView) item.findViewById(R.id.entity)).setText(entity.getString("name"));
    					((TextView) item.findViewById(R.id.time)).setText(currentObject.getString("time_diff"));
    					((TextView) item.findViewById(R.id.content)).setText(Html.fromHtml(currentObject.getString("text").toString()));
    					
    					vertical.addView(item);
    				}
    				
    				//Loading item at the end of the list
    				if(json.length() > 0) {
    					vertical.addView(activity.getLayoutInflater().inflate(R.layout.item_feed_loading, null));
    				} else {
    					scrollView.removeScrollViewListener();
    				}
    				
    				if(appendData) {
						vertical.removeView(vertical.findViewById(R.id.loading));
						activity.endOfScroll = false;
						activity.page = activity.page + 1;
					} else {
						scrollView.removeAllViews();
						scrollView.addView(vertical);
						activity.page = 1;
					}
    				
    				activity.menu.findItem(R.id.reload_feed).setEnabled(true);
				} catch (JSONException e) { onGenericError(); }
				
			}
			
			/**
			 * Failures of appended pages show nothing and set endOfScroll back to false, so the next
			 * scroll asks again. Only a full load reports the error and re-enables the reload item.
			 */
			protected void onTimeoutError() {
				if(!appendData) {
					activity.runOnUiThread(new Runnable() {
					    public void run() {
					    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
					    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
					    }
					});
				}
				else {
					activity.runOnUiThread(activity.retryPage);
				}
			}
			
			protected void onGenericError() {
				if(!appendData) {
					activity.runOnUiThread(new Runnable() {
					    public void run() {
					    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.generic_error));
					    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
					    }
					});
				}
				else {
					activity.runOnUiThread(activity.retryPage);
				}
			}
		}
		
		// The first load; page 0 fills the list and sets page to 1.
		new FeedRequest(this, 2, false).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + 0});
		
		((RefreshScrollView)findViewById(R.id.scrollContent)).setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(RefreshScrollView scrollView,
					int x, int y, int oldx, int oldy) {

				View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
				int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
				
				// The 20 pixel margin starts the request just before the very bottom is reached.
				if(diff <= 20) {
					if(!endOfScroll) {
						endOfScroll = true;
						new FeedRequest(FeedActivity.this, 2, true).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + Integer.toString(page)});
					}
				}
			}
		});
		
		// Eight form fields in data[Device][...] form describe this device for server/addDevice;
		// the initial capacity matches that count.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("data[Device][city_id]", Integer.toString(data.getInt("city_id", 0))));
		params.add(new BasicNameValuePair("data[Device][district_id]", Integer.toString(data.getInt("district_id", 0))));
		// A fixed version string, not read from the package.
		params.add(new BasicNameValuePair("data[Device][app_version]", "1.0N"));
		// Sent as an empty string when no token has been stored under PUSH_TOKEN yet.
		params.add(new BasicNameValuePair("data[Device][push_token]", data.getString("PUSH_TOKEN", "")));
		params.add(new BasicNameValuePair("data[Device][name]", Build.DEVICE));
		// The same ANDROID_ID that is used in the protocol and research request paths.
		params.add(new BasicNameValuePair("data[Device][uuid]", ANDROID_ID));
		params.add(new BasicNameValuePair("data[Device][platform]", "Android"));
		params.add(new BasicNameValuePair("data[Device][version]", Build.VERSION.RELEASE));
		
		// The reply and every failure are ignored, so registration never changes the screen.
		class RegisterDeviceService extends JSONPostService {
			public RegisterDeviceService(ArrayList<NameValuePair> nameValuePairs) {
				super(nameValuePairs);
			}
			
			protected void onGetJSONData(JSONObject json) { }
			
			protected void onTimeoutError() { }
			
			protected void onGenericError() { }
		}
		
		new RegisterDeviceService(params).execute(new String[]{ getResources().getString(R.string.domain) + "server/addDevice"});
		
		// Tags carry the stored city and district ids, 0 when unset; each is boxed as an Integer
		// for the Object map.
		Map<String, Object> tags = new HashMap<String, Object>();
        tags.put("city_id", new Integer(data.getInt("city_id", 0)));
        tags.put("district_id", new Integer(data.getInt("district_id", 0)));

        // All three callbacks are empty, so the outcome of sending tags is not used.
        PushManager.sendTagsFromUI(this, tags, new SendPushTagsCallBack() {

            @Override
            public void taskStarted() {

            }

            @Override
            public void onSentTagsSuccess(Map<String, String> skippedTags) {

            }

            @Override
            public void onSentTagsError(PushWooshException e) {

            }
        });
	}
	
	/**
	 * Handles one event per intent: a push event shows the dialog and a registration event stores
	 * its token. Either way resetIntentValues then clears the event extra from the activity's own
	 * intent, not from the argument.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
           if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        	   showPushDialog(intent);
           } else if (intent.hasExtra("REGISTER_EVENT")) {
        	   SharedPreferences.Editor editor = this.getSharedPreferences("data", MODE_PRIVATE).edit();
        	   editor.putString("PUSH_TOKEN", intent.getStringExtra("REGISTER_EVENT"));
        	   // commit writes synchronously, so the token is stored before this method returns.
        	   editor.commit();
           }
           
           resetIntentValues();
        }
	}
	
	/**
	 * Removes only the first event extra found, checked in this order, from the activity's current
	 * intent.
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

        // Sets the same intent object back as the activity's intent.
        setIntent(mainAppIntent);
    }
	
	/**
	 * Handles intents delivered to the running activity: refresh_activity reloads the feed for the
	 * stored city, and any push or registration extra goes through checkMessage.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent.hasExtra("refresh_activity")) {
			// Read again so the action bar title shows the current city_name.
			data = this.getSharedPreferences("data", MODE_PRIVATE);
			getSupportActionBar().setTitle(getResources().getString(R.string.feed) + " (" + data.getString("city_name", "") + ")");
			
			// Builds the rows for this refresh the same way as FeedRequest; its scroll listener
			// below takes over paging for the new list.
			class FeedRefreshRequest extends JSONGetService {
				final FeedActivity activity;
				private boolean appendData;
				
				public FeedRefreshRequest(FeedActivity activity, int returnType, boolean appendData) {
					super(returnType);
					this.activity = activity;
					this.appendData = appendData;
				}
				
				protected void onGetJSONData(JSONArray json) {
    				final RefreshScrollView scrollView = (RefreshScrollView) activity.findViewById(R.id.scrollContent);
    				
    				LinearLayout vertical;
    				
    				if(appendData) {
    					vertical = (LinearLayout) scrollView.getChildAt(0);
    				} else {
    					vertical = new LinearLayout(activity);
    					vertical.setOrientation(LinearLayout.VERTICAL);
    				}

    				LayoutInflater inflater = activity.getLayoutInflater();
    				NewLayout item;
    				
    				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.MATCH_PARENT,
    					LinearLayout.LayoutParams.WRAP_CONTENT
    				);
    				
    				layout.setMargins(15, 5, 15, 5);
    				
    				View.OnClickListener onClick = new View.OnClickListener() {
    					
    					public void onClick(View v) {
    						
    						class DetailsRequest extends JSONGetService {
    		    		    		public void onGetJSONData(JSONObject json) {
    		    		    			
    		    		    			try {
    		    		    				Intent showDetailsIntent = new Intent(FeedActivity.this, NewDetailsActivity.class);
    		    		    				showDetailsIntent.putExtra(NEWDETAIL_IMAGE, json.getJSONObject("News").getString("image"));
    		    		    				showDetailsIntent.putExtra(NEWDETAIL_ENTITY, json.getJSONObject("Entity").getString("name"));
    		    		    				showDetailsIntent.putExtra(NEWDETAIL_TIME, json.getJSONObject("News").getString("date"));
    		    		    				showDetailsIntent.putExtra(NEWDETAIL_TEXT, json.getJSONObject("News").getString("text"));
    		    		    				
    		    		    				startActivity(showDetailsIntent);
    		    		    				overridePendingTransition(R.anim.go_translate_in,R.anim.go_translate_out);
    		    		    				
    		    		    			} catch (JSONException e) { onGenericError(); }
    		    		    			
    		    		    		}
    		    		    		
    		    		    		protected void onTimeoutError() {
    		    		    			runOnUiThread(new Runnable() {
    		    		    			    public void run() {
    		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.timeout_error));
    		    		    			    }
    		    		    			});
    		    		    		}
    		    		    		
    		    		    		protected void onGenericError() {
    		    		    			runOnUiThread(new Runnable() {
    		    		    			    public void run() {
    		    		    			    	Dialog.alert(FeedActivity.this, "Aviso", getResources().getString(R.string.generic_error));
    		    		    			    }
    		    		    			});
    		    		    		}
    		    		    	}
    						new DetailsRequest().execute(new String[]{ activity.getResources().getString(R.string.domain) + "server/newsDetails/" + Integer.toString(((NewLayout)v).getNewId())});
    						
    					}
    					
    				};
    				
    				try {
    					//Loop the array
    					JSONObject currentObject;
    					JSONObject entity;
	    				for(int i = 0; i < json.length(); i++) {
	    					
	    					currentObject = json.getJSONObject(i).getJSONObject("News");
	    					entity = json.getJSONObject(i).getJSONObject("Entity");
	    					
	    					
	    					if (currentObject.getString("image").length() > 0) {
	    						item = (NewLayout) inflater.inflate(R.layout.item_feed_with_image, null);
	    						new DownloadImage((ImageView)item.findViewById(R.id.image)).execute(new String[]{ currentObject.getString("picture") });
							} else {
								item = (NewLayout) inflater.inflate(R.layout.item_feed, null);
							}
	    					
	    					item.setNewId(currentObject.getInt("id"));
	    					item.setLayoutParams(layout);
	    					
	    					item.setOnClickListener(onClick);
	    					
	    					((TextView) item.findViewById(R.id.entity)).setText(entity.getString("name"));
	    					((TextView) item.findViewById(R.id.time)).setText(currentObject.getString("time_diff"));
	    					((TextView) item.findViewById(R.id.content)).setText(Html.fromHtml(currentObject.getString("text").toString()));
	    					
	    					vertical.addView(item);
	    				}
	    				
	    				//Loading item at the end of the list
	    				if(json.length() > 0) {
	    					vertical.addView(activity.getLayoutInflater().inflate(R.layout.item_feed_loading, null));
	    				} else {
	    					scrollView.removeScrollViewListener();
	    				}
	    				
	    				if(appendData) {
							vertical.removeView(vertical.findViewById(R.id.loading));
							activity.endOfScroll = false;
							activity.page = activity.page + 1;
						} else {
							scrollView.removeAllViews();
							scrollView.addView(vertical);
							activity.page = 1;
						}
	    				
	    				activity.menu.findItem(R.id.reload_feed).setEnabled(true);
    				} catch (JSONException e) { onGenericError(); }
    				
				}
				
				protected void onTimeoutError() {
					if(!appendData) {
						activity.runOnUiThread(new Runnable() {
						    public void run() {
						    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.timeout_error));
						    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
						    }
						});
					}
					else {
						activity.runOnUiThread(activity.retryPage);
					}
				}
				
				protected void onGenericError() {
					if(!appendData) {
						activity.runOnUiThread(new Runnable() {
						    public void run() {
						    	Dialog.alert(activity, "Aviso", activity.getResources().getString(R.string.generic_error));
						    	activity.menu.findItem(R.id.reload_feed).setEnabled(true);
						    }
						});
					}
					else {
						activity.runOnUiThread(activity.retryPage);
					}
				}
			}
			
			SharedPreferences data = this.getSharedPreferences("data", MODE_PRIVATE);

			LinearLayout refreshFeed = (LinearLayout) getLayoutInflater().inflate(R.layout.item_feed_refresh, null);
			
			RefreshScrollView feedView = ((RefreshScrollView) this.findViewById(R.id.scrollContent));
			feedView.removeAllViews();
			feedView.addView(refreshFeed);
			
			// Page 0 again; its response resets page to 1.
			new FeedRefreshRequest(this, 2, false).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + 0});
			
			((RefreshScrollView)findViewById(R.id.scrollContent)).setScrollViewListener(new RefreshScrollView.ScrollViewListener() {
				@Override
				public void onScrollChanged(RefreshScrollView scrollView,
						int x, int y, int oldx, int oldy) {

					View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
					int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
					
					// Same 20 pixel threshold and endOfScroll guard as in onCreate.
					if(diff <= 20) {
						if(!endOfScroll) {
							endOfScroll = true;
							new FeedRefreshRequest(FeedActivity.this, 2, true).execute(new String[]{ getResources().getString(R.string.domain) + "server/news/" + Integer.toString(data.getInt("city_id", 0)) + "/" + Integer.toString(page)});
						}
					}
				}
			});
		}
		
		// The new intent becomes the activity's intent first because resetIntentValues clears
		// extras from getIntent(); afterwards an empty Intent takes its place, so a later
		// getIntent() carries no event.
		setIntent(intent);
		checkMessage(intent);
		setIntent(new Intent());
	}
	
	/**
	 * Back asks for confirmation; only Sim runs the default back handling, followed by a fade
	 * transition.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
		dialogBuilder.setTitle("Aviso");
		dialogBuilder.setMessage("Deseja realmente sair?");
		dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// FeedActivity.super reaches the superclass method from inside the listener;
	        	// calling onBackPressed() here would show this dialog again.
	        	FeedActivity.super.onBackPressed();
	        	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	        }
        });
		dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.not), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {}
        });
		dialogBuilder.show();
	}

	/**
	 * Application and sender ids passed to the PushManager constructor in onCreate.
	 */
	final public static String APP_ID = "YOUR_PUSHWOOSH_APP_ID";
	final public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
}
