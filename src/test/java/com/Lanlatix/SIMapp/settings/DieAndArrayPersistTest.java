/*
 * Holds two separate checks. DieActivity finishes with RESULT_CANCELED during create. ArrayPersist
 * stores JSON arrays as preference values and reads them back, including what happens on an empty
 * string and on text that is not JSON.
 */
package com.Lanlatix.SIMapp.settings;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.Lanlatix.SIMapp.activities.DieActivity;
import com.Lanlatix.SIMapp.utils.ArrayPersist;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DieActivity cancels at once; ArrayPersist keeps JSON arrays in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class DieAndArrayPersistTest {

	@Test
	public void dieActivityFinishesCanceled() {
		// Only create() runs, so the finish and the canceled result must both come from onCreate.
		DieActivity die = Robolectric.buildActivity(DieActivity.class).create().get();
		assertTrue(die.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(die).getResultCode());
	}

	@Test
	public void arrayPersistSavesAndReadsBackArrays() throws Exception {
		// Clearing the preferences guarantees that "protocols" is absent before the first check.
		data().edit().clear().commit();
		ArrayPersist persist = new ArrayPersist(data());
		assertFalse(persist.exists("protocols"));
		assertNull(persist.get("protocols"));

		// Saving a String[] and reading it back gives "202400001" through getInt and "\"x\"" as
		// plain x, without the quotes.
		persist.save("protocols", new String[] {"202400001", "\"x\""});
		assertTrue(persist.exists("protocols"));
		// A new ArrayPersist over the same preferences reads the value, so the array lives in the
		// preferences and not in the instance.
		JSONArray read = new ArrayPersist(data()).get("protocols");
		assertEquals(2, read.length());
		assertEquals(202400001, read.getInt(0));
		assertEquals("x", read.getString(1));

		// The String overload takes JSON text as it stands; "[3]" reads back as an array whose
		// first element is 3.
		persist.save("ids", "[3]");
		assertEquals(3, persist.get("ids").getInt(0));

		// Saving an empty string removes the key, so exists turns false.
		persist.save("protocols", "");
		assertFalse(persist.exists("protocols"));
		assertNull(persist.get("protocols"));
		// Text that does not parse is still stored, so exists is true, but get returns null
		// instead of throwing.
		persist.save("protocols", "not json");
		assertTrue(persist.exists("protocols"));
		assertNull(persist.get("protocols"));
	}
}
