/*
 * Reports stored referral data to the download endpoint whenever the service is started. Each
 * start runs a background task that checks connectivity and builds a query of the hashed device
 * id, the package name and the stored UTM values. It posts the query and treats a response
 * containing "success" as confirmed. On confirmation the task cancels the retry alarm and stops
 * the service. Otherwise it schedules a repeating fifteen-minute alarm that restarts the service,
 * which tries again.
 */
package com.garberio.advertiser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ReferrelService extends Service {

	final String downloadUrl = "http://adserver.example/adnetwork/downloads.php";

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.i("advertiserSDK","onStartCommand called!!");
		// The HTTP call in sendReferralData blocks, so it runs on the AsyncTask's worker thread.
		// START_STICKY asks the system to recreate the service if it is killed.
		new SendToServerTask().execute();
		return START_STICKY;
	}

	/**
	 * Returns false when offline or when any exception is thrown. onPostExecute treats false as a
	 * reason to schedule retries.
	 */
	public final boolean sendReferralData() {
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected();

		if (!isConnected) {
			return false;
		}

		final Map<String, String> referralParameters = ReferralReceiver.loadReferralParams(this);

		final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		final String imeiHash = getImeiHash(this);
		postParameters.add(new BasicNameValuePair("imei", imeiHash));
		final String packageName = getPackageName();
		postParameters.add(new BasicNameValuePair("package_name", packageName));

		String parameterValue;
		// The parameters are ordered imei, package_name, then any stored UTM values in utmKeys
		// order.
		for (String paramName : ReferralReceiver.utmKeys) {
			parameterValue = referralParameters.get(paramName);
			if (parameterValue != null) {
				Log.d("advertiserSDK", "Parameters " + paramName + " " + parameterValue);
				postParameters.add(new BasicNameValuePair(paramName, parameterValue));	
			}
		}

		final HttpClient httpClient = new DefaultHttpClient();

		final String requestURL = buildDownloadUrl(postParameters);
		Log.d("advertiserSDK", "Request url " + requestURL);
		final HttpPost postRequest = new HttpPost(requestURL);

		try {
			final HttpResponse httpResponse = httpClient.execute(postRequest);
			final HttpEntity entity = httpResponse.getEntity();

			// A null entity makes EntityUtils.toString throw, and the catch below turns that into
			// false.
			final String response = EntityUtils.toString(entity);
			Log.i("advertiserSDK", "reponse : " + response);

			// equalsIgnoreCase accepts "SUCCESS" as well, but contains is case-sensitive. So
			// "Request Success" counts as failure, while "request success" counts as confirmed.
			boolean isSuccess = response.equalsIgnoreCase("success")
					|| response.contains("success");
					return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each pair is form-encoded on its own as UTF-8, and the results are joined with "&". For
	 * example, ("utm_source", "a b") becomes "utm_source=a+b".
	 */
	private static String buildDownloadUrl(ArrayList<NameValuePair> postParameters) {
		String url = "http://adserver.example/adnetwork/downloads.php?";
		for (int i = 0; i < postParameters.size(); i++) {
			url += URLEncodedUtils.format(postParameters.subList(i, i + 1), "UTF-8");
			if (i < postParameters.size() - 1) {
				url += "&";
			}
			Log.i("leadad","Parameters "+	postParameters.get(i));
		}

		return url;
	}

	private static String getImeiHash(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A zero or non-numeric device id takes the secure Android id instead. This mirrors the
		// hashing in AdPreferences, so both send the same 32-character lowercase hex value.
		if (!isNonZeroNumber(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(imei.getBytes(), 0, imei.length());
		byte[] md5Hash = md.digest();

		// Lowercase hex encoding of the digest
		final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
		final char[] hexChars = new char[md5Hash.length * 2];

		for(int j = 0; j < md5Hash.length; j++) {
			final int v = md5Hash[j];
			hexChars[j * 2] = HEX_ARRAY[(v & 0xF0) >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}

		return new String(hexChars);
	}


	/**
	 * True only for text that parses as a long and is not zero. Null and unparseable text return
	 * false.
	 */
	private static boolean isNonZeroNumber(final String s) {
		try {
			final long i = Long.valueOf(s);
			return (i != 0);
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * An inner (non-static) class, so it can call sendReferralData, getSystemService and stopSelf
	 * on the running service.
	 */
	private final class SendToServerTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(final Object... arg) {
			Log.i("advertiserSDK", "SendToServer doInBackground");
			return sendReferralData();
		}

		@Override
		protected final void onPostExecute(final Boolean sentSuccessfully) {
			Log.i("advertiserSDK", "SendToServer " + sentSuccessfully);
			if (sentSuccessfully) {
				Log.d("advertiserSDK", "alarm canceled");				
				// Uses the same request code 100 and target Intent as the failure branch, so
				// AlarmManager.cancel matches the alarm set there.
				final PendingIntent pendingIntent = PendingIntent.getService(ReferrelService.this, 
						100, new Intent(ReferrelService.this, ReferrelService.class), PendingIntent.FLAG_CANCEL_CURRENT );

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);

				// Ends the sticky service once the server has confirmed.
				stopSelf();

			} else {
				Log.d("advertiserSDK", "alarm set");			
				final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				final Intent i = new Intent(ReferrelService.this, ReferrelService.class);
				final PendingIntent pendingIntent = PendingIntent.getService(ReferrelService.this, 
						100, i, PendingIntent.FLAG_CANCEL_CURRENT );

				// Retry every 15 minutes until the server confirms receipt
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
						System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
			}

			super.onPostExecute(sentSuccessfully);
		}
	}



	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d("advertiserSDK", "service destroyed");			
		super.onDestroy();
	}


}
