package com.garberio.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorroria.face.swap.juggler.Host;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

	/**
	 * URL-encoded, with %3D as '=', %26 as '&' and '+' as a space: it decodes to three utm pairs,
	 * so the campaign is stored as "spring launch" but sent back as "spring+launch".
	 */
	private static final String REFERRER = "utm_source%3Dnews%26utm_medium%3Demail%26utm_campaign%3Dspring+launch";
	private Application app;

	@Before
	public void device() {
		Host.giveDeviceId();
		app = RuntimeEnvironment.getApplication();
	}

	private ServiceController<ReferrelService> report() throws Exception {
		Intent start = new Intent(app, ReferrelService.class);
		ServiceController<ReferrelService> service = Robolectric.buildService(ReferrelService.class, start).create()
				.startCommand(0, 1);
		Host.finishBackgroundWork();
		return service;
	}

	@Test
	public void installReferrerIsStoredAndReportedToTheAdServer() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences information = app.getSharedPreferences("information", 0);
		assertEquals("news", information.getString("utm_source", null));
		assertEquals("spring launch", information.getString("utm_campaign", null));
		// The shadow only records the start, so the service itself runs later through report().
		assertEquals(ReferrelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AdServer server = AdServer.start();
		try {
			ServiceController<ReferrelService> service = report();
			// AdServer answers "success" here because imei and package_name are both non-empty;
			// after that the service stops itself and leaves no alarm.
			assertTrue(server.requests.contains("/adnetwork/downloads.php?imei=cf95dc53f383f9a836fd749f3ef439cd"
					+ "&package_name=com.dorroria.face.swap.juggler&utm_source=news&utm_medium=email&utm_campaign=spring+launch"));
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void otherActionOrEmptyReferrerDoesNothing() {
		// Neither a different action nor an empty referrer starts the service or writes any
		// preference.
		new ReferralReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", REFERRER));
		new ReferralReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(app.getSharedPreferences("information", 0).getAll().isEmpty());
	}

	@Test
	public void noAnswerOrNoNetworkRetriesInAQuarterHour() throws Exception {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// No AdServer is running in this test, so the request gets no answer.
		ServiceController<ReferrelService> service = report();
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
		// 900000 ms is fifteen minutes, and the same value is the repeat interval; the 5000 ms
		// tolerance covers the clock moving between the service and this check.
		assertEquals(System.currentTimeMillis() + 900000, retry.triggerAtTime, 5000);
		assertEquals(900000, retry.interval);

		// A null active network means no connection, and this also leads to a retry fifteen
		// minutes on.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		report();
		assertEquals(System.currentTimeMillis() + 900000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 5000);
	}
}
