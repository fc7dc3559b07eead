/*
 * Fetches an ad as JSON from the ad server on each start and posts it as a notification that opens
 * the ad's market link, then schedules the service's own next start with an alarm. onStartCommand
 * runs LoadAdTask off the main thread. The task sends the stored imei value, SDK version and
 * package name through AdRequester and reads the next delay from the reply. Layout ids loaded from
 * AdPreferences choose between a custom banner notification and the plain one built by
 * showNotification. Each path of the task ends in resetAlarm, and onPostExecute stops the service
 * for that start id.
 */
package com.garberio.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.garberio.adutil.AdPreferences;
import com.garberio.adutil.AdRequester;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NotificationService extends Service {

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// We dont bind this service to any activities so return null
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Log.d("leadad", "service");
			// startId travels through the task as its parameter and comes back from
			// doInBackground, so onPostExecute can stop exactly this start.
			new LoadAdTask().execute(startId);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Show the Notification 
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(long delayTime, String response, boolean startAlarm) {
		try {
			// Initialize the manager and notification variables
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
			Notification notification = new Notification(	android.R.drawable.presence_online, "Check out this Amazing app", System.currentTimeMillis());

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			notificationIntent.setData(Uri.parse(getJsonString(response, "market_link")));
			// The request code is the current time cut to an int, so each notification gets its
			// own PendingIntent rather than reusing an earlier one.
			PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0);
			String label = getAppLabel();
			// Keeps at most 12 characters of the app label plus two dots; a 17-character label
			// such as MyGreatPuzzleGame becomes MyGreatPuzzl..
			if(label.length()>12) {
				CharSequence cSequence = label.subSequence(0, 12);
				label = cSequence+"..";
			}
			String title = getJsonString(response, "app_name");
			String descTemp = getJsonString(response, "description");
			// Without a title or description nothing is posted; the half-hour delay set here is
			// what the finally block passes to resetAlarm when startAlarm is true.
			if(descTemp == null || title == null) {
				delayTime = AlarmManager.INTERVAL_HALF_HOUR;
				return;
			}
			if(descTemp.length()>20) {
				CharSequence cSequence = descTemp.subSequence(0, 20);
				descTemp = cSequence+"..";
			}
			// The description is cut to 20 characters plus two dots, then the shortened app label
			// is appended in brackets.
			String desc = descTemp+"["+label+"]";
			Log.d("garberio","title "+title);
			Log.d("garberio","desc "+desc);
			notification.setLatestEventInfo(this, title, desc, contentIntent);
			// Both notification paths post under id 123, so a new ad replaces the one still
			// showing.
			notification.contentIntent = contentIntent;
			// Define the notification parameters
			notificationManager.notify(123, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		finally {
			// The finally block reschedules even after a return or a caught exception; callers
			// that reschedule themselves pass false.
			if(startAlarm) {
				resetAlarm(delayTime);
			}
		}
	}
	private String getAppLabel() {
		PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(this.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "(unknown)" when the package info cannot be found.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}

	/**
	 * Reads the image URL stored under urlKey, then downloads and decodes it. A missing key, bad
	 * URL, network error or decode failure all give null, which the caller treats as the cue for
	 * the plain notification.
	 */
	private static Bitmap loadBitmap(String json, String urlKey) {
		try {
			String url = getJsonString(json, urlKey);
			URL mURL = new URL(url);
			Bitmap bitmap = null;
			if(!url.equals("")) {
				InputStream is = mURL.openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	private class LoadAdTask extends AsyncTask<Object, Object,Object> {
		@Override
		protected Object doInBackground(Object... params) {
			Log.d("garberio", "LoadAdTask");
			Context context = NotificationService.this;
			try {
				List<NameValuePair> reqData = new ArrayList<NameValuePair>();
				SharedPreferences prefs = context.getSharedPreferences("adinformation", Context.MODE_PRIVATE);
				// The imei value comes from the adinformation preferences and is "invalid" when
				// none was stored.
				String imeiValue = prefs.getString("imei","invalid");
				reqData.add(new BasicNameValuePair("imei", imeiValue));
				reqData.add(new BasicNameValuePair("sdk_version", "1.0"));
				reqData.add(new BasicNameValuePair("package_name", context.getPackageName()));
				String jsonResponse = AdRequester.sendRequest(context, reqData);
				Log.d("garberio", "messageResponse"+jsonResponse);
				// A null reply from AdRequester retries in half an hour.
				if(jsonResponse == null) {
					Log.d("garberio", "Request Ad Fail");
					resetAlarm(AlarmManager.INTERVAL_HALF_HOUR);
				} else {
					// The reply's timedelay, in milliseconds, becomes the next alarm delay for the
					// paths below.
					long delayTime = getTimeDelay(jsonResponse);
					int[] resids = AdPreferences.loadLayoutIds(context);
					// Ids of -1 mean no custom layout is available. Index 0 is the layout, 1 the
					// image view and 2 the text view filled below.
					if(resids[0] != -1 && resids[1] != -1 && resids[2] != -1) {
						Log.d("garberio", "showCustomNotification delayTime " + delayTime);
						try {
							resids = AdPreferences.loadLayoutIds(context);
							Log.d("garberio", "res id "+resids[0]+" "+resids[1]+" "+resids[2]+" "+resids[3]);
							RemoteViews contentView = new RemoteViews(context.getPackageName(), resids[0]);
							String label = getAppLabel();
							// The banner label keeps 16 characters plus one dot.
							if(label.length()>16) {
								CharSequence cSequence = label.subSequence(0, 16);
								label = cSequence+".";
							}
							Bitmap bitmap = loadBitmap(jsonResponse, "banner_image_url");
							// With no banner image this falls back to the plain notification,
							// passing startAlarm false because the finally below already
							// reschedules.
							if(bitmap == null) {
								Log.d("garberio", "couldn't load banner image showing default notification");
								final String title = getJsonString(jsonResponse, "app_name");
								final String desc = getJsonString(jsonResponse, "description");
								if(desc == null || title == null) {
									// A missing title or description posts nothing, and the
									// finally block reschedules in half an hour instead of after
									// the reply's delay.
									delayTime = AlarmManager.INTERVAL_HALF_HOUR;
									Log.d("garberio", "No Data available for default notification");
								} else {
									showNotification(delayTime, jsonResponse, false);
								}
							} else {
								// set the custom layout
								contentView.setImageViewBitmap(resids[1], bitmap);
								contentView.setTextViewText(resids[2], "[by "+label+"]");
								Notification notification = new Notification(	android.R.drawable.presence_online, "Check out this Amazing app", System.currentTimeMillis());

								notification.defaults |= Notification.DEFAULT_LIGHTS;
								notification.defaults |= Notification.DEFAULT_SOUND;

								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
								notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								notificationIntent.setData(Uri.parse(getJsonString(jsonResponse, "market_link")));
								// Unlike the plain path, this PendingIntent is built from the
								// application context; the time-based request code again keeps
								// each one distinct.
								PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 
										(int)System.currentTimeMillis(), 
										notificationIntent, 
										0);
								notification.contentView = contentView;
								notification.contentIntent = contentIntent;
								// Define the notification parameters
								notificationManager.notify(123, notification);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						finally {
							resetAlarm(delayTime);
						}
					} else {
						// Without saved layout ids the plain notification path also owns
						// rescheduling, so startAlarm is true.
						showNotification(delayTime, jsonResponse, true);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure in the request or parsing retries in half an hour.
				resetAlarm(AlarmManager.INTERVAL_HALF_HOUR);
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Object startId) {
			// The service stays until the ad is shown or the alarm is reset.
			stopSelf((Integer) startId);
		}

	}

	/**
	 * Get the timed delay 
	 */
	private static long getTimeDelay(String jsonMessage) {
		// Defaults to one day, 86,400,000 ms, when the reply lacks timedelay, is not JSON or holds
		// a non-number; a reply with "timedelay":"3600000" gives one hour.
		long timedelay = 24*60*60*1000;
		try {
			JSONObject json = new JSONObject(jsonMessage);
			String timeDelayString = json.getString("timedelay");
			timedelay = Long.valueOf(timeDelayString);
		} catch(Exception e){
			e.printStackTrace();
		}
		return timedelay;
	}
	/**
	 * Read a value from the Json message
	 */
	private static String getJsonString(String jsonMessage, String key) {
		// Returns null on unparsable JSON or a missing key; showNotification and the banner
		// fallback check for null before building a notification.
		String message = null;
		try {
			JSONObject json = new JSONObject(jsonMessage);
			message = json.getString(key);
		} catch(Exception e){
			e.printStackTrace();
		}
		return message;
	}

	private void resetAlarm(long timeDelay) {
		Log.d("garberio", "Reset alarm "+timeDelay);
		Context context = this;
		Intent i = new Intent(context, NotificationService.class);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this same service intent and
		// request code 0, so only the alarm set here stays live.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed realtime keeps counting while the device sleeps, and the WAKEUP type wakes it;
		// e.g. a 30-minute delay first fires half an hour from now and then repeats daily until
		// reset.
		long triggerTime = SystemClock.elapsedRealtime() + timeDelay;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY,pendingIntent);
	}
}
