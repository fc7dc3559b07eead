/*
 * Robolectric tests of the face-swap editor. Each test writes a JPEG photo with a red left half
 * and a blue right half, opens EditScreen on its file URI, and idles the main looper past the
 * loading steps. It then drives the editor with synthetic touches and button clicks. Results are
 * read from the view's face rects and stickers and from static fields (EditScreen.imageWidth,
 * imageHeight, resultBitmap, FaceSwapView.image), which hold whatever the last opened editor left
 * there. Colours are compared per channel with a tolerance, because the photo passes through JPEG
 * compression.
 */
package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {

	/** Writes a JPEG photo whose left half (one face) is red and right half (the other) blue. */
	static Uri photo(int width, int height, int exifOrientation) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2f, height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(width / 2f, 0, width, height, paint);
		// The file name comes only from the size, so two photos of the same size share one file
		// and the later one overwrites it.
		File file = new File(Environment.getExternalStorageDirectory(), width + "x" + height + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The orientation tag is written into the file after compression, because ExifInterface
		// edits the file on disk; the editor reads the tag to turn the photo.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return Uri.fromFile(file);
	}

	static EditScreen edit(int width, int height, int exifOrientation) throws IOException {
		Uri photo = photo(width, height, exifOrientation);
		// The photo reaches the editor as a URI string in the "URI" extra; work the editor posts
		// with a delay waits until the looper is idled.
		return Robolectric.buildActivity(EditScreen.class, new Intent().putExtra("URI", photo.toString())).setup().get();
	}

	/** The editor on a 300x400 photo, shown 320x427 on the 320x470 screen, past its loading screen. */
	static EditScreen openEditor() throws IOException {
		EditScreen editor = edit(300, 400, ExifInterface.ORIENTATION_NORMAL);
		// Idling advances the simulated clock by 5 s and runs every post due by then, which takes
		// the editor past its loading screen before a test touches it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return editor;
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0 and there is a single pointer; recycling hands the
		// event back to the pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// One MOVE carries the whole offset, so each drag is applied as a single step from the
		// down point.
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	static void assertColour(int expected, int pixel) {
		// Shifts 0, 8, 16 and 24 pick blue, green, red and alpha; each byte may differ by up to
		// 40, which leaves room for JPEG error and scaling.
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(expected >>> shift & 0xff, pixel >>> shift & 0xff, 40);
		}
	}

	static void assertArea(FaceRect area, float left, float top, float right, float bottom) {
		// Half a pixel absorbs the float rounding that comes from the 320 / 300 display scale.
		assertEquals(left, area.left, 0.5f);
		assertEquals(top, area.top, 0.5f);
		assertEquals(right, area.right, 0.5f);
		assertEquals(bottom, area.bottom, 0.5f);
	}

	@Test
	public void editShowsLoadingThenEditorHelpAndTwoFaceAreas() throws IOException {
		// The clock is read before creation, so the first idle ends 4.8 s after the editor was
		// created, however long setup took.
		long created = SystemClock.uptimeMillis();
		EditScreen editor = edit(300, 400, ExifInterface.ORIENTATION_NORMAL);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.loadingparent).getVisibility());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.fatlayout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4800 - SystemClock.uptimeMillis()));
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonparent).getVisibility());

		// A further 1.2 s, 6 s after creation, the loading screen is gone and the editor and its
		// buttons show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.loadingparent).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.fatlayout).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonparent).getVisibility());
		// The first help page starts once the editor shows.
		Intent help = shadowOf(editor).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertEquals(Help.FIRST_SCREEN, help.getIntExtra("option", 0));

		// Scaling 300x400 to the 320 px width gives 400 × 320 / 300 = 426.7, rounded to 427.
		assertEquals(320, FaceSwapView.image.getWidth());
		assertEquals(427, FaceSwapView.image.getHeight());
		// The host has no face detector, so the default areas apply.
		assertEquals(2, editor.faceView.faceRects.size());
		// The defaults are fractions of 320x427: x runs from 0.1 to 0.45 of the width for the left
		// face and from 0.6 to 0.9 for the right, and y from 0.1 to 0.7 of the height, e.g. 0.7 ×
		// 427 = 298.9.
		assertArea(editor.faceView.faceRects.get(0), 32, 42.7f, 144, 298.9f);
		assertArea(editor.faceView.faceRects.get(1), 192, 42.7f, 288, 298.9f);
	}

	/** The device's face detector, finding the faces (eye midpoint x, y, eye distance) a test names. */
	@Implements(FaceDetector.class)
	public static class DeviceFaceDetector {
		/**
		 * A test sets this before opening the editor, since findFaces reads it when detection
		 * runs.
		 */
		static float[][] faces;

		/**
		 * Robolectric injects the FaceDetector being shadowed; Face is an inner class, so its
		 * constructor needs that detector as the outer instance.
		 */
		@RealObject
		FaceDetector detector;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) throws Exception {
			// The constructor is not public, so it is opened by reflection, and the fields are
			// then set by name through ReflectionHelpers.
			Constructor<FaceDetector.Face> face = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
			face.setAccessible(true);
			for (int i = 0; i < faces.length; i++) {
				found[i] = face.newInstance(detector);
				ReflectionHelpers.setField(found[i], "mMidPointX", faces[i][0]);
				ReflectionHelpers.setField(found[i], "mMidPointY", faces[i][1]);
				ReflectionHelpers.setField(found[i], "mEyesDist", faces[i][2]);
			}
			// The returned count tells the caller how many entries of found are filled.
			return faces.length;
		}
	}

	@Test
	@Config(shadows = DeviceFaceDetector.class)
	public void detectedFacesPlaceTheFaceAreas() throws IOException {
		// Two faces: the photo is cropped from 2 eye distances around them and scaled back to its
		// width, here by 320 / 240.
		DeviceFaceDetector.faces = new float[][] { { 100, 150, 30 }, { 220, 160, 30 } };
		FaceSwapView view = openEditor().faceView;
		assertEquals(320, FaceSwapView.image.getWidth());
		// The crop runs in x from 100 − 60 = 40 to 220 + 60 = 280 and in y from 150 − 60 = 90, so
		// it is 240 wide and scaled by 4/3. Face 0 spans 100 ± 30 by 150 ± 51, i.e. 70..130 by
		// 99..201; less the crop origin and times 4/3, that is 40, 12, 120, 148.
		assertArea(view.faceRects.get(0), 40, 12, 120, 148);
		// Face 1 spans y 160 ± 51, i.e. 109..211; less 90 that is 19..121, and times 4/3 it is
		// 25.33..161.33.
		assertArea(view.faceRects.get(1), 200, 25.33f, 280, 161.33f);

		// One face: its area in photo coordinates, and the default left area.
		DeviceFaceDetector.faces = new float[][] { { 220, 160, 30 } };
		view = openEditor().faceView;
		// With one face there is no crop: 220 ± 30 and 160 ± 51 give 190, 109, 250, 211 directly.
		assertArea(view.faceRects.get(0), 190, 109, 250, 211);
		assertArea(view.faceRects.get(1), 32, 42.7f, 144, 298.9f);
	}

	@Test
	public void photoIsSampledToTheScreenAndTurnedByExif() throws IOException {
		// Portrait wider than the screen: limited by the screen width, sampled by 2.
		edit(640, 1280, ExifInterface.ORIENTATION_NORMAL);
		// A photo 640 px wide on the 320 px screen is a ratio of 2, so both sides halve.
		assertEquals(320, EditScreen.imageWidth);
		assertEquals(640, EditScreen.imageHeight);
		// Landscape: limited by the screen height only, so 800x600 on 470 px keeps a sample size of 1.
		edit(800, 600, ExifInterface.ORIENTATION_NORMAL);
		assertEquals(800, EditScreen.imageWidth);
		// Turned a quarter by EXIF: the stored height meets the screen width; the left half ends on top.
		edit(640, 480, ExifInterface.ORIENTATION_ROTATE_90);
		// The turned photo is 480x640; sampled by 2 it becomes 240x320.
		assertEquals(240, EditScreen.imageWidth);
		assertEquals(320, EditScreen.imageHeight);
		// (160, 100) lies in the upper band and (160, 330) in the lower band of the displayed
		// image.
		assertColour(Color.RED, FaceSwapView.image.getPixel(160, 100));
		assertColour(Color.BLUE, FaceSwapView.image.getPixel(160, 330));

		// The loader's sample size: ratios 2 (height) and 4 (width), the smaller taken.
		Uri photo = photo(1280, 960, ExifInterface.ORIENTATION_NORMAL);
		Bitmap sampled = SampledBitmapLoader.decodeSampledBitmap(RuntimeEnvironment.getApplication(), photo, 320, 480);
		// 640x480 is still at least the 320x480 asked for.
		assertEquals(640, sampled.getWidth());
	}

	@Test
	public void faceAreaHandlesResizeAndDragsMove() throws IOException {
		FaceSwapView view = openEditor().faceView;
		FaceRect area = view.faceRects.get(0);
		// The left handle resizes about the centre, but to no less than one handle width.
		drag(view, 32, 171, 42, 171);
		assertArea(area, 42, 42.7f, 134, 298.9f);
		// A further 40 px would leave 92 − 80 = 12 px, below the limit, so the drag is refused and
		// the area stays as it was.
		drag(view, 42, 171, 82, 171);
		assertArea(area, 42, 42.7f, 134, 298.9f);
		// The top handle.
		drag(view, 88, 43, 88, 53);
		assertArea(area, 42, 52.7f, 134, 288.9f);
		// A drag inside moves it; a drag past the left edge keeps x and still moves y.
		drag(view, 88, 170, 98, 175);
		drag(view, 98, 175, 38, 185);
		assertArea(area, 52, 67.7f, 144, 303.9f);
		assertArea(view.faceRects.get(1), 192, 42.7f, 288, 298.9f);
	}

	@Test
	public void swapCutsFacesThroughTheMaskAndSwapsThem() throws IOException {
		EditScreen editor = openEditor();
		// This drains the first help page, so the next read sees what the swap starts.
		shadowOf(editor).getNextStartedActivity();
		editor.findViewById(R.id.swap).performClick();
		FaceSwapView view = editor.faceView;
		// A swap brings out the rotation seek bar and makes the rotate button active.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.customseekbar).getVisibility());
		Button rotate = (Button) editor.findViewById(R.id.rotation);
		assertTrue(rotate.isClickable());
		assertEquals(R.drawable.rotate, shadowOf(rotate.getBackground()).getCreatedFromResId());
		assertEquals(Help.SECOND_SCREEN, shadowOf(editor).getNextStartedActivity().getIntExtra("option", 0));
		assertTrue(editor.getSharedPreferences("helpscreen", 0).getBoolean("shown", false));

		BitmapSticker first = view.faceItems.get(0), second = view.faceItems.get(1);
		// The whole view, photo plus stickers, is drawn into a bitmap so the test reads what the
		// user sees.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Sticker 0 sits on the left face but carries the right face's blue, and sticker 1 the
		// reverse.
		assertColour(Color.BLUE, shot.getPixel((int) first.centerX, (int) first.centerY));
		assertColour(Color.RED, shot.getPixel((int) second.centerX, (int) second.centerY));
		// Outside the mask's oval the photo shows through.
		assertColour(Color.RED, shot.getPixel((int) first.x + 3, (int) first.y + 3));
		// The sticker's own corner pixel is fully transparent, cut away by the mask.
		assertEquals(0, Color.alpha(first.bitmap.getPixel(1, 1)));

		// A second swap starts no help page, since the flag is already set, and puts each face
		// back on its own side.
		editor.findViewById(R.id.swap).performClick();
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertColour(Color.RED, first.bitmap.getPixel(first.bitmap.getWidth() / 2, first.bitmap.getHeight() / 2));
		assertColour(Color.BLUE, second.bitmap.getPixel(second.bitmap.getWidth() / 2, second.bitmap.getHeight() / 2));
	}

	@Test
	public void swappedFaceIsSelectedMovedTurnedRotatedAndPinchScaled() throws IOException {
		EditScreen editor = openEditor();
		FaceSwapView view = editor.faceView;
		SeekBar bar = (SeekBar) editor.findViewById(R.id.customseekbar);
		// Clicking rotate with nothing selected turns no face.
		editor.findViewById(R.id.rotation).performClick();
		editor.findViewById(R.id.swap).performClick();
		BitmapSticker first = view.faceItems.get(0);

		// Starting a seek-bar drag with no selection only raises a toast, and setting the progress
		// then changes no rotation.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		assertEquals("Please select face by touching it", ShadowToast.getTextOfLatestToast());
		bar.setProgress(150);
		assertEquals(0, first.rotation, 0);
		// Sticker 0 is 96 px wide around x 80: x 30 is outside.
		touch(view, MotionEvent.ACTION_DOWN, 30, 170);
		// An index of -1 means no sticker is selected.
		assertEquals(-1, view.getSelectedIndex());

		// x 80 is the sticker's centre line, so this touch selects sticker 0.
		touch(view, MotionEvent.ACTION_DOWN, 80, 170);
		assertEquals(0, view.getSelectedIndex());
		assertTrue(first.selected);
		// The sticker follows the finger by the same offset, +10 and +5, from a centre of 80,
		// 170.7.
		touch(view, MotionEvent.ACTION_MOVE, 90, 175);
		assertEquals(90, first.centerX, 0.1f);
		assertEquals(175.7f, first.centerY, 0.1f);
		// At progress 120 the rotation is 30; the rotate button then adds a quarter turn, 30 + 90
		// = 120.
		bar.setProgress(120);
		assertEquals(30, first.rotation, 0);
		editor.findViewById(R.id.rotation).performClick();
		assertEquals(120, first.rotation, 0);

		// Pointer index 1 is packed into the action's index bits, so the second finger goes down
		// at x 290 while the first stays at 90.
		pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 290);
		pinch(view, MotionEvent.ACTION_MOVE, 70, 310);
		pinch(view, MotionEvent.ACTION_MOVE, 40, 340);
		// The spreads are 200, 240 and 300 px; 1.25 is 300 / 240, the last move measured against
		// the one before it.
		assertEquals(1.25f, first.scale, 0.01f);
		// The first finger drags the centre, kept inside the view.
		assertEquals(40, first.centerX, 0.1f);
		// Once it lifts, the other finger drags on from where it is.
		pinch(view, MotionEvent.ACTION_POINTER_UP, 40, 340);
		// After the lift, finger 1 moves from 340 to 330, so the centre moves by −10, from 40 to
		// 30.
		touch(view, MotionEvent.ACTION_MOVE, 330, 170);
		assertEquals(30, first.centerX, 0.1f);
		// The hit test takes the scale: x 0 is inside the scaled sticker.
		touch(view, MotionEvent.ACTION_DOWN, 0, 175);
		assertEquals(0, view.getSelectedIndex());
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1, both on y 170, so only x changes the spread;
	 * precision is 1 and meta, button, device, edge, source and flags are all 0.
	 */
	private static void pinch(View view, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].y = 170;
		}
		at[0].x = x0;
		at[1].x = x1;
		MotionEvent event = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void flipFiltersBothFacesAndAgainTheSelectedOne() throws IOException {
		EditScreen editor = openEditor();
		FaceSwapView view = editor.faceView;
		// With no face selected, Flip tones both faces.
		editor.findViewById(R.id.flip).performClick();
		Bitmap face = view.faceItems.get(1).bitmap;
		int toned = face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
		// Red turns to a sepia brown, and the transparency outside the oval stays.
		assertTrue(Color.red(toned) > Color.green(toned) && Color.green(toned) > Color.blue(toned));
		assertTrue(Color.red(toned) < 150);
		assertEquals(0, Color.alpha(face.getPixel(1, 1)));

		// A second flip with still nothing selected only raises the toast, and the face keeps its
		// toned pixel.
		editor.findViewById(R.id.flip).performClick();
		assertEquals("Please select face by touching it", ShadowToast.getTextOfLatestToast());
		assertEquals(toned, view.faceItems.get(1).bitmap.getPixel(face.getWidth() / 2, face.getHeight() / 2));

		// Touching the sticker's centre selects face 1, so the next flip tones only that face. The
		// filter reads the already toned colours, so blue is scaled by 0.7 again.
		touch(view, MotionEvent.ACTION_DOWN, view.faceItems.get(1).centerX, view.faceItems.get(1).centerY);
		editor.findViewById(R.id.flip).performClick();
		int deeper = view.faceItems.get(1).bitmap.getPixel(face.getWidth() / 2, face.getHeight() / 2);
		assertTrue(Color.blue(deeper) < Color.blue(toned));
	}

	@Test
	public void doneDrawsTheCroppedResultAndOpensTheResultScreen() throws IOException {
		EditScreen editor = openEditor();
		editor.findViewById(R.id.swap).performClick();
		FaceSwapView view = editor.faceView;
		BitmapSticker first = view.faceItems.get(0);
		// Face 0 is selected first, to show that Done clears the selection.
		touch(view, MotionEvent.ACTION_DOWN, first.centerX, first.centerY);
		editor.findViewById(R.id.done).performClick();

		assertFalse(first.selected);
		assertTrue(view.faceRects.isEmpty());
		// 320x427 image in a 320x376 view.
		assertEquals(320, EditScreen.resultBitmap.getWidth());
		assertEquals(376, EditScreen.resultBitmap.getHeight());
		assertEquals(376, FaceSwapView.image.getHeight());
		// The result carries the swapped sticker, blue at its centre, while FaceSwapView.image
		// keeps the photo's red there.
		assertColour(Color.BLUE, EditScreen.resultBitmap.getPixel((int) first.centerX, (int) first.centerY));
		assertColour(Color.RED, FaceSwapView.image.getPixel((int) first.centerX, (int) first.centerY));
		// Done opens OutputScreen and finishes the editor.
		assertEquals(OutputScreen.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}
}
