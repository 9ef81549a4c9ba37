/*
 * Sends the request draft stored in the private "data" preferences to the server and shows the
 * outcome. onCreate sets the layout, menu and title, then builds a local JSONPostService subclass
 * and runs it on the addRequest URL for the saved city. Its getServiceReturn posts either a
 * multipart form with a resized JPEG, when a stored image path is nonempty, or a URL-encoded form
 * with the same fields, and returns the body of a 200 reply. onGetJSONData then shows the protocol
 * number or the server's error, and the error hooks show dialogs whose OK button finishes the
 * activity.
 */
package com.Lanlatix.SIMapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.JSONPostService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class EndRequestActivity extends DefaultActivity {

    /**
     * Opened in onCreate before the service is built; each form field is read from it at send
     * time, not copied up front.
     */
    private SharedPreferences data;
    /**
     * Set true only when the server replies with success true; onBackPressed then leads to the
     * feed instead of the default back handling.
     */
    private boolean requestSuccess = false;

    /**
     * Decodes the file downsampled, applies its EXIF rotation, then scales to 600x800, or 800x600
     * when wider than tall. An image below minWidth and minHeight on both sides keeps its decoded
     * size. Both minimums must be nonzero because they are divisors. Unreadable EXIF data leaves
     * the image unturned.
     */
    private Bitmap resizeImage(String path, int minWidth, int minHeight){

        Bitmap bitmap = null;

        int desiredWidth = 600;
        int desiredHeight = 800;
        boolean smallImage = false;

        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path,options);

            // Integer division per side, smallest ratio wins: with minWidth 800 and minHeight 600,
            // a 3264x2448 photo gives min(4, 4) = 4.
            int scaleFactor = Math.min(options.outWidth/minWidth,options.outHeight/minHeight);

            // Switches to a real decode; outWidth and outHeight still hold the first pass's values
            // for the check below.
            options.inJustDecodeBounds = false;

            // A 640x480 photo is below both minimums and keeps that size; 3264x2448 is not, and is
            // decoded with inSampleSize 4, which the decoder applies in powers of two, giving
            // 816x612.
            if(options.outWidth<minWidth && options.outHeight<minHeight){
                smallImage = true;
                desiredHeight = options.outHeight;
                desiredWidth = options.outWidth;
            }else{
                options.inSampleSize = scaleFactor;
            }

            // No density scaling and no dithering, so the decoded pixels match the file's sampled
            // size.
            options.inPurgeable = true;
            options.inScaled = false;
            options.inDither = false;
            Bitmap rawBitmap = BitmapFactory.decodeFile(path,options);
            bitmap = rawBitmap;

            // EXIF is read from the file itself, since the decoded bitmap carries no orientation.
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);

            // Only the three pure rotations are handled; mirrored orientations and the default 1,
            // the EXIF normal orientation, leave rotate at 0, so the matrix is the identity.
            int rotate = 0;
            if (exifOrientation ==  ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (exifOrientation ==  ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (exifOrientation ==  ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            // A 90 or 270 degree turn swaps the sides, so 816x612 becomes 612x816.
            bitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(),
                    matrix, false);

            // Checked after rotation, so a portrait photo stored sideways still gets the portrait
            // target, and a small one keeps its turned size.
            if(smallImage){
                desiredHeight = bitmap.getHeight();
                desiredWidth = bitmap.getWidth();
            }else if(bitmap.getHeight()<bitmap.getWidth()){
                // Landscape target: an unrotated 816x612 is scaled to 800x600, while a turned
                // 612x816 keeps the 600x800 default.
                desiredHeight = 600;
                desiredWidth = 800;
            }

        }catch (IOException e){
            // Only the EXIF read throws IOException here, so the target stays as set before
            // rotation, 600x800 or the small image's size, even for a wide photo.
            e.printStackTrace();
        }

        // Filtering is off, so scaling is nearest-neighbour, and the aspect ratio changes when the
        // sampled shape differs from the target.
        return Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before enableMainMenuButtons, which looks up the menu views in this layout.
        setContentView(R.layout.activity_end_request);

        // ENABLE_ALL_ACTIVITIES matches no screen id, so all four menu buttons navigate.
        enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

        // Sent as device_uuid in both form variants; the local class below captures it.
        String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        data = getSharedPreferences("data", MODE_PRIVATE);

        // Title is the request string plus the saved city name in parentheses, or empty
        // parentheses when no name is saved.
        setTitle(getResources().getString(R.string.request)+" ("+data.getString("city_name", "")+")");

        // A local class, so it reaches data, ANDROID_ID, resizeImage and the activity's views
        // directly.
        class SendRequestService extends JSONPostService{

            /**
             * Path of the photo to attach; empty means no file part and a URL-encoded form
             * instead.
             */
            String imagePath;

            public SendRequestService(String imagePath){
                super();
                this.imagePath = imagePath;
            }

            @Override
            protected String getServiceReturn(String service)throws Exception {

                StringBuilder builder = new StringBuilder();
                HttpParams httpParameters = new BasicHttpParams();
                // Only the read timeout is set, taken from the base class; the connection timeout
                // keeps the client default.
                HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
                HttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost postRequest = new HttpPost(service);

                // The constructor receives data's "Request.image" value, which defaults to empty
                // and so selects the form branch.
                if(imagePath.length()>0){

                    // minWidth 800 and minHeight 600, so the upload is at most 800 pixels on its
                    // long side.
                    Bitmap bitmap = resizeImage(imagePath,800,600);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Quality 100; the whole JPEG is held in memory before upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] imageData = bos.toByteArray();

                    // Browser-compatible mode with UTF-8 for the part headers.
                    MultipartEntity multEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("UTF-8"));

                    // Sent as image/jpeg under the part name and file name "file".
                    multEntity.addPart("file",new ByteArrayBody(imageData,"image/jpeg","file"));
                    multEntity.addPart("data[Account][token]",new StringBody(data.getString("token", "")));
                    // Integer preferences default to 0 and are sent as decimal strings; missing
                    // string preferences go as empty values.
                    multEntity.addPart("data[Request][flag_anonymous]",new StringBody(Integer.toString(data.getInt("Request.anonymous", 0))));
                    multEntity.addPart("data[Request][reason_id]", new StringBody(Integer.toString(data.getInt("Request.reason_id", 0))));
                    multEntity.addPart("data[Request][city_id]", new StringBody(Integer.toString(data.getInt("city_id",0))));
                    multEntity.addPart("data[Request][entity_id]", new StringBody(Integer.toString(data.getInt("Request.entity_id",0))));
                    // source is the constant 0 in both branches.
                    multEntity.addPart("data[Request][source]", new StringBody("0"));
                    multEntity.addPart("data[Request][device_uuid]", new StringBody(ANDROID_ID));
                    // Free-text fields carry explicit UTF-8; the other string parts use
                    // StringBody's default charset.
                    multEntity.addPart("data[Request][description]", new StringBody(data.getString("Request.description", ""), Charset.forName("UTF-8")));
                    multEntity.addPart("data[Request][address]", new StringBody(data.getString("Request.address", ""), Charset.forName("UTF-8")));
                    multEntity.addPart("data[Request][requestor_name]", new StringBody(data.getString("Request.colab_name", ""), Charset.forName("UTF-8")));
                    multEntity.addPart("data[Request][requestor_cpf]", new StringBody(data.getString("Request.colab_cpf", "")));
                    multEntity.addPart("data[Request][requestor_rg]", new StringBody(data.getString("Request.colab_rg", "")));
                    multEntity.addPart("data[Request][requestor_address]", new StringBody(data.getString("Request.colab_address", ""), Charset.forName("UTF-8")));
                    multEntity.addPart("data[Request][requestor_ddd]", new StringBody(data.getString("Request.colab_ddd1", "")));
                    multEntity.addPart("data[Request][requestor_telephone]", new StringBody(data.getString("Request.colab_phone1", "")));
                    multEntity.addPart("data[Request][requestor_ddd2]", new StringBody(data.getString("Request.colab_ddd2", "")));
                    multEntity.addPart("data[Request][requestor_cellphone]", new StringBody(data.getString("Request.colab_phone2", "")));

                    postRequest.setEntity(multEntity);

                }else{

                    // The same seventeen fields in the same order as the multipart branch, without
                    // the file part.
                    ArrayList<NameValuePair> requestPairs = new ArrayList<NameValuePair>(16);
                    requestPairs.add(new BasicNameValuePair("data[Account][token]",data.getString("token", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][flag_anonymous]",Integer.toString(data.getInt("Request.anonymous", 0))));
                    requestPairs.add(new BasicNameValuePair("data[Request][reason_id]",Integer.toString(data.getInt("Request.reason_id", 0))));
                    requestPairs.add(new BasicNameValuePair("data[Request][city_id]",Integer.toString(data.getInt("city_id", 0))));
                    requestPairs.add(new BasicNameValuePair("data[Request][entity_id]",Integer.toString(data.getInt("Request.entity_id", 0))));
                    requestPairs.add(new BasicNameValuePair("data[Request][source]","0"));
                    requestPairs.add(new BasicNameValuePair("data[Request][device_uuid]",ANDROID_ID));
                    requestPairs.add(new BasicNameValuePair("data[Request][description]",data.getString("Request.description", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][address]",data.getString("Request.address", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_name]",data.getString("Request.colab_name", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_cpf]",data.getString("Request.colab_cpf", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_rg]",data.getString("Request.colab_rg", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_address]",data.getString("Request.colab_address", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_ddd]",data.getString("Request.colab_ddd1", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_telephone]",data.getString("Request.colab_phone1", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_ddd2]",data.getString("Request.colab_ddd2", "")));
                    requestPairs.add(new BasicNameValuePair("data[Request][requestor_cellphone]",data.getString("Request.colab_phone2", "")));

                    // Names and values are percent-encoded as UTF-8 form data.
                    postRequest.setEntity(new UrlEncodedFormEntity(requestPairs,"UTF-8"));

                }

                HttpResponse response = client.execute(postRequest);
                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();

                // Any status other than 200 throws, so no body reaches JSON parsing.
                if (statusCode == 200) {

                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    // The reader uses the platform default charset; lines are joined without
                    // separators, which JSON tolerates because raw newlines only separate tokens.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    content.close();

                } else {
                    throw new Exception();
                }

                return builder.toString();

            }

            @Override
            protected void onGetJSONData(JSONObject json) {

                try {

                    // getBoolean throws JSONException when "success" is missing or not boolean;
                    // the catch changes no views, so the loading view stays.
                    if(json.getBoolean("success")){

                        findViewById(R.id.end_request_loading).setVisibility(View.GONE);
                        TextView protocolNumber = (TextView)findViewById(R.id.protocol);
                        protocolNumber.setText(json.getString("protocol"));
                        findViewById(R.id.end_request_success).setVisibility(View.VISIBLE);
                        // Enables the feed redirect in onBackPressed.
                        requestSuccess = true;

                    }else{

                        AlertDialog alertDialog = new AlertDialog.Builder(EndRequestActivity.this).create();
                        alertDialog.setTitle("Aviso");
                        // Shows the server's "error" text; the OK button finishes this activity.
                        alertDialog.setMessage(json.getString("error"));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onTimeoutError() {

                // Posted to the UI thread so the dialog is built there whichever thread calls this
                // hook.
                EndRequestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog alertDialog = new AlertDialog.Builder(EndRequestActivity.this).create();
                        alertDialog.setTitle("Aviso");
                        alertDialog.setMessage(getResources().getString(R.string.timeout_error));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.show();

                    }
                });

            }

            @Override
            protected void onGenericError() {

                // The same dialog as the timeout path, with the generic error text.
                EndRequestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog alertDialog = new AlertDialog.Builder(EndRequestActivity.this).create();
                        alertDialog.setTitle("Aviso");
                        alertDialog.setMessage(getResources().getString(R.string.generic_error));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.show();

                    }
                });

            }

        }

        // The image path defaults to empty, which selects the URL-encoded form.
        SendRequestService sendRequestService = new SendRequestService(data.getString("Request.image",""));
        // The URL is the domain resource, then server/addRequest/, then the city id: city_id 12
        // gives <domain>server/addRequest/12, and a missing id gives 0.
        sendRequestService.execute(getResources().getString(R.string.domain)+"server/addRequest/"+Integer.toString(data.getInt("city_id", 0)));

    }

    @Override
    public void onBackPressed() {

        // After a successful send, back opens FeedActivity with CLEAR_TOP and the back animation
        // instead of the default back handling.
        if(requestSuccess) {

            Intent requestIntent = new Intent(this, FeedActivity.class);
            requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(requestIntent);
            overridePendingTransition(R.anim.back_translate_in, R.anim.back_translate_out);

        }else{
            // Otherwise the base behaviour applies: default back handling plus the back animation.
            super.onBackPressed();
        }

    }

}
