package com.Lanlatix.SIMapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** Shared by the tests: the stand-in server, the app's preferences and waiting for async work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stand-in server once, at the address R.string.domain names. */
	public static void server() {
		CityServer.ensureRunning();
	}

	public static SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		assertTrue("condition not reached in time", false);
	}

	/** Waits for a new alert dialog to show and gives its message. */
	public static String waitForAlert(final AlertDialog before) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != before && d.isShowing();
			}
		});
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	public static String message(AlertDialog dialog) {
		TextView view = (TextView) dialog.findViewById(android.R.id.message);
		return view == null ? null : view.getText().toString();
	}
}
