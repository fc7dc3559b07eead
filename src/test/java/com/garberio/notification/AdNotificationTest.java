/*
 * Follows the notification ad path. SdkStarter stores the device and layout ids in
 * "adinformation", keeps a start time in "sdkinformation" and sets an alarm for
 * NotificationService. That service asks adrequest.php for an ad, posts it as notification 123 and
 * sets its next alarm from the answer's timedelay. A fresh AdServer runs around each test, and
 * tests drop or change keys of its ad map to reach the other branches. alarmIn matches trigger
 * times exactly, so it relies on elapsed realtime not moving between scheduling and the check.
 */
package com.garberio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.face.swap.juggler.Host;
import com.dorroria.face.swap.juggler.R;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AdNotificationTest {

	/**
	 * The custom layout followed by the banner image and app name view ids; SdkStarter stores the
	 * third one as title_id.
	 */
	private static final int[] LAYOUT = { R.layout.pushadnotification, R.id.garberio_banner, R.id.garberio_appname };
	private Application app;
	private AlarmManager alarms;
	private AdServer server;

	@Before
	public void device() throws Exception {
		Host.giveDeviceId();
		app = RuntimeEnvironment.getApplication();
		alarms = app.getSystemService(AlarmManager.class);
		server = AdServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The alarm set for the given delay from now. */
	private ScheduledAlarm alarmIn(long delay) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Exact equality, with no tolerance, so only an alarm for precisely this delay from
			// now matches.
			if (alarm.triggerAtTime == SystemClock.elapsedRealtime() + delay) return alarm;
		}
		return null;
	}

	private Notification runService(Intent start) throws Exception {
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		Host.finishBackgroundWork();
		// 123 is the notification id read back; null means nothing was posted.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123);
	}

	@Test
	public void sdkStartSavesAdInfoAndSchedulesTheServiceInFiveMinutes() throws Exception {
		// The constructor alone does the work, and the object is not kept.
		new SdkStarter(app, LAYOUT);
		Host.finishBackgroundWork();
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", app.getSharedPreferences("adinformation", 0).getString("imei", ""));
		assertEquals(R.id.garberio_appname, app.getSharedPreferences("adinformation", 0).getInt("title_id", -1));
		assertTrue(app.getSharedPreferences("sdkinformation", 0).contains("starttime"));
		// 300000 ms is five minutes; the alarm repeats daily and its PendingIntent starts
		// NotificationService.
		ScheduledAlarm alarm = alarmIn(300000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(NotificationService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void restartWithinTheHourWaitsForItsRestAndNumericDeviceIdIsHashed() throws Exception {
		// A numeric device id must still be stored as a 32-character value different from the raw
		// id.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		long start = System.currentTimeMillis() - 1800000;
		app.getSharedPreferences("sdkinformation", 0).edit().putLong("starttime", start).commit();
		new SdkStarter(app, LAYOUT);
		Host.finishBackgroundWork();
		assertEquals("e5a3d00ab4ddb25258fc9633a76dd16d", app.getSharedPreferences("adinformation", 0).getString("imei", ""));
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// With the first start half an hour ago, the alarm waits only the remaining 1800000 ms of
		// the hour, and no five-minute alarm is set.
		assertEquals(SystemClock.elapsedRealtime() + 1800000, alarm.triggerAtTime, 5000);
		assertNull(alarmIn(300000));

		// An hour after the first start, the five minutes again.
		app.getSharedPreferences("sdkinformation", 0).edit().putLong("starttime", start - 1800000).commit();
		new SdkStarter(app, LAYOUT);
		Host.finishBackgroundWork();
		assertTrue(alarmIn(300000) != null);
	}

	@Test
	public void alarmRunsTheServiceWhichPostsTheAdAndWaitsItsDelay() throws Exception {
		new SdkStarter(app, LAYOUT);
		Host.finishBackgroundWork();
		// Firing sends the alarm's PendingIntent; the shadow only records the started service,
		// which runService then builds from that intent.
		shadowOf(alarms).fireAlarm(alarmIn(300000));
		Notification ad = runService(shadowOf(app).getNextStartedService());

		assertEquals(R.layout.pushadnotification, ad.contentView.getLayoutId());
		View shown = ad.contentView.apply(app, null);
		// The title view shows the host app's name in brackets rather than the ad's app_name.
		assertEquals("[by Face Swap]", ((TextView) shown.findViewById(R.id.garberio_appname)).getText().toString());
		ImageView banner = (ImageView) shown.findViewById(R.id.garberio_banner);
		// A width of 320 matches AdServer's banner, so the image was downloaded from
		// banner_image_url.
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		assertEquals("market://details?id=com.example.puzzle", shadowOf(ad.contentIntent).getSavedIntent().getDataString());
		assertTrue(server.requests.contains("/adnetwork/adrequest.php?imei=cf95dc53f383f9a836fd749f3ef439cd"
				+ "&sdk_version=1.0&package_name=com.dorroria.face.swap.juggler"));
		// 7200000 ms is the answer's timedelay of two hours.
		assertTrue(alarmIn(7200000) != null);
	}

	@Test
	public void withoutBannerOrLayoutThePlainNotificationShows() throws Exception {
		// Without a banner URL the custom layout is not used.
		server.ad.remove("banner_image_url");
		new SdkStarter(app, LAYOUT);
		Host.finishBackgroundWork();
		Notification plain = runService(new Intent(app, NotificationService.class));
		assertNotEquals(R.layout.pushadnotification, plain.contentView.getLayoutId());
		assertEquals("Sample Puzzle", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Here the description is cut to its first 20 characters, "A puzzle game to try", followed
		// by ".." and the app name in brackets.
		assertEquals("A puzzle game to try..[Face Swap]", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("market://details?id=com.example.puzzle", shadowOf(plain.contentIntent).getSavedIntent().getDataString());
		assertTrue(alarmIn(7200000) != null);

		// No layout stored: plain too; no delay in the answer: a day.
		app.getSharedPreferences("adinformation", 0).edit().clear().commit();
		server.ad.put("banner_image_url", "http://adserver.example/adnetwork/banner.png");
		server.ad.remove("timedelay");
		// Cancels the earlier notification so that getNotification(123) reads only the new one.
		app.getSystemService(NotificationManager.class).cancelAll();
		plain = runService(new Intent(app, NotificationService.class));
		assertNotEquals(R.layout.pushadnotification, plain.contentView.getLayoutId());
		assertTrue(alarmIn(AlarmManager.INTERVAL_DAY) != null);
	}

	@Test
	public void noAdOrNoAnswerRetriesInHalfAnHour() throws Exception {
		// An answer without a description posts nothing and sets a retry in 1800000 ms, half an
		// hour.
		server.ad.remove("description");
		assertNull(runService(new Intent(app, NotificationService.class)));
		assertTrue(alarmIn(1800000) != null);

		server.stop();
		// With the server stopped there is no answer; clearing the alarms first means alarmIn can
		// find only the new retry.
		shadowOf(alarms).getScheduledAlarms().clear();
		assertNull(runService(new Intent(app, NotificationService.class)));
		assertTrue(alarmIn(1800000) != null);
	}
}
