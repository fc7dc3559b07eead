// Stand-in for the old AdMob SDK's AdListener (not served by any registry): the five callbacks the
// app implements. Nothing in the stand-in calls them; no ad is ever delivered.
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
