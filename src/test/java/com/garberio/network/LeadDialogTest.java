/*
 * LeadDialog is an activity that shows AdHolder's static bitmap in a dialog, so open() fills
 * AdHolder before building it. The tests check three things: a tap on the image opens the market
 * page for AdHolder.appId, close or back finishes the activity and recycles the bitmap, and with
 * no bitmap the activity ends at once.
 */
package com.garberio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadDialogTest {

	/** Fills AdHolder as the SDK's ad loader does, and opens the lead ad. */
	private static LeadDialog open(boolean withImage) {
		// A 300x400 image for the lead ad, or null to test the case with no image.
		AdHolder.interstitialBitmap = withImage ? Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888) : null;
		AdHolder.appId = "com.example.puzzle";
		return Robolectric.buildActivity(LeadDialog.class).setup().get();
	}

	@Test
	public void leadAdShowsTheImageAndATapOpensTheAdvertisedApp() {
		LeadDialog lead = open(true);
		Bitmap image = AdHolder.interstitialBitmap;
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The view with id 11 is the close button, and its background bitmap is 64 pixels wide.
		View close = dialog.findViewById(11);
		assertEquals(64, ((BitmapDrawable) close.getBackground()).getBitmap().getWidth());
		// The close button's parent is the ad view, whose background must be AdHolder's bitmap
		// itself.
		View ad = (View) close.getParent();
		assertEquals(image, ((BitmapDrawable) ad.getBackground()).getBitmap());

		// A tap opens the market URI built from appId, finishes the activity, recycles the bitmap
		// and clears AdHolder.interstitialBitmap.
		ad.performClick();
		assertEquals("market://details?id=com.example.puzzle", shadowOf(lead).getNextStartedActivity().getDataString());
		assertTrue(lead.isFinishing());
		assertTrue(image.isRecycled());
		assertNull(AdHolder.interstitialBitmap);
	}

	@Test
	public void closeOrBackEndsItAndWithoutAnImageItEndsAtOnce() {
		LeadDialog lead = open(true);
		Bitmap image = AdHolder.interstitialBitmap;
		ShadowDialog.getLatestDialog().findViewById(11).performClick();
		assertTrue(lead.isFinishing());
		assertTrue(image.isRecycled());

		lead = open(true);
		image = AdHolder.interstitialBitmap;
		ShadowDialog.getLatestDialog().onBackPressed();
		// Runs the back handling the dialog posted before the activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lead.isFinishing());
		assertTrue(image.isRecycled());

		// With no bitmap the activity is already finishing right after setup.
		assertTrue(open(false).isFinishing());
	}
}
