package com.obvorix.localnotification.plugin.library;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

	/**
	 * Removes the stored entry whose id is the given one and keeps the others.
	 */
	public void removeNotification(Context context, long id) {
		JSONArray notifications = NotificationAlarmReceiver.getNotificationJSON(context);
		JSONArray kept = new JSONArray();

		for(int i=0; i<notifications.length(); i++){
			JSONObject curNote = notifications.optJSONObject(i);
			// An entry without an id reads as 0 here.
			if(curNote.optLong("id") != id){
				kept.put(curNote);
			}
		}

		// The whole kept list replaces the stored one; commit writes before returning, so a read
		// right after sees the removal.
		context.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", Context.MODE_PRIVATE).edit()
			.putString("NJDASH_LOCAL_NOTIFICATIONS", kept.toString()).commit();
	}
}
