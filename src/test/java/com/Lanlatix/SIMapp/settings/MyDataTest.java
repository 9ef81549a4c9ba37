/*
 * Checks the My Data screen. It is prefilled from the Save.colab_* preferences, saving validates
 * all eight fields with the same rules as the request form, nothing is written unless every field
 * passes, and clear removes only the Save.colab_* keys. setUp stores a full saved profile plus one
 * Request.* value and builds a fresh activity for each test. The save helper types values into
 * fields by index and clicks save.
 */
package com.Lanlatix.SIMapp.settings;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.message;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.activities.MyDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My data: prefilled from Save.colab_*, checked and saved, or cleared. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {

	/**
	 * FIELDS and KEYS are parallel arrays; KEYS already contain the colab_ prefix and are joined
	 * to "Save." when looked up.
	 */
	static final int[] FIELDS = {R.id.colab_name, R.id.colab_cpf, R.id.colab_rg, R.id.colab_address, R.id.colab_ddd1,
			R.id.colab_phone1, R.id.colab_ddd2, R.id.colab_phone2};
	static final String[] KEYS = {"colab_name", "colab_cpf", "colab_rg", "colab_address", "colab_ddd1", "colab_phone1",
			"colab_ddd2", "colab_phone2"};

	/**
	 * Rebuilt in setUp for every test, after the preferences are written, so the prefill sees
	 * them.
	 */
	MyDataActivity a;

	@Before
	public void setUp() {
		// Request.colab_name is stored only so the clear test can show that Request.* values
		// survive.
		data().edit().clear().putString("Save.colab_name", "Ana Lima").putString("Save.colab_cpf", "11144477735")
				.putString("Save.colab_rg", "1234567").putString("Save.colab_address", "Rua A, 1").putString("Save.colab_ddd1", "11")
				.putString("Save.colab_phone1", "55554444").putString("Save.colab_ddd2", "").putString("Save.colab_phone2", "")
				.putString("Request.colab_name", "Ana Lima").commit();
		a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
	}

	EditText field(int i) {
		return (EditText) a.findViewById(FIELDS[i]);
	}

	/** Types the values into the eight fields and presses save. */
	void save(String... values) {
		// The loop runs over values.length, so passing fewer than eight values leaves the
		// remaining fields as they were.
		for (int i = 0; i < values.length; i++) {
			field(i).setText(values[i]);
		}
		a.findViewById(R.id.save_data).performClick();
	}

	@Test
	public void saveChecksEveryFieldAndStoresOnlyWhenAllPass() {
		// Prefill check: each field shows exactly its stored Save. value, including the empty
		// second DDD and phone.
		for (int i = 0; i < 8; i++) {
			assertEquals(data().getString("Save." + KEYS[i], null), field(i).getText().toString());
		}

		// The same failures as the request form: a one-digit first DDD is required, while a
		// 7-digit phone, a one-digit second DDD and a 2-digit second phone get the phone error.
		save("", "11144477734", "1234", "", "1", "5555444", "1", "12");
		String[] errors = {"required_error", "invalid_cpf_error", "invalid_rg_error", "required_error", "required_error",
				"invalid_phone_error", "invalid_phone_error", "invalid_phone_error"};
		for (int i = 0; i < 8; i++) {
			// The error strings are looked up by resource name so one table drives the loop.
			// KEYS[i] is the assertion message that names the failing field. String.valueOf turns
			// a missing error into "null", which fails the comparison instead of throwing.
			int id = a.getResources().getIdentifier(errors[i], "string", a.getPackageName());
			assertEquals(KEYS[i], a.getString(id), String.valueOf(field(i).getError()));
		}
		// Only the CPF ("00000000000") and the empty first phone fail. The empty second pair gives
		// no error.
		save("Bia", "00000000000", "12345", "Rua B", "21", "", "", "");
		assertEquals(a.getString(R.string.invalid_cpf_error), field(1).getError().toString());
		assertEquals(a.getString(R.string.required_error), field(5).getError().toString());
		assertNull(field(0).getError());
		assertNull(field(6).getError());
		// A single failing field blocks all storage: the old saved name stays and no success
		// dialog appears.
		assertEquals("Ana Lima", data().getString("Save.colab_name", null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		save("Bia Souza", "52998224725", "MG12345", "Rua B, 2", "21", "987654321", "31", "33334444");
		for (int i = 0; i < 8; i++) {
			assertNull(KEYS[i], field(i).getError());
			// Every stored value equals the field's text exactly, so the 9-digit first phone and
			// the 8-digit second phone are both accepted.
			assertEquals(field(i).getText().toString(), data().getString("Save." + KEYS[i], null));
		}
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(saved.isShowing());
		// The success message is compared with a literal text, not a string resource.
		assertEquals("Seus dados foram salvos com sucesso!", message(saved));
	}

	@Test
	public void clearRemovesSavedDataOnly() {
		a.findViewById(R.id.clear_data).performClick();
		for (int i = 0; i < 8; i++) {
			// After clear, each Save. key is gone (not just blank) and each field is empty.
			assertFalse(KEYS[i], data().contains("Save." + KEYS[i]));
			assertEquals("", field(i).getText().toString());
		}
		// Request.colab_name still holds its value, so clear touches only the Save.* keys.
		assertEquals("Ana Lima", data().getString("Request.colab_name", null));
		assertEquals("Seus dados foram limpos com sucesso!", message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
