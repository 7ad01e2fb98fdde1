/*
 * Runs one scenario through the notification plug-in and the popup helpers, and each step relies
 * on the state left by the steps before it. Notifications are created, one alarm fires, a
 * simulated reboot re-arms the rest, and the shown notification is tapped and then swiped.
 * Everything is then cleared, after which the pause flag, the upgrade dialog and the certificate
 * check run. Nothing is asserted; each step's result is printed with an [example] prefix for
 * reading.
 */
package com.obvorix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;

import com.obvorix.common.utilities.PopupManager;
import com.obvorix.localnotification.plugin.library.LocalNotificationManager;
import com.obvorix.localnotification.plugin.library.NotificationAlarmReceiver;
import com.obvorix.localnotification.plugin.library.NotificationDeleteReceiver;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays the game engine's part: opens the player activity, makes the calls a game's scripts make,
 * lets Android's part happen through Robolectric and prints what each step gives back.
 * Run with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/**
	 * Kept in a field so notify() can hand it to createNotification as the context.
	 */
	private UnityPlayerActivity game;

	@Test
	public void play() throws Exception {
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Context context = game.getApplicationContext();
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		NotificationManager drawer = context.getSystemService(NotificationManager.class);

		LocalNotificationManager.setAppStarted();
		print("setAppStarted, in foreground", LocalNotificationManager.IsApplicationInForeground());

		// A delay of 0 shows the notification at once instead of arming an alarm, so it can be
		// read from the drawer straight away.
		notify("Your energy is full", 0);
		print("notification now", describe(shadowOf(drawer).getNotification(LocalNotificationManager.ID_NOTIFICATION)));

		notify("Daily reward waiting", 120);
		notify("Come back and play", 600);
		// Delayed entries are kept as a JSON array in storage until their alarm fires.
		print("two for later, stored", NotificationAlarmReceiver.getNotificationJSON(context));
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// RTC's value is printed next to each alarm's type for comparison; each alarm fires at
			// its entry's id, which is the stamp plus the delay in milliseconds.
			print("alarm armed (RTC=" + AlarmManager.RTC + ")", alarm.getType() + " at " + alarm.getTriggerAtMs());
		}

		// Sends the next scheduled alarm's PendingIntent by hand, as the alarm would when due;
		// idling the looper then lets the receiver show the entry.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		print("first alarm due, shown", describe(shadowOf(drawer).getNotification(LocalNotificationManager.ID_NOTIFICATION)));
		// Expected to print 1, because only the fired entry is removed and the other one stays
		// stored.
		print("first alarm due, still stored", NotificationAlarmReceiver.getNotificationJSON(context).length());

		// A reboot drops every armed alarm.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Cancelling each alarm by its PendingIntent empties the alarm list while the stored
			// JSON stays, and the boot broadcast rebuilds the alarms from that JSON.
			alarms.cancel(alarm.operation);
		}
		print("reboot, alarms left", shadowOf(alarms).getScheduledAlarms().size());
		// The boot broadcast makes the plug-in arm every stored entry again, so the count printed
		// next should match the stored entries.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		print("reboot, alarms armed again", shadowOf(alarms).getScheduledAlarms().size());

		// Sending the contentIntent is what a tap does; the launch it causes is read from the
		// application's shadow.
		shadowOf(drawer).getNotification(LocalNotificationManager.ID_NOTIFICATION).contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent launch = shadowOf(game.getApplication()).getNextStartedActivity();
		print("tap, activity started", launch.getComponent().getClassName());
		// The launch intent is replayed into a new activity so getNotificationData can read the
		// payload it carries.
		UnityPlayerActivity opened = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
		print("getNotificationData", LocalNotificationManager.getNotificationData(opened));
		// Called twice to show the payload is handed over only once; the second call gives null.
		print("getNotificationData again", LocalNotificationManager.getNotificationData(opened));

		// deleteIntent is what a swipe sends; afterwards the list of shown texts is cleared, so
		// null is printed.
		shadowOf(drawer).getNotification(LocalNotificationManager.ID_NOTIFICATION).deleteIntent.send();
		ShadowLooper.idleMainLooper();
		print("swipe, shown texts", Arrays.toString(NotificationDeleteReceiver.getAllNotifications(context)));

		LocalNotificationManager.clearAllNotifications(context);
		print("clearAllNotifications, alarms / stored / in drawer", shadowOf(alarms).getScheduledAlarms().size()
				+ " / " + NotificationAlarmReceiver.getNotificationJSON(context).length()
				+ " / " + shadowOf(drawer).getAllNotifications().size());

		LocalNotificationManager.setAppPaused();
		print("setAppPaused, in foreground", LocalNotificationManager.IsApplicationInForeground());

		PopupManager.ShowNonCancelllableUpgradeDialog(game, "Update", "A new version is out", "Upgrade", "com.example.game");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		print("upgrade dialog, showing / cancellable", dialog.isShowing() + " / " + shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(game).getNextStartedActivity();
		print("upgrade button, started", store.getAction() + " " + store.getData());
		// True only when a different dialog object is now showing, meaning the button left a new
		// dialog on screen.
		print("upgrade button, dialog shown again", ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Done last because the following Loading call is checked for finishing the activity and
		// killing the process, after which nothing else could use the activity.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
		int[] given = {0};
		PopupManager.Loading(game, given, given, given, given, given, 0);
		print("Loading, activity finished / process killed", game.isFinishing() + " / " + ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Every notification gets the same title and a payload built from its text, so the printed
	 * payload shows which one was tapped.
	 */
	private void notify(String text, long delayInSeconds) throws ClassNotFoundException {
		LocalNotificationManager.createNotification(game, "ic_launcher", "", "My Game", text, "info", "", "", "", "", "payload: " + text, delayInSeconds);
	}

	/**
	 * Reads the title, big title, text and inbox lines from the extras so the single-text and
	 * several-text layouts can be told apart; keys that are absent print as null.
	 */
	private static String describe(Notification notice) {
		return "title=" + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " big title=" + notice.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
				+ " text=" + notice.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " lines=" + Arrays.toString(notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	private static void print(String step, Object result) {
		System.out.println("[example] " + step + ": " + result);
	}
}
