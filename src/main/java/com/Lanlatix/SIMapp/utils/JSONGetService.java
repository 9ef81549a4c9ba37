/*
 * Base for a one-shot background HTTP GET whose JSON reply is handed to a subclass. The URL is the
 * first execute argument. doInBackground fetches the body on a worker thread. onPostExecute then
 * parses it as an object or array according to returnType and calls the matching onGetJSONData.
 * Failures go to the abstract onTimeoutError or onGenericError.
 */
package com.Lanlatix.SIMapp.utils;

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

abstract public class JSONGetService extends AsyncTask<String, Void, String> {
	/**
	 * Socket read timeout in milliseconds: 30000 is 30 s.
	 */
	private int socketTimeout = 30000;
	private int returnType = RETURN_OBJECT;

	public final static int RETURN_OBJECT = 1;
	public final static int RETURN_ARRAY = 2;

	protected int getSocketTimeout() {
		return socketTimeout;
	}

	public JSONGetService() {
		super();
	}

	public JSONGetService(int returnType) {
		super();
		this.returnType = returnType;
	}

	private String getServiceReturn(String URL) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(URL);
		HttpResponse response;
		InputStream inputStream;

		response = httpClient.execute(httpGet);

		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		// Any status other than 200 throws a bare Exception, which doInBackground reports as a
		// generic error.
		if (statusCode == 200) {
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while ((line = reader.readLine()) != null) {
				// Lines are appended without separators, which JSON parsing tolerates.
				stringBuilder.append(line);
			}

			inputStream.close();

		}
		else {
			throw new Exception();
		}

		return stringBuilder.toString();
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";

		try {
			// Error callbacks run here on the worker thread, not the UI thread. cancel(false) then
			// keeps onPostExecute from running, so a failure is reported only once.
			result = getServiceReturn(params[0]);
		}
		catch (SocketTimeoutException e) {
			Log.e("lanlatix", e.getMessage());
			onTimeoutError();
			cancel(false);
		}
		catch(Exception e) {
			Log.e("SIM", e.toString());
			onGenericError();
			cancel(false);
		}

		return result;
	}

	@Override
	protected void onPostExecute(String serviceReturn) {
		try {

			// An empty 200 body counts as a generic error, as does a body that is not the expected
			// JSON type.
			if (!serviceReturn.equals("")) {

				if (returnType == JSONGetService.RETURN_OBJECT) {
					JSONObject object = new JSONObject(serviceReturn);
					onGetJSONData(object);
				}
				else {
					JSONArray array = new JSONArray(serviceReturn);
					onGetJSONData(array);
				}

				Log.d("lanlatix", serviceReturn);
			}
			else {
				onGenericError();
			}

		}
		catch (JSONException e) {
			onGenericError();
		}
	}

	/**
	 * Both overloads do nothing by default; a subclass overrides the one matching its returnType.
	 */
	protected void onGetJSONData(JSONObject object) {

	}

	protected void onGetJSONData(JSONArray array) {

	}

	abstract protected void onTimeoutError();
	abstract protected void onGenericError();
}
