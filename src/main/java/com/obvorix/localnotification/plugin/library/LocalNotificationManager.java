/*
 * Posts a local notification now or defers it, and hands the notification's payload back to the
 * activity it launches. createNotification with a delay over 30 seconds stores the notification
 * through NotificationAlarmReceiver and schedules alarms; otherwise it appends the text to
 * NotificationDeleteReceiver's history and builds a single-text or inbox-style notification from
 * that history. Every post uses ID 1, so each replaces the previous one. Tapping it starts the
 * app's launch intent carrying the data string, which getNotificationData returns once. The static
 * flags are shared process-wide.
 */
package com.obvorix.localnotification.plugin.library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

public class LocalNotificationManager {
	
	private static final String TAG = LocalNotificationManager.class.getSimpleName();	
	public static final int ID_NOTIFICATION = 1;
	private static final String DEFAULT_SMALL_ICON_NAME = "ic_launcher";
	private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;
	
	private static String Notification_Data_Key = "Notification_Data";
	private static String Has_Notification_Data_fetched_key = "Has_Notification_Data_fetched";
	/**
	 * Set true when getNotificationData hands out a payload and reset false after each post, so
	 * one payload is returned at most once per posted notification.
	 */
	private static boolean hasConsumedNewNotification = false;
	private static boolean appInForeground = false;

	public static void createNotification(Context context, final String largeIconResName, final String smallIconResName, final String contentTitle, final String contentText, final String contentInfo, final String groupHeader, final String groupDescription, final String expandedHeader, final String expandedDescription, final String data, final long delayInSeconds) throws ClassNotFoundException{
		createNotification(context, largeIconResName, smallIconResName, contentTitle, contentText, contentInfo, groupHeader, groupDescription, expandedHeader, expandedDescription, data, delayInSeconds,false);
	}

	public static void createNotification(Context context, final String largeIconResName, final String smallIconResName, final String contentTitle, final String contentText, final String contentInfo, final String groupHeader, final String groupDescription, final String expandedHeader, final String expandedDescription, final String data, final long delayInSeconds, boolean isTest) throws ClassNotFoundException {
		Resources resources = context.getResources();
		
		// A 30-second delay still posts immediately, while 31 goes to the alarm path; the alarm
		// receiver later calls back with delay 0 to post it.
		if(delayInSeconds > 30){
			NotificationAlarmReceiver.setNotificationJSON(context, largeIconResName, smallIconResName, contentTitle, contentText, contentInfo, groupHeader, groupDescription, expandedHeader, expandedDescription, data, delayInSeconds);
			// Schedules an alarm for every stored deferred entry, not only the one just added.
			NotificationAlarmReceiver.setNotificationAlarm(context);
		}else{
			// The fetched flag starts false; getNotificationData only returns the data while it is
			// false.
			Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			resultIntent.putExtra(Notification_Data_Key, data);
			resultIntent.putExtra(Has_Notification_Data_fetched_key, false);

			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing
			// its extras with the newest data.
			PendingIntent pendingContent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Bitmap bmpLrg = BitmapFactory.decodeResource(resources, resources.getIdentifier(largeIconResName, "drawable", context.getPackageName()));

			// The text is stored before the history is read, so messages ends with contentText.
			NotificationDeleteReceiver.setNotification(context, contentText);
			String[] messages = NotificationDeleteReceiver.getAllNotifications(context);
			
			NotificationCompat.Builder builder;

			String smallIcon = smallIconResName;
			// An empty small icon name falls back to the launcher icon drawable.
			if(smallIconResName.length() == 0){
				smallIcon = DEFAULT_SMALL_ICON_NAME;
			}

			String groupHeaderStr = groupHeader;
			if(groupHeaderStr.length() == 0){
				groupHeaderStr = resources.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
			}

			String expandedHeaderStr = expandedHeader;
			if(expandedHeaderStr.length() == 0){
				expandedHeaderStr = resources.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
			}

			// With several pending texts, the title is the newest text and the body counts the
			// others. For example, 3 stored texts give "+2 messages" and 2 give "+1 message": the
			// "s" follows the count shown.
			if(messages.length > 1){
				String descStr = expandedDescription;
				if (descStr.length() == 0) {
					descStr = String.format(resources.getString(resources.getIdentifier("default_description", "string", context.getPackageName())), messages.length) + (messages.length > 1 ? "s" : "");
				}
				
				builder = new NotificationCompat.Builder(context)
				.setContentTitle(contentText)
				.setContentText(String.format("+%d message", messages.length - 1) + (messages.length - 1 > 1 ? "s" : ""))
				.setSmallIcon(resources.getIdentifier(smallIcon, "drawable", context.getPackageName()))
				.setTicker(contentInfo);
				builder.setLargeIcon(bmpLrg);
				
				// build the inbox style for android
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				for (int i = 0; i < messages.length -1; i++) {
					inboxStyle.addLine(messages[i]);
				}
				inboxStyle.setSummaryText("");
				builder.setStyle(inboxStyle);
				
			}else{
				String expandedDescriptionStr = expandedDescription;
				if(expandedDescriptionStr.length() == 0){
					expandedDescriptionStr = resources.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
				}
				
				builder = new NotificationCompat.Builder(context)
				.setContentText(contentText)
				.setSmallIcon(resources.getIdentifier(smallIcon, "drawable", context.getPackageName()))
				.setTicker(contentInfo)
				.setLargeIcon(bmpLrg);
				
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				
				// With a single entry, messages[0] is the contentText just stored.
				bigTextStyle.bigText(messages[0]);
			    bigTextStyle.setBigContentTitle(contentTitle);
			    bigTextStyle.setSummaryText("");
			    builder.setStyle(bigTextStyle);
			}
			
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
			
			Notification notice = builder.build();
				
			// Dismissing the notification broadcasts to NotificationDeleteReceiver, which clears
			// the text history so the next post starts from one entry.
			notice.deleteIntent = getDeleteIntent(context);
			notice.contentIntent = pendingContent;
			// The fixed ID makes this replace whatever notification was shown before.
			notificationManager.notify(ID_NOTIFICATION, notice);
			hasConsumedNewNotification = false;
		}
	}

