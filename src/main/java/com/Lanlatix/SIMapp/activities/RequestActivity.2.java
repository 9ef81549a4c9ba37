/*
 * Collects the category, description, address and optional photo of a new request, stores them
 * under "Request." keys in the shared "data" preferences and moves on to EntitiesActivity. While
 * the screen is created, the category spinner shows a placeholder until CategoryService returns
 * the server's reasons, which then fill it behind a prompt entry at position 0. The location
 * button asks the best enabled provider for updates; the first fix reaches onLocationChanged, is
 * turned into a street address for the address field, and updates stop. The photo button starts
 * the camera or the gallery; onActivityResult records the chosen file in imageAbsolutePath and
 * shows a 150x150 thumbnail made by resizeImage, and the continue button later saves that path.
 */
package com.lanlatix.simapp.activities;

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

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.Dialog;
import com.lanlatix.simapp.utils.JSONGetService;
import com.lanlatix.simapp.views.CheckinLayout;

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
	 * Preferences file "data", opened by the same name in the other activities; here it supplies
	 * city_name for the title and receives the Request.* values.
	 */
	private SharedPreferences data;
	private Spinner categories;
	/**
	 * Filled by CategoryService: reasonNames holds the prompt at index 0 followed by the server
	 * names, while reasonIds holds the server ids in response order, so each name sits one slot
	 * after its id. Both stay null until a non-empty response arrives.
	 */
	private String[] reasonNames;
	private int[]    reasonIds;
	
	/**
	 * The tapped location button and its progress view, set on the first tap; onLocationChanged
	 * reads them, so they must be set before any fix arrives.
	 */
	private View     geoButton;
	private View     geoLoading;
	/**
	 * Null until the location button is first tapped, which is why onDestroy checks it.
	 */
	private LocationManager locationManager;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell
	 * camera results from gallery results.
	 */
	public static final int GET_PICTURE = 1;
	public static final int GET_PICTURE_FROM_GALLERY = 2;
	/**
	 * Photo path. It takes the camera file once a shot comes back, or the gallery path. A null
	 * value is saved as an empty string.
	 */
	private String imageAbsolutePath = null;
	/**
	 * Set by createImageFile before the camera intent starts; the camera branch of
	 * onActivityResult reads nothing from the result intent and copies this path into
	 * imageAbsolutePath.
	 */
	private String cameraImagePath = null;
	
	/**
	 * Reads the file at imageAbsolutePath, decodes a downsampled copy, applies the EXIF rotation,
	 * then scales to exactly dstWidth x dstHeight without keeping the aspect ratio. A file that
	 * gives no image is dropped with the photo error, and null comes back; unreadable EXIF data
	 * leaves the image unturned.
	 */
	private Bitmap resizeImage (int dstWidth, int dstHeight) {
		Bitmap bitmap = null, rotatedBitmap = null, newBitmap = null;
		try {
			// Get the dimensions of the bitmap
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    // Bounds-only pass: no pixels are allocated and only outWidth and outHeight are
		    // filled, so the full photo never has to fit in memory.
		    bmOptions.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(imageAbsolutePath, bmOptions);
		    int photoWidth = bmOptions.outWidth;
		    int photoHeight = bmOptions.outHeight;
		    
			// Get rate
			int scale = Math.min(photoWidth/dstWidth, photoHeight/dstHeight);
		    
			// Decode with rate
			bmOptions.inJustDecodeBounds = false;
		    // scale is the smaller whole ratio of photo size to target size: a 3264x2448 photo for
		    // 150x150 gives min(21, 16) = 16, and the decoder rounds a sample size down to a power
		    // of two, here 16, yielding about 204x153. A photo smaller than the target gives 0,
		    // which decodes at full size.
		    bmOptions.inSampleSize = scale;
		    bmOptions.inPurgeable = true;
		    bitmap = BitmapFactory.decodeFile(imageAbsolutePath, bmOptions);
		    // Null here means the file is missing or is not a decodable image; the path is cleared
		    // so that continuing stores an empty image.
		    if (bitmap == null) {
		    	imageAbsolutePath = null;
		    	Dialog.alert(this, "Aviso", getResources().getString(R.string.get_photo_error));
		    	return null;
		    }
		    // Start from the unrotated bitmap so that, if reading EXIF throws, the scaling below
		    // still has an image to work on.
		    rotatedBitmap = bitmap;

	        // Correct orientation
	        ExifInterface exif = new ExifInterface(imageAbsolutePath);
	        // Only the three plain rotation tags are handled; any other orientation value,
	        // including the mirrored ones, keeps angle 0.
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        int rotationAngle = 0;
	        if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		        rotationAngle = 90;
	        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		        rotationAngle = 180;
	        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
	        	rotationAngle = 270;
	        }
	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotationAngle);

	        // A turn of 90 or 270 degrees swaps width and height; the fixed-size scale below hides
	        // that difference in the square thumbnail.
	        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The final resize ignores aspect ratio, so a 204x153 sample is stretched to 150x150;
        // filter false uses nearest-neighbour sampling.
        newBitmap = Bitmap.createScaledBitmap(rotatedBitmap, dstWidth, dstHeight, false);

        return newBitmap;
	}
	
	/**
	 * Creates a unique file in the app's external files dir. createTempFile adds random characters
	 * after the prefix, so two shots in the same second don't collide. It also sets
	 * cameraImagePath, which the camera result handler takes as the photo.
	 */
	private File createImageFile() throws IOException {
	    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
	    String imageFileName = "SIMapp_" + timeStamp + "_";
	    // getExternalFilesDir(null) is the app's own external directory; if the file cannot be
	    // made, createTempFile throws IOException and the caller starts no camera.
	    File image = File.createTempFile(imageFileName, ".jpeg", this.getExternalFilesDir(null));
	    cameraImagePath = image.getAbsolutePath();
	    return image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 is Activity.RESULT_CANCELED: a dismissed camera or gallery shows the photo
		// error, and imageAbsolutePath keeps any earlier photo.
		if (resultCode == 0) {
			Dialog.alert(this, "Aviso", getResources().getString(R.string.get_photo_error));	
		}
		else if(requestCode == GET_PICTURE) {
		    ImageButton imageButton = (ImageButton)findViewById(R.id.take_picture);
		    // The camera wrote to the file given in EXTRA_OUTPUT, so the path saved in
		    // createImageFile is taken as the photo.
		    imageAbsolutePath = cameraImagePath;
		    imageButton.setImageBitmap(resizeImage(150, 150));
		}
		else if (requestCode == GET_PICTURE_FROM_GALLERY && data != null) {
			Uri selectedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	        cursor.moveToFirst();
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        cursor.close();
	        ImageButton imageButton = (ImageButton)findViewById(R.id.take_picture);
	        imageAbsolutePath = picturePath;
	        imageButton.setImageBitmap(resizeImage(150, 150));
		}
		
	    // Runs after every result, whichever branch was taken.
	    LinearLayout mainMenu = (LinearLayout)findViewById(R.id.mainMenu);
        mainMenu.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CheckinLayout layout = new CheckinLayout(this, null, R.layout.activity_request);
		setContentView(layout);
		
		// Save a reference of application DATA
	    data = getSharedPreferences("data", 0);
	    
	    // Set app title bar
	    setTitle(getResources().getString(R.string.feed) + " (" + data.getString("city_name", "") + ")");
	    
	    // Highlight main menu button
		enableMainMenuButtons(2);
		
		// Setup categories spinner loading...
		categories = (Spinner) findViewById(R.id.spinner_category);
		// Placeholder shown until CategoryService replaces the adapter.
		String[] name = { "Carregando..." };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.support_simple_spinner_dropdown_item, name);
		categories.setAdapter(adapter);
		
		// My location button functionality
		ImageButton myLocationButton = (ImageButton) findViewById(R.id.get_my_location);
		// Starts a one-shot location search: the button hides behind its progress view until a fix
		// arrives or it turns out that no provider is available.
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				geoButton = v;
				geoButton.setVisibility(View.GONE);
				geoLoading = findViewById(R.id.my_location_progress);
				// The progress view takes the button's id while the search runs; every end path
				// sets it back to R.id.my_location_progress, so the two steps must stay paired.
				geoLoading.setId(geoButton.getId());
				geoLoading.setVisibility(View.VISIBLE);
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// With enabledOnly true, getBestProvider returns null when no provider is enabled,
				// which leads to the alert branch. Time and distance 0 ask for updates as often as
				// possible; onLocationChanged removes them after the first one.
				String bestProvider = locationManager.getBestProvider(criteria, true);
				if (bestProvider != null) {
					locationManager.requestLocationUpdates(bestProvider, 0, 0, RequestActivity.this);
				} else {
					geoLoading.setId(R.id.my_location_progress);
					geoButton.setVisibility(View.VISIBLE);
					geoLoading.setVisibility(View.GONE);
					Dialog.alert(RequestActivity.this, "Aviso", getResources().getString(R.string.gps_provider_not_found));
				}
			}
		});
		
		// Take or get picture functionality
		ImageButton imagePicture = (ImageButton) findViewById(R.id.take_picture);
		imagePicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Item 0 opens the camera and item 1 the gallery; item 2 matches no branch and
				// only closes the dialog.
				final CharSequence[] items = { "Tirar foto", "Buscar no album", "Voltar" };
				AlertDialog.Builder builder = new AlertDialog.Builder(RequestActivity.this);
				builder.setTitle(getResources().getString(R.string.photo_dialog));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				        if(item == 0) {
							try {
								// Creating the file first sets cameraImagePath, which the result
								// handler needs; if creation fails, the camera is not started.
								File photoFile = RequestActivity.this.createImageFile();
								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
								startActivityForResult(takePictureIntent, GET_PICTURE);
							} catch (IOException e) {
								e.printStackTrace();
							}  
				        } else if (item == 1) {
				        	// Picks from external image storage; the result comes back as a
				        	// content URI handled in onActivityResult.
				        	Intent takePictureFromGalleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        	startActivityForResult(takePictureFromGalleryIntent, GET_PICTURE_FROM_GALLERY);
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// Continue button functionality
		Button continueRequest = (Button)findViewById(R.id.continueRequest);
		continueRequest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Spinner category = (Spinner)findViewById(R.id.spinner_category);
				EditText description = (EditText)findViewById(R.id.request_description);
				EditText reason_address = (EditText)findViewById(R.id.request_address);

				// All three inputs are required; position 0 is the prompt, so a real category
				// needs a position above 0. The photo is optional.
				if (description.getText().length() > 0 &&
					reason_address.getText().length() > 0 &&
					category.getSelectedItemPosition() > 0) {
					
					SharedPreferences.Editor editor = data.edit();
					
					editor.putInt("Request.reason_id", reasonIds[category.getSelectedItemPosition()]);
					editor.putString("Request.description", description.getText().toString());
					editor.putString("Request.address", reason_address.getText().toString());
					editor.putString("Request.image", imageAbsolutePath == null ? "" : imageAbsolutePath);
					// commit writes synchronously, so the values are stored before the next
					// activity starts.
					editor.commit();
					
					Intent intent = new Intent(RequestActivity.this, EntitiesActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.go_translate_in, R.anim.go_translate_out);
				} else {
					Dialog.alert(RequestActivity.this, "Aviso", getResources().getString(R.string.request_required));
				}
			}
		});
		
		// Requests json service
		class CategoryService extends JSONGetService {
			public CategoryService(int responseType) {
				super(responseType);
			}
			
			@Override
			protected void onGetJSONData(JSONArray json) {
				try {
					// The arrays are rebuilt only for a non-empty response, with one extra name
					// slot for the prompt.
					if (json.length() > 0) {
						reasonIds = new int[json.length()];
			        	reasonNames = new String[json.length() + 1];
						reasonNames[0] = "Selecione uma categoria";
					}
					for (int i = 0; i < json.length(); i++) {
						JSONObject current_category = json.getJSONObject(i).getJSONObject("Reason");
						reasonIds[i] = current_category.getInt("id");
						// Names shift by one to sit behind the prompt; a missing "Reason", "id" or
						// "name" throws JSONException and goes to onGenericError.
						reasonNames[i+1] = current_category.getString("name");
					}

			        // An empty list leaves only the prompt, so continuing is refused.
			        categories.setAdapter(new ArrayAdapter<String>(RequestActivity.this,
							R.layout.support_simple_spinner_dropdown_item, reasonNames != null ? reasonNames : new String[] { "Selecione uma categoria" }));
				} catch (JSONException e) {
					onGenericError();
				}
			}
			
			@Override
			protected void onTimeoutError() {
				// Posted with runOnUiThread so the dialog is built on the UI thread, whichever
				// thread reports the error.
				runOnUiThread(new Runnable () {
					@Override
				    public void run() {
						Dialog.alert(RequestActivity.this, "Aviso", getResources().getString(R.string.timeout_error));	
				    }
				});
			}

			@Override
			protected void onGenericError() {
				// The same UI-thread posting is used for any other failure, including a malformed
				// reasons list from onGetJSONData.
				runOnUiThread(new Runnable () {
					@Override
				    public void run() {
						Dialog.alert(RequestActivity.this, "Aviso", getResources().getString(R.string.generic_error));	
				    }
				});
			}
		}
		// Fetches the reasons list from "server/reasons" under the R.string.domain base.
		new CategoryService(2).execute(getResources().getString(R.string.domain) + "server/reasons");
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // One result is enough; an IOException, such as when no geocoding service can be
            // reached, leaves addresses null.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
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
        Address address = addresses.get(0);
        String loc = "";
        // Joins only the parts that are present: street "Rua A", number "10", district "Centro"
        // and no postal code give "Rua A 10, Centro". A missing street leaves the number with a
        // leading space.
        loc += (address.getThoroughfare() != null ? address.getThoroughfare() : "");
        loc += (address.getSubThoroughfare() != null ? " " + address.getSubThoroughfare() : "");
        loc += (address.getSubLocality() != null ? ", " + address.getSubLocality() : "");
        loc += (address.getPostalCode() != null ? ", " + address.getPostalCode() : "");
        // The alert text is geo_left, then the address, then geo_right.
        Dialog.alert(this, "Aviso", getResources().getString(R.string.geo_left) + loc + getResources().getString(R.string.geo_right));
        ((EditText)findViewById(R.id.request_address)).setText(loc);
        // Ends the search after the first fix, so later updates don't overwrite the field.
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
	 * No-op LocationListener callbacks: provider and status changes don't end a search; only a fix
	 * in onLocationChanged or onDestroy does.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
