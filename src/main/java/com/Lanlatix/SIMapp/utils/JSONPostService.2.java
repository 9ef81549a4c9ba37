package com.lanlatix.simapp.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs params as a UTF-8 form and always parses the reply as a JSONObject.
 */
public abstract class JSONPostService extends AsyncTask<String, Void, String>{
	
	protected ArrayList<NameValuePair> params;
	/**
	 * Read timeout in milliseconds. It does not limit connecting.
	 */
	private int socketTimeout = 30000;
	
	/**
	 * Leaves params null, so it must be set before execute.
	 */
	public JSONPostService() {
		
	}
	
	public JSONPostService(ArrayList<NameValuePair> params) {
		super();
		
		this.params = params;
	}
	
	public int getSocketTimeout() {
		return socketTimeout;
	}
	
	protected String getServiceReturn(String URL) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, this.getSocketTimeout());
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(URL);
		
		httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		
		HttpResponse response = httpClient.execute(httpPost);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		
		if (statusCode == 200) {
		    HttpEntity entity = response.getEntity();
		    InputStream inputStream = entity.getContent();
		    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		    
		    String line;
		    
		    while((line = reader.readLine()) != null) {
		        stringBuilder.append(line);
		    }
		    
		    inputStream.close();
		} else {
			// Any status other than 200 is reported as a generic error.
			throw new Exception();
		}
		
		return stringBuilder.toString();
	}

	protected String doInBackground(String... params) {
		String returnString = "";
		
		try {
			// Here params is the URL argument list, which hides the form-field member of the same
			// name.
			returnString = this.getServiceReturn(params[0]);
		} catch (SocketTimeoutException ex) {
			Log.e("lanlatix", ex.getMessage());
			// This runs on the background thread, not the UI thread.
			this.onTimeoutError();
			// Cancelling skips onPostExecute, so only one error callback fires.
			this.cancel(false);
		} catch (Exception e) {
			Log.e("SIM", e.toString());
			this.onGenericError();
			this.cancel(false);
		}
		return returnString;
	}
	
	protected void onPostExecute(String result) {
		try {
			if(!result.equals("")) {
				Log.d("lanlatix", result);
				JSONObject obj = new JSONObject(result);
				this.onGetJSONData(obj);
			} else {
				// Reached when a 200 response has an empty body.
				this.onGenericError();
			}
		} catch (JSONException e) {
			this.onGenericError();
		}
	}
	
	protected abstract void onGetJSONData(JSONObject jsonObj);
	
	protected abstract void onGenericError();
	
	protected abstract void onTimeoutError();

}
