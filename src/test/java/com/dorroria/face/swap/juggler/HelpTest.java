/*
 * Robolectric tests of Help, which shows a help page as a dialog chosen by its "option" extra and
 * finishes when that dialog closes.
 */
package com.dorroria.face.swap.juggler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private static Help open(int option) {
		// The option reaches Help as an int extra, and after setup the dialog is already showing.
		return Robolectric.buildActivity(Help.class, new Intent().putExtra("option", option)).setup().get();
	}

	@Test
	public void helpShowsThePageForItsOptionAndEndsOnCloseOrBack() {
		Help help = open(Help.SECOND_SCREEN);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.drawable.helping_screen_2,
				shadowOf(dialog.findViewById(R.id.parent).getBackground()).getCreatedFromResId());
		assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
		dialog.findViewById(R.id.cancelbtn).performClick();
		assertTrue(help.isFinishing());

		help = open(Help.FIRST_SCREEN);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.helping_screen_1,
				shadowOf(dialog.findViewById(R.id.parent).getBackground()).getCreatedFromResId());
		// Back on the dialog finishes Help only after the looper has run what the dialog posts.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(help.isFinishing());

		// Without an option extra, Help finishes as soon as it opens.
		assertTrue(Robolectric.buildActivity(Help.class).setup().get().isFinishing());
	}
}
