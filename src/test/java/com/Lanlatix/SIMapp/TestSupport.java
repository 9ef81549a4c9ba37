package com.Lanlatix.SIMapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

	/** POSTs name/value pairs (url-encoded), or a multipart body with a "file" part when photo is given. */
	public static JSONObject post(String path, byte[] photo, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18090/server/" + path).openConnection();
		c.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (photo == null) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			for (int i = 0; i < form.length; i += 2) {
				body.write(((i > 0 ? "&" : "") + URLEncoder.encode(form[i], "UTF-8") + "=" + URLEncoder.encode(form[i + 1], "UTF-8")).getBytes("UTF-8"));
			}
		} else {
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
			for (int i = 0; i < form.length; i += 2) {
				body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n").getBytes("UTF-8"));
			}
			body.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8"));
			body.write(photo);
			body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** A new account on the server; gives its token. */
	public static String account() throws Exception {
		String email = "s" + System.nanoTime() + "@example.com";
		return post("createAccount", null, "data[Account][email]", email, "data[Account][password]", "secret1",
				"data[Account][password_confirm]", "secret1").getString("token");
	}

	/** Background tasks started from now on wait in the returned list. */
	public static List<Runnable> hold() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Lets the held tasks run, in order, and new tasks run at once again. */
	public static void release(List<Runnable> held) {
		ShadowPausedAsyncTask.reset();
		for (Runnable r : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(r);
		}
	}

	/** Background tasks started from now on run at once, so their replies come before the screen is laid out. */
	public static void repliesAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Seed lines for a city with three districts (CEP 99970-000) and one with none (CEP 99960-000). */
	public static final String ODD_CITIES = "city|3|Três Barras\ndistrict|31|3|Centro\ndistrict|32|3|Vila Nova\n"
			+ "district|33|3|Alto da Serra\ncep|99970-000|3\ncity|4|Serra Alta\ncep|99960-000|4\n";

	/** Runs body against a stand-in server started from the given seed lines, in place of the shared one. */
	public static void withSeed(String seed, Runnable body) throws Exception {
		java.nio.file.Path file = java.nio.file.Files.createTempFile("seed", ".txt");
		java.nio.file.Files.write(file, seed.getBytes("UTF-8"));
		CityServer.ensureRunning().stop();
		CityServer other = CityServer.start(18090, file);
		try {
			body.run();
		} finally {
			other.stop();
			server();
		}
	}

	/** All views of the given class under root, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(root)) {
			found.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return found;
	}
}
