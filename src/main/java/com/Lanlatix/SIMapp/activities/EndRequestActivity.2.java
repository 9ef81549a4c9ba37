/*
 * Sends the finished request draft to the server and shows the result. On creation it reads the
 * draft from the private "data" preferences and posts it to the addRequest endpoint for the chosen
 * city. A local JSONPostService subclass builds the POST in getServiceReturn: a multipart body
 * with a resized JPEG when "Request.image" is non-empty, and a URL-encoded form otherwise. Its
 * callbacks show the returned protocol, append it to the "protocols" list kept through
 * ArrayPersist, and set requestSuccess, which onBackPressed reads. Each error dialog closes the
 * activity when confirmed.
 */
package com.lanlatix.simapp.activities;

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

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.ArrayPersist;
import com.lanlatix.simapp.utils.JSONPostService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndRequestActivity extends DefaultActivity {
	
	/**
	 * Preferences named "data", opened in onCreate. They hold the draft under "Request.*" keys
	 * plus city_id and city_name, and they receive the protocols list. The field is null until
	 * onCreate runs.
	 */
	private SharedPreferences data;
	/**
	 * Becomes true only after the server answers with success true and the protocol has been
	 * stored.
	 */
	private boolean requestSuccess = false;
	
	/**
	 * toWidth and toHeight only steer subsampling. The result is always exactly 800x600 when
	 * landscape after rotation, or 600x800 otherwise, so the aspect ratio is not kept. Unreadable
	 * EXIF data leaves the image unturned.
	 */
	private Bitmap resizeImage(String imagePath, int toWidth, int toHeight) {
		Bitmap correctBitmap = null;
		// These are the portrait defaults. They are swapped to 800x600 below only when the rotated
		// bitmap is wider than tall, so a square image stays 600x800.
		int newWidth = 600;
    	int newHeight = 800;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			// Integer division picks the smaller ratio. A 3264x2448 source gives min(3264/800,
			// 2448/600) = min(4, 4) = 4, so it decodes at 816x612. A 2448x3264 source gives min(3,
			// 5) = 3.
			int scaleFactor = Math.min(options.outWidth / toWidth, options.outHeight / toHeight);
	    	options.inJustDecodeBounds = false;
	    	// BitmapFactory treats a sample size below 1 as 1, so a source smaller than the
	    	// targets gives a zero factor and decodes at full size.
	    	options.inSampleSize = scaleFactor;
	    	options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			// Assigned before EXIF is read, so that an IOException from ExifInterface still leaves
			// the decoded, unrotated bitmap to be scaled.
			correctBitmap = bitmap;
			ExifInterface exif = new ExifInterface(imagePath);
			// Only the three pure rotation tags are handled. Mirrored orientations and a missing
			// tag leave the angle at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotationAngle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);
			/* Rotaciona a imagem inteira conforme a orientacao EXIF */
			correctBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			// The test runs on the rotated bitmap. A photo tagged ROTATE_90 and decoded at 816x612
			// becomes 612x816, keeps the 600x800 defaults and is scaled to 600x800.
			if(correctBitmap.getHeight() < correctBitmap.getWidth()) {
				newHeight = 600;
				newWidth = 800;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Filtering is off in both createBitmap and createScaledBitmap, which favours speed over
        // smoothness when stretching.
        return Bitmap.createScaledBitmap(correctBitmap, newWidth, newHeight, false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_end_request);
	   enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);
	   /* Recebe o ANDROID_ID para ser enviado na requisicao */
       final String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
       /* Carrega os dados */
       data = getSharedPreferences("data", MODE_PRIVATE);
       // The title shows the request label followed by the stored city name in parentheses. If no
       // name is stored, the parentheses are empty.
       setTitle(getResources().getString(R.string.request) + " (" + data.getString("city_name", "") + ")");
       /* Classe de consulta do servico */
       class SendRequestService extends JSONPostService {
    	   /**
    	    * The path comes from "Request.image". An empty string selects the form-encoded upload,
    	    * which has no file part.
    	    */
    	   String imagePath;
    	   public SendRequestService(String imagePath) {
    			this.imagePath = imagePath;
    	   }
    	   /* Pega a resposta em String do servico */
    	   protected String getServiceReturn(String URL) throws Exception {
    		   // Builds the request, executes it with a new DefaultHttpClient using the base
    		   // class's socket timeout, and returns the body joined line by line. Line breaks are
    		   // dropped, which does not change JSON content.
    		   StringBuilder stringBuilder = new StringBuilder();
	    	   /* Parametros da consulta */
	    	   HttpParams httpParameters = new BasicHttpParams();
	    	   /*
	    		* Define o tempo maximo de espera da consulta, como definido em:
	    		* @see JSONPostService
	    		*/
	    	   HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
	    	   /* Executa o servico */
    		   HttpClient httpClient = new DefaultHttpClient(httpParameters);
    	       HttpPost httpPost = new HttpPost(URL);
    	       /* Parametros da requisicao */
    	       if(imagePath.length() > 0) {
    	    	   // The 800 and 600 arguments only choose the subsampling. The image's
    	    	   // orientation after rotation decides the final 800x600 or 600x800 size.
    	    	   Bitmap bitmap = resizeImage(imagePath, 800, 600);
    	    	   ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	    	   // Quality 100 keeps maximum JPEG quality, so the upload is larger than a lower
    	    	   // setting would give.
    	    	   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    	    	   byte[] imageData = stream.toByteArray();
    	    	   // BROWSER_COMPATIBLE mode with UTF-8. The image part is named "file", with
    	    	   // filename "file" and type image/jpeg.
    	    	   MultipartEntity multEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
    	    	   multEntity.addPart("file", new ByteArrayBody(imageData, "image/jpeg", "file")); 
    	    	   // Integer preferences default to 0 when absent, so a missing reason, city or
    	    	   // entity is sent as "0". String fields default to an empty value.
    	    	   multEntity.addPart("data[Request][flag_anonymous]", new StringBody(Integer.toString(data.getInt("Request.anonymous", 0))));
    	    	   multEntity.addPart("data[Request][reason_id]", new StringBody(Integer.toString(data.getInt("Request.reason_id", 0))));
    	    	   multEntity.addPart("data[Request][city_id]", new StringBody(Integer.toString(data.getInt("city_id", 0))));
    	    	   multEntity.addPart("data[Request][entity_id]", new StringBody(Integer.toString(data.getInt("Request.entity_id", 0))));
    	    	   // ANDROID_ID is captured from the enclosing onCreate, which is why it is
    	    	   // declared final. The device id is sent in both branches.
    	    	   multEntity.addPart("data[Request][device_uuid]", new StringBody(ANDROID_ID));
    	    	   // Only the free-text fields (description, address, requestor name and requestor
    	    	   // address) pass an explicit UTF-8 charset. The numeric and document fields use
    	    	   // StringBody's own default.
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
    	    	   httpPost.setEntity(multEntity); 
    	       } else {
    	    	   // These are the same fifteen fields as the multipart branch, and the capacity
    	    	   // of 15 matches them. A field added or renamed must change in both branches.
    	    	   List<NameValuePair> params = new ArrayList<NameValuePair>(15);
    	           params.add(new BasicNameValuePair("data[Request][flag_anonymous]", Integer.toString(data.getInt("Request.anonymous", 0))));
    	           params.add(new BasicNameValuePair("data[Request][reason_id]", Integer.toString(data.getInt("Request.reason_id", 0))));
    	           params.add(new BasicNameValuePair("data[Request][city_id]", Integer.toString(data.getInt("city_id", 0))));
    	           params.add(new BasicNameValuePair("data[Request][entity_id]", Integer.toString(data.getInt("Request.entity_id", 0))));
    	           params.add(new BasicNameValuePair("data[Request][device_uuid]", ANDROID_ID));
    	           params.add(new BasicNameValuePair("data[Request][description]", data.getString("Request.description", "")));
    	           params.add(new BasicNameValuePair("data[Request][address]", data.getString("Request.address", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_name]", data.getString("Request.colab_name", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_cpf]", data.getString("Request.colab_cpf", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_rg]", data.getString("Request.colab_rg", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_address]", data.getString("Request.colab_address", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_ddd]", data.getString("Request.colab_ddd1", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_telephone]", data.getString("Request.colab_phone1", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_ddd2]", data.getString("Request.colab_ddd2", "")));
    	           params.add(new BasicNameValuePair("data[Request][requestor_cellphone]", data.getString("Request.colab_phone2", "")));
    	           // The whole form is encoded as UTF-8, so accented text needs no per-field
    	           // charset here.
    	           httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	       }
   	    	   /* Executa a requisicao */
   	    	   HttpResponse response = httpClient.execute(httpPost);
   	    	   /* Conteudo retornado pelo servidor */
   	    	   StatusLine statusLine = response.getStatusLine();
               int statusCode = statusLine.getStatusCode();
               // Any status other than 200 throws a bare Exception before the body is read, so the
               // empty builder is only returned on success.
               if(statusCode == 200){
                   /* Recebe o conteudo */
                   HttpEntity entity = response.getEntity();
                   InputStream inputStream = entity.getContent();
                   BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                   String line;
                   while((line = reader.readLine()) != null) {
                	   stringBuilder.append(line);
                   }
                   inputStream.close();
               } else throw new Exception();
               return stringBuilder.toString();
    	   }
    	   /* Trata o retorno do conteudo da consulta */
    	   protected void onGetJSONData(JSONObject json) {
    		   try {
    			   // getBoolean throws JSONException if "success" is missing or not a boolean. The
    			   // catch below only prints it, so neither a view change nor a dialog follows.
    			   if(json.getBoolean("success")) {
    				   
    				  // Swaps the loading view for the success view and fills in the protocol
    				  // text.
    				  findViewById(R.id.end_request_loading).setVisibility(View.GONE);
    				  ((TextView) findViewById(R.id.protocol)).setText(json.getString("protocol"));
    				  findViewById(R.id.end_request_success).setVisibility(View.VISIBLE);
 	                  data.edit();
 	                  ArrayPersist arrayPersist = new ArrayPersist(data);
 	                  /* Armazena o protocolo para verificar o status das requisicoes */
 	                  if(arrayPersist.exists("protocols")) {
 	                	  JSONArray jsonArray = arrayPersist.get("protocols");
 	                	  jsonArray.put(Integer.parseInt(json.getString("protocol")));
 	                	  arrayPersist.save("protocols", jsonArray.toString());
 	                  } else {
 	                	  String[] strArray = new String[] {json.getString("protocol")};
 	                	  arrayPersist.save("protocols", strArray);
 	                  }
 	                  // Set last, so a JSONException in the steps above leaves requestSuccess
 	                  // false and back navigation at its default.
 	                  requestSuccess = true;
	              } else {
	            	   // When success is false, the dialog shows the server's "error" text, and
	            	   // confirming it finishes this activity.
	            	   AlertDialog dialogBuilder = new AlertDialog.Builder(EndRequestActivity.this).create();
		               dialogBuilder.setTitle("Aviso");
		               dialogBuilder.setMessage(json.getString("error"));
		               dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		                       finish();
		                   }
		               });
		               dialogBuilder.show();
	               }
    		  } catch (JSONException e) { e.printStackTrace(); }
    	   }
    	   /* Trata o tempo explirado de resposta */
    	   protected void onTimeoutError() {
    		   // The dialog is built inside runOnUiThread, so this callback works even when
    		   // invoked off the UI thread.
    		   runOnUiThread(new Runnable() {
    	           @Override
    	           public void run() {
    	               AlertDialog dialogBuilder = new AlertDialog.Builder(EndRequestActivity.this).create();
    	               dialogBuilder.setTitle("Aviso");
    	               dialogBuilder.setMessage(getResources().getString(R.string.timeout_error));
    	               dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    	                   @Override
    	                   public void onClick(DialogInterface dialog, int which) {
    	                       finish();
    	                   }
    	               });
    	               dialogBuilder.show();
    	           }
    	       });
    	   }
    	   /* Trata o erro generico */
    	   protected void onGenericError() {
    		   // The same dialog as the timeout case, with the generic error text. Confirming it
    		   // also finishes the activity.
    		   runOnUiThread(new Runnable() {
    	           @Override
    	           public void run() {
    	               AlertDialog dialogBuilder = new AlertDialog.Builder(EndRequestActivity.this).create();
    	               dialogBuilder.setTitle("Aviso");
    	               dialogBuilder.setMessage(getResources().getString(R.string.generic_error));
    	               dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    	                   @Override
    	                   public void onClick(DialogInterface dialog, int which) {
    	                       finish();
    	                   }
    	               });
    	               dialogBuilder.show();
    	           }
    	       });
    	   }
       }
       /*
        * Seta a URL do servico
        * getResources().getString(R.string.domain) é usada para pegar a URL base do sistema SIM sendo definida em:
        * @see res/values/strings.xml
        */
       SendRequestService sendRequestService = new SendRequestService(data.getString("Request.image", ""));
       // The city id appears both in the URL path and, as city_id, in the body. Both read the same
       // preference, which defaults to 0.
       sendRequestService.execute(getResources().getString(R.string.domain) + "server/addRequest/" + Integer.toString(data.getInt("city_id", 0)));
	}
	
	@Override
    public void onBackPressed()
    {
		// After a successful send, back opens FeedActivity. CLEAR_TOP removes any activities above
		// an existing FeedActivity in the task, so the request screens are not revisited.
		// Otherwise the default back behaviour applies, for example while the request is still
		// loading.
		if(requestSuccess) {
			Intent intent = new Intent(this, FeedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.back_translate_in, R.anim.back_translate_out);
		} else super.onBackPressed();
    }
	
}
