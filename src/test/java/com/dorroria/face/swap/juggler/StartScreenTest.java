/*
 * Drives StartScreen through Robolectric and checks what it leaves behind: started intents, shared
 * preferences and the object in its interstitialAd field, which is read and swapped through
 * ReflectionHelpers. Each test builds a fresh screen with setup(), which runs create, start and
 * resume, then clicks a button, presses back or calls the ad callbacks by hand. choose,
 * endsWithoutDialog and isRated are package-visible helpers for the rate dialog shown on back, and
 * they key on the "ratethisapp" preferences. ReadyAd reports itself ready and records show(), so
 * the screen's show path can be reached.
 */
package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
		// The default true comes back only when the key is missing, so this passes only if
		// starting the screen stored isFirstTime as false in the "fisttime" file.
		assertFalse(screen.getSharedPreferences("fisttime", 0).getBoolean("isFirstTime", true));

		Object interstitial = ReflectionHelpers.getField(screen, "interstitialAd");
		// InterstitialAd.loadAd only keeps its argument in request, so a non-null request shows
		// that loadAd was called during setup.
		assertNotNull(ReflectionHelpers.getField(interstitial, "request"));

		// Called before reading "adinformation", because those values are checked only after it
		// runs; the imei is checked only by its length of 32.
		Host.finishBackgroundWork();
		SharedPreferences ad = screen.getSharedPreferences("adinformation", 0);
		assertEquals(32, ad.getString("imei", "").length());
		assertEquals(R.layout.pushadnotification, ad.getInt("layout_id", -1));
	}

	@Test
	public void helpPagesThroughTheTwoHelpImages() {
		StartScreen screen = Robolectric.buildActivity(StartScreen.class).setup().get();
		screen.findViewById(R.id.helpbtn).performClick();
		// The shadow records the started intent instead of launching it, so the pager is built by
		// hand from that same intent.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PagerActivity.class.getName(), started.getComponent().getClassName());

		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, started).setup().get();
		ViewPager view = (ViewPager) pager.findViewById(R.id.awesomepager);
		assertEquals(2, view.getAdapter().getCount());
		// Moves to the second of the two pages; idling the main looper runs the pending page
		// change and layout before the current item is checked.
		view.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, view.getCurrentItem());
		// With item 1 current, the ViewPager's default offscreen limit of one keeps page 0
		// attached, so both help images are found among the children.
		assertTrue(hasPageShowing(view, R.drawable.helping_screen_1));
		assertTrue(hasPageShowing(view, R.drawable.helping_screen_2));
	}

	/**
	 * Scans only the pages attached as children and matches each background by the resource id its
	 * shadow was created from; a page that is not attached yields false.
	 */
	private static boolean hasPageShowing(ViewPager pager, int drawable) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (shadowOf(page.getBackground()).getCreatedFromResId() == drawable) return true;
		}
		return false;
	}

	@Test
	public void rateOpensMarketPageSoBackJustExits() {
		StartScreen screen = Robolectric.buildActivity(StartScreen.class).setup().get();
		screen.findViewById(R.id.ratebtn).performClick();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dorroria.face.swap.juggler", market.getDataString());
		// Clicking rate here leaves back with no dialog to show, so the screen just finishes.
		endsWithoutDialog(screen);
	}

	@Test
	public void backShowsRateDialogUntilRated() {
		// Cancel finishes without storing rated, so the next back asks again.
		StartScreen screen = pressBackAndChoose(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertFalse(isRated(screen));

		// Rate 5 Star opens the market page, finishes and stores rated.
		screen = pressBackAndChoose(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.dorroria.face.swap.juggler",
				shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
		assertTrue(isRated(screen));
		// Clears the rated flag so the next screen shows the dialog again; commit writes before
		// the next activity reads the file.
		screen.getSharedPreferences("ratethisapp", 0).edit().clear().commit();

		// Need Work asks for a new interstitial, finishes and stores rated.
		screen = Robolectric.buildActivity(StartScreen.class).setup().get();
		Object before = ReflectionHelpers.getField(screen, "interstitialAd");
		screen = choose(screen, AlertDialog.BUTTON_NEUTRAL);
		assertNotSame(before, ReflectionHelpers.getField(screen, "interstitialAd"));
		assertTrue(screen.isFinishing());
		assertTrue(isRated(screen));
	}

	private static StartScreen pressBackAndChoose(int button) {
		return choose(Robolectric.buildActivity(StartScreen.class).setup().get(), button);
	}

	/** Presses back on the screen and chooses a button of the rate dialog it shows. */
	static <T extends Activity> T choose(T screen, int button) {
		// Clears the record of earlier dialogs, so getLatestAlertDialog returns the one this back
		// press showed and not one left from an earlier screen.
		ShadowAlertDialog.reset();
		screen.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog must not be cancelable, so back or an outside tap cannot close it without one
		// of the three choices.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(button).performClick();
		// Runs the main-thread work posted by the click, such as the dismiss, before the dialog is
		// checked as closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return screen;
	}

	/** Presses back on the screen and checks that it ends without a dialog. */
	static void endsWithoutDialog(Activity screen) {
		// Resetting first means a null latest dialog proves that this back press showed none.
		ShadowAlertDialog.reset();
		screen.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen.isFinishing());
	}

	static boolean isRated(Activity screen) {
		// A missing key reads as not rated.
		return screen.getSharedPreferences("ratethisapp", 0).getBoolean("rated", false);
	}

	/** An interstitial as the ad network delivers it: ready, and it records being shown. */
	static final class ReadyAd extends InterstitialAd {
		boolean shown;

		ReadyAd(Activity activity) {
			super(activity, "test");
		}

		@Override
		public boolean isReady() {
			// Unlike InterstitialAd, which answers false, this lets the screen go on to show().
			return true;
		}

		@Override
		public void show() {
			shown = true;
		}
	}

	@Test
	public void interstitialShownOnlyWhenCurrentAndReadyAndReloadedOnFailure() {
		StartScreen screen = Robolectric.buildActivity(StartScreen.class).setup().get();
		ReadyAd current = new ReadyAd(screen);
		ReadyAd stale = new ReadyAd(screen);
		ReflectionHelpers.setField(screen, "interstitialAd", current);

		// A ready ad that is not the one the screen holds is ignored: neither ad is shown until
		// the held one arrives.
		screen.onReceiveAd(stale);
		assertFalse(stale.shown);
		assertFalse(current.shown);
		screen.onReceiveAd(current);
		assertTrue(current.shown);

		// After a failure the field holds a new object with the screen as its listener and a kept
		// request, so setAdListener(screen) and loadAd were both called on it.
		screen.onFailedToReceiveAd(current, AdRequest.ErrorCode.NO_FILL);
		Object fresh = ReflectionHelpers.getField(screen, "interstitialAd");
		assertNotSame(current, fresh);
		assertSame(screen, ReflectionHelpers.getField(fresh, "listener"));
		assertNotNull(ReflectionHelpers.getField(fresh, "request"));
	}
}
