/*
 * Handles the install-referrer broadcast: it URL-decodes the referrer extra, splits it into
 * key/value pairs and saves the five UTM keys to the private "information" preferences. It then
 * starts ReferrelService, which reads them back through loadReferralParams and reports them. A
 * bundle that cannot be read, a different action, an empty referrer or a decoding failure all end
 * the call before anything is saved.
 */
package com.garberio.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

	/**
	 * This fixed list decides which keys are stored here and which are sent by ReferrelService, in
	 * this order.
	 */
	public static final String[] utmKeys = {
		"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"
	};
	
	@Override
	public void onReceive(final Context context, final Intent intent ) {
		Log.d("advertiserSDK", "ReferralReceiver onReceive()");
		
		try {
			Bundle extras = intent.getExtras();
			if ( extras != null ) {
				// Forces the extras to be unparcelled so a malformed bundle fails here
				extras.containsKey(null);
			}
		} catch ( Exception e ) {
			return;
		}
		
		Map<String, String> referralParams = new HashMap<String, String>();
		
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			Log.d("advertiserSDK", "Not com.android.vending.INSTALL_REFERRER");
			return;
		}
		
		String referrer = intent.getStringExtra("referrer");
		if ((referrer == null) || (referrer.length() == 0)){
			Log.d("advertiserSDK", "Referrer contains nothing");
			return;
		}
		Log.d("advertiserSDK", "Referrer " + referrer);
		String url = "";
		try {
			// The whole referrer is decoded before splitting, so encoded separators become real
			// ones. For example, "utm_source%3Dx%26utm_medium%3Dy" decodes to
			// "utm_source=x&utm_medium=y", which yields two pairs.
			url = URLDecoder.decode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		
		final String[] pairs = url.split("&");

		for (String item : pairs) {
			// "a=b=c" keeps only "b". "a=" splits to one element because trailing empty parts are
			// dropped, so it is skipped. When a key repeats, the later value wins.
			final String[] subItems = item.split("=");
			if (subItems.length >= 2) {
				referralParams.put(subItems[0], subItems[1]);	
			}
		}

		// The commit finishes before the service starts, so the service reads the new values.
		saveReferralParams(context, referralParams);

		context.startService(new Intent(context, ReferrelService.class));		
	}

	/**
	 * Only keys in utmKeys with a value are written. Values stored earlier for keys missing from
	 * this referrer are kept.
	 */
	private static void saveReferralParams(final Context context, final Map<String, String> params) {

		final SharedPreferences sPreference = context.getSharedPreferences("information", Context.MODE_PRIVATE);
		final SharedPreferences.Editor spEditor = sPreference.edit(); 

		String paramValue;
		for (String paramName : utmKeys) {
			paramValue = params.get(paramName);
			if (paramValue != null) {
				spEditor.putString(paramName, paramValue);	
			}
		}

		spEditor.commit();
	}

	/**
	 * Only keys with a stored value appear, so the map may be empty.
	 */
	public static Map<String, String> loadReferralParams(final Context context) {
		final Map<String, String> referralParams = new HashMap<String, String>();
		final SharedPreferences sPreference = context.getSharedPreferences("information", Context.MODE_PRIVATE);
		String paramValue;
		for (String paramName : utmKeys) {
			paramValue = sPreference.getString(paramName, null);
			if (paramValue != null) {
				referralParams.put(paramName, paramValue);
			}
		}
		return referralParams;
	}
}
