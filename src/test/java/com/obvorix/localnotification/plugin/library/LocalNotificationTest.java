/*
 * Robolectric tests of the local-notification plug-in that check the stored JSON entries, the
 * armed alarms and the drawer after each public call. Every test starts from statics reset in
 * freshProcess and creates notifications through notify(). It then drives Android's side by
 * sending the alarm, content or delete PendingIntents and idling the main looper, so the receivers
 * run before the assertions.
 */
package com.obvorix.localnotification.plugin.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	/**
	 * Taken fresh from the Robolectric application before each test.
	 */
	private Application context;
	private AlarmManager alarms;
	private NotificationManager drawer;

	@Before
	public void freshProcess() throws Exception {
		// Each test stands for a new process: clear what the plug-in keeps in statics for one.
		setStatic(NotificationAlarmReceiver.class, "alarmManager", null);
		setStatic(LocalNotificationManager.class, "hasConsumedNewNotification", false);
		context = RuntimeEnvironment.getApplication();
		alarms = context.getSystemService(AlarmManager.class);
		drawer = context.getSystemService(NotificationManager.class);
	}

	/**
	 * Writes a private static field by reflection; passing null as the instance to set() is what
	 * targets the static.
	 */
	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private void notify(String text, long delayInSeconds) throws Exception {
		// Title and payload are derived from the text, so "tap" gives the title "Title tap" and
		// the payload "data tap", which lets assertions tell entries apart.
		LocalNotificationManager.createNotification(context, "ic_launcher", "", "Title " + text, text, "info", "", "", "", "", "data " + text, delayInSeconds);
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	/**
	 * Fails unless exactly one notification is in the drawer and it is the one posted under
	 * ID_NOTIFICATION, so all the plug-in's output shares that single slot.
	 */
	private Notification shown() {
		List<Notification> all = shadowOf(drawer).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals(all.get(0), shadowOf(drawer).getNotification(LocalNotificationManager.ID_NOTIFICATION));
		return all.get(0);
	}

	@Test
	public void laterNotificationIsStoredAndArmedAtStampPlusDelay() throws Exception {
		notify("later", 90);

		JSONArray stored = NotificationAlarmReceiver.getNotificationJSON(context);
		assertEquals(1, stored.length());
		JSONObject entry = stored.getJSONObject(0);
		// An entry's id is its fire time in ms: with a 90 s delay, id = stamp + 90000, and the RTC
		// alarm is set to exactly that time.
		assertEquals(entry.getLong("stamp") + 90000, entry.getLong("id"));
		assertEquals(1, scheduled().size());
		assertEquals(AlarmManager.RTC, scheduled().get(0).getType());
		assertEquals(entry.getLong("id"), scheduled().get(0).getTriggerAtMs());
		assertTrue(shadowOf(drawer).getAllNotifications().isEmpty());
	}

	@Test
	public void dueAlarmShowsItsEntryAndRemovesOnlyIt() throws Exception {
		notify("first", 60);
		notify("second", 120);
		// Entries keep creation order, so index 0 is the 60 s entry, and only the alarm whose
		// trigger equals its id is fired.
		long firstId = NotificationAlarmReceiver.getNotificationJSON(context).getJSONObject(0).getLong("id");

		for (ScheduledAlarm alarm : scheduled()) {
			if (alarm.getTriggerAtMs() == firstId) {
				alarm.operation.send();
			}
		}
		ShadowLooper.idleMainLooper();

		assertEquals("first", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		JSONArray stored = NotificationAlarmReceiver.getNotificationJSON(context);
		assertEquals(1, stored.length());
		// ctx holds the notification text, so the remaining entry must be the 120 s one.
		assertEquals("second", stored.getJSONObject(0).getString("ctx"));
	}

	@Test
	public void oneTextShowsTitleAndTextSeveralShowTheNewestAndAnInbox() throws Exception {
		notify("one", 0);
		Notification single = shown();
		assertEquals("Title one", single.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("one", single.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		notify("two", 30);
		Notification two = shown();
		assertEquals("two", two.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// With "one" already shown, adding "two" makes the newest text the title, and "+1 message"
		// counts the older one.
		assertEquals("+1 message", two.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		notify("three", 0);
		Notification three = shown();
		assertEquals("three", three.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("+2 messages", three.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With three texts, the inbox lines list the two older ones oldest first, and the count
		// becomes plural: "+2 messages".
		assertArrayEquals(new CharSequence[] {"one", "two"}, three.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals(0, scheduled().size());
	}

	@Test
	public void tapOpensTheGameAndGivesThePayloadOnceNotFromRecents() throws Exception {
		notify("tap", 0);
		shown().contentIntent.send();
		ShadowLooper.idleMainLooper();

		Intent launch = shadowOf(context).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
		assertEquals("data tap", LocalNotificationManager.getNotificationData(game));
		// The first call consumes the payload, so the second returns null.
		assertNull(LocalNotificationManager.getNotificationData(game));

		notify("again", 0);
		// Marking the same intent as launched from recents must give no payload, even though a new
		// notification has been posted.
		launch.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		UnityPlayerActivity fromRecents = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
		assertNull(LocalNotificationManager.getNotificationData(fromRecents));
	}

	@Test
	public void swipeClearsTheShownTextsSoTheNextStartsFresh() throws Exception {
		notify("a", 0);
		notify("b", 0);
		shown().deleteIntent.send();
		ShadowLooper.idleMainLooper();

		// After a swipe the shown-text list is null, so the next notification, c, is laid out as a
		// single text with its own big title.
		assertNull(NotificationDeleteReceiver.getAllNotifications(context));
		notify("c", 0);
		assertEquals("Title c", shown().extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
	}

	@Test
	public void rebootArmsEveryStoredEntryAgain() throws Exception {
		// Entries are written straight to storage without alarms, so the boot broadcast is the
		// only thing that can arm them.
		NotificationAlarmReceiver.setNotificationJSON(context, "", "", "t", "x", "", "", "", "", "", "", 60);
		NotificationAlarmReceiver.setNotificationJSON(context, "", "", "t", "y", "", "", "", "", "", "", 600);
		assertEquals(0, scheduled().size());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		JSONArray stored = NotificationAlarmReceiver.getNotificationJSON(context);
		assertEquals(2, scheduled().size());
		// Alarms are armed in storage order, each at its entry's id.
		assertEquals(stored.getJSONObject(0).getLong("id"), scheduled().get(0).getTriggerAtMs());
		assertEquals(stored.getJSONObject(1).getLong("id"), scheduled().get(1).getTriggerAtMs());
	}

	@Test
	public void clearDrawerKeepsScheduledOnes() throws Exception {
		notify("later", 60);
		notify("now", 0);

		// Only the drawer and the shown-text list are cleared; the 60 s entry and its alarm must
		// remain.
		LocalNotificationManager.clearAllNotificationsFromDrawer(context);

		assertTrue(shadowOf(drawer).getAllNotifications().isEmpty());
		assertNull(NotificationDeleteReceiver.getAllNotifications(context));
		assertEquals(1, NotificationAlarmReceiver.getNotificationJSON(context).length());
		assertEquals(1, scheduled().size());
	}

	@Test
	public void clearEverythingCancelsAlarmsAndEntries() throws Exception {
		notify("later", 60);
		notify("much later", 3600);
		notify("now", 0);

		LocalNotificationManager.clearAllNotifications(context);

		assertEquals(0, scheduled().size());
		assertEquals(0, NotificationAlarmReceiver.getNotificationJSON(context).length());
		assertTrue(shadowOf(drawer).getAllNotifications().isEmpty());
		assertNull(NotificationDeleteReceiver.getAllNotifications(context));
	}

	@Test
	public void foregroundFlagIsTheLastSet() {
		LocalNotificationManager.setAppStarted();
		assertTrue(LocalNotificationManager.IsApplicationInForeground());
		LocalNotificationManager.setAppPaused();
		assertFalse(LocalNotificationManager.IsApplicationInForeground());
	}
}
