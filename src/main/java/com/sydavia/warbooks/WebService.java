/*
 * Its caller builds it with a listener and a request code, then executes it with name/value pairs.
 * doInBackground builds the body and makes the call on a worker thread. onPostExecute then passes
 * the result and the same request code to the listener on the UI thread. Like any AsyncTask, an
 * instance runs once.
 */
package com.sydavia.warbooks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts its pairs as one JSON object to a url off the UI thread and hands the answer's body, or
 * null when the request failed, to its listener on the UI thread.
 */
public class WebService extends AsyncTask<NameValuePair, Void, String> {
	private static final String TAG = "WebService";
	
	private String mUrl;
	private Listener mListener;
	/**
	 * Returned to the listener unchanged, so one listener can tell its requests apart.
	 */
	private RequestCode mRequestCode;
	
	public WebService(Context context, String url, Listener listener, HttpMethod method,
			RequestCode requestCode) {
		mUrl = url;
		mListener = listener;
		mRequestCode = requestCode;
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		try {
			JSONObject body = new JSONObject();
			// If two pairs share a name, the later value wins, because JSONObject.put replaces the
			// key.
			for (NameValuePair pair : params)
				body.put(pair.getName(), pair.getValue());
			
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Ten seconds each to connect and to read, so a dead host fails in about ten seconds
			// rather than hanging.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			
			// Any code but 200, even another success code, counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, mUrl + " answered " + conn.getResponseCode());
				return null;
			}
			// The "\A" delimiter makes the whole stream one token. An empty body therefore gives
			// "" rather than null, so the listener can tell an empty answer from a failure.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			String result = in.hasNext() ? in.next() : "";
			in.close();
			return result;
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.onData(result, mRequestCode);
	}
	
	public enum HttpMethod {
		JSON
	}
	
	public enum RequestCode {
		None
	}
	
	public interface Listener {
		public void onData(String result, RequestCode requestCode);
	}
}
