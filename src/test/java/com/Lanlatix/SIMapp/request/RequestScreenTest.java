/*
 * Tests RequestActivity: categories loaded from the server into a spinner, validation on continue
 * and the Request.* keys it stores, filling the address from a location fix, and photos from the
 * camera or a gallery. FixedGeocoder, a Robolectric shadow, answers every lookup with the list
 * held in its static field. Gallery, a ContentProvider, answers every query with one row holding
 * the path in its static field. writePhoto is also used by EndRequestTest and RequestFlowTest, and
 * choose by RequestFlowTest.
 */
package com.Lanlatix.SIMapp.request;

import static com.Lanlatix.SIMapp.TestSupport.data;
import static com.Lanlatix.SIMapp.TestSupport.waitFor;
import static com.Lanlatix.SIMapp.TestSupport.waitForAlert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.TestSupport;
import com.Lanlatix.SIMapp.activities.EntitiesActivity;
import com.Lanlatix.SIMapp.activities.RequestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CityServer;

/** RequestActivity: categories, continue, address by GPS, photo. */
@RunWith(RobolectricTestRunner.class)
public class RequestScreenTest {

	@Before
	public void setUp() {
		TestSupport.server();
		data().edit().clear().putInt("city_id", 1).putString("city_name", "Vila Serena").commit();
	}

	static RequestActivity open() {
		return open(Robolectric.buildActivity(RequestActivity.class).setup().get());
	}

