package com.lanlatix.simapp.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL off the UI thread and delivers the body as a JSONObject or a JSONArray.
 */
public abstract class JSONGetService extends AsyncTask<String, Void, String>{
	
	public static final int RETURN_OBJECT = 1;
	public static final int RETURN_ARRAY = 2;
	
	private int returnType;
	/**
	 * Read timeout in milliseconds. It does not limit connecting.
	 */
	private int socketTimeout = 30000;
	
	public JSONGetService() {
		super();
		
		this.returnType = JSONGetService.RETURN_OBJECT;
	}
	
	public JSONGetService(int returnType) {
		super();
		
		this.returnType = returnType;
	}
	
	/**
	 * Subclasses override this to change the timeout.
	 */
	protected int getSocketTimeout() {
		return socketTimeout;
	}
	
	private String getServiceReturn(String URL) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, this.getSocketTimeout());
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(URL);
		
		HttpResponse response = httpClient.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		
		// Any status other than 200 is reported as a generic error.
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
			throw new Exception();
		}
		
		return stringBuilder.toString();
	}

	protected String doInBackground(String... params) {
		
		String returnString = "";
		
		try {
			returnString = this.getServiceReturn(params[0]);
		} catch (SocketTimeoutException ex) {
			Log.e("lanlatix", ex.getMessage());
			// This runs on the background thread, not the UI thread.
			this.onTimeoutError();
			// Cancelling makes AsyncTask skip onPostExecute, so only one error callback fires.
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
				// Any returnType other than RETURN_OBJECT is parsed as an array.
				if(this.returnType == JSONGetService.RETURN_OBJECT) {
					JSONObject obj = new JSONObject(result);
					
					this.onGetJSONData(obj);
				} else {
					JSONArray obj = new JSONArray(result);
					
					this.onGetJSONData(obj);
				}
				
				Log.d("lanlatix", result);
			} else {
				// Reached when a 200 response has an empty body.
				this.onGenericError();
			}
		} catch (JSONException ex) {
			this.onGenericError();
		}
	}
	
	protected abstract void onTimeoutError();
	
	protected abstract void onGenericError();
	
	/**
	 * Both default to doing nothing. Override the one that matches returnType.
	 */
	protected void onGetJSONData(JSONObject json) {
		
	};
	
	protected void onGetJSONData(JSONArray json) {
		
	};

}
