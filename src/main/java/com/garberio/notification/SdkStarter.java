/*
 * Schedules the first NotificationService run when the host app starts the SDK. The constructor
 * stores the context and layout ids and runs RestartCheckTask off the main thread. That task saves
 * the ids through AdPreferences and reads the start time kept in the sdkinformation preferences.
 * Within an hour of that time it sets the service alarm for the rest of the hour; otherwise,
 * including on the first run, it sets the alarm five minutes ahead, repeating daily either way.
 */
package com.garberio.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.garberio.adutil.AdPreferences;

public final class SdkStarter {

	Context context;
	int[] resourceIds;
	public SdkStarter(Context context, int[] ids) {
		this.context = context;
		this.resourceIds = ids;
		new RestartCheckTask().execute();
	}
	
	private final class RestartCheckTask extends AsyncTask {
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean restartDue = true;
			
			// save the ad information
			AdPreferences.saveAdInfo(SdkStarter.this.context, resourceIds);
			
			Context context = SdkStarter.this.context;
			
			try {
				SharedPreferences preferences = context.getSharedPreferences("sdkinformation", Context.MODE_PRIVATE);
				// starttime is written only when absent, so it marks the first run and never moves
				// forward; once an hour has passed, every later start takes the five-minute path.
				if(preferences.contains("starttime")) {
					long starttime = preferences.getLong("starttime", 0L);
					long difference = System.currentTimeMillis() - starttime;
					Log.d("garberio", "Startad()  timedifference " + difference);
					long restartPeriod = AlarmManager.INTERVAL_HOUR;
					Log.d("garberio", "Send() WubeooAdSDKTimePref intervalSdkRestart " + restartPeriod);
					if(difference < restartPeriod) {
						Log.d("garberio", "timedifference is less then required");
						restartDue = false;
						// E.g. a start 20 minutes after the first gives 1,200,000 ms elapsed and
						// 2,400,000 ms left, so the service runs 40 minutes from now.
						long timeLeft = restartPeriod - difference;
						Log.d("garberio", "restartSDK delayTime " + timeLeft);

						try {
							PendingIntent contentIntent = PendingIntent.getService(context, 0,new Intent(context, NotificationService.class), 0);
							long startTime = SystemClock.elapsedRealtime() + timeLeft;
							((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, contentIntent);
						} catch(Exception ex) {}
						
					} else {
						Log.d("garberio", "timedifference is more then required");					
					}
				} else {
					// The first run records the time and leaves restartDue true.
					SharedPreferences.Editor editor = context.getSharedPreferences("sdkinformation", Context.MODE_PRIVATE).edit();
					editor.putLong("starttime", System.currentTimeMillis());
					editor.commit();
				}
				Log.d("garberio", "flag " + restartDue);
				if(restartDue) {
					Log.d("garberio", "SetAlarm for request");
					Intent i = new Intent(context, NotificationService.class);
					i.putExtra("type","notification");
					PendingIntent contentIntent = PendingIntent.getService(context,0,i,0);
					// 300000 ms is five minutes. AlarmManager replaces an earlier alarm set with
					// an equal PendingIntent, so repeated starts move the alarm rather than add
					// another one.
					long startTime = 300000L + SystemClock.elapsedRealtime();
					((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, contentIntent);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}	
}
