/*
 * Collects the first part of a service request: a category picked from a list loaded from the
 * server, a description, an address typed in or filled from the device location, and an optional
 * photo from the camera or gallery. CategoryService fills reasonIds and reasonNames, and
 * onActivityResult sets imageAbsolutePath for the chosen photo. The location click starts updates
 * that onLocationChanged or onDestroy ends, and the two share geoButton and geoLoading. Continue
 * checks the form, writes the Request.* values to the "data" preferences and then opens
 * EntitiesActivity.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.Dialog;
import com.Lanlatix.SIMapp.utils.JSONGetService;
import com.Lanlatix.SIMapp.views.CheckinLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends DefaultActivity implements LocationListener {
	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a camera
	 * shot from a gallery pick.
	 */
	public static final int GET_PICTURE = 1;
	public static final int GET_PICTURE_FROM_GALLERY = 2;

	private Spinner categories;
	/**
	 * Path of the chosen photo, read by resizeImage and stored by the continue button; null means
	 * no photo and is saved as an empty string.
	 */
	private String imageAbsolutePath = null;
	/**
	 * Path of the file the camera was told to write, set before launch and copied to
	 * imageAbsolutePath when the camera returns.
	 */
	private String cameraImagePath = null;
	/**
	 * Server ids of the categories; reasonIds[i] belongs to reasonNames[i + 1], because index 0 of
	 * reasonNames holds the prompt.
	 */
	private int[] reasonIds;
	private String[] reasonNames;
	private SharedPreferences data;
	private LocationManager locationManager;
	/**
	 * Set by the location click and used by onLocationChanged to swap the progress view back for
	 * the button; both stay null until the first click.
	 */
	private View geoButton;
	private View geoLoading;

	/**
	 * Decodes the file at imageAbsolutePath, which must already be set. It subsamples, applies the
	 * EXIF rotation, then stretches the result to exactly reqWidth x reqHeight, so the aspect
	 * ratio is not kept. A file that gives no image is dropped with the photo error, and null
	 * comes back; unreadable EXIF data leaves the image unturned.
	 */
	private Bitmap resizeImage(int reqWidth, int reqHeight) {
		Bitmap scaledBitmap = null;

		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The first pass reads only the size into outWidth and outHeight and allocates no
			// pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageAbsolutePath, bmOptions);
			// Integer ratio on the tighter side, e.g. a 3000x2000 photo for 150x150 gives min(20,
			// 13) = 13; the decoder rounds this down to a power of two, here 8, so it decodes
			// 375x250 before the final stretch. A source smaller than the target gives 0, which
			// the decoder treats as 1.
			int scaleFactor = Math.min(bmOptions.outWidth / reqWidth,
					bmOptions.outHeight / reqHeight);
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(imageAbsolutePath,
					bmOptions);
			if (bitmap == null) {
				imageAbsolutePath = null;
				Dialog.alert(this, "Aviso", getResources().getString(R.string.get_photo_error));
				return null;
			}
			scaledBitmap = bitmap;

			ExifInterface exif;

			exif = new ExifInterface(imageAbsolutePath);
			// A missing tag defaults to 1, the normal orientation, and keeps rotationAngle at 0;
			// any other value, mirrored ones included, also keeps 0.
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);
			int rotationAngle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotationAngle = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotationAngle = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotationAngle = 270;

			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);

			// Rotating by 90 or 270 swaps width and height; the final stretch to reqWidth x
			// reqHeight then sets the size regardless.
			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return Bitmap.createScaledBitmap(scaledBitmap, reqWidth, reqHeight,
				false);
	}

	/**
	 * Also stores the new path in cameraImagePath, which onActivityResult takes as the photo once
	 * the camera returns a shot. createTempFile inserts a unique part between prefix and suffix, so
	 * two photos in the same second do not collide.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss")
				.format(new Date());
		String imageFileName = "SIMapp_" + timeStamp + "_";

		File image = File.createTempFile(imageFileName, ".jpeg",
				getExternalFilesDir(null));

		cameraImagePath = image.getAbsolutePath();

		return image;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a cancel is taken as success; for the camera the photo is read
        // from the file named by cameraImagePath, not from the returned Intent.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == GET_PICTURE) {
                ImageButton picture = (ImageButton) findViewById(R.id.take_picture);
                imageAbsolutePath = cameraImagePath;
                picture.setImageBitmap(resizeImage(150, 150));
            } else if (requestCode == GET_PICTURE_FROM_GALLERY && data != null) {
                Uri selectedImage = data.getData();
                // The gallery returns a content Uri, so its DATA column is queried for a file
                // path, which is what resizeImage decodes.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                ImageButton picture = (ImageButton) findViewById(R.id.take_picture);
                imageAbsolutePath = picturePath;
                picture.setImageBitmap(resizeImage(150, 150));
            }
        } else {
            Dialog.alert(this, "Aviso", getResources().getString(R.string.get_photo_error));
        }

        // Show menu again
        ((LinearLayout) findViewById(R.id.mainMenu)).setVisibility(View.VISIBLE);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize checkin layout
		CheckinLayout checkin = new CheckinLayout(this, null,
				R.layout.activity_request);

		setContentView(checkin);

		// The same preferences file that the continue button later writes the Request.* values
		// into.
		data = getSharedPreferences("data", Context.MODE_PRIVATE);
        setTitle(getResources().getString(R.string.feed) + " (" + data.getString("city_name", "") + ")");

		enableMainMenuButtons(REQUESTS_ACTIVITY);

		categories = (Spinner) findViewById(R.id.spinner_category);

		// Placeholder entry shown until CategoryService replaces the adapter.
		String[] name = { "Carregando..." };
		categories.setAdapter(new ArrayAdapter<String>(RequestActivity.this,
				R.layout.support_simple_spinner_dropdown_item, name));

		// Set onClick handler
		ImageButton geoButton = (ImageButton) findViewById(R.id.get_my_location);
		geoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save View that should be hidden
				RequestActivity.this.geoButton = v;
				RequestActivity.this.geoButton.setVisibility(View.GONE);

				// Show the loading indicator in place of the button
				geoLoading = findViewById(R.id.my_location_progress);
				// The progress view takes the button's id while the search runs; both ends of the
				// search, the else branch below and onLocationChanged, give it back
				// R.id.my_location_progress so the next click finds it again.
				geoLoading.setId(RequestActivity.this.geoButton.getId());
				geoLoading.setVisibility(View.VISIBLE);

				// Get the location manager
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				Criteria criteria = new Criteria();
				// An empty Criteria with enabledOnly true accepts any enabled provider and yields
				// null when none is enabled.
				String bestProvider = locationManager.getBestProvider(criteria,
						true);

				// Check if provider exists
				if (bestProvider != null) {
					// Request updates
					locationManager.requestLocationUpdates(bestProvider, 0, 0,
							RequestActivity.this);
				} else {
					geoLoading.setId(R.id.my_location_progress);
					RequestActivity.this.geoButton.setVisibility(View.VISIBLE);
					geoLoading.setVisibility(View.GONE);
					Dialog.alert(
							RequestActivity.this,
							"Aviso",
							getResources().getString(
									R.string.gps_provider_not_found));
				}
			}
		});

		// Set onClick handler
		ImageButton pictureButton = (ImageButton) findViewById(R.id.take_picture);
		pictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item indexes follow this array: 0 opens the camera, 1 the gallery, and 2 only
				// closes the dialog.
				CharSequence[] options = { "Tirar foto","Buscar no album", "Voltar" };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						RequestActivity.this);

				builder.setTitle(getResources().getString(
						R.string.photo_dialog));

				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							// Start camera intent
                            Intent cameraIntent;
							try {
								cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// Creating the file sets cameraImagePath before the camera
								// starts. If creation fails, the camera is never launched.
								File temp = createImageFile();
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(temp));
								startActivityForResult(cameraIntent,
										GET_PICTURE);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else if (item == 1) {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, GET_PICTURE_FROM_GALLERY);
                        }
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		Button continueRequest = (Button) findViewById(R.id.continueRequest);

		continueRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner category = (Spinner) findViewById(R.id.spinner_category);
                EditText description = (EditText) findViewById(R.id.request_description);
                EditText address = (EditText) findViewById(R.id.request_address);
                // All three are needed; position 0 is the prompt, so a category counts only from
                // position 1.
                if (description.getText().length() > 0 && address.getText().length() > 0 && category.getSelectedItemPosition() > 0) {
                    // The spinner shows the prompt at 0, so position p maps to reasonIds[p - 1];
                    // e.g. position 3 stores reasonIds[2].
                    SharedPreferences.Editor editor = data.edit();
                    // Update the SharedPreferences
                    editor.putInt("Request.reason_id",
                            reasonIds[category.getSelectedItemPosition() - 1]);
                    editor.putString("Request.description", description
                            .getText().toString());
                    editor.putString("Request.address", address.getText()
                            .toString());
                    editor.putString("Request.image",
                            (imageAbsolutePath == null ? "" : imageAbsolutePath));
                    // commit writes synchronously, so the values are stored before the next
                    // activity starts.
                    editor.commit();

                    Intent intent = new Intent(RequestActivity.this,
                            EntitiesActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
                } else {
                    Dialog.alert(RequestActivity.this, "Aviso", getResources().getString(R.string.request_required));
                }
            }
        });

		// Loads the category list; each array element must wrap a Reason object with an int id and
		// a string name, e.g. [{"Reason":{"id":7,"name":"A"}}] gives reasonIds {7} and reasonNames
		// {prompt, "A"}.
		class CategoryService extends JSONGetService {

			public CategoryService(int returnType) {
				super(returnType);
			}

			@Override
			protected void onGetJSONData(JSONArray json) {
				try {

					if (json.length() > 0) {
						reasonIds = new int[json.length()];
						reasonNames = new String[json.length() + 1];
						reasonNames[0] = "Selecione uma categoria";
					}

					// A missing Reason, id or name throws JSONException, which leaves the loop,
					// skips the adapter update so the placeholder stays, and shows the generic
					// error.
					for (int i = 0; i < json.length(); i++) {
						JSONObject obj = json.getJSONObject(i);

						obj = obj.getJSONObject("Reason");

						reasonIds[i] = obj.getInt("id");
						reasonNames[i + 1] = obj.getString("name");
					}

					// An empty list leaves only the prompt, so continuing is refused.
					categories
							.setAdapter(new ArrayAdapter<String>(
									RequestActivity.this,
									R.layout.support_simple_spinner_dropdown_item,
									reasonNames != null ? reasonNames : new String[] { "Selecione uma categoria" }));

				} catch (JSONException e) {
					onGenericError();
				}
			}

			@Override
			protected void onTimeoutError() {
				Runnable doThis = new Runnable() {
					@Override
					public void run() {
						Dialog.alert(
								RequestActivity.this,
								"Aviso",
								getResources().getString(
										R.string.timeout_error));
					}
				};

				// Posted to the UI thread so the alert can be shown whichever thread reports the
				// error.
				runOnUiThread(doThis);
			}

			@Override
			protected void onGenericError() {
				Runnable doThis = new Runnable() {
					@Override
					public void run() {
						Dialog.alert(
								RequestActivity.this,
								"Aviso",
								getResources().getString(R.string.generic_error));
					}
				};

				runOnUiThread(doThis);
			}
		}

		CategoryService cService = new CategoryService(JSONGetService.RETURN_ARRAY);

		// Requested once per onCreate, from the domain resource followed by server/reasons.
		String url = getResources().getString(R.string.domain)
				+ "server/reasons";
		cService.execute(url);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Reverse-geocodes the first fix into one address line and fills the address field;
		// updates are removed on both paths, so each click yields at most one answer.
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;

		try {
			// getFromLocation can throw IOException, e.g. with no network; addresses then stays
			// null and the failure branch below runs.
			addresses = gc.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// With no address the search ends as when no provider is found, and the generic error shows.
		if (addresses == null || addresses.isEmpty()) {
			locationManager.removeUpdates(this);
			geoLoading.setId(R.id.my_location_progress);
			geoButton.setVisibility(View.VISIBLE);
			geoLoading.setVisibility(View.GONE);
			Dialog.alert(this, "Aviso", getResources().getString(R.string.generic_error));
			return;
		}
		Address addr = addresses.get(0);
		String locationString = "";

		// Null parts are skipped together with their separator: street "Rua A", number "10", no
		// sublocality and postal code "12345-000" give "Rua A 10, 12345-000".
		locationString += (addr.getThoroughfare() != null ? addr
				.getThoroughfare() : "");
		locationString += (addr.getSubThoroughfare() != null ? " "
				+ addr.getSubThoroughfare() : "");
		locationString += (addr.getSubLocality() != null ? ", "
				+ addr.getSubLocality() : "");
		locationString += (addr.getPostalCode() != null ? ", "
				+ addr.getPostalCode() : "");

		// The found address is shown between the geo_left and geo_right strings as well as being
		// put into the field.
		Dialog.alert(
				this,
				"Aviso",
				getResources().getString(R.string.geo_left) + locationString
						+ getResources().getString(R.string.geo_right));

		EditText requestAddress = (EditText) findViewById(R.id.request_address);
		requestAddress.setText(locationString);

		// Removing updates here keeps later fixes from overwriting the field once it is filled.
		locationManager.removeUpdates(this);
		geoLoading.setId(R.id.my_location_progress);
		geoButton.setVisibility(View.VISIBLE);
		geoLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// A search still waiting for a fix ends with the screen.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	/**
	 * The remaining LocationListener callbacks are required by the interface and do nothing here.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
