/*
 * Drives the requestor form through Robolectric: fields are prefilled from the Save.colab_*
 * preferences, every field is validated on finish, and the values are then stored under
 * Request.colab_* (and also under Save.colab_* when the save box is checked) before
 * EndRequestActivity starts. The finish helper types one value per field in FIELDS order, clicks
 * finish, and reads back each field's error, so each round compares a whole error array at once.
 * One activity instance is reused for every round, so each round overwrites the text left by the
 * previous one.
 */
package com.Lanlatix.SIMapp.request;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.activities.EndRequestActivity;
import com.Lanlatix.SIMapp.activities.RequestorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RequestorActivity: prefill, the checks on every field, and what it stores. */
@RunWith(RobolectricTestRunner.class)
public class RequestorTest {
	/**
	 * FIELDS and KEYS are parallel arrays: the text of view FIELDS[i] is expected under
	 * "Request.colab_" + KEYS[i]. Reordering one without the other breaks the storage checks.
	 */
	static final int[] FIELDS = {R.id.colab_name, R.id.colab_cpf, R.id.colab_rg, R.id.colab_address,
			R.id.colab_ddd1, R.id.colab_phone1, R.id.colab_ddd2, R.id.colab_phone2};
	static final String[] KEYS = {"name", "cpf", "rg", "address", "ddd1", "phone1", "ddd2", "phone2"};

	@Before
	public void setUp() {
		// Every test starts with only city_id in the preferences, so no Save.* or Request.* value
		// leaks in from another test.
		data().edit().clear().putInt("city_id", 1).commit();
	}

	/** Fills the form, taps finish and gives each field's error (null when none). */
	static String[] finish(Activity a, String... values) {
		// values must hold at least FIELDS.length entries, or values[i] throws
		// ArrayIndexOutOfBoundsException.
		String[] errors = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
		}
		a.findViewById(R.id.finish_request).performClick();
		for (int i = 0; i < FIELDS.length; i++) {
			// A field that passed has a null error. The text is copied to a String so
			// assertArrayEquals compares plain text rather than CharSequence objects.
			CharSequence e = ((EditText) a.findViewById(FIELDS[i])).getError();
			errors[i] = e == null ? null : e.toString();
		}
		return errors;
	}

	@Test
	public void everyFieldCheckedThenStoredAndSaved() {
		// The saved values are written before the activity is built, because the prefill happens
		// during setup.
		data().edit().putString("Save.colab_name", "Ana Souza").putString("Save.colab_phone1", "33334444").commit();
		Activity a = Robolectric.buildActivity(RequestorActivity.class).setup().get();
		assertEquals("Ana Souza", ((EditText) a.findViewById(R.id.colab_name)).getText().toString());
		assertEquals("33334444", ((EditText) a.findViewById(R.id.colab_phone1)).getText().toString());
		String req = a.getString(R.string.required_error), cpf = a.getString(R.string.invalid_cpf_error),
				rg = a.getString(R.string.invalid_rg_error), phone = a.getString(R.string.invalid_phone_error);

		// Shows that a one-digit first DDD gets the required error, while a one-digit second DDD,
		// a 7-digit phone1 and a 5-digit phone2 get the phone error. "11144477734" fails the CPF
		// check.
		assertArrayEquals(new String[] {req, cpf, rg, req, req, phone, phone, phone},
				finish(a, "", "11144477734", "1234", "", "1", "1234567", "1", "12345"));
		// An empty first DDD/phone pair is required, but an empty second DDD gives no error. A
		// 7-digit second phone is still rejected. An all-ones CPF and an RG with letters fail.
		assertArrayEquals(new String[] {null, cpf, rg, null, req, req, null, phone},
				finish(a, "Ana", "11111111111", "a12b", "Rua B 5", "", "", "", "1234567"));
		// Empty CPF and RG give the required error rather than the format error. A 2-digit DDD
		// with a 9-digit phone passes, and an empty second pair is accepted.
		assertArrayEquals(new String[] {null, req, req, null, null, null, null, null},
				finish(a, "Ana", "", "", "Rua B 5", "11", "999998888", "", ""));
		// None of the failing rounds may start a screen. getNextStartedActivity also consumes the
		// intent, so the later checks see only newer starts.
		assertNull(shadowOf(a).getNextStartedActivity());

		// all valid, not saved: only Request.* change
		String[] good = {"Ana Lima", "11144477735", "MG12345", "Rua B 5", "31", "33334444", "", ""};
		// new String[8] holds only nulls, meaning no field shows an error. "MG12345" is accepted
		// as an RG.
		assertArrayEquals(new String[8], finish(a, good));
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(good[i], data().getString("Request.colab_" + KEYS[i], null));
		}
		// The box is unchecked, so the prefilled "Ana Souza" under Save.colab_name stays as it
		// was.
		assertEquals("Ana Souza", data().getString("Save.colab_name", null));
		assertEquals(EndRequestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// saved
		((CheckBox) a.findViewById(R.id.colab_save)).setChecked(true);
		String[] other = {"Bruno", "52998224725", "12345", "Av. C 1", "21", "988887777", "21", "22223333"};
		assertArrayEquals(new String[8], finish(a, other));
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(other[i], data().getString("Request.colab_" + KEYS[i], null));
			// With the box checked, each value is written under both the Request. and Save.
			// prefixes.
			assertEquals(other[i], data().getString("Save.colab_" + KEYS[i], null));
		}
		// This is a second start; the first was consumed by the getNextStartedActivity call above.
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}
}
