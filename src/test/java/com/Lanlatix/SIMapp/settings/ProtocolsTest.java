/*
 * Checks the protocols list and the protocol details screen against the server set up by
 * TestSupport.server(). setUp creates an account, posts two requests with the same fields (the
 * second with a 400×200 PNG), and keeps the second one's protocol number. The first test taps that
 * row, opens the details screen from the started intent, and checks every text, the single status,
 * and that the photo is scaled to the view's width at half that height. The second test switches
 * the stored token to another account before the tap and expects the not-found alert.
 */
package com.Lanlatix.SIMapp.settings;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.ProtocolActivity;
import com.Lanlatix.SIMapp.activities.ProtocolsActivity;
import com.Lanlatix.SIMapp.views.EntityLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My protocols: the account's numbers, and one protocol's details. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {

	/**
	 * token is the account that owns both requests; withPhoto is the protocol number returned for
	 * the request sent with a photo.
	 */
	String token;
	String withPhoto;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		token = TestSupport.account();
		// Headless mode lets ImageIO and BufferedImage run without a display.
		System.setProperty("java.awt.headless", "true");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2:1 image; this ratio is why the shown photo's height is expected to be half its
		// width.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// Flat name/value pairs in order: even indexes are form keys, odd indexes their values.
		String[] request = {"data[Account][token]", token, "data[Request][reason_id]", "2", "data[Request][entity_id]", "1",
				"data[Request][description]", "Buraco grande", "data[Request][address]", "Rua C, 3",
				"data[Request][flag_anonymous]", "0", "data[Request][requestor_name]", "Ana Lima",
				"data[Request][requestor_cpf]", "11144477735", "data[Request][requestor_rg]", "1234567",
				"data[Request][requestor_address]", "Rua A, 1", "data[Request][requestor_ddd]", "11",
				"data[Request][requestor_telephone]", "55554444"};
		// The request without a photo makes the account hold two protocols; its number is not
		// needed.
		TestSupport.post("addRequest/1", null, request);
		withPhoto = TestSupport.post("addRequest/1", png.toByteArray(), request).getString("protocol");
		// Only the token and the city remain in the preferences, so the list is loaded for this
		// account.
		data().edit().clear().putString("token", token).putInt("city_id", 1).putString("city_name", "Vila Serena").commit();
	}

	static List<EntityLayout> rows(ProtocolsActivity a) {
		return TestSupport.find(a.findViewById(R.id.protocols_content), EntityLayout.class);
	}

	static String text(ProtocolActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedProtocolShowsItsDetails() {
		final ProtocolsActivity a = Robolectric.buildActivity(ProtocolsActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).size() == 2;
			}
		});
		// Row 1 holds the request with the photo, as the name check on the next line confirms.
		EntityLayout row = rows(a).get(1);
		assertEquals(withPhoto, ((TextView) row.findViewById(R.id.entity_name)).getText().toString());
		row.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		// The peek in the wait leaves the intent in place; this call takes it so it can be passed
		// to the details screen.
		Intent details = shadowOf(a).getNextStartedActivity();
		// The photo comes before the screen's first layout.
		TestSupport.repliesAtOnce();
		ProtocolActivity p = Robolectric.buildActivity(ProtocolActivity.class, details).setup().get();
		assertEquals("Protocolo " + withPhoto, text(p, R.id.protocol_id));
		// Only the shape dd/MM/yyyy HH:mm is checked, because the time comes from when the server
		// stored the request.
		assertTrue(text(p, R.id.protocol_time).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		// reason_id 2 is shown by the server's name for that reason, in upper case.
		assertEquals("BURACO NA VIA", text(p, R.id.protocol_reason));
		assertEquals("Buraco grande", text(p, R.id.protocol_description));
		assertEquals("Rua C, 3", text(p, R.id.protocol_address));
		assertEquals("Nome: Ana Lima", text(p, R.id.protocol_colab_name));
		assertEquals("CPF: 11144477735", text(p, R.id.protocol_colab_cpf));
		assertEquals("RG: 1234567", text(p, R.id.protocol_colab_rg));
		assertEquals("Endereço: Rua A, 1", text(p, R.id.protocol_colab_address));
		assertEquals("Telefone 1: (11) 55554444", text(p, R.id.protocol_colab_phone1));
		// No second phone was sent, so the label is left blank rather than showing an empty
		// "Telefone 2" line.
		assertEquals("", text(p, R.id.protocol_colab_phone2));

		android.widget.LinearLayout statuses = (android.widget.LinearLayout) p.findViewById(R.id.scroll_status);
		// A new request has exactly one status, drawn with the status_0 icon.
		assertEquals(1, statuses.getChildCount());
		assertEquals("Solicitação recebida", ((TextView) statuses.getChildAt(0).findViewById(R.id.description)).getText().toString());
		ImageView icon = (ImageView) statuses.getChildAt(0).findViewById(R.id.image);
		assertEquals(R.drawable.status_0, shadowOf(icon.getDrawable()).getCreatedFromResId());

		final ImageView photo = (ImageView) p.findViewById(R.id.protocol_photo);
		// The width is read after setup's layout pass; it must be positive for the scaling check
		// to mean anything.
		final int width = photo.getWidth();
		assertTrue(width > 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The bitmap takes the view's width and keeps the 2:1 ratio with integer division. For
		// example, a view 320 wide gets a 320×160 bitmap and a layout height of 160.
		assertEquals(width, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		assertEquals(width / 2, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
		assertEquals(width / 2, photo.getLayoutParams().height);
	}

	@Test
	public void numberTheServerDoesNotKnowShowsNotFound() throws Exception {
		final ProtocolsActivity a = Robolectric.buildActivity(ProtocolsActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).size() == 2;
			}
		});
		// Another account is logged in by the time the number is tapped.
		data().edit().putString("token", TestSupport.account()).commit();
		// The list was loaded for the first account, but the details are requested with the new
		// token.
		rows(a).get(0).performClick();
		assertEquals(a.getString(R.string.protocol_not_find), waitForAlert(ShadowAlertDialog.getLatestAlertDialog()));
		// The alert is the only outcome; no details screen is started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
