/*
 * Lets the user pick a photo from the gallery or take one with the camera, then opens EditScreen
 * with the image URI as a string extra named "URI". Gallery requests use code 1 and camera
 * requests use code 2, and onActivityResult tells them apart by that code. For the camera,
 * launchCamera reserves a temp file path on external storage and hands its URI to the camera as
 * the output target. That URI lives in a field that onActivityResult reads back when the camera
 * returns.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class PickImageScreen extends Activity {

	Button galleryButton, cameraButton;
	Uri cameraImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagechooser);
		galleryButton = (Button) findViewById(R.id.imagegallery);
		cameraButton = (Button) findViewById(R.id.imagecamera);
		if (savedInstanceState != null) {
			// Without this, a result arriving after the screen is recreated would find a null
			// cameraImageUri.
			cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
		}

		galleryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent picIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(picIntent, 1);
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				launchCamera();
			}
		});
	}

	final void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = null;
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath() + "/.temp/");
			if (!dir.exists()) {
				dir.mkdir();
			}
			// createTempFile gives a unique name in the hidden .temp folder, e.g. picture plus a
			// random number and .jpg.
			photo = File.createTempFile("picture", ".jpg", dir);
		} catch (Exception e) {
			Log.e("test", "Can't create file to take picture!");

			// If no file can be made, no camera is launched and cameraImageUri keeps its old
			// value.
			return;
		}

		cameraImageUri = Uri.fromFile(photo);
		// Only the path is needed; the empty file is removed and its URI is passed as
		// EXTRA_OUTPUT.
		photo.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(intent, 2);

	}

	/**
	 * The system may recreate this screen while the camera runs, so the output URI is kept.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraImageUri", cameraImageUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case 1: {
			// A cancelled pick, or a result without data or URI, leaves the user on this screen.
			if (resultCode == RESULT_OK) {

				if (data != null) {

					Log.d("test", "image from gallery");
					Uri uri = data.getData();
					if (uri != null) {
						Log.d("test", "image from gallery url " + uri);
						Intent intent = new Intent(this, EditScreen.class);
						intent.putExtra("URI", uri.toString());
						startActivity(intent);
					}
				}
			}
		}
			break;
		case 2: {

			if (resultCode == RESULT_OK) {

				// With no stored output URI, the URI in the result intent is used instead; with
				// neither, nothing opens.
				if (cameraImageUri == null) {
					Log.d("faceswap", "imagechooser camera image url is null");
					if (data != null) {
						cameraImageUri = data.getData();
					}
					if (cameraImageUri == null) {
						return;
					}
				}
				Intent intent = new Intent(this, EditScreen.class);
				intent.putExtra("URI", cameraImageUri.toString());
				startActivity(intent);
			}
		}
			break;

		default:
			break;
		}

	}

}
