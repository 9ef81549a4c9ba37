/*
 * Runs two whole requests across the real screens and reads back what the server stored. Each goes
 * from a menu button to RequestActivity and EntitiesActivity, through RequestorActivity for a
 * non-anonymous entity, to EndRequestActivity. follow() takes the intent an activity just started,
 * checks its class and builds that activity from it, so each screen gets the extras the previous
 * one sent. request() fills the request form, optionally with a camera shot, and returns the
 * entities screen. Helpers come from EndRequestTest, EntitiesTest, RequestScreenTest and
 * RequestorTest.
 */
package com.Lanlatix.SIMapp.request;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.EndRequestActivity;
import com.Lanlatix.SIMapp.activities.EntitiesActivity;
import com.Lanlatix.SIMapp.activities.RequestActivity;
import com.Lanlatix.SIMapp.activities.RequestorActivity;
import com.Lanlatix.SIMapp.activities.SettingsActivity;
import com.Lanlatix.SIMapp.views.EntityLayout;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whole requests from the menu button to the protocol, with and without photo and anonymity. */
@RunWith(RobolectricTestRunner.class)
public class RequestFlowTest {

	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").putInt("district_id", 11).commit();
		// A fixed ANDROID_ID, set after the preferences are cleared, for every test.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aparelho-9");
	}

	/**
	 * Consumes the next started intent and fails if its class differs from cls.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** From a menu, fills the request screen (optionally with a camera shot) and picks an entity. */
	static EntitiesActivity request(Activity menu, String description, int reason, boolean photo) throws Exception {
		// menu is any activity whose layout has menu_request: SettingsActivity for the first
		// request and EndRequestActivity for the second.
		menu.findViewById(R.id.menu_request).performClick();
		RequestActivity r = follow(menu, RequestActivity.class);
		// Waits for the categories to load, because the spinner selection below needs its entries.
		RequestScreenTest.open(r);
		if (photo) {
			r.findViewById(R.id.take_picture).performClick();
			// Item 0 of the photo dialog is the camera. The test writes a 1200x900 JPEG to the
			// file named by EXTRA_OUTPUT, then returns RESULT_OK, as a camera would.
			RequestScreenTest.choose(0);
			Intent camera = shadowOf(r).getNextStartedActivityForResult().intent;
			RequestScreenTest.writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
					1200, 900, ExifInterface.ORIENTATION_NORMAL);
			shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
		}
		((EditText) r.findViewById(R.id.request_description)).setText(description);
		((EditText) r.findViewById(R.id.request_address)).setText("Rua das Palmeiras 42");
		((Spinner) r.findViewById(R.id.spinner_category)).setSelection(reason);
		// Continue stores the form as Request.* keys and starts EntitiesActivity, which follow
		// builds from that intent.
		r.findViewById(R.id.continueRequest).performClick();
		return follow(r, EntitiesActivity.class);
	}

	@Test
	public void requestsReachServerUnderAccount() throws Exception {
		String email = EndRequestTest.account();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// with photo, anonymous
		EntitiesActivity entities = request(settings, "Poste apagado", 1, true);
		ViewGroup list = EntitiesTest.open(entities);
		// Row index 2 asks about anonymity. Two positive answers confirm the entity and accept
		// anonymity, which skips RequestorActivity and starts EndRequestActivity.
		Intent next = EntitiesTest.go(entities, (EntityLayout) list.getChildAt(2), AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_POSITIVE);
		EndRequestActivity end = Robolectric.buildActivity(EndRequestActivity.class, next).setup().get();
		Map<String, String> sent = EndRequestTest.sent(end);
		assertEquals(email, sent.get("account"));
		// Spinner position 1 arrives as reason_id 1, and the entity at row 2 as entity_id 3.
		assertEquals("1", sent.get("reason_id"));
		assertEquals("3", sent.get("entity_id"));
		assertEquals("1", sent.get("flag_anonymous"));
		assertEquals("Poste apagado", sent.get("description"));
		assertEquals("Rua das Palmeiras 42", sent.get("address"));
		assertEquals("", sent.get("requestor_name"));
		// The 1200x900 camera shot reaches the server as 800x600, and requestor_name is empty
		// because the request is anonymous.
		assertArrayEquals(new int[] {800, 600}, EndRequestTest.photoSize(sent.get("photo")));

		// without photo, plain entity, with the requester's data
		entities = request(end, "Buraco fundo", 2, false);
		list = EntitiesTest.open(entities);
		// Row index 0 with one positive answer is a plain entity, so RequestorActivity follows;
		// the server then shows entity_id 1.
		next = EntitiesTest.go(entities, (EntityLayout) list.getChildAt(0), AlertDialog.BUTTON_POSITIVE);
		RequestorActivity requestor = Robolectric.buildActivity(RequestorActivity.class, next).setup().get();
		// The requester form is filled with these values and submitted; the server later holds
		// "Ana Lima" as requestor_name and 31 as requestor_ddd.
		RequestorTest.finish(requestor, "Ana Lima", "11144477735", "MG12345", "Rua B 5", "31", "33334444", "", "");
		sent = EndRequestTest.sent(follow(requestor, EndRequestActivity.class));
		assertEquals(email, sent.get("account"));
		assertEquals("2", sent.get("reason_id"));
		assertEquals("1", sent.get("entity_id"));
		assertEquals("0", sent.get("flag_anonymous"));
		assertEquals("Buraco fundo", sent.get("description"));
		assertEquals("Ana Lima", sent.get("requestor_name"));
		assertEquals("31", sent.get("requestor_ddd"));
		// This request has no photo, so the photo field is empty even though the previous request
		// sent one.
		assertEquals("", sent.get("photo"));
	}
}
