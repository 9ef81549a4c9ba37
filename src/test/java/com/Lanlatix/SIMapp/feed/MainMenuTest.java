/*
 * Opens the three other main screens from the feed's bottom menu. It then checks that on each of
 * the four screens every button starts its own screen, except the button for the screen already
 * shown. It also checks the feed's back confirmation. Before each test the stored data gives a
 * city, a district and the token "none".
 */
package com.Lanlatix.SIMapp.feed;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.FeedActivity;
import com.Lanlatix.SIMapp.activities.RequestActivity;
import com.Lanlatix.SIMapp.activities.ResearchesActivity;
import com.Lanlatix.SIMapp.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bottom menu on the four main screens, and leaving the feed. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * BUTTONS[i] must open SCREENS[i], so the two arrays have to keep the same order.
	 */
	static final int[] BUTTONS = {R.id.menu_news, R.id.menu_request, R.id.menu_researches, R.id.menu_settings};
	static final Class<?>[] SCREENS = {FeedActivity.class, RequestActivity.class, ResearchesActivity.class, SettingsActivity.class};

	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").putInt("district_id", 11).putString("token", "none").commit();
	}

	@Test
	public void bottomButtonsOpenTheOtherScreens() {
		Activity[] screens = new Activity[4];
		screens[0] = Screens.open(FeedActivity.class, null);
		for (int i = 1; i < 4; i++) {
			screens[0].findViewById(BUTTONS[i]).performClick();
			Intent started = Screens.started(screens[0]);
			assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
			// Each start must carry FLAG_ACTIVITY_CLEAR_TOP, checked by masking the intent flags.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			screens[i] = Screens.open(SCREENS[i].asSubclass(Activity.class), started);
		}
		for (int s = 0; s < 4; s++) {
			for (int i = 0; i < 4; i++) {
				screens[s].findViewById(BUTTONS[i]).performClick();
				Intent started = shadowOf(screens[s]).getNextStartedActivity();
				// A screen's own button must start nothing.
				if (i == s) {
					assertNull(started);
				} else {
					assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
				}
			}
		}
	}

	@Test
	public void backOnTheFeedAsksBeforeLeaving() {
		FeedActivity a = Screens.open(FeedActivity.class, null);
		a.onBackPressed();
		assertEquals("Deseja realmente sair?", TestSupport.waitForAlert(null));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		// -1 means declining to leave set no pending transition animation.
		assertEquals(-1, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		a.onBackPressed();
		// Passing d as the earlier dialog makes the test wait for a new confirmation dialog.
		TestSupport.waitForAlert(d);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
