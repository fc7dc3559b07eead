package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Before
	public void device() {
		Host.giveDeviceId();
	}

	@Test
	public void startShowsButtonsStartsSdkAndRequestsInterstitial() throws Exception {
		StartScreen screen = Robolectric.buildActivity(StartScreen.class).setup().get();
		assertNotNull(screen.findViewById(R.id.startbtn));
		assertNotNull(screen.findViewById(R.id.helpbtn));
		assertNotNull(screen.findViewById(R.id.ratebtn));
		assertFalse(screen.getSharedPreferences("fisttime", 0).getBoolean("isFirstTime", true));

		Object interstitial = ReflectionHelpers.getField(screen, "interstitialAd");
		assertNotNull(ReflectionHelpers.getField(interstitial, "request"));

		Host.finishBackgroundWork();
		SharedPreferences ad = screen.getSharedPreferences("adinformation", 0);
		assertEquals(32, ad.getString("imei", "").length());
		assertEquals(R.layout.pushadnotification, ad.getInt("layout_id", -1));
	}
}
