/*
 * Base for a one-shot background HTTP POST whose JSON reply is handed to a subclass. The caller
 * supplies form fields and passes the URL as the first execute argument. getServiceReturn sends
 * getEntity's body and reads a 200 reply. onPostExecute parses that reply as an object or array
 * according to returnType and calls the matching onGetJSONData. Errors go to the abstract
 * onTimeoutError and onGenericError.
 */
package com.Lanlatix.SIMapp.utils;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class JSONPostService extends AsyncTask<String, Void, String> {

  /**
   * Form fields for the body. They stay null with the no-argument constructor, so a subclass must
   * then set them or override getEntity.
   */
  protected ArrayList<NameValuePair> params;
  private int socketTimeout = 30000;
  private int returnType = RETURN_OBJECT;

  public final static int RETURN_OBJECT = 1;
  public final static int RETURN_ARRAY = 2;

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public JSONPostService() {
    super();
  }

  public JSONPostService(ArrayList<NameValuePair> params) {
    super();
    this.params = params;
  }

  public JSONPostService(int returnType, ArrayList<NameValuePair> params) {
    super();
    this.returnType = returnType;
    this.params = params;
  }

  /**
   * The request body; subclasses that send another kind of body override it.
   */
  protected HttpEntity getEntity() throws Exception {
    return new UrlEncodedFormEntity(params, HTTP.UTF_8);
  }

  /**
   * This method is protected, so subclasses may replace the whole exchange. A status other than
   * 200 throws a bare Exception, and reply lines are joined without separators.
   */
  protected String getServiceReturn(String URL) throws Exception {
    StringBuilder stringBuilder = new StringBuilder();
    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
    HttpClient httpClient = new DefaultHttpClient(httpParameters);
    HttpPost httpPost = new HttpPost(URL);
    httpPost.setEntity(getEntity());

    HttpResponse response = httpClient.execute(httpPost);

    StatusLine statusLine = response.getStatusLine();
    int statusCode = statusLine.getStatusCode();

    if (statusCode == 200) {
      HttpEntity entity = response.getEntity();
      InputStream inputStream = entity.getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;

      while ((line = reader.readLine()) != null) {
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
      result = getServiceReturn(params[0]);
    }
    catch (SocketTimeoutException e) {
      e.printStackTrace();
      onTimeoutError();
      cancel(false);
    }
    catch(Exception e) {
      e.printStackTrace();
      onGenericError();
      cancel(false);
    }

    // The result is logged even when it is empty after a failure.
    Log.e("lanlatix", result);
    return result;
  }

  @Override
  protected void onPostExecute(String serviceReturn) {
    try {

      // An empty reply, or one that is not the expected JSON type, ends in onGenericError.
      if (!serviceReturn.equals("")) {

        if (returnType == JSONPostService.RETURN_OBJECT) {
          JSONObject object = new JSONObject(serviceReturn);
          onGetJSONData(object);
        }
        else {
          JSONArray array = new JSONArray(serviceReturn);
          onGetJSONData(array);
        }
      }
      else {
        onGenericError();
      }

    }
    catch (JSONException e) {
      onGenericError();
    }
  }

  protected void onGetJSONData(JSONArray array) {

  }

  protected void onGetJSONData(JSONObject object) {

  }

  abstract protected void onTimeoutError();
  abstract protected void onGenericError();
}
