/*
 * Stores deferred notifications as a JSON array in shared preferences and schedules one alarm
 * broadcast per entry. Each entry's id is its fire time in milliseconds, the save time plus the
 * delay, and serves as the alarm time, the intent extra and, cast to int, the PendingIntent
 * request code. When an alarm fires, onReceive finds the entry with the matching id, posts it at
 * once through LocalNotificationManager with delay 0, and passes that id to
 * Util.removeNotification. cancelAllAlarms rebuilds the same PendingIntents to cancel them.
 */
package com.obvorix.localnotification.plugin.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = NotificationAlarmReceiver.class.getSimpleName();
	/**
	 * Fetched lazily on first use and then kept for the process.
	 */
	private static AlarmManager alarmManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		final JSONArray notifications = getNotificationJSON(context);

		for(int i=0; i<notifications.length(); i++){
			final JSONObject curNote = notifications.optJSONObject(i);

			// Entries are matched by their millisecond id, so two entries saved with the same fire
			// time would both be posted by one alarm.
			if(curNote.optLong("id") == intent.getExtras().getLong("LOCAL_NOTIFICATION_ID")){

				try {
					LocalNotificationManager.createNotification(
							context,
							curNote.optString("li"),
							curNote.optString("si"),
							curNote.optString("ct"),
							curNote.optString("ctx"),
							curNote.optString("ttx"),
							curNote.optString("gh"),
							curNote.optString("gd"),
							curNote.optString("eh"),
							curNote.optString("es"),
							curNote.optString("data"),
							0
					);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
				new Util().removeNotification(context, curNote.optLong("id"));
			}
		}
	}

	public static void setNotificationAlarm(Context context){
		JSONArray notifications = getNotificationJSON(context);
		if(notifications == null)
			return;

		if(alarmManager == null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		for(int i=0; i<notifications.length(); i++){
			// Recomputes the value stored as the entry's id, so the fire time and the id stay
			// equal.
			long id = getNextAlarmTime(notifications.optJSONObject(i));

			Intent alarmIntent = new Intent(context.getApplicationContext(), NotificationAlarmReceiver.class);
			alarmIntent.putExtra("LOCAL_NOTIFICATION_ID", id);
			// The request code is the id cast to int, keeping alarms for different times as
			// separate PendingIntents; the same time and component replace one another.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int)id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
			// RTC uses wall-clock time and does not wake the device; a time already past fires at
			// once.
			alarmManager.set(AlarmManager.RTC, id, alarmPendingIntent);
			
		}
	}

	/**
	 * Adds the delay in seconds to the save time; for example, stamp 1,000,000 ms with dl 45 gives
	 * 1,045,000 ms.
	 */
	private static long getNextAlarmTime(JSONObject curNote) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(curNote.optLong("stamp"));
		c.add(Calendar.SECOND, (int) curNote.optLong("dl"));
		return c.getTimeInMillis();
	}

	/**
	 * Returns an empty array when nothing is stored or the stored text fails to parse.
	 */
	public static JSONArray getNotificationJSON(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
		JSONArray data = new JSONArray();
		
		try {
			if(sp.getString("NJDASH_LOCAL_NOTIFICATIONS", null) != null){
				data = new JSONArray(sp.getString("NJDASH_LOCAL_NOTIFICATIONS", null));
			}else{
				data = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}

	public static JSONObject setNotificationJSON(
		Context context,
		final String largeIconResName,
		final String smallIconResName,
		final String contentTitle,
		final String contentText,
		final String contentInfo,
		final String groupHeader,
		final String groupDescription,
		final String expandedHeader,
		final String expandedDescription,
		final String data,
		final long delayInSeconds
	) {
		JSONObject curNote = new JSONObject();
		try {
			curNote.put("li", largeIconResName);
			curNote.put("si", smallIconResName);
			curNote.put("ct", contentTitle);
			curNote.put("ctx", contentText);
			curNote.put("ttx", contentInfo);
			curNote.put("gh", groupHeader);
			curNote.put("gd", groupDescription);
			curNote.put("eh", expandedHeader);
			curNote.put("es", expandedDescription);
			curNote.put("data", data);
			curNote.put("dl", delayInSeconds);
			curNote.put("stamp", System.currentTimeMillis());
			// Must come after stamp and dl are set, because getNextAlarmTime reads both from this
			// object.
			curNote.put("id", getNextAlarmTime(curNote));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
		JSONArray notifications = null;
		try {
			if(sp.getString("NJDASH_LOCAL_NOTIFICATIONS", null) != null){
				notifications = new JSONArray(sp.getString("NJDASH_LOCAL_NOTIFICATIONS", null));
			}else{
				notifications = new JSONArray();
			}
			notifications.put(curNote);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SharedPreferences.Editor e = sp.edit();
		e.putString("NJDASH_LOCAL_NOTIFICATIONS", notifications.toString());
		// commit writes synchronously, so a setNotificationAlarm call right after this one reads
		// the new entry.
		e.commit();
		
		return curNote;
	}

	public static void cancelAllAlarms(Context context) {
		JSONArray notifications = getNotificationJSON(context);
		if(notifications == null)
			return;

		for(int i=0; i<notifications.length(); i++){
			long id = getNextAlarmTime(notifications.optJSONObject(i));
			new Util().removeNotification(context, id);
			// Cancel finds the alarm by rebuilding an intent with the same component and request
			// code; intent extras do not count in that match.
			removeAlarmForID(context, id);
		}
		
	}

	private static void removeAlarmForID(Context context, long id){
		if(alarmManager == null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent alarmIntent = new Intent(context.getApplicationContext(), NotificationAlarmReceiver.class);
		alarmIntent.putExtra("LOCAL_NOTIFICATION_ID", id);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int)id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		alarmManager.cancel(alarmPendingIntent);
	}
}
