// Stand-in for the push service's Android SDK, written for this project: reports on tags sent to
// the push service.
package com.arellomobile.android.push.tags;

import com.arellomobile.android.push.exception.PushWooshException;

import java.util.Map;

public interface SendPushTagsCallBack {

	void taskStarted();

	void onSentTagsSuccess(Map<String, String> skippedTags);

	void onSentTagsError(PushWooshException e);
}
