package com.dorroria.face.swap.juggler;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The parts of a device that Robolectric leaves to the test: an ANDROID_ID, and waiting for the
 * app's AsyncTasks, which run on real background threads.
 */
public final class Host {

	public static void giveDeviceId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** Waits until every AsyncTask started so far has run, then runs what they posted back. */
	public static void finishBackgroundWork() throws Exception {
		FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
