// Stand-in for the push service's Android SDK, written for this project: the real SDK and its
// service can't be had. It registers the device with a locally made push token and keeps the tags
// sent to it, so the app's push code runs.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.arellomobile.android.push.tags.SendPushTagsCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {

	private static final Map<String, Object> tags = new HashMap<String, Object>();

	public PushManager(Context context, String appId, String senderId) {
	}

	/**
	 * Registers this device, keeping its push token across starts, and announces the token with
	 * the registration broadcast.
	 */
	public void onStartup(final Context context) {
		SharedPreferences store = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
		String token = store.getString("push_token", "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			store.edit().putString("push_token", token).commit();
		}
		final Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.putExtra("REGISTER_EVENT", token);
		// Like a registration that answers later, the broadcast goes out once the caller's start
		// is over.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Keeps the tags for this device; every value is accepted, so no tag is skipped.
	 */
	public static void sendTagsFromUI(Context context, Map<String, Object> newTags, SendPushTagsCallBack callBack) {
		callBack.taskStarted();
		synchronized (tags) {
			tags.putAll(newTags);
		}
		callBack.onSentTagsSuccess(new HashMap<String, String>());
	}

	/**
	 * The tags this device holds at the push service.
	 */
	public static Map<String, Object> getTags() {
		synchronized (tags) {
			return new HashMap<String, Object>(tags);
		}
	}
}
