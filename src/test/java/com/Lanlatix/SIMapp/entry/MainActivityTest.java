/*
 * Drives MainActivity under Robolectric against the CityServer, after clearing the "data"
 * preferences. Each test starts a fresh activity with start() and acts through clicks and typed
 * text. It then waits with waitFor or waitForAlert while the main looper runs, so the activity's
 * background requests can answer. Results are read from view visibility, the stored preferences
 * and the next started intent. Tests that need the server down stop it and restart it in finally,
 * so later tests find it running.
 */
package com.Lanlatix.SIMapp.entry;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.FeedActivity;
import com.Lanlatix.SIMapp.activities.MainActivity;
import com.Lanlatix.SIMapp.activities.SettingsActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** MainActivity: start routing, new account, login, city by CEP, back, layout and finish broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs before each test. It makes sure the server is up and removes every stored key, so the
	 * screen that start() shows depends only on what the test writes.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().commit();
	}

	/**
	 * setup() creates, starts and resumes the activity, so its start routing and first layout have
	 * run by the time this returns.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static boolean shown(MainActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void type(MainActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the new-account dialog, fills it and clicks "Criar"; gives the dialog. */
	private static AlertDialog createAccount(MainActivity a, String email, String password, String confirm) {
		// The dialog is taken as the latest alert right after the click, so the click must show it
		// at once.
		a.findViewById(R.id.new_account).performClick();
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.id.email)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		((EditText) dialog.findViewById(R.id.password_confirm)).setText(confirm);
		// The positive button sends the request. Callers tell success from failure by waiting for
		// the dialog to close or for a field error to appear.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Robolectric's getNextStartedActivity takes the recorded intent off its queue, so a second
	 * call for the same start gives null.
	 */
	private static void assertFeedStarted(MainActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Three stages on the same preferences. An email alone keeps the login form with that email
	 * filled in. Adding a token shows the CEP form. Adding city and district ids makes start open
	 * the feed.
	 */
	@Test
	public void startShowsLoginOrCepFormOrFeedByStoredData() {
		data().edit().putString("email", "ana@exemplo.com").commit();
		MainActivity a = start();
		assertTrue(shown(a, R.id.login_layout));
		assertFalse(shown(a, R.id.cep_layout));
		assertEquals("ana@exemplo.com", ((EditText) a.findViewById(R.id.email)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());

		// The email from the first stage stays stored; only the token is added.
		data().edit().putString("token", "t1").commit();
		a = start();
		assertTrue(shown(a, R.id.cep_layout));
		assertNull(shadowOf(a).getNextStartedActivity());

		data().edit().putInt("city_id", 1).putInt("district_id", 11).commit();
		assertFeedStarted(start());
	}

	@Test
	public void newAccountShowsFieldErrorThenStoresTokenAndShowsCep() {
		final MainActivity a = start();
		String email = "nova" + System.nanoTime() + "@exemplo.com";
		// The confirmation "outra" differs from the password "segredo1", so this first try must
		// end with an error on the confirm field.
		final AlertDialog dialog = createAccount(a, email, "segredo1", "outra");
		final EditText confirm = (EditText) dialog.findViewById(R.id.password_confirm);
		// The error is awaited rather than read at once, because it may be set only after a
		// background reply.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return confirm.getError() != null;
			}
		});
		assertEquals("A confirmação não confere com a senha.", confirm.getError().toString());
		// After a field error the dialog stays open and no token is stored.
		assertTrue(dialog.isShowing());
		assertEquals("", data().getString("token", ""));

		confirm.setText("segredo1");
		// Second try with a matching confirmation; success shows as the dialog closing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
		// Success also clears the earlier field error.
		assertNull(confirm.getError());
		assertFalse(data().getString("token", "").isEmpty());
		assertEquals(email, data().getString("email", ""));
		assertTrue(shown(a, R.id.cep_layout));
	}

	@Test
	public void loginWrongPasswordAlertsThenSuccessStoresTokenAndShowsCep() {
		final String email = "login" + System.nanoTime() + "@exemplo.com";
		// A first activity creates the account. The preferences are then cleared, so the login
		// screen starts with neither a token nor an email.
		final MainActivity maker = start();
		createAccount(maker, email, "segredo1", "segredo1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !data().getString("token", "").isEmpty();
			}
		});
		data().edit().clear().commit();

		final MainActivity a = start();
		final Button login = (Button) a.findViewById(R.id.buttonLogin);
		type(a, R.id.email, email);
		type(a, R.id.password, "errada1");
		// Keeping the current latest dialog lets waitForAlert tell the new alert apart from any
		// older one.
		AlertDialog before = latest();
		login.performClick();
		// The button is disabled as soon as the request starts, and must be enabled again once the
		// alert shows.
		assertFalse(login.isEnabled());
		assertEquals("Senha incorreta.", waitForAlert(before));
		assertTrue(login.isEnabled());

		type(a, R.id.password, "segredo1");
		login.performClick();
		// The login button becoming enabled again marks the end of the request.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isEnabled();
			}
		});
		assertFalse(data().getString("token", "").isEmpty());
		assertEquals(email, data().getString("email", ""));
		assertTrue(shown(a, R.id.cep_layout));
	}

	@Test
	public void loginWithServerDownAlertsGenericErrorAndReenablesButtons() {
		MainActivity a = start();
		Button login = (Button) a.findViewById(R.id.buttonLogin);
		type(a, R.id.email, "x@exemplo.com");
		type(a, R.id.password, "segredo1");
		AlertDialog before = latest();
		// Stopping the server before the click makes the login request fail to connect. The
		// finally block restarts the server even if the assertion fails.
		CityServer.ensureRunning().stop();
		try {
			login.performClick();
			assertEquals(a.getString(R.string.generic_error), waitForAlert(before));
		} finally {
			TestSupport.server();
		}
		// After the failure both the login button and the CEP button must be enabled, and no token
		// is stored.
		assertTrue(login.isEnabled());
		assertTrue(a.findViewById(R.id.buttonFindCEP).isEnabled());
		assertEquals("", data().getString("token", ""));
	}

	@Test
	public void cepWithOneDistrictStoresCityAndOpensFeed() {
		// A token with no city stored makes start show the CEP form.
		data().edit().putString("token", "t1").commit();
		final MainActivity a = start();
		AlertDialog before = latest();
		Button find = (Button) a.findViewById(R.id.buttonFindCEP);
		// With the CEP field empty the click must alert "Digite um CEP", leave the button enabled
		// and start nothing.
		find.performClick();
		assertEquals("Digite um CEP", waitForAlert(before));
		assertTrue(find.isEnabled());
		assertNull(shadowOf(a).getNextStartedActivity());

		// The CEP is typed without a dash. Per the asserts below it maps to city 1 with district
		// 11 only, so no district choice is offered.
		type(a, R.id.cep, "99990000");
		find.performClick();
		assertFalse(find.isEnabled());
		// The test waits for district_id to be stored. One more idle then runs any main-thread
		// work queued after it, such as starting the feed and enabling the button again.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data().getInt("district_id", 0) != 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, data().getInt("city_id", 0));
		assertEquals("Vila Serena", data().getString("city_name", ""));
		assertEquals(11, data().getInt("district_id", 0));
		assertEquals("Centro", data().getString("district_name", ""));
		assertFeedStarted(a);
		assertTrue(find.isEnabled());
	}

	@Test
	public void cepWithTwoDistrictsAsksDistrictAndUnknownCepAlerts() {
		data().edit().putString("token", "t1").commit();
		final MainActivity a = start();
		final Button find = (Button) a.findViewById(R.id.buttonFindCEP);
		type(a, R.id.cep, "99980000");
		// Searches the same CEP twice. The first pick is item 2, "Voltar", which must store
		// nothing and start nothing. The second pick is item 1, the second district.
		for (int pick : new int[] {2, 1}) {
			final AlertDialog before = latest();
			find.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The wait also requires the button to be enabled, so the request has finished
					// and the showing list dialog is a new one.
					return latest() != before && latest().isShowing() && find.isEnabled();
				}
			});
			ListView list = latest().getListView();
			// Two districts plus the "Voltar" entry at the end give 3 items.
			assertEquals(3, list.getCount());
			assertEquals("Voltar", list.getItemAtPosition(2).toString());
			// performItemClick takes the item view, its position and its id. Position 1 must store
			// district 22, "Jardim das Flores", in city 2.
			list.performItemClick(list.getChildAt(pick), pick, list.getItemIdAtPosition(pick));
			shadowOf(Looper.getMainLooper()).idle();
			if (pick == 2) {
				assertFalse(data().contains("city_id"));
				assertFalse(data().contains("district_id"));
				assertNull(shadowOf(a).getNextStartedActivity());
			}
		}
		assertEquals(2, data().getInt("city_id", 0));
		assertEquals("Porto Claro", data().getString("city_name", ""));
		assertEquals(22, data().getInt("district_id", 0));
		assertEquals("Jardim das Flores", data().getString("district_name", ""));
		assertFeedStarted(a);

		// A CEP that the server does not know must give the cep_notfound alert and leave the
		// button enabled.
		type(a, R.id.cep, "11111111");
		AlertDialog before = latest();
		find.performClick();
		assertEquals(a.getString(R.string.cep_notfound), waitForAlert(before));
		assertTrue(find.isEnabled());
	}

	@Test
	public void cepWithThreeDistrictsOffersAllAndWithNoneAlerts() throws Exception {
		data().edit().putString("token", "t1").commit();
		final MainActivity a = start();
		final Button find = (Button) a.findViewById(R.id.buttonFindCEP);
		// withSeed replaces the shared server with one built from ODD_CITIES while the body runs,
		// and brings the shared server back even if an assert fails.
		TestSupport.withSeed(TestSupport.ODD_CITIES, () -> {
			type(a, R.id.cep, "99970000");
			AlertDialog before = latest();
			find.performClick();
			waitFor(() -> latest() != before && latest().isShowing() && find.isEnabled());
			ListView list = latest().getListView();
			// Three districts plus "Voltar" make 4 items. Position 2 is the third district, 33.
			assertEquals(4, list.getCount());
			assertEquals("Voltar", list.getItemAtPosition(3).toString());
			list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, data().getInt("city_id", 0));
			assertEquals(33, data().getInt("district_id", 0));
			assertEquals("Alto da Serra", data().getString("district_name", ""));
			assertFeedStarted(a);

			// The second seeded city has no districts, so its CEP must report not found. The city
			// stored by the last pick stays 3, and no new screen starts.
			type(a, R.id.cep, "99960000");
			AlertDialog districts = latest();
			find.performClick();
			assertEquals(a.getString(R.string.cep_notfound), waitForAlert(districts));
			assertTrue(find.isEnabled());
			assertEquals(3, data().getInt("city_id", 0));
			// The earlier feed start was taken by assertFeedStarted, so null here means this
			// search started nothing.
			assertNull(shadowOf(a).getNextStartedActivity());
		});
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity a = start();
		a.onBackPressed();
		AlertDialog dialog = latest();
		assertEquals("Deseja realmente sair?", TestSupport.message(dialog));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());

		a.onBackPressed();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void layoutHidesBottomImageOnShrinkAndStartClosesDefaultScreens() {
		MainActivity a = start();
		View bottom = a.findViewById(R.id.bottom_image);
		// The first child of the content frame is the activity's root layout.
		ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The root is measured at 480x800, then 480x500, then 480x800 again. Dropping to 500 must
		// hide bottom_image and going back to 800 must show it, with measure alone after the first
		// layout.
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		assertEquals(View.GONE, bottom.getVisibility());
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// A SettingsActivity already open must be finishing once a new MainActivity starts,
		// through the "BROADCAST_FINISH" intent checked at the end.
		org.robolectric.android.controller.ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = c.get();
		assertFalse(settings.isFinishing());
		start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		// the closed screen no longer listens
		c.destroy();
		// The shadow application lists the registered receivers whose filter matches the intent;
		// an empty list means none is left.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("BROADCAST_FINISH")).isEmpty());
	}
}
