/*
 * Checks the research list and the answer screen against the server from TestSupport.server().
 * open taps a row, waits until the research is fetched and started for a result, and returns that
 * intent so a ResearchActivity can be built from it by hand. An accepted answer shows a success
 * alert, finishes with STATUS_SUCCESS once the alert is confirmed, and, when that result is fed
 * back, the list reloads with the row marked answered and no longer clickable. A refused answer
 * shows the generic error and leaves the screen open.
 */
package com.Lanlatix.SIMapp.settings;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.message;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.ResearchActivity;
import com.Lanlatix.SIMapp.activities.ResearchesActivity;
import com.Lanlatix.SIMapp.views.ResearchLayout;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Researches: the city's list, one research's question, and answering it. */
@RunWith(RobolectricTestRunner.class)
public class ResearchesTest {

	/**
	 * Response buttons in order; the ones past the research's number of options are hidden with
	 * GONE.
	 */
	static final int[] RESPONSES = {R.id.response1, R.id.response2, R.id.response3, R.id.response4, R.id.response5};

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		// Each test gets a new account, so no research starts out answered.
		data().edit().clear().putString("token", TestSupport.account()).putInt("city_id", 1).putString("city_name", "Vila Serena").commit();
	}

	static List<ResearchLayout> rows(ResearchesActivity a) {
		return TestSupport.find(a.findViewById(R.id.researches_content), ResearchLayout.class);
	}

	/** Taps the list's row and opens the research it fetched. */
	static Intent open(final ResearchesActivity a, int row) {
		rows(a).get(row).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The activity is started only after the research is fetched, so the test must
				// wait for it.
				return shadowOf(a).peekNextStartedActivityForResult() != null;
			}
		});
		// This call consumes the started intent; a later call returns null unless something new
		// was started.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/**
	 * Takes a View so both rows and an activity's decor view can be read the same way.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void openResearchShowsItsResponsesAndAnswerReloadsList() {
		final ResearchesActivity a = Robolectric.buildActivity(ResearchesActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).size() == 2;
			}
		});
		assertEquals("Atendimento ao cidadão", text(rows(a).get(1), R.id.title));
		assertEquals("Ouvidoria Municipal", text(rows(a).get(1), R.id.entity));

		// Row 1 is the research with five options, and all five buttons are visible.
		ResearchActivity five = Robolectric.buildActivity(ResearchActivity.class, open(a, 1)).setup().get();
		assertEquals("Como você avalia o atendimento da prefeitura?", text(five.getWindow().getDecorView(), R.id.question));
		String[] given = {"Ótimo", "Bom", "Regular", "Ruim", "Péssimo"};
		for (int i = 0; i < 5; i++) {
			assertEquals(given[i], text(five.getWindow().getDecorView(), RESPONSES[i]));
			assertEquals(View.VISIBLE, five.findViewById(RESPONSES[i]).getVisibility());
		}

		// The intent is kept so the same request can receive the result later.
		Intent first = open(a, 0);
		final ResearchActivity three = Robolectric.buildActivity(ResearchActivity.class, first).setup().get();
		assertEquals("Prioridade de obras", text(three.getWindow().getDecorView(), R.id.title));
		assertEquals("Iluminação pública", text(three.getWindow().getDecorView(), R.id.response3));
		assertEquals(View.VISIBLE, three.findViewById(R.id.response3).getVisibility());
		// This research has three options, so buttons 4 and 5 are GONE.
		assertEquals(View.GONE, three.findViewById(R.id.response4).getVisibility());
		assertEquals(View.GONE, three.findViewById(R.id.response5).getVisibility());

		// No choice: only a warning.
		three.findViewById(R.id.button).performClick();
		assertEquals(three.getString(R.string.select_response), message(ShadowAlertDialog.getLatestAlertDialog()));

		// The third response is answer 3 of 3, which the server takes.
		((RadioButton) three.findViewById(R.id.response3)).setChecked(true);
		three.findViewById(R.id.button).performClick();
		assertEquals(three.getString(R.string.answer_success), waitForAlert(ShadowAlertDialog.getLatestAlertDialog()));
		// The screen waits for the alert's confirm button before finishing.
		assertFalse(three.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the click queued on the main looper, where the finish happens.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(three.isFinishing());
		assertEquals(ResearchActivity.STATUS_SUCCESS, shadowOf(three).getResultCode());

		// The list reloads with that research answered: disabled, and a tap does nothing.
		final ResearchLayout before = rows(a).get(0);
		// Feeding STATUS_SUCCESS back to the list is what makes it reload.
		shadowOf(a).receiveResult(first, ResearchActivity.STATUS_SUCCESS, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).get(0) != before;
			}
		});
		// The unanswered research keeps its click listener.
		assertTrue(rows(a).get(1).hasOnClickListeners());
		ResearchLayout answered = rows(a).get(0);
		assertFalse(answered.hasOnClickListeners());
		// The answered row shows its status label as its third child.
		assertEquals("Respondida", ((TextView) answered.getChildAt(2)).getText().toString());
		answered.performClick();
		// A tap on the answered row starts nothing.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void refusedAnswerShowsErrorAndKeepsScreen() {
		final ResearchesActivity a = Robolectric.buildActivity(ResearchesActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).size() == 2;
			}
		});
		Intent first = open(a, 0);
		// Both screens are built from the same intent, so they answer the same research.
		ResearchActivity r = Robolectric.buildActivity(ResearchActivity.class, first).setup().get();
		// The same research is answered from another screen first, so this answer is refused.
		ResearchActivity other = Robolectric.buildActivity(ResearchActivity.class, first).setup().get();
		((RadioButton) other.findViewById(R.id.response1)).setChecked(true);
		other.findViewById(R.id.button).performClick();
		// Waiting for the other screen's reply makes sure its answer reaches the server first.
		waitForAlert(ShadowAlertDialog.getLatestAlertDialog());

		((RadioButton) r.findViewById(R.id.response2)).setChecked(true);
		r.findViewById(R.id.button).performClick();
		// The second answer for the same research gets the generic error.
		assertEquals(r.getString(R.string.generic_error), waitForAlert(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike the success path, confirming the error alert leaves the screen open.
		assertFalse(r.isFinishing());
	}
}
