package com.Lanlatix.SIMapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test fixtures made straight on the stand-in server (accounts, requests), and view lookups. */
final class Http {

	private Http() {
	}

	/** POSTs name/value pairs (url-encoded), or a multipart body with a "file" part when photo is given. */
	static JSONObject post(String path, byte[] photo, String... form) throws Exception {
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
	static String account() throws Exception {
		String email = "s" + System.nanoTime() + "@example.com";
		return post("createAccount", null, "data[Account][email]", email, "data[Account][password]", "secret1",
				"data[Account][password_confirm]", "secret1").getString("token");
	}

	/** Starts the screen; its first requests answer once it is visible (laid out, menu made), as on a device. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			return Robolectric.buildActivity(cls, intent).setup();
		} finally {
			ShadowPausedAsyncTask.reset();
			for (Runnable r : held) {
				AsyncTask.SERIAL_EXECUTOR.execute(r);
			}
		}
	}

	/** All views of the given class under root, in layout order. */
	static <T extends View> List<T> find(View root, Class<T> cls) {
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
