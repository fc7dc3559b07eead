/*
 * Robolectric tests of OutputScreen, the result screen, which takes its image from the static
 * EditScreen.resultBitmap rather than from its intent. The image comes either from a real editor
 * run through Swap and Done or from a blank 40x40 bitmap with a preset result count. The screen
 * shows the image with rounded corners, counts itself in the ratethisapp preferences, and switches
 * images on a shake. It saves and shares a PNG under Face Swap on external storage, and on leaving
 * it shows an ad, a rate dialog or nothing, depending on that count.
 */
package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OutputScreenTest {

	/** Runs the real Done on a swapped photo and opens the result screen it starts. */
	static ActivityController<OutputScreen> doneResult() throws IOException {
		EditScreen editor = EditScreenTest.openEditor();
		editor.findViewById(R.id.swap).performClick();
		editor.findViewById(R.id.done).performClick();
		// The screen is built without an intent: it reads the result that Done left in
		// EditScreen.resultBitmap.
		return Robolectric.buildActivity(OutputScreen.class);
	}

	private static Bitmap shown(OutputScreen screen) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.fatimage)).getDrawable()).getBitmap();
	}

	@Test
	public void resultShowsWithRoundedCornersAndCountsItself() throws IOException {
		OutputScreen screen = doneResult().setup().get();
		Bitmap shown = shown(screen);
		// The corner pixel is cut away while (12, 12) is already inside the rounding, and the
		// other pixels match the result.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(255, Color.alpha(shown.getPixel(12, 12)));
		assertEquals(EditScreen.resultBitmap.getPixel(160, 170), shown.getPixel(160, 170));
		assertEquals("Shake to Switch Photo", ShadowToast.getTextOfLatestToast().trim());
		// Each creation adds one to resultcount, so a second screen makes it 2.
		assertEquals(1, screen.getSharedPreferences("ratethisapp", 0).getInt("resultcount", 0));
		Robolectric.buildActivity(OutputScreen.class).setup();
		assertEquals(2, screen.getSharedPreferences("ratethisapp", 0).getInt("resultcount", 0));
	}

	@Test
	public void shakeSwitchesBetweenResultAndEditedPhoto() throws Exception {
		ActivityController<OutputScreen> controller = doneResult().create();
		// The accelerometer is added after create but before start, so the screen's listener finds
		// it; pause must remove that listener again.
		SensorManager sensors = (SensorManager) controller.get().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		OutputScreen screen = controller.start().resume().get();
		// (80, 170) lies inside the swapped left face, so the result and the edited photo differ
		// there.
		int result = shown(screen).getPixel(80, 170);

		// Jolts 300 ms apart are too slow.
		jolts(sensors, accelerometer, 300);
		assertEquals(result, shown(screen).getPixel(80, 170));
		// Jolts 20 ms apart count as a shake and show FaceSwapView.image, the photo without
		// stickers; the next shake shows the result again.
		jolts(sensors, accelerometer, 20);
		assertEquals(FaceSwapView.image.getPixel(80, 170), shown(screen).getPixel(80, 170));
		jolts(sensors, accelerometer, 20);
		assertEquals(result, shown(screen).getPixel(80, 170));

		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Jolts of 15 at the given real-time spacing: ShakeDetector reads the wall clock. */
	private static void jolts(SensorManager sensors, Sensor accelerometer, long apart) throws InterruptedException {
		// Readings alternate between rest and a jolt of 15 on x, so each call gives two jolts.
		for (float[] values : new float[][] { { 0, 0, 0 }, { 15, 0, 0 }, { 0, 0, 0 }, { 15, 0, 0 } }) {
			Thread.sleep(apart);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
		}
		// The closing pause separates this burst of readings from the next call's.
		Thread.sleep(250);
	}

	@Test
	public void saveWritesThePngOnceAndAsksForAScan() throws Exception {
		// The provider answers the scan request the save makes and records the scanned path;
		// storage must read as mounted for saving to happen.
		List<String> scanned = Host.installMediaProvider();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OutputScreen screen = doneResult().setup().get();
		// fileName can be read before Save, so the file name exists from creation.
		File saved = new File(Environment.getExternalStorageDirectory(), "Face Swap/" + screen.fileName);
		screen.findViewById(R.id.save).performClick();
		Bitmap png = BitmapFactory.decodeStream(new FileInputStream(saved));
		assertEquals(EditScreen.resultBitmap.getPixel(80, 170), png.getPixel(80, 170));
		assertEquals("Image Saved to SD Card in Face Swap Folder", ShadowToast.getTextOfLatestToast());
		// The scan is requested asynchronously, so the test polls for up to 5 s.
		for (int i = 0; i < 50 && scanned.isEmpty(); i++) Thread.sleep(100);
		assertTrue(scanned.contains(saved.getCanonicalPath()));

		// After the file is deleted, a second Save writes nothing: the screen saves only once.
		saved.delete();
		screen.findViewById(R.id.save).performClick();
		assertFalse(saved.exists());
	}

	@Test
	public void shareSavesOnceThenOffersTheFile() throws Exception {
		Host.installMediaProvider();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OutputScreen screen = doneResult().setup().get();
		// Share saves the PNG first, then wraps an ACTION_SEND of its file URI in a chooser.
		screen.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("Swapped Face", send.getStringExtra(Intent.EXTRA_SUBJECT));
		File saved = new File(Environment.getExternalStorageDirectory(), "Face Swap/" + screen.fileName);
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(saved.exists());
	}

	@Test
	public void withoutStorageNothingIsSavedOrShared() {
		// With storage removed, Save warns and Share cannot save, so no chooser starts and no file
		// appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		OutputScreen screen = result(1);
		screen.findViewById(R.id.save).performClick();
		assertEquals("Please insert SD Card", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.share).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(new File(screen.saveDir, screen.fileName).exists());
	}

	/** Opens the result screen as the given result of this install, not yet rated. */
	private static OutputScreen result(int count) {
		// The count is stored one below the wanted value, since onCreate adds one; the blank 40x40
		// bitmap gives the screen an image to read.
		RuntimeEnvironment.getApplication().getSharedPreferences("ratethisapp", 0).edit()
				.putInt("resultcount", count - 1).commit();
		EditScreen.resultBitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		return Robolectric.buildActivity(OutputScreen.class).setup().get();
	}

	@Test
	public void retryAndBackFollowTheResultCount() {
		// Odd counts: the interstitial asked for in onCreate shows if ready, then the screen ends.
		OutputScreen screen = result(1);
		// ReadyAd replaces the screen's mInterstitialAd by reflection, and its shown flag records
		// that Retry showed it.
		StartScreenTest.ReadyAd ready = new StartScreenTest.ReadyAd(screen);
		ReflectionHelpers.setField(screen, "mInterstitialAd", ready);
		screen.findViewById(R.id.retry).performClick();
		assertTrue(ready.shown);
		assertTrue(screen.isFinishing());

		// Count 2, not rated: the rate dialog. Cancel ends the screen only.
		screen = StartScreenTest.choose(result(2), AlertDialog.BUTTON_POSITIVE);
		// At count 2 no interstitial is held; the positive button, here Cancel, ends the screen
		// without rating.
		assertNull(screen.mInterstitialAd);
		assertTrue(screen.isFinishing());
		assertFalse(StartScreenTest.isRated(screen));

		// The negative button opens the app's market page and marks the app as rated.
		screen = StartScreenTest.choose(result(2), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.dorroria.face.swap.juggler",
				shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
		assertTrue(StartScreenTest.isRated(screen));

		// Rated, or another even count: it just ends.
		StartScreenTest.endsWithoutDialog(result(2));
		RuntimeEnvironment.getApplication().getSharedPreferences("ratethisapp", 0).edit().clear().commit();
		StartScreenTest.endsWithoutDialog(result(4));

		// The prefs are unrated again after the clear, so count 2 shows the dialog, and neutral
		// gives the feedback toast and marks the app as rated.
		screen = StartScreenTest.choose(result(2), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Thanks for your Feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(StartScreenTest.isRated(screen));

		// More apps opens a market search.
		screen.findViewById(R.id.moreapp).performClick();
		assertEquals("market://search?q=pub:sample+studio", shadowOf(screen).getNextStartedActivity().getDataString());
	}

}
