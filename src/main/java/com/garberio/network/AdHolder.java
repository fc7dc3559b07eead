/*
 * Static slots LeadDialog reads: the interstitial image and the store app id.
 */
package com.garberio.network;

import android.graphics.Bitmap;

public final class AdHolder {
	static Bitmap interstitialBitmap = null;
	static String appId = null;
}
