// Stand-in for the old AdMob SDK's InterstitialAd (not served by any registry). It never fetches
// or delivers an ad: loadAd only keeps the request, isReady() answers false, show() shows nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	AdRequest request;
	AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