	/**
	 * Waits until the spinner has more than one entry. While loading it holds one placeholder
	 * ("Carregando..."), so a count above 1 means the categories arrived. A server with no
	 * categories never passes this wait.
	 */
	static RequestActivity open(final RequestActivity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) a.findViewById(R.id.spinner_category)).getCount() > 1;
			}
		});
		return a;
	}

	@Test
	public void continueStoresChosenReasonAndOpensEntities() {
		RequestActivity a = open();
		Spinner s = (Spinner) a.findViewById(R.id.spinner_category);
		// Five entries: the prompt at position 0 and four server categories, so position n stores
		// reason n, as the later check for 2 shows.
		assertEquals(5, s.getCount());
		assertEquals("Selecione uma categoria", s.getItemAtPosition(0));
		assertEquals("Buraco na via", s.getItemAtPosition(2));

		// missing category, then missing description
		((TextView) a.findViewById(R.id.request_description)).setText("Poste apagado");
		((TextView) a.findViewById(R.id.request_address)).setText("Rua A 10");
		// Description and address are filled but the spinner is still on the prompt, so
		// request_required is shown.
		a.findViewById(R.id.continueRequest).performClick();
		assertEquals(a.getString(R.string.request_required), waitForAlert(null));
		// Kept so the second wait needs a newer alert, since its text is the same.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		s.setSelection(2);
		((TextView) a.findViewById(R.id.request_description)).setText("");
		a.findViewById(R.id.continueRequest).performClick();
		assertEquals(a.getString(R.string.request_required), waitForAlert(first));
		// Neither failed continue started an activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		((TextView) a.findViewById(R.id.request_description)).setText("Poste apagado");
		a.findViewById(R.id.continueRequest).performClick();
		assertEquals(2, data().getInt("Request.reason_id", 0));
		assertEquals("Poste apagado", data().getString("Request.description", null));
		assertEquals("Rua A 10", data().getString("Request.address", null));
		// With no photo, Request.image is stored as an empty string rather than left absent.
		assertEquals("", data().getString("Request.image", null));
		assertEquals(EntitiesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedCategoriesKeepPlaceholderAndShowError() throws Exception {
		// With the server stopped, the load fails: generic_error is shown and the spinner keeps
		// its single placeholder. The finally block calls TestSupport.server() before the seeded
		// case below.
		CityServer.ensureRunning().stop();
		try {
			RequestActivity a = Robolectric.buildActivity(RequestActivity.class).setup().get();
			assertEquals(a.getString(R.string.generic_error), waitForAlert(null));
			Spinner s = (Spinner) a.findViewById(R.id.spinner_category);
			assertEquals(1, s.getCount());
			assertEquals("Carregando...", s.getItemAtPosition(0));
		} finally {
			TestSupport.server();
		}
		// a city server with no categories leaves only the prompt
		TestSupport.withSeed("city|1|Vila Serena\n", () -> {
			// The seed holds only a city line, so the load succeeds with no categories. The wait
			// therefore looks for the prompt at position 0 instead of a count above 1, which
			// open() would wait for in vain.
			RequestActivity a = Robolectric.buildActivity(RequestActivity.class).setup().get();
			Spinner s = (Spinner) a.findViewById(R.id.spinner_category);
			waitFor(() -> "Selecione uma categoria".equals(s.getItemAtPosition(0)));
			assertEquals(1, s.getCount());
		});
	}

	/** The host's geocoder: answers every fix with the addresses set here. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Static so the test can set it between fixes; every call returns this same list, whatever
		 * the coordinates or max.
		 */
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return found;
		}
	}

	@Test
	@Config(shadows = FixedGeocoder.class)
	public void gpsFixFillsAddress() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		RequestActivity a = open();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Address addr = new Address(Locale.getDefault());
		addr.setThoroughfare("Rua das Palmeiras");
		addr.setSubThoroughfare("42");
		addr.setSubLocality("Centro");
		FixedGeocoder.found = Arrays.asList(addr);
		// Only GPS is enabled, so the single listener below must be registered on GPS_PROVIDER.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		View button = a.findViewById(R.id.get_my_location);
		View progress = a.findViewById(R.id.my_location_progress);
		button.performClick();
		// During the search the button is hidden and the progress view shown; both swap back when
		// an address or an error arrives.
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-23.5);
		fix.setLongitude(-46.6);
		// The fix reaches the registered listener, and the geocoder's address is joined as
		// thoroughfare, a space, sub-thoroughfare, a comma and sub-locality: "Rua das Palmeiras
		// 42, Centro".
		shadowOf(lm).simulateLocation(fix);
		String msg = waitForAlert(null);
		// The alert puts the address between the geo_left and geo_right strings.
		assertEquals(a.getString(R.string.geo_left) + "Rua das Palmeiras 42, Centro" + a.getString(R.string.geo_right), msg);
		assertEquals("Rua das Palmeiras 42, Centro", ((TextView) a.findViewById(R.id.request_address)).getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		// The button must still be the same view instance, not a replacement.
		assertSame(button, a.findViewById(R.id.get_my_location));
		// After one fix no location listener is left registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// no address for the fix
		FixedGeocoder.found = new java.util.ArrayList<Address>();
		// With an empty address list, generic_error is shown and the earlier address text stays.
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		// new Location(fix) copies the earlier fix for a second delivery.
		shadowOf(lm).simulateLocation(new Location(fix));
		assertEquals(a.getString(R.string.generic_error), waitForAlert(found));
		assertEquals("Rua das Palmeiras 42, Centro", ((TextView) a.findViewById(R.id.request_address)).getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// leaving the screen during a search ends it
		org.robolectric.android.controller.ActivityController<RequestActivity> c = Robolectric.buildActivity(RequestActivity.class).setup();
		LocationManager other = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		c.get().findViewById(R.id.get_my_location).performClick();
		assertEquals(1, shadowOf(other).getLocationUpdateListeners().size());
		c.pause().stop().destroy();
		assertTrue(shadowOf(other).getLocationUpdateListeners().isEmpty());

		// no enabled provider
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With every provider off, the click shows gps_provider_not_found and leaves the button
		// visible and the progress view hidden.
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, false);
		}
		button.performClick();
		assertEquals(a.getString(R.string.gps_provider_not_found), waitForAlert(before));
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.my_location_progress).getVisibility());
	}

	/** A JPEG of the given size with the given EXIF orientation. */
	static void writePhoto(File f, int w, int h, int orientation) throws Exception {
		// Writes a w by h ARGB bitmap as a JPEG at quality 100, then reopens the file with
		// ExifInterface to set TAG_ORIENTATION; saveAttributes writes the tag into the file.
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
	}

	/**
	 * Clicks entry item in the latest alert's list, passing item as both position and id; in the
	 * photo dialog 0 is the camera and 1 the gallery.
	 */
	static void choose(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		list.performItemClick(list.getChildAt(item), item, item);
	}

	/**
	 * Reads the bitmap currently set on the take_picture button, where the screen shows the chosen
	 * photo.
	 */
	static Bitmap thumbnail(Activity a) {
		return ((BitmapDrawable) ((ImageButton) a.findViewById(R.id.take_picture)).getDrawable()).getBitmap();
	}

	/** The host's gallery: answers the DATA column with the path set here. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; the test sets the path before
		 * each gallery pick.
		 */
		static String path;

		public boolean onCreate() { return true; }

		/**
		 * Ignores the uri, selection and order and returns one row with path in the first
		 * projected column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {path});
			return c;
		}

		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String s, String[] a) { return 0; }

		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoFromCameraAndGalleryShowsTurnedThumbnail() throws Exception {
		RequestActivity a = open();
		a.findViewById(R.id.take_picture).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		// Three options: camera, gallery and back.
		assertEquals(3, list.getCount());
		assertEquals("Tirar foto", list.getItemAtPosition(0).toString());
		assertEquals("Buscar no album", list.getItemAtPosition(1).toString());
		assertEquals("Voltar", list.getItemAtPosition(2).toString());

		// camera: the shot lands in the file createImageFile made, turned 90 degrees by EXIF
		choose(0);
		// The camera intent is started for a result. Its EXTRA_OUTPUT file already exists, and the
		// test overwrites it with a 300x200 JPEG marked ROTATE_90.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(shot.exists());
		writePhoto(shot, 300, 200, ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Bitmap t = thumbnail(a);
		// The thumbnail is 150x150 from a 300x200 source. Robolectric's bitmap description names
		// the source file, a 90 degree post-rotation from EXIF and the final scale.
		assertEquals(150, t.getWidth());
		assertEquals(150, t.getHeight());
		assertTrue(shadowOf(t).getDescription(), shadowOf(t).getDescription().startsWith("Bitmap for file:" + shot.getAbsolutePath()));
		assertTrue(shadowOf(t).getDescription().endsWith("post=[rotate 90.0]] scaled to 150 x 150"));

		// gallery pick, no rotation: the path replaces the camera file
		File picked = new File(a.getCacheDir(), "album.jpg");
		writePhoto(picked, 300, 200, ExifInterface.ORIENTATION_NORMAL);
		Gallery.path = picked.getAbsolutePath();
		// Registers Gallery under the authority gallery.test, so the content URIs below resolve to
		// it.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		a.findViewById(R.id.take_picture).performClick();
		choose(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Gallery ignores the 7 at the end of the URI; any gallery.test URI yields Gallery.path.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/7")));
		t = thumbnail(a);
		// ORIENTATION_NORMAL, so no rotate step appears in the description.
		assertEquals("Bitmap for file:" + picked.getAbsolutePath() + " scaled to 150 x 150", shadowOf(t).getDescription());

		// a cancelled shot keeps the photo and warns
		a.findViewById(R.id.take_picture).performClick();
		choose(0);
		// The photo dialog is the latest alert here, so the wait below needs the alert that the
		// cancel raises.
		AlertDialog pickDialog = ShadowAlertDialog.getLatestAlertDialog();
		// RESULT_CANCELED shows get_photo_error and keeps the gallery photo, as the stored
		// Request.image later shows.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.get_photo_error), waitForAlert(pickDialog));

		((TextView) a.findViewById(R.id.request_description)).setText("Árvore caída");
		((TextView) a.findViewById(R.id.request_address)).setText("Praça da Matriz");
		((Spinner) a.findViewById(R.id.spinner_category)).setSelection(4);
		a.findViewById(R.id.continueRequest).performClick();
		// The stored path is the gallery file, not the earlier camera file.
		assertEquals(picked.getAbsolutePath(), data().getString("Request.image", null));
		assertEquals(4, data().getInt("Request.reason_id", 0));

		// a gallery file whose EXIF data cannot be read still gives its picture, unturned
		File gone = new File(a.getCacheDir(), "gone.jpg");
		// gone.jpg is never written; the test only sets its path.
		Gallery.path = gone.getAbsolutePath();
		a.findViewById(R.id.take_picture).performClick();
		choose(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.test/images/8")));
		assertEquals("Bitmap for file:" + gone.getAbsolutePath() + " scaled to 150 x 150", shadowOf(thumbnail(a)).getDescription());
	}
}