	/**
	 * Uses a fixed request code and no flags, so every notification shares the same delete
	 * PendingIntent.
	 */
	private static PendingIntent getDeleteIntent(Context context)  {
	    Intent intent = new Intent(context, NotificationDeleteReceiver.class);
	    return PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, intent, 0);
	}

	/**
	 * Clears the stored text history as well, so the next post does not show earlier texts.
	 */
	public static void clearAllNotificationsFromDrawer(Context context) {
		//clear cache
		NotificationDeleteReceiver.deleteAllNotifications(context);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	/**
	 * Cancels scheduled alarms first, then clears the history and every notification in the
	 * drawer.
	 */
	public static void clearAllNotifications(Context context){
		NotificationAlarmReceiver.cancelAllAlarms(context);
		clearAllNotificationsFromDrawer(context);
	}

	public static String getNotificationData(Activity a){
		Intent intent = a.getIntent();

		boolean wasOpenedFromHistory = false;
		if(intent != null){
			// A launch from recents replays the original intent, so such a launch is not treated
			// as a new notification tap.
			wasOpenedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		}

		if(!hasConsumedNewNotification && !wasOpenedFromHistory && intent.getExtras() != null && intent.getExtras().containsKey(Notification_Data_Key) && intent.getExtras().containsKey(Has_Notification_Data_fetched_key) && !intent.getExtras().getBoolean(Has_Notification_Data_fetched_key)){
			hasConsumedNewNotification = true;
			String stringData = intent.getExtras().getString(Notification_Data_Key);
			// Marks the activity's current intent as read, so later calls on the same intent
			// return null.
			intent.putExtra(Has_Notification_Data_fetched_key,true);
			return stringData;
		}

		return null;
	}
	public static void setAppStarted() {
		appInForeground = true;
	}
	public static void setAppPaused() {
		appInForeground = false;

	}

	/**
	 * Reports only what setAppStarted and setAppPaused last recorded; nothing here updates it on
	 * its own.
	 */
	public static boolean IsApplicationInForeground(){
		return appInForeground;
	}
	
}
