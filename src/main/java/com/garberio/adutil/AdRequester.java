/*
 * Sends a list of parameters to a fixed ad-server endpoint and returns the response body as a
 * string. The parameters are placed in the query string of a POST request that has no body. The
 * request is made only when an active network is connected, with 5-second connect and read
 * timeouts. An offline device, a missing entity and any exception all lead to null, so callers
 * cannot tell these cases apart.
 */
package com.garberio.adutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class AdRequester {

	/**
	 * params must not be null.
	 */
	public static String sendRequest(final Context context, final List<NameValuePair> params) {
		String response = null;
		String request_URL = "http://adserver.example/adnetwork/adrequest.php?";
		// Each pair is appended in its toString() form with no encoding step, joined by "&". For
		// pairs a=1 and b=2 the URL ends "?a=1&b=2". An empty list leaves the URL ending at "?".
		for (int i = 0; i < params.size(); i++) {
			request_URL += params.get(i);
			if (i < params.size() - 1) {
				request_URL += "&";
			}
			Log.i("garberio", "Parameters " + params.get(i));
		}

		if (isNetworkAvailable(context)) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost postRequest = new HttpPost(request_URL);   

				// The timeouts are set on the client's own params before execute, so they apply to
				// this request.
				HttpParams httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);

				HttpResponse httpResponse = httpClient.execute(postRequest);
				Log.d("garberio", "HTTP request url " + postRequest.getURI());

				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					response = null;
				} else {
					response = EntityUtils.toString(entity);
				}

			} catch (SocketTimeoutException e) {
				response = null;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				response = null;
				e.printStackTrace();
			} catch (MalformedURLException e) {
				response = null;
				e.printStackTrace();
			} catch (IOException e) {
				response = null;
				e.printStackTrace();
			} catch (Exception e) {
				response = null;
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * Returns true only when the active network info exists and reports both available and
	 * connected. Any exception, including a missing connectivity service, results in false.
	 */
	private static boolean isNetworkAvailable(final Context context) {
		try {
			ConnectivityManager connectivityManager 
			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	

			if (connectivityManager.getActiveNetworkInfo() != null
					&& connectivityManager.getActiveNetworkInfo().isAvailable()
					&& connectivityManager.getActiveNetworkInfo().isConnected()) {

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
