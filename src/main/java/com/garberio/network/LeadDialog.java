/*
 * Shows a full-screen translucent ad built from the image and app id held in AdHolder. onCreate
 * checks that both are present, then asks for dialog 1, which onCreateDialog builds. In that
 * dialog a tap anywhere on the layout opens the store page for the app, and the corner button
 * closes the ad. The store tap, close button, back key or cancel, and onDestroy each recycle the
 * shared bitmap and clear the field, so an image must be stored again before the next showing.
 */
package com.garberio.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class LeadDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recycled bitmap can no longer be drawn, so it counts as missing just like null;
		// without an image or app id the activity closes without showing anything.
		if (AdHolder.interstitialBitmap == null || AdHolder.interstitialBitmap.isRecycled() ||

				AdHolder.appId == null) {
			Log.d("garberio", "LeadDialog some information missing");
			this.finish();
		}
		else
			this.showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// The translucent no-title full-screen theme plus the transparent window background
			// let the ad image, set as the layout background below, fill the screen.
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			CloseButtonLayout lay = new CloseButtonLayout(this);
			dialog.setContentView(lay);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					// Cancelling by back key or outside touch goes through onBackPressed, so the
					// bitmap is freed the same way as a back press.
					LeadDialog.this.onBackPressed();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public final void onDismiss(DialogInterface dialog) {
				}
			});

			lay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri link = Uri.parse("market://details?id="+AdHolder.appId);
					Intent buy=new Intent(Intent.ACTION_VIEW).setData(link);
					buy.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					buy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					buy.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(buy);
					if (AdHolder.interstitialBitmap != null)
						AdHolder.interstitialBitmap.recycle();
					AdHolder.interstitialBitmap = null;
					System.gc();
					LeadDialog.this.finish();
				}
			});
			// Id 11 is the id CloseButtonLayout gives its button.
			ImageButton imageButton = (ImageButton)dialog.findViewById( 11 );
			Display display = getWindowManager().getDefaultDisplay();

			// Picks the close image by screen width in pixels: under 250 gives ldpi, 250 to 329
			// gives mdpi, and 330 and up gives hdpi; a 320-wide screen gets cancel_mdpi.png.
			String btnImageName = display.getWidth()<250?"cancel_ldpi.png":(display.getWidth()<330?"cancel_mdpi.png":"cancel_hdpi.png");
			Bitmap cancelImageBitmap = null;
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("com/leadad/network/"+btnImageName);
			// If the image is not on the class path the stream is null, and the button gets a
			// drawable wrapping a null bitmap.
			if(is != null) {
				cancelImageBitmap = BitmapFactory.decodeStream (is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			imageButton.setBackgroundDrawable(new BitmapDrawable(cancelImageBitmap));
			imageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (AdHolder.interstitialBitmap != null)
						AdHolder.interstitialBitmap.recycle();
					AdHolder.interstitialBitmap = null;
					System.gc();
					LeadDialog.this.finish();
				}
			});
			if(AdHolder.interstitialBitmap != null) {
				if(!AdHolder.interstitialBitmap.isRecycled()) {
					BitmapDrawable interstitialDrawable = new BitmapDrawable(AdHolder.interstitialBitmap);
					lay.setBackgroundDrawable(interstitialDrawable);	
					Log.d("garberio","LeadDialog interstitialimage size " + AdHolder.interstitialBitmap.getWidth() + " , " +AdHolder.interstitialBitmap.getHeight());
				}
				else {
					Log.d("garberio","LeadDialog interstitialimage is recycled");
				}
			}
			else {
				Log.d("garberio","LeadDialog interstitialimage is null");
			}
			break;
		}
		return dialog;

	}
	@Override
	public void onBackPressed() {
		if (AdHolder.interstitialBitmap != null)
			AdHolder.interstitialBitmap.recycle();
		AdHolder.interstitialBitmap = null;
		System.gc();	
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		try {
			// dismissDialog throws if dialog 1 was never created, as when onCreate finished early;
			// the catch then only logs, and the recycle steps after it do not run.
			dismissDialog(1);
			if (AdHolder.interstitialBitmap != null)
				AdHolder.interstitialBitmap.recycle();
			AdHolder.interstitialBitmap = null;
			System.gc();	
		} catch(Exception e) {
			Log.d("garberio","ondestroy called");
		}
		super.onDestroy();
	}
}
