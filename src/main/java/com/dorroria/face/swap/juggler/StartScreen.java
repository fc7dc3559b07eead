/*
 * Home screen with help, start and rate buttons, an interstitial ad and a rate prompt on back
 * press. Help opens PagerActivity and start opens PickImageScreen; rate opens the store page for
 * this package and sets a "rated" flag in the "ratethisapp" preferences. onBackPressed reads that
 * flag: once set it reloads the ad and finishes, otherwise it shows a dialog whose three listeners
 * each close the screen, two of them also setting the flag. Each ad load registers this activity
 * as listener, which shows the ad when it arrives and requests again on failure.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class StartScreen extends Activity implements View.OnClickListener,
		AdListener {

	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		ImageButton helpButton = (ImageButton) findViewById(R.id.helpbtn);
		ImageButton startButton = (ImageButton) findViewById(R.id.startbtn);
		helpButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		ImageButton rateButton = (ImageButton) findViewById(R.id.ratebtn);
		rateButton.setOnClickListener(this);
new com.garberio.notification.SdkStarter(this,new int[] {
	R.layout.pushadnotification, R.id.garberio_banner, R.id.garberio_appname });

loadInterstitialAd();
		
		SharedPreferences prefs = getSharedPreferences("fisttime", MODE_PRIVATE);

		// The default true means the flag is cleared on the first launch, so later launches read
		// false.
		if (prefs.getBoolean("isFirstTime", true)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("isFirstTime", false);
			ed.commit();

		}
	}
	

	@Override
	public void onBackPressed() {

		SharedPreferences prefs = getSharedPreferences("ratethisapp", MODE_PRIVATE);
		if (prefs.getBoolean("rated", false)) {

			loadInterstitialAd();
			finish();
		} else {
			Log.d("check", "ShowRateOption");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("Rate This App");
			// setCancelable(false) keeps the back key from dismissing the dialog, so one of the
			// three buttons must be chosen.
			builder.setMessage(
					"If you like the application please rate us 5 Star in the market")
					.setCancelable(false)
					.setNegativeButton("Rate 5 Star",
							new RateListener(this))
					.setNeutralButton("Need Work",
							new NeedWorkListener(this))
					.setPositiveButton("Cancel",
							new CancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}

	
	}

	final void markAsRated() {
		SharedPreferences mPrefs;
		mPrefs = getSharedPreferences("ratethisapp", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("rated", true);
		ed.commit();
	}

	final void loadInterstitialAd() {
		// Each call replaces the previous ad object held in interstitialAd.
		interstitialAd = new InterstitialAd(this, "YOUR_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest();

		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.helpbtn:
			startActivity(new Intent(this, PagerActivity.class));

			break;

		case R.id.startbtn:
			startActivity(new Intent(this, PickImageScreen.class));
			break;

		case R.id.ratebtn:

			Uri uri = Uri
					.parse(String.format("market://details?id=%s",
							getPackageName()));
			Intent gotoMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
			startActivity(gotoMarket);
			// Opening the store counts as rated, so the back-press prompt no longer appears.
			markAsRated();
			break;

		default:
			break;
		}

	}

	// adl listener code

	@Override
	public void onDismissScreen(Ad arg0) {
		Log.d("faceswap", "onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		Log.d("faceswap", "onFailedToReceiveAd");
		// Every failure starts a new request, so failures repeat the load each time.
		loadInterstitialAd();
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		Log.d("faceswap", "onLeaveApplication");

	}

	@Override
	public void onPresentScreen(Ad arg0) {
		Log.d("faceswap", "onPresentScreen");

	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("faceswap", "onReceiveAd");
		// Only the latest requested ad is shown; callbacks for ads replaced by a later load are
		// ignored.
		if (ad == interstitialAd) {

			if (interstitialAd.isReady())
				interstitialAd.show();

		}

	}

	/**
	 * Opens the store page, closes the screen and sets the rated flag.
	 */
	static final class RateListener implements DialogInterface.OnClickListener {

		public final void onClick(DialogInterface dialog, int id) {
			Uri uri = Uri.parse(String.format("market://details?id=%s", screen.getPackageName()));
			Intent goMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
			screen.startActivity(goMarket);
			dialog.cancel();
			screen.finish();
			screen.markAsRated();
		}

		final StartScreen screen;

		RateListener(StartScreen startscreen) {
			screen = startscreen;
		}
	}

	/**
	 * Closes without opening the store but still sets the rated flag, so the prompt is not shown
	 * again.
	 */
	static final class NeedWorkListener implements DialogInterface.OnClickListener {

		public final void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			screen.loadInterstitialAd();
			screen.finish();
			screen.markAsRated();
		}

		final StartScreen screen;

		NeedWorkListener(StartScreen startscreen) {
			screen = startscreen;
		}
	}

	/**
	 * Leaves the rated flag unset, so the prompt appears again on the next back press.
	 */
	static final class CancelListener implements DialogInterface.OnClickListener {

		public final void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			screen.loadInterstitialAd();
			screen.finish();
		}

		final StartScreen screen;

		CancelListener(StartScreen startscreen) {
			screen = startscreen;
		}
	}

}
