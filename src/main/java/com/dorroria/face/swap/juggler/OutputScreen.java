/*
 * Activity that shows the edited result with rounded corners and lets the user save it as a PNG on
 * external storage, share it, or go back. Shaking the device switches the picture between
 * EditScreen.resultBitmap and the cropped FaceSwapView.image. A stored count of results shown
 * decides what leaving does: odd counts load an interstitial ad on create and show it on exit. The
 * second result asks for a rating if the app is not yet marked rated. The saved flag and the
 * single fileName make save and share reuse one file.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OutputScreen extends Activity implements View.OnClickListener,AdListener {

	ImageView resultView;

	/**
	 * Folder under the external storage root; the trailing slash lets fileName be appended
	 * directly.
	 */
	final String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Face Swap/";
	/**
	 * Time-based name fixed at creation, so every save and share of this result uses one file.
	 */
	String fileName;
	/**
	 * True once the PNG has been written; later save or share clicks skip writing it again.
	 */
	boolean saved;
	
	
	InterstitialAd mInterstitialAd;
	/**
	 * Incremented and stored in onCreate, so the first result ever shown has count 1.
	 */
	int resultCount;

	
	private ShakeDetector mShakeDetector;
	private SensorManager mSensorManager;
	
	/**
	 * Tracks which bitmap is on screen; each shake flips it.
	 */
	boolean showingResult = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fatifyresult);

		fileName = System.currentTimeMillis() + ".png";

		resultView = (ImageView) findViewById(R.id.fatimage);
		Bitmap bm = roundCorners(EditScreen.resultBitmap);
		if (bm == null) finish();
		resultView.setImageBitmap(bm);
		
		
		ImageButton saveButton = (ImageButton) findViewById(R.id.save);
		ImageButton shareButton = (ImageButton) findViewById(R.id.share);
		ImageButton retry = (ImageButton) findViewById(R.id.retry);
		ImageButton morebtn = (ImageButton) findViewById(R.id.moreapp);

		shareButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		retry.setOnClickListener(this);
		morebtn.setOnClickListener(this);
		
		
		SharedPreferences prefs = getSharedPreferences("ratethisapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		// Read, add one, write back; e.g. a stored 1 becomes 2, and resultCount is then 2.
		editor.putInt("resultcount", prefs.getInt("resultcount", 0)+1);
		editor.commit();
		resultCount = prefs.getInt("resultcount", 0);
		Log.d("check","result count "+resultCount);
		
			
		// ShakeDetector initialization
	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    mShakeDetector = new ShakeDetector();
	    mShakeDetector.setListener(new ShakeDetector.ShakeListener()  { 
	      @Override
			public void onShake() {
	    	  showingResult = !showingResult;
	    	  if(showingResult){
	    		  resultView.setImageBitmap(roundCorners(EditScreen.resultBitmap));
	    	  }else{
	    		  resultView.setImageBitmap(roundCorners(FaceSwapView.image));
	    	  }
	      }
	    });
	    Toast.makeText(OutputScreen.this, "Shake to Switch Photo ", Toast.LENGTH_LONG).show();
	    
	    
	    // Only odd counts load an ad; exitWithPrompt checks the same parity and a null ad before
	    // showing it.
	    if(resultCount%2 == 1){
		// Create the interstitial.
		    mInterstitialAd = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
			AdRequest adRequest = new AdRequest();
			mInterstitialAd.loadAd(adRequest);
			mInterstitialAd.setAdListener(this);
	    }
	}

	/**
	 * Returns a copy with corners rounded to a 12 px radius and transparent outside them, or null
	 * for null input. A filled rounded rectangle is drawn first. SRC_IN then keeps source pixels
	 * only where that rectangle lies and takes their colour from the bitmap, so only the paint's
	 * full alpha matters.
	 */
	public static Bitmap roundCorners(Bitmap bitmap) {
		
		if(bitmap == null) return null;
		
	    final int width = bitmap.getWidth();
	    final int height = bitmap.getHeight();

	    final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(outputBitmap);
	    final int color = 0xFF424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, width, height);
	    final RectF rectF = new RectF(rect);
	    final float roundPx = 12;
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    return outputBitmap;
	}

	@Override
	public void onBackPressed() {
		exitWithPrompt();

	}
	private boolean isRated(){
		
		boolean wasRated = false;
		SharedPreferences prefs = getSharedPreferences("ratethisapp", Context.MODE_PRIVATE);
		wasRated = prefs.getBoolean("rated", false);
		
		return wasRated;
	}
	final void markRated(){
		
		SharedPreferences prefs = getSharedPreferences("ratethisapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putBoolean("rated", true);
		editor.commit();
		
	}

	/**
	 * Writes the bitmap as PNG to saveDir plus fileName, creating the folder if missing, and
	 * returns whether compression succeeded. Unmounted storage shows a toast and returns false,
	 * and any exception while writing also returns false.
	 */
	private boolean saveImage(Bitmap bitmap) {

		boolean hasSaved = false;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File saveD = new File(saveDir);
			if (!saveD.exists()) saveD.mkdirs();

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(saveDir + fileName);
				hasSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				hasSaved = false;
			} catch (IOException e) {
				e.printStackTrace();
				hasSaved = false;
			} catch (Exception e) {
				e.printStackTrace();
				hasSaved = false;
			} finally {
				if (out != null) try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {

			// Sd Card is not mounted yet
			Toast.makeText(OutputScreen.this, "Please insert SD Card", Toast.LENGTH_LONG).show();

		}

		return hasSaved;

	}
	/**
	 * Registering here and unregistering in onPause keeps the accelerometer listener active only
	 * while this activity is in the foreground.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    // Listen for shakes while the screen is visible
	    mSensorManager.registerListener(mShakeDetector, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	  }
	
	
	@Override
	protected void onPause() {
	    // Stop listening for shakes
	    mSensorManager.unregisterListener(mShakeDetector);
	    super.onPause();
	  }
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.share:
			// Sharing needs the file on disk, so the image is saved first unless it already was.
			if(!saved) saved = saveImage(EditScreen.resultBitmap);
			if(!saved) {
				Toast.makeText(OutputScreen.this, "Could not save to temporary location...\nPlease insert SD card",
						Toast.LENGTH_SHORT).show();
				break;
			}

			new MediaScanClient(OutputScreen.this);

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			// The share points at the same file the save button writes.
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(saveDir, fileName)));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Swapped Face");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(intent, "Choose"));

			break;
			
			
		case R.id.save:

			if(!saved) saved = saveImage(EditScreen.resultBitmap);

			if (saved) {

				// A scan is requested both by broadcast and through MediaScanClient.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
						Uri.fromFile(new File(saveDir, fileName))));
				new MediaScanClient(this);
				Toast.makeText(OutputScreen.this, "Image Saved to SD Card in Face Swap Folder",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.retry:
			
			 // Retry leaves the same way as back, including any ad or rating prompt.
			 exitWithPrompt();
			break;
		case R.id.moreapp:

			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sample+studio"));
			startActivity(intent2);

		default:
			break;
		}

	}
	/**
	 * Finishes the activity. On odd counts it first shows a loaded interstitial; on even counts it
	 * shows the rate dialog when the count is exactly 2 and the app is not marked rated. Traced: 1
	 * gives ad then finish, 2 the rate dialog, 3 an ad, 4 a plain finish.
	 */
	private void exitWithPrompt() {
		Log.d("check","is rated " +isRated());
		
		if(resultCount%2 == 1){
			// If the ad is still loading, the activity just finishes without it.
			if (mInterstitialAd != null && mInterstitialAd.isReady()) {
			    mInterstitialAd.show();
			  }
			finish();

		}else{
		if(!isRated()){
			
			// Only the second result ever prompts, so Cancel, which does not mark the app rated,
			// still never brings the prompt back.
			if(resultCount == 2){
			Log.d("check","ShowRateOption");
			AlertDialog.Builder builder = new AlertDialog.Builder(OutputScreen.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("Rate This App");
			// Not cancellable, so the dialog ends only through one of its three buttons.
			builder.setMessage("If you like the application please rate us 5 Star in the market")
					.setCancelable(false)
					.setNegativeButton("Rate 5 Star", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
							Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

							OutputScreen.this.startActivity(marketIntent);
							dialog.cancel();
							finish();
							// The rate and feedback buttons both mark the app rated; Cancel does
							// not.
							markRated();

						}

					}).setNeutralButton("Need Work", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
					

					Toast.makeText(OutputScreen.this, "Thanks for your Feedback", Toast.LENGTH_SHORT).show();
					finish();
					markRated();

				}
			}).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
					
					finish();
				}
			});

			AlertDialog ratethisapp = builder.create();
			ratethisapp.show();
			}else finish();

		}
		else{
			finish();
		}
		}
		
		
	}

	/**
	 * These ad callbacks are required by AdListener and do nothing here.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
	}

}
