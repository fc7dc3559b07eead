/*
 * Robolectric tests of PickImageScreen, which opens the editor on a photo picked from the gallery
 * or shot by the camera, and opens nothing when either is cancelled.
 */
package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickImageScreenTest {

	private List<String> scanned;

	@Before
	public void device() {
		// A fresh media provider for each test records the paths the screen asks to scan.
		scanned = Host.installMediaProvider();
	}

	@Test
	public void galleryAndCameraResultsOpenTheEditor() {
		ActivityController<PickImageScreen> controller = Robolectric.buildActivity(PickImageScreen.class).setup();
		PickImageScreen screen = controller.get();
		screen.findViewById(R.id.imagegallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Request codes 1 and 2 tell the gallery and camera results apart.
		assertEquals(1, pick.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked content URI is passed on unchanged as the editor's "URI" string.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditScreen.class.getName(), edit.getComponent().getClassName());
		assertEquals(picked.toString(), edit.getStringExtra("URI"));

		screen.findViewById(R.id.imagecamera).performClick();
		ShadowActivity.IntentForResult shoot = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		assertEquals(2, shoot.requestCode);
		// The camera writes to a file under .temp on external storage, and the screen has asked
		// for that file to be scanned by the time the capture starts.
		String output = screen.cameraImageUri.getPath();
		assertTrue(output.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/"));
		assertTrue(scanned.contains(output));
		// The system may recreate the screen while the camera runs.
		screen = controller.recreate().get();
		shadowOf(screen).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		assertEquals("file://" + output, shadowOf(screen).getNextStartedActivity().getStringExtra("URI"));
	}

	@Test
	public void cancelledPickOpensNothing() {
		PickImageScreen screen = Robolectric.buildActivity(PickImageScreen.class).setup().get();
		screen.findViewById(R.id.imagegallery).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		screen.findViewById(R.id.imagecamera).performClick();
		Intent shoot = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(shoot, Activity.RESULT_CANCELED, null);
		// The pick and capture requests are implicit and name no component, so any started intent
		// that names one would be a screen the test must not see.
		for (Intent started = shadowOf(screen).getNextStartedActivity(); started != null;
				started = shadowOf(screen).getNextStartedActivity()) {
			assertNull(started.getComponent());
		}
	}
}
