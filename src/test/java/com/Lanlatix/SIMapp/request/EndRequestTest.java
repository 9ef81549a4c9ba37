/*
 * Checks EndRequestActivity, which reads a pending request from the Request.* preferences, posts
 * it under the stored account token and shows the protocol it gets back. account() creates an
 * account on the CityServer and stores its token. Each test then writes Request.* keys and opens
 * the activity, and sent() waits for the success view and finds the server's record by the
 * protocol shown. Photos are checked through photoSize, which downloads the stored image URL and
 * reads its dimensions. A refused token must show the server's message, store nothing and close
 * the screen.
 */
package com.Lanlatix.SIMapp.request;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.EndRequestActivity;
import com.Lanlatix.SIMapp.activities.FeedActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** EndRequestActivity: posting the stored request, the protocol, the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class EndRequestTest {

	/**
	 * The ANDROID_ID set below is what photoIsResizedAndSentAsMultipart expects the server to hold
	 * as device_uuid.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").commit();
		// the host's device id
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aparelho-7");
	}

	/** A new account on the stand-in; stores its token as the app does after login. */
	static String account() throws Exception {
		// nanoTime makes each e-mail unique, so repeated runs against the same server do not
		// collide with an existing account.
		String email = "req" + System.nanoTime() + "@exemplo.com";
		String token = TestSupport.post("createAccount", null, "data[Account][email]", email, "data[Account][password]", "segredo1",
				"data[Account][password_confirm]", "segredo1").getString("token");
		data().edit().putString("token", token).commit();
		return email;
	}

	/** Waits for the protocol and gives the request the server stored under it. */
	static Map<String, String> sent(final Activity a) {
		// Polls until the success panel is visible, the point at which the protocol text is
		// expected to be filled in.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.end_request_success).getVisibility() == View.VISIBLE;
			}
		});
		// The loading view must be hidden by then; both views visible at once fails here.
		assertEquals(View.GONE, a.findViewById(R.id.end_request_loading).getVisibility());
		String protocol = ((TextView) a.findViewById(R.id.protocol)).getText().toString();
		// Scans every request the server holds for the protocol string shown on screen; if none
		// matches, the AssertionError below names the protocol.
		for (Map<String, String> r : CityServer.ensureRunning().requests()) {
			if (r.get("protocol").equals(protocol)) {
				return r;
			}
		}
		throw new AssertionError("protocol " + protocol + " not on the server");
	}

	static int[] photoSize(String url) throws Exception {
		// ImageIO fetches the photo from its URL, so the sizes are those of the file the server
		// stored after the app's resizing.
		BufferedImage img = ImageIO.read(new URL(url));
		return new int[] {img.getWidth(), img.getHeight()};
	}

	@Test
	public void plainRequestGetsProtocolAndBackGoesToFeed() throws Exception {
		String email = account();
		// Anonymous 0, requester fields and an empty Request.image: the server must receive those
		// fields and an empty photo.
		data().edit().putInt("Request.reason_id", 3).putString("Request.description", "Lixo acumulado")
				.putString("Request.address", "Rua C 3").putString("Request.image", "").putInt("Request.entity_id", 2)
				.putInt("Request.anonymous", 0).putString("Request.colab_name", "Ana Lima")
				.putString("Request.colab_cpf", "11144477735").putString("Request.colab_phone1", "33334444").commit();
		Activity a = Robolectric.buildActivity(EndRequestActivity.class).setup().get();
		Map<String, String> r = sent(a);
		assertEquals(email, r.get("account"));
		assertEquals("3", r.get("reason_id"));
		assertEquals("2", r.get("entity_id"));
		assertEquals("0", r.get("flag_anonymous"));
		assertEquals("Lixo acumulado", r.get("description"));
		assertEquals("Rua C 3", r.get("address"));
		assertEquals("Ana Lima", r.get("requestor_name"));
		assertEquals("11144477735", r.get("requestor_cpf"));
		assertEquals("33334444", r.get("requestor_telephone"));
		assertEquals("", r.get("photo"));

		// Back from the protocol screen must start FeedActivity with FLAG_ACTIVITY_CLEAR_TOP, so
		// activities above an existing feed are cleared.
		a.onBackPressed();
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		assertTrue((feed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void photoIsResizedAndSentAsMultipart() throws Exception {
		String email = account();
		// The photo is written into the app's cache directory, and its absolute path becomes
		// Request.image.
		File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
		data().edit().putInt("Request.reason_id", 1).putString("Request.description", "Iluminação pública apagada")
				.putString("Request.address", "Rua D 4").putInt("Request.entity_id", 3).putInt("Request.anonymous", 1).commit();

		// wider than tall: 800x600
		RequestScreenTest.writePhoto(wide, 1600, 1000, ExifInterface.ORIENTATION_NORMAL);
		data().edit().putString("Request.image", wide.getAbsolutePath()).commit();
		Map<String, String> r = sent(Robolectric.buildActivity(EndRequestActivity.class).setup().get());
		assertEquals(email, r.get("account"));
		assertEquals("1", r.get("flag_anonymous"));
		assertEquals("aparelho-7", r.get("device_uuid"));
		assertEquals("Iluminação pública apagada", r.get("description"));
		// The 1600x1000 source reaches the server as 800x600.
		assertArrayEquals(new int[] {800, 600}, photoSize(r.get("photo")));

		// the same shot turned by EXIF is taller: 600x800
		RequestScreenTest.writePhoto(wide, 1600, 1000, ExifInterface.ORIENTATION_ROTATE_90);
		// The same file is rewritten with ROTATE_90 and a new activity is opened; sent() finds the
		// new record by its new protocol, and the EXIF turn swaps the result to 600x800.
		r = sent(Robolectric.buildActivity(EndRequestActivity.class).setup().get());
		assertArrayEquals(new int[] {600, 800}, photoSize(r.get("photo")));
	}

	@Test
	public void refusedRequestShowsServerErrorAndCloses() {
		// The token "nenhum" belongs to no account created here, so the server refuses the post.
		data().edit().putString("token", "nenhum").putInt("Request.reason_id", 1).putInt("Request.entity_id", 1)
				.putString("Request.description", "x").putString("Request.address", "y").commit();
		// The request count is read first so the check after the alert can prove the refusal
		// stored nothing.
		int before = CityServer.ensureRunning().requests().size();
		Activity a = Robolectric.buildActivity(EndRequestActivity.class).setup().get();
		// The alert text is the server's message rather than one of the app's strings.
		assertEquals("Sessão inválida. Entre novamente na sua conta.", waitForAlert(null));
		assertEquals(before, CityServer.ensureRunning().requests().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click; after that the activity must
		// be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
