/*
 * Reschedules alarms for every stored deferred notification when a broadcast arrives, since alarms
 * are lost on reboot; the intent's action is not checked.
 */
package com.obvorix.localnotification.plugin.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {

	private static final String TAG = RebootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationAlarmReceiver.setNotificationAlarm(context);
		
	}
}
