/*
 * Drives FeedActivity under Robolectric to check two things: opening the feed registers the device
 * and its push token on the CityServer, and push messages raise an alert whose question and
 * buttons depend on the type in the "u" JSON. Pushes arrive as the starting intent, as a new
 * intent or as a broadcast. Every test starts from preferences reset to city 1 and district 11.
 * push(...) builds the message intents, and dialog(...) checks the next alert's text and returns
 * it, so tests chain alerts by passing the previous one in. Activities that a positive button
 * starts are read back through Screens.started.
 */
package com.Lanlatix.SIMapp.feed;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.FeedActivity;
import com.Lanlatix.SIMapp.activities.NewDetailsActivity;
import com.Lanlatix.SIMapp.activities.ProtocolActivity;
import com.Lanlatix.SIMapp.activities.ResearchActivity;
import com.arellomobile.android.push.PushManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** Device and push registration, and push messages on the feed. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Clears the preferences store given by data() so tokens from an earlier test cannot leak in,
	 * then puts back city 1 and district 11, which registersDeviceAndPushToken later expects on
	 * the server as "1" and "11".
	 */
	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").putInt("district_id", 11).commit();
	}

	/**
	 * Sets PUSH_RECEIVE_EVENT, the title to show and u as the JSON payload; for example push("Nova
	 * pesquisa.", "{\"type\":3,\"research_id\":\"2\"}") leads to the research prompt. The intent
	 * has no component or action, so callers pass it to buildActivity or newIntent, or set an
	 * action before broadcasting.
	 */
	static Intent push(String title, String u) {
		return new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}").putExtra("title", title).putExtra("u", u);
	}

	/**
	 * Hands before on to TestSupport.waitForAlert and requires the text it gives to equal message,
	 * then returns the latest alert so the caller can press its buttons; null is passed for the
	 * first alert of a test.
	 */
	static AlertDialog dialog(AlertDialog before, String message) {
		assertEquals(message, TestSupport.waitForAlert(before));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void registersDeviceAndPushToken() {
		// nanoTime makes the ANDROID_ID differ between runs, so this device's entry cannot be
		// confused with one the server already holds.
		String uuid = "feed-" + System.nanoTime();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
		// The account token is built from the same id, so the last checks can tie the device
		// record to it as "t" + uuid.
		data().edit().putString("token", "t" + uuid).commit();
		Screens.open(FeedActivity.class, null);
		// Registration finishes after the feed has opened, so the server's device map is polled
		// until this id has a non-empty push_token; the null check covers the time before the
		// entry exists.
		waitFor(() -> {
			Map<String, String> d = CityServer.ensureRunning().devices().get(uuid);
			return d != null && d.get("push_token").length() > 0;
		});
		Map<String, String> device = CityServer.ensureRunning().devices().get(uuid);
		// The token the app saved under PUSH_TOKEN must be the one the server received; the wait
		// above already ruled out an empty value on the server.
		assertEquals(data().getString("PUSH_TOKEN", ""), device.get("push_token"));
		assertEquals("1", device.get("city_id"));
		assertEquals("11", device.get("district_id"));
		assertEquals("Android", device.get("platform"));
		assertEquals("t" + uuid, device.get("token"));
		// The tags are compared with boxed Integers 1 and 11, the ints put in setUp, so a tag
		// stored as a String would fail these checks.
		assertEquals(1, PushManager.getTags().get("city_id"));
		assertEquals(11, PushManager.getTags().get("district_id"));
	}

	@Test
	public void pushMessagesOpenWhatTheyName() throws Exception {
		// Creates an account and a request with reason 2 and entity 1 on the server, so that the
		// type 2 push below names a real protocol.
		String token = TestSupport.post("createAccount", null, "data[Account][email]", "feed" + System.nanoTime() + "@example.com",
				"data[Account][password]", "secret1", "data[Account][password_confirm]", "secret1").getString("token");
		String protocol = TestSupport.post("addRequest/1", null, "data[Account][token]", token, "data[Request][reason_id]", "2",
				"data[Request][entity_id]", "1", "data[Request][description]", "Buraco grande", "data[Request][address]", "Rua A, 10").getString("protocol");
		data().edit().putString("token", token).commit();

		// Without a type only OK is offered; the handled extra leaves the activity's intent.
		ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class, push("Bem-vindo.", "{}")).setup();
		// The controller is kept so that later pushes reach this same activity through newIntent.
		FeedActivity a = c.get();
		// The payload has no type, so the alert shows the title alone, with no question appended.
		AlertDialog d = dialog(null, "Bem-vindo.");
		assertEquals(android.view.View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(a.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Type 1, in a new intent: the news' details.
		c.newIntent(push("Nova notícia.", "{\"type\":1,\"newID\":\"3\"}"));
		// A typed push that names an item appends a question to the title and offers "Não". Here
		// type 1 with newID 3 opens news item 3, whose entity and image come from the server.
		d = dialog(d, "Nova notícia. Deseja visualizá-la agora?");
		assertEquals("Não", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent started = Screens.started(a);
		assertEquals(NewDetailsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Secretaria de Obras", started.getStringExtra(FeedActivity.NEWDETAIL_ENTITY));
		// Only the end of the image URL is fixed: the file for item 3.
		assertTrue(started.getStringExtra(FeedActivity.NEWDETAIL_IMAGE).endsWith("files/noticia-3.png"));
		assertFalse(a.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

		// Type 2, as a broadcast, shown once: the protocol's screen.
		int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		// This push goes out as a broadcast whose action is the package name plus
		// .action.PUSH_MESSAGE_RECEIVE, not through newIntent.
		a.sendBroadcast(push("Sua solicitação mudou.", "{\"type\":2,\"protocol\":\"" + protocol + "\"}")
				.setAction(a.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE"));
		d = dialog(d, "Sua solicitação mudou. Deseja visualizá-la agora?");
		assertEquals(shown + 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started = Screens.started(a);
		assertEquals(ProtocolActivity.class.getName(), started.getComponent().getClassName());
		// The server returns the protocol as a string and the screen receives it as an int extra,
		// so the string is parsed to compare; an absent extra would read as the default 0.
		assertEquals(Integer.parseInt(protocol), started.getIntExtra("com.lanlatix.simapp.PROTOCOL_ID", 0));
		assertEquals("Buraco grande", started.getStringExtra("com.lanlatix.simapp.PROTOCOL_DESCRIPTION"));
		// The expected reason is the name of reason 2, which RequestScreenTest sees as "Buraco na
		// via" at spinner position 2, here in capitals.
		assertEquals("BURACO NA VIA", started.getStringExtra("com.lanlatix.simapp.PROTOCOL_REASON"));

		// Type 3: the research.
		c.newIntent(push("Nova pesquisa.", "{\"type\":3,\"research_id\":\"2\"}"));
		// Type 3 asks "Deseja colaborar agora?" rather than the question used for types 1 and 2.
		d = dialog(d, "Nova pesquisa. Deseja colaborar agora?");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started = Screens.started(a);
		assertEquals(ResearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Atendimento ao cidadão", started.getStringExtra("com.lanlatix.simapp.RESEARCH_TITLE"));
		assertEquals("Péssimo", started.getStringExtra("com.lanlatix.simapp.RESEARCH_RESPONSE5"));
	}

	@Test
	public void pushWithoutTypeAfterATypedOneOffersOnlyOk() {
		// A typed push is declined with the negative button before an untyped one arrives, to
		// check that the earlier type does not carry over to the next alert.
		ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class,
				push("Nova pesquisa.", "{\"type\":3,\"research_id\":\"2\"}")).setup();
		AlertDialog d = dialog(null, "Nova pesquisa. Deseja colaborar agora?");
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		c.newIntent(push("Coleta suspensa no feriado.", "{}"));
		d = dialog(d, "Coleta suspensa no feriado.");
		assertEquals(android.view.View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// a type with no item to open offers only OK too
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Type 1 without newID names no item, so the title is shown alone with only OK, as for an
		// untyped push.
		c.newIntent(push("Nova notícia.", "{\"type\":1}"));
		d = dialog(d, "Nova notícia.");
		assertEquals(android.view.View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void pushWithoutDataShowsItsText() {
		// Unlike push(...), this intent has no u extra at all; the title is still shown with an OK
		// button.
		Robolectric.buildActivity(FeedActivity.class, new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}").putExtra("title", "Bem-vindo.")).setup();
		assertEquals("OK", dialog(null, "Bem-vindo.").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
