/*
 * Checks the settings screen. Its buttons show the terms and open My Data and My Protocols.
 * Changing city works by CEP: the CEP is looked up, a district is picked (or taken at once when
 * there is only one), city and district are stored, and the feed is started with refresh_activity
 * so it reloads the new city's news. find opens the city dialog once and reuses it for each
 * lookup. news collects the ids of the feed's news rows so the test can wait for a given city's
 * items. The starting state is city 1 "Vila Serena", district 11 "Centro".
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
import android.widget.EditText;
import android.widget.ListView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.FeedActivity;
import com.Lanlatix.SIMapp.activities.MyDataActivity;
import com.Lanlatix.SIMapp.activities.ProtocolsActivity;
import com.Lanlatix.SIMapp.activities.SettingsActivity;
import com.Lanlatix.SIMapp.views.NewLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: terms, my data, my protocols, and the change of city by CEP. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		TestSupport.server();
		// A fixed token and a full city/district choice form the starting state, which the lookups
		// then replace.
		data().edit().clear().putString("token", "t").putInt("city_id", 1).putString("city_name", "Vila Serena")
				.putInt("district_id", 11).putString("district_name", "Centro").commit();
	}

	@Test
	public void buttonsShowTermsAndOpenMyDataAndProtocols() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		s.findViewById(R.id.terms).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertEquals(s.getText(R.string.terms).toString(), message(terms));
		s.findViewById(R.id.my_data).performClick();
		// getNextStartedActivity consumes each intent, so the second check sees only the protocols
		// screen.
		assertEquals(MyDataActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		s.findViewById(R.id.my_protocols).performClick();
		assertEquals(ProtocolsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the "change city" dialog, types the CEP and presses the lookup button. */
	static AlertDialog find(SettingsActivity s, AlertDialog cityDialog, String cep) {
		// With a null dialog, the city dialog is opened and taken as the latest alert; passing it
		// back reuses it for later lookups.
		if (cityDialog == null) {
			s.findViewById(R.id.change_city).performClick();
			cityDialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) cityDialog.findViewById(R.id.cep)).setText(cep);
		cityDialog.findViewById(R.id.buttonFindCEP).performClick();
		return cityDialog;
	}

	static List<Integer> news(FeedActivity feed) {
		List<Integer> ids = new ArrayList<Integer>();
		// Collects the ids of the NewLayout rows under scrollContent, in the order they appear.
		for (NewLayout n : TestSupport.find(feed.findViewById(R.id.scrollContent), NewLayout.class)) {
			ids.add(n.getNewId());
		}
		return ids;
	}

	@Test
	public void changeCityLooksUpCepAndRefreshesFeed() throws Exception {
		// The controller is kept so a new intent can be delivered to the same feed later.
		final ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return news(feed.get()).contains(1);
			}
		});
		feed.get().findViewById(R.id.menu_settings).performClick();
		// The settings screen is built from the intent the feed's menu button started.
		final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(feed.get()).getNextStartedActivity()).setup().get();

		// Empty and unknown CEPs only warn.
		AlertDialog cityDialog = find(s, null, "");
		// An empty CEP warns at once, with no server call to wait for.
		assertEquals("Digite um CEP", message(ShadowAlertDialog.getLatestAlertDialog()));
		// The current latest dialog is kept and passed to waitForAlert, to tell the lookup's reply
		// apart from the warning already shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		find(s, cityDialog, "12345000");
		assertEquals(s.getString(R.string.cep_notfound), waitForAlert(before));
		// After a failed lookup the lookup button is enabled again, so another CEP can be tried.
		assertTrue(cityDialog.findViewById(R.id.buttonFindCEP).isEnabled());

		// Two districts: "Voltar" stores nothing, a district stores city and district.
		before = ShadowAlertDialog.getLatestAlertDialog();
		find(s, cityDialog, "99980000");
		waitForAlert(before);
		ListView districts = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Three items: the two districts at positions 0 and 1, then "Voltar" at position 2.
		assertEquals(3, districts.getAdapter().getCount());
		assertEquals("Jardim das Flores", districts.getAdapter().getItem(1).toString());
		districts.performItemClick(null, 2, 2);
		// Picking position 2 ("Voltar") leaves city_id at 1 and starts nothing.
		assertEquals(1, data().getInt("city_id", 0));
		assertNull(shadowOf(s).getNextStartedActivity());
		before = ShadowAlertDialog.getLatestAlertDialog();
		find(s, cityDialog, "99980000");
		waitForAlert(before);
		// Position 1 stores city 2 "Porto Claro" with district 22, "Jardim das Flores".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(2, data().getInt("city_id", 0));
		assertEquals("Porto Claro", data().getString("city_name", ""));
		assertEquals(22, data().getInt("district_id", 0));
		assertEquals("Jardim das Flores", data().getString("district_name", ""));

		// The feed comes back with the new city's name and news.
		Intent back = shadowOf(s).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("refresh_activity", false));
		// Delivering the refresh intent to the same feed reloads it; the wait ends when news id 9
		// from the new city appears.
		feed.newIntent(back);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return news(feed.get()).contains(9);
			}
		});
		assertEquals("Notícias (Porto Claro)", feed.get().getSupportActionBar().getTitle().toString());
		// The old city's news id 1 is gone, so the list was replaced rather than appended to.
		assertFalse(news(feed.get()).contains(1));

		// One district is stored at once.
		find(s, cityDialog, "99990000");
		// No district dialog appears here, so the wait watches the preferences until city_id
		// returns to 1.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data().getInt("city_id", 0) == 1;
			}
		});
		assertEquals(11, data().getInt("district_id", 0));
		assertEquals("Vila Serena", data().getString("city_name", ""));
		// A single-district lookup also restarts the feed with the refresh flag.
		assertTrue(shadowOf(s).getNextStartedActivity().getBooleanExtra("refresh_activity", false));

		// Three districts are all offered, and a city with none only warns.
		TestSupport.withSeed(TestSupport.ODD_CITIES, () -> {
			AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
			find(s, cityDialog, "99970000");
			waitForAlert(three);
			ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
			// Four items: three districts plus the back entry.
			assertEquals(4, list.getAdapter().getCount());
			list.performItemClick(null, 2, 2);
			assertEquals(33, data().getInt("district_id", 0));
			AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
			find(s, cityDialog, "99960000");
			// A city with no districts gets the same cep_notfound warning as an unknown CEP.
			assertEquals(s.getString(R.string.cep_notfound), waitForAlert(none));
			// city_id stays at 3 from the previous pick, so the city without districts stored
			// nothing.
			assertEquals(3, data().getInt("city_id", 0));
		});
	}
}
