/*
 * Receives the result of sending the city and district push tags after an intent-refresh page.
 * Start, success and error are all ignored, so a failed send is not reported.
 */
package com.Lanlatix.SIMapp.activities;

import com.arellomobile.android.push.exception.PushWooshException;
import com.arellomobile.android.push.tags.SendPushTagsCallBack;

import java.util.Map;

class FeedIntentRefreshTagsCallBack implements SendPushTagsCallBack
{
    final FeedIntentRefreshRequest request;

    FeedIntentRefreshTagsCallBack(FeedIntentRefreshRequest request)
    {
        this.request = request;
    }

    public void taskStarted()
    {
    }

    public void onSentTagsSuccess(Map<String, String> map)
    {
    }

    public void onSentTagsError(PushWooshException e)
    {
    }
}
