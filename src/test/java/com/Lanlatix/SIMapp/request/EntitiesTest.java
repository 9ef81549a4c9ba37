/*
 * Exercises EntitiesActivity, which lists city 1's entities from the server and, on a tap, asks
 * for confirmation and, for some entities, whether to send anonymously. open() waits for the list
 * to be built. go() taps a row and answers each following alert in order with the given button
 * ids, idling the main looper after each click, and returns the next started intent or null.
 * pick() reduces that result to the target class name. Answers are checked through the Request.*
 * preferences the activity writes.
 */
package com.Lanlatix.SIMapp.request;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.EndRequestActivity;
import com.Lanlatix.SIMapp.activities.EntitiesActivity;
import com.Lanlatix.SIMapp.activities.RequestorActivity;
import com.Lanlatix.SIMapp.views.EntityLayout;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** EntitiesActivity: the list, the confirmations and where each answer leads. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

	/**
	 * Request.entity_id and Request.anonymous are absent until a pick writes them, which is why
	 * they are read with the defaults 0 and -1.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").commit();
	}

	/**
	 * Waits until the first child of entities_content is itself a ViewGroup, then returns that
	 * inner group, whose children are the entity rows.
	 */
	static ViewGroup open(final EntitiesActivity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) a.findViewById(R.id.entities_content)).getChildAt(0) instanceof ViewGroup;
			}
		});
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.entities_content)).getChildAt(0);
	}

	/** Taps the entity and answers its confirmation (and the anonymity question when asked); gives the screen opened. */
	static String pick(EntitiesActivity a, EntityLayout row, int... answers) {
		// Null when nothing was started, for example after a "Não" answer.
		Intent next = go(a, row, answers);
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * before starts as the latest alert so the first wait is for the alert the tap raises. It then
	 * moves on to each alert answered, so every wait needs a newer one. With no answers the row is
	 * only tapped.
	 */
	static Intent go(EntitiesActivity a, EntityLayout row, int... answers) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row.performClick();
		for (int answer : answers) {
			waitForAlert(before);
			before = ShadowAlertDialog.getLatestAlertDialog();
			before.getButton(answer).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getNextStartedActivity consumes the intent, so a later call sees only what its own tap
		// started.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void entitiesLeadToRequestorOrEndByAnonymity() {
		// Requester data stored beforehand must survive a declined anonymity question and be
		// removed only when anonymity is accepted.
		data().edit().putString("Request.colab_name", "Ana").putString("Request.colab_phone2", "988887777").commit();
		EntitiesActivity a = Robolectric.buildActivity(EntitiesActivity.class).setup().get();
		ViewGroup list = open(a);
		// Three rows for city 1: index 1 is a plain entity with id 2, and index 2 asks about
		// anonymity and has id 3.
		assertEquals(3, list.getChildCount());
		EntityLayout plain = (EntityLayout) list.getChildAt(1), anonymous = (EntityLayout) list.getChildAt(2);
		assertEquals("Secretaria de Meio Ambiente", ((TextView) plain.findViewById(R.id.entity_name)).getText().toString());

		// the confirmation shows the description; "Não" stays
		plain.performClick();
		// The confirmation message is the entity's description followed by the send_request
		// string.
		assertEquals("Cuida de praças, árvores e coleta de lixo. " + a.getString(R.string.send_request), waitForAlert(null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());

		assertEquals(RequestorActivity.class.getName(), pick(a, plain, AlertDialog.BUTTON_POSITIVE));
		assertEquals(2, data().getInt("Request.entity_id", 0));
		// A plain entity stores anonymous 0 and opens RequestorActivity after one positive answer.
		assertEquals(0, data().getInt("Request.anonymous", -1));

		// anonymous entity, declined: the form opens
		assertEquals(RequestorActivity.class.getName(), pick(a, anonymous, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE));
		// After two answers the latest alert is the anonymity question, whose message is the
		// anonymous string.
		assertEquals(a.getString(R.string.anonymous), TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(3, data().getInt("Request.entity_id", 0));
		assertEquals(0, data().getInt("Request.anonymous", -1));
		assertEquals("Ana", data().getString("Request.colab_name", null));

		// anonymous entity, accepted: the form is skipped and the requester removed
		assertEquals(EndRequestActivity.class.getName(), pick(a, anonymous, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_POSITIVE));
		assertEquals(3, data().getInt("Request.entity_id", 0));
		assertEquals(1, data().getInt("Request.anonymous", -1));
		// Every key with the Request.colab_ prefix must be gone, so colab_phone2 is removed along
		// with colab_name.
		for (String key : data().getAll().keySet()) {
			assertFalse(key, key.startsWith("Request.colab_"));
		}
	}

	@Test
	public void failedListClosesOnOk() {
		// With the server stopped the list fails to load; the finally block calls
		// TestSupport.server() again even if an assertion fails.
		CityServer.ensureRunning().stop();
		try {
			EntitiesActivity a = Robolectric.buildActivity(EntitiesActivity.class).setup().get();
			// A failed load shows generic_error, and its OK button closes the screen.
			assertEquals(a.getString(R.string.generic_error), waitForAlert(null));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
		} finally {
			TestSupport.server();
		}
	}
}
