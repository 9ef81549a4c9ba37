package com.Lanlatix.SIMapp.feed;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.Lanlatix.SIMapp.activities.FeedActivity;

/** Starts screens as the system would and follows the screens they start. */
final class Screens {

	private Screens() {
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another and gives its intent. */
	static Intent started(Activity activity) {
		final org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
		com.Lanlatix.SIMapp.TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	static Menu menu(FeedActivity activity) throws Exception {
		java.lang.reflect.Field f = FeedActivity.class.getDeclaredField("menu");
		f.setAccessible(true);
		return (Menu) f.get(activity);
	}
}
