/*
 * Tests FeedActivity's paged news list against the CityServer, with city 1 "Vila Serena" and
 * district 11 stored before each test. list() finds the news container inside the
 * RefreshScrollView. It gives null unless the first child is a NewLayout, which lets tests see the
 * placeholder shown during a reload. scrollDown holds the requests a scroll starts, so tests can
 * count them before release lets them run. waitList then waits for a child count that includes a
 * trailing loading view while more pages may come.
 */
package com.Lanlatix.SIMapp.feed;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.FeedActivity;
import com.Lanlatix.SIMapp.activities.NewDetailsActivity;
import com.Lanlatix.SIMapp.views.NewLayout;
import com.Lanlatix.SIMapp.views.RefreshScrollView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** The news feed: first page, paging, reload and their failures. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Before
	public void setUp() {
		TestSupport.server();
		// Clears every key first, so nothing from an earlier test is left besides the city and
		// district written here.
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").putInt("district_id", 11).commit();
	}

	static LinearLayout list(FeedActivity a) {
		View v = ((RefreshScrollView) a.findViewById(R.id.scrollContent)).getChildAt(0);
		// Null unless the scroll view's child is a LinearLayout whose first child is a NewLayout.
		return v instanceof LinearLayout && ((LinearLayout) v).getChildAt(0) instanceof NewLayout ? (LinearLayout) v : null;
	}

	static LinearLayout waitList(final FeedActivity a, final int children) {
		// Counts include the loading view at the end, so the first page's five news plus that view
		// give 6.
		waitFor(() -> list(a) != null && list(a).getChildCount() == children);
		return list(a);
	}

	static int id(LinearLayout list, int i) {
		// getNewId gives the id of the news item that the NewLayout shows.
		return ((NewLayout) list.getChildAt(i)).getNewId();
	}

	/** Scrolls to the bottom and gives the requests it started, held. */
	static List<Runnable> scrollDown(FeedActivity a) {
		RefreshScrollView sv = (RefreshScrollView) a.findViewById(R.id.scrollContent);
		// hold() is called before any scrolling, so the page request that the scroll starts goes
		// into the list instead of running.
		List<Runnable> held = TestSupport.hold();
		// Moves from the top through three positions near the end, the last at child height minus
		// view height. The listener sees several changes near the bottom, yet callers expect
		// exactly one request, so repeated changes must not start duplicates.
		sv.scrollTo(0, 0);
		int bottom = sv.getChildAt(0).getHeight() - sv.getHeight();
		sv.scrollTo(0, bottom - 30);
		sv.scrollTo(0, bottom - 5);
		sv.scrollTo(0, bottom);
		return held;
	}

	@Test
	public void firstPageShowsNewsWithPictures() throws Exception {
		// The first page comes before the options menu is made.
		TestSupport.repliesAtOnce();
		final FeedActivity a = Screens.open(FeedActivity.class, null);
		assertEquals("Notícias (Vila Serena)", a.getTitle().toString());
		// Five news plus the loading view; the reload item must already be enabled even though the
		// page arrived before the menu existed.
		LinearLayout list = waitList(a, 6);
		assertTrue(Screens.menu(a).findItem(R.id.reload_feed).isEnabled());
		NewLayout first = (NewLayout) list.getChildAt(0);
		assertEquals(1, first.getNewId());
		assertEquals("Secretaria de Obras", ((TextView) first.findViewById(R.id.entity)).getText().toString());
		assertEquals("Recapeamento da Avenida Central começa na segunda-feira.", ((TextView) first.findViewById(R.id.content)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.time)).getText().toString().startsWith("há "));
		// Item 1 has no ImageView while item 2 has one, so news without a picture get no image
		// view.
		assertNull(list.getChildAt(1).findViewById(R.id.image));
		assertNotNull(list.getChildAt(2).findViewById(R.id.image));
		final ImageView image = (ImageView) first.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// Once downloaded, the first picture shows as a bitmap 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertNotNull(list.getChildAt(5).findViewById(R.id.loading));
	}

	@Test
	public void scrollingAppendsPagesUntilAnEmptyOne() {
		FeedActivity a = Screens.open(FeedActivity.class, null);
		waitList(a, 6);
		List<Runnable> held = scrollDown(a);
		// One scroll to the bottom must start exactly one page request.
		assertEquals(1, held.size());
		TestSupport.release(held);
		LinearLayout list = waitList(a, 9);
		// Page 1 adds three news, ids 6 to 8 at indexes 5 to 7. Index 4 is still id 5 from page 0,
		// and the loading view moves to index 8, making 9 children.
		assertEquals(5, id(list, 4));
		assertEquals(6, id(list, 5));
		assertEquals(8, id(list, 7));
		assertEquals(R.id.loading, list.getChildAt(8).getId());

		held = scrollDown(a);
		assertEquals(1, held.size());
		TestSupport.release(held);
		// The next page is empty, so the loading view is removed and the eight news remain.
		list = waitList(a, 8);
		assertEquals(8, id(list, 7));

		held = scrollDown(a);
		TestSupport.release(held);
		// After the empty page a scroll starts no request. Releasing an empty list only resets the
		// executor.
		assertEquals(0, held.size());
	}

	@Test
	public void reloadShowsPlaceholderAndLoadsAgain() throws Exception {
		FeedActivity a = Screens.open(FeedActivity.class, null);
		waitList(a, 6);
		TestSupport.release(scrollDown(a));
		waitList(a, 9);
		// From the scrolled feed: page 0 again, and paging starts over at page 1.
		Menu menu = Screens.menu(a);
		// The reload action must be handled. Right away the list is replaced by the placeholder,
		// so list() gives null.
		assertTrue(menu.performIdentifierAction(R.id.reload_feed, 0));
		assertNull(list(a));
		// Reload fetches page 0 again: six children, the first with id 1.
		LinearLayout list = waitList(a, 6);
		assertEquals(1, id(list, 0));
		list.getChildAt(2).performClick();
		// The text extra passed to the details screen keeps item 2's HTML markup.
		assertTrue(Screens.started(a).getStringExtra(FeedActivity.NEWDETAIL_TEXT).contains("<b>LED</b>"));
		List<Runnable> held = scrollDown(a);
		assertEquals(1, held.size());
		TestSupport.release(held);
		list = waitList(a, 9);
		// Paging starts again at page 1, so index 5 is id 6 again.
		assertEquals(6, id(list, 5));
	}

	@Test
	public void tappingNewsOpensItsDetails() {
		FeedActivity a = Screens.open(FeedActivity.class, null);
		LinearLayout list = waitList(a, 6);
		list.getChildAt(0).performClick();
		Intent details = Screens.started(a);
		assertEquals(NewDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The picture comes before the screen's first layout.
		TestSupport.repliesAtOnce();
		// With the reply arriving before the first layout, the picture must still be scaled to the
		// view's laid-out width in 320:180 proportion, within 1 pixel. For a width of 480, the
		// height would be 480*180/320 = 270.
		NewDetailsActivity d = Screens.open(NewDetailsActivity.class, details);
		assertEquals("Secretaria de Obras", ((TextView) d.findViewById(R.id.entity)).getText().toString());
		assertEquals("10/06/2024 09:30", ((TextView) d.findViewById(R.id.time)).getText().toString());
		assertEquals("Recapeamento da Avenida Central começa na segunda-feira.", ((TextView) d.findViewById(R.id.detail)).getText().toString());
		final ImageView image = (ImageView) d.findViewById(R.id.image_new);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(image.getWidth() > 0);
		assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(image.getWidth() * 180 / 320, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight(), 1);

		list.getChildAt(1).performClick();
		d = Screens.open(NewDetailsActivity.class, Screens.started(a));
		assertEquals("Campanha de vacinação de animais neste sábado, na Praça da Matriz.", ((TextView) d.findViewById(R.id.detail)).getText().toString());
		// Item 1 has no picture, so the details image has no drawable.
		assertNull(((ImageView) d.findViewById(R.id.image_new)).getDrawable());
	}

	@Test
	public void cityChangeRebuildsTitleFeedAndTags() {
		// The activity is built through a controller so that newIntent can be delivered to this
		// same activity.
		org.robolectric.android.controller.ActivityController<FeedActivity> c = org.robolectric.Robolectric.buildActivity(FeedActivity.class).setup();
		FeedActivity a = c.get();
		waitList(a, 6);
		TestSupport.release(scrollDown(a));
		waitList(a, 9);
		// Switches the stored city to 2 and sends an intent with refresh_activity true. The title,
		// the list and the push tags must all follow the new city.
		data().edit().putInt("city_id", 2).putString("city_name", "Porto Claro").putInt("district_id", 22).commit();
		c.newIntent(new Intent(a, FeedActivity.class).putExtra("refresh_activity", true));
		assertEquals("Notícias (Porto Claro)", a.getSupportActionBar().getTitle().toString());
		assertNull(list(a));
		// City 2's first page has three news (ids 9, 10, 11) plus the loading view.
		LinearLayout list = waitList(a, 4);
		assertEquals(9, id(list, 0));
		assertEquals(11, id(list, 2));
		list.getChildAt(1).performClick();
		assertEquals("Guarda Municipal", Screens.started(a).getStringExtra(FeedActivity.NEWDETAIL_ENTITY));
		// The push tags must now hold the new city and district ids.
		assertEquals(2, com.arellomobile.android.push.PushManager.getTags().get("city_id"));
		assertEquals(22, com.arellomobile.android.push.PushManager.getTags().get("district_id"));
		List<Runnable> held = scrollDown(a);
		assertEquals(1, held.size());
		TestSupport.release(held);
		// City 2's next page is empty, so the loading view goes and three children remain.
		waitList(a, 3);
		held = scrollDown(a);
		TestSupport.release(held);
		assertEquals(0, held.size());
	}

	@Test
	public void failedPages() throws Exception {
		FeedActivity a = Screens.open(FeedActivity.class, null);
		waitList(a, 6);
		// The server is stopped after the first page, so the appended page request fails.
		CityServer.ensureRunning().stop();
		try {
			// An appended page that fails shows nothing and leaves the list as it was.
			List<Runnable> held = scrollDown(a);
			// Releasing an empty list only resets the executor. The held request then runs
			// directly on this thread, so its failure is complete before the idle.
			TestSupport.release(new java.util.ArrayList<Runnable>());
			for (Runnable r : held) {
				r.run();
			}
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// The failed page shows no alert and leaves all six children, loading view included.
			assertEquals(6, list(a).getChildCount());
			// Once the server is back, the next scroll asks for that page again.
			TestSupport.server();
			// The next scroll asks again for the page that failed: one request, and three more
			// news.
			held = scrollDown(a);
			assertEquals(1, held.size());
			TestSupport.release(held);
			waitList(a, 9);
			CityServer.ensureRunning().stop();

			// A first page that fails, on reload or at start, shows the error and leaves reload enabled.
			Menu menu = Screens.menu(a);
			// A reload with the server down must show generic_error and leave the reload item
			// enabled.
			menu.performIdentifierAction(R.id.reload_feed, 0);
			String error = a.getString(R.string.generic_error);
			// Passing null excludes no dialog, so any new showing alert counts.
			assertEquals(error, TestSupport.waitForAlert(null));
			assertTrue(menu.findItem(R.id.reload_feed).isEnabled());

			android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// A newly opened FeedActivity whose first page fails must also alert and keep reload
			// enabled.
			FeedActivity b = Screens.open(FeedActivity.class, null);
			assertEquals(error, TestSupport.waitForAlert(before));
			assertTrue(Screens.menu(b).findItem(R.id.reload_feed).isEnabled());
		} finally {
			TestSupport.server();
		}
	}
}
