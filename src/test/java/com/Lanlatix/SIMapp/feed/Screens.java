package com.Lanlatix.SIMapp.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;

import com.Lanlatix.SIMapp.activities.FeedActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts screens as the system would and holds background requests to count them. */
final class Screens {

	private Screens() {
	}

	/** Background tasks started from now on wait in the returned list. */
	static List<Runnable> hold() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Lets the held tasks run, in order, and new tasks run at once again. */
	static void release(List<Runnable> held) {
		ShadowPausedAsyncTask.reset();
		for (Runnable r : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(r);
		}
	}

	/** The screen becomes visible before its first requests answer, as on a device. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		List<Runnable> held = hold();
		try {
			return Robolectric.buildActivity(cls, intent).setup();
		} finally {
			release(held);
		}
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return start(cls, intent).get();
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
