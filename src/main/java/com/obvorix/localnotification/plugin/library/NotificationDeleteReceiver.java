/*
 * Keeps the texts of posted notifications as a JSON array of strings under its own key in the same
 * preferences file that holds deferred notifications. setNotification appends a text,
 * getAllNotifications reads the texts back in order, and deleteAllNotifications removes the key.
 * The receiver runs when the user dismisses a notification, which clears the history.
 */
package com.obvorix.localnotification.plugin.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationDeleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		deleteAllNotifications(context);
	}

	public static void deleteAllNotifications(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
		
		sp.edit().remove("NJDASH_NOTIFICATIONS").commit();
	}

	public static String[] getAllNotifications(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
		String storedData = sp.getString("NJDASH_NOTIFICATIONS", null);
		if(storedData == null){
			// Returns null when nothing is stored; LocalNotificationManager stores a text before
			// reading, so its read finds at least that one.
			return null;
		}
		
		JSONArray data = null;
		String[] dataArray=null;
		try {
			data = new JSONArray(storedData);
			dataArray = new String[data.length()];
			for (int i = 0; i < data.length(); i++) {
				dataArray[i] = data.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataArray;
	}

	public static void setNotification(Context context, String contentText) {
		SharedPreferences sp = context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE);
		String storedData = sp.getString("NJDASH_NOTIFICATIONS", null);
		JSONArray data = null;
		
		if(storedData == null){
			data = new JSONArray();
		}else{
			try {
				data = new JSONArray(storedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		data.put(contentText);
		
		SharedPreferences.Editor e = sp.edit();
		e.putString("NJDASH_NOTIFICATIONS", data.toString());
		e.commit();
	}
}
