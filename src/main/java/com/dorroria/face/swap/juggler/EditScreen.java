/*
 * Activity that decodes the picture passed as the "URI" string extra, scales it to the screen,
 * turns it upright, and hands it to a FaceSwapView for swapping, flipping and rotating faces. A
 * spinning placeholder shows for five seconds, and then the editing layout appears and the first
 * help screen may open. All four buttons go through one shared listener to the view, and the seek
 * bar rotates whichever face is selected. On done it renders the view into the static
 * resultBitmap, crops the static FaceSwapView.image to the same size, and moves to OutputScreen,
 * which reads both static bitmaps.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EditScreen extends Activity {

	/**
	 * Screen size in pixels, set at the start of onCreate; loadBitmap reads it, so it must be
	 * filled before the picture is loaded.
	 */
	static int screenWidth, screenHeight;
	/**
	 * Size of the decoded, upright bitmap before it is scaled to the view width.
	 */
	static int imageWidth, imageHeight;

	/**
	 * Rendered edit output, static so OutputScreen can read it after this activity finishes.
	 */
	static Bitmap resultBitmap;
	FaceSwapView faceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// loadBitmap depends on screenWidth and screenHeight, which are set just above.
		Bitmap bitmap = loadBitmap(Uri.parse(getIntent().getStringExtra("URI")));

		if (bitmap == null) {
			// Nothing to edit, close the screen
			finish();
			return;
		}

		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		Log.d("swapface", "W " + imageWidth + " H " + imageHeight);

		// The editing area stays hidden until the delayed runnable below makes it visible.
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.fatlayout);
		parent.setVisibility(View.INVISIBLE);

		// Loading Screen Logic
		ImageView loadingImage = (ImageView) findViewById(R.id.waiting_loading);
		// Spins the loading image one full turn about its own centre every second, repeating
		// without end.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		loadingImage.startAnimation(anim);

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {

				findViewById(R.id.mainparent).setBackgroundResource(R.drawable.defaultbg);
				findViewById(R.id.buttonparent).setVisibility(View.VISIBLE);
				findViewById(R.id.fatlayout).setVisibility(View.VISIBLE);
				findViewById(R.id.title).setVisibility(View.INVISIBLE);
				findViewById(R.id.loadingparent).setVisibility(View.INVISIBLE);

				showHelp(Help.FIRST_SCREEN);
			}
		};
		// The editing layout and the first help appear a fixed 5000 ms after creation, however
		// soon the view below is ready.
		handler.postDelayed(runnable, 5000);

		// End of Loading Screen Logic

		System.gc();

		faceView = new FaceSwapView(this);
		// The view is square, screenWidth pixels on each side.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, screenWidth);
		faceView.setLayoutParams(params);

		Matrix mat = new Matrix();
		// Scales the image, up or down, so its width equals the screen width; e.g. a 540 px wide
		// image on a 720 px screen gives 720/540 ≈ 1.333, so 540x720 becomes 720x960.
		float factor = screenWidth / (bitmap.getWidth() * 1.0f);
		mat.setScale(factor, factor);

		Log.d("faceswap", "mainactivity scale " + factor);

		faceView.loadImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true));
		parent.addView(faceView);

		Button doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(buttonClickListener);

		Button swapButton = (Button) findViewById(R.id.swap);
		swapButton.setOnClickListener(buttonClickListener);

		Button flipButton = (Button) findViewById(R.id.flip);
		flipButton.setOnClickListener(buttonClickListener);

		Button rotateButton = (Button) findViewById(R.id.rotation);
		rotateButton.setOnClickListener(buttonClickListener);

		SeekBar seekBar = (SeekBar) findViewById(R.id.customseekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// -1 means no face is selected, so the user is asked to tap one before rotating.
				if (faceView.getSelectedIndex() == -1) {
					Toast.makeText(EditScreen.this, "Please select face by touching it", Toast.LENGTH_LONG).show();
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is offset by 90 before being passed on: progress 90 gives 0 and
				// progress 0 gives -90.
				faceView.rotateSelected(progress - 90);
			}
		});

	}

	/**
	 * Opens the Help activity for the given option while the "shown" preference is unset. Only a
	 * SECOND_SCREEN request sets that flag, after launching Help, so the first screen reappears on
	 * each edit until swap or flip is pressed once; after that no help of either kind opens.
	 */
	final void showHelp(int option) {

		SharedPreferences prefs = getSharedPreferences("helpscreen", Context.MODE_PRIVATE);
		boolean isShown = prefs.getBoolean("shown", false);

		// Show Help If it is not already shown
		if (!isShown) {
			Intent toHelp = new Intent(this, Help.class);
			toHelp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			toHelp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			toHelp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toHelp.putExtra("option", option);
			startActivity(toHelp);
		}

		if (option == Help.SECOND_SCREEN) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("shown", true);
			editor.commit();
		}

	}

	/**
	 * Decodes the image at uri at roughly screen size and turns it upright. It first reads only
	 * the bounds. It then reduces the shorter side, as it will look after rotation, to the screen
	 * width for portrait pictures or the screen height for landscape ones. Pictures already within
	 * those limits keep factor 1. SampledBitmapLoader then decodes at the scaled size.
	 */
	private Bitmap loadBitmap(Uri uri) {

		InputStream bitmapStream = null;
		try {
			bitmapStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeStream(bitmapStream, null, bo);

		int bmpWidth = bo.outWidth;
		int bmpHeight = bo.outHeight;
		int orientation = (int) getExifRotation(EditScreen.this, uri);

		Log.d("test", "File image without load " + bmpWidth + " , " + bmpHeight);

		float scalefactor = 1.0f;
		// Example, upright 1440x2000 on a 720 px wide screen: portrait, 1440 > 720, so the factor
		// is 0.5 and the decode target is 720x1000.
		if (orientation == 0) {
			if (bmpWidth < bmpHeight) {

				if (bmpWidth > screenWidth) {
					scalefactor = screenWidth / (bmpWidth * 1.0f);
				}
			} else {

				if (bmpHeight > screenHeight) {
					scalefactor = screenHeight / (bmpHeight * 1.0f);
				}

			}

		} else {

			// For any non-zero orientation, width and height are treated as swapped: height is
			// compared with the screen width, and width with the screen height.
			if (bmpWidth > bmpHeight) {

				if (bmpHeight > screenWidth) {
					scalefactor = screenWidth / (bmpHeight * 1.0f);
				}
			} else {

				if (bmpWidth > screenHeight) {
					scalefactor = screenHeight / (bmpWidth * 1.0f);
				}

			}
		}
		Log.d("test", "scale factor " + scalefactor);
		// The target size is truncated to whole pixels, e.g. 1440 * 0.5 gives 720.
		Bitmap bitmap = SampledBitmapLoader.decodeSampledBitmap(this, uri, (int) (bmpWidth * scalefactor),
				(int) (bmpHeight * scalefactor));

		// Rotation runs after decoding, so it turns the scaled bitmap rather than a full-size one.
		if (orientation != 0) bitmap = rotateBitmap(bitmap, orientation);
		if (bitmapStream != null) try {
			bitmapStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	/**
	 * Returns the picture's rotation in degrees. For content uris it reads the MediaStore
	 * orientation column of the first row; for file uris it maps the EXIF orientation tag to 90,
	 * 180 or 270. Any other scheme, an empty cursor, an unlisted tag value or an unreadable file
	 * gives 0.
	 */
	private static float getExifRotation(Context context, Uri uri) {
		String[] projection = { ImageColumns.ORIENTATION };
		Cursor cursor;
		float rot = 0.0f;
		if (uri.getScheme().equals("content")) {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) rot = cursor.getInt(0);
				cursor.close();
			}
			return rot;

		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				// The default of 1 (normal) for a missing tag matches none of the branches, so rot
				// stays 0.
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					rot = 90.0f;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
					rot = 180.0f;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
					rot = 270.0f;
				}
			} catch (IOException e) {
				Log.e("Image", "Error checking exif", e);
			}
		}

		return rot;
	}

	/**
	 * Returns a copy turned by the given degrees about its centre, recycling the input when a new
	 * bitmap is made. Orientation 0 or a null bitmap returns the input unchanged, and running out
	 * of memory keeps the unrotated bitmap.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

		if (orientation != 0) {
			if (bitmap == null) return null;

			Matrix m = new Matrix();
			m.setRotate(orientation, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);

			try {
				Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// createBitmap can return the same object, and recycling it then would destroy the
				// result.
				if (bitmap != b2) {
					bitmap.recycle();
					bitmap = b2;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}

		}
		return bitmap;
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public final void onClick(View view) {

			// The view id picks the action for whichever of the four buttons was pressed.
			switch (view.getId()) {

			case R.id.swap:
				// Swap and flip differ only in this view call; both then show the seek bar, enable
				// the rotate button with its active image, and request the second help screen,
				// which sets the help flag.
				faceView.swapFaces();
				SeekBar seekBar = (SeekBar) findViewById(R.id.customseekbar);
				seekBar.setVisibility(View.VISIBLE);

				Button rotateButton = (Button) findViewById(R.id.rotation);
				rotateButton.setClickable(true);
				rotateButton.setBackgroundResource(R.drawable.rotate);
				showHelp(Help.SECOND_SCREEN);
				break;

			case R.id.flip:

				faceView.swapFacesFiltered();
				SeekBar sb = (SeekBar) findViewById(R.id.customseekbar);
				sb.setVisibility(View.VISIBLE);

				Button rotateButton2 = (Button) findViewById(R.id.rotation);
				rotateButton2.setClickable(true);
				rotateButton2.setBackgroundResource(R.drawable.rotate);
				showHelp(Help.SECOND_SCREEN);
				break;

			case R.id.rotation:

				faceView.rotateFace();
				break;

			case R.id.done:

				faceView.clearFaces();

				// The output covers only the overlap of image and view, e.g. a 720x960 image in a
				// 720x720 view gives 720x720.
				int minWidth = Math.min(FaceSwapView.image.getWidth(), faceView.getWidth());
				int minHeight = Math.min(FaceSwapView.image.getHeight(), faceView.getHeight());

				resultBitmap = Bitmap.createBitmap(minWidth, minHeight, Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(resultBitmap);
				faceView.draw(c);

				// Crops the static source image to the same size, so OutputScreen can switch
				// between it and resultBitmap at matching dimensions.
				FaceSwapView.image = Bitmap.createBitmap(FaceSwapView.image, 0, 0, minWidth, minHeight);
				Intent changeActivity = new Intent(EditScreen.this, OutputScreen.class);
				startActivity(changeActivity);
				finish();
				break;
			default:
				break;

			}

		}

	};

}
