/*
 * Drives the reminder bridge through AppHarness.call and checks the outcome against Robolectric's
 * shadow alarm manager, notification manager and started intents. Each schedule call sends a JSON
 * settings object, asserts the word returned and reports how many alarms are then pending, so each
 * count depends on the earlier calls in the same test. Tests idle the main looper after scheduling
 * or broadcasting so that work posted there runs before the assertions.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final AppHarness app = new AppHarness();
    private final ShadowAlarmManager alarms = shadowOf(app.activity.getSystemService(AlarmManager.class));

    private int schedule(String json, String answer) throws Exception {
        assertEquals(answer, app.call("updateReminderSchedule", json));
        return alarms.getScheduledAlarms().size();
    }

    @Test
    public void scheduleSetsOneAlarmPerReminderAndAsksForNotificationsOnce() throws Exception {
        // Four alarms: meals alone give three, as the broadcast test shows, and daily alone gives
        // one.
        assertEquals(4, schedule("{\"meals\":true,\"daily\":true}", "scheduled"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        schedule("{\"meals\":true}", "scheduled");
        shadowOf(Looper.getMainLooper()).idle();
        // The second schedule call must not ask again, so the last permission request is still the
        // same object.
        assertSame(asked, shadowOf(app.activity).getLastRequestedPermission());
        // Meals off with nothing else on answers disabled and leaves no alarm, while unparsable
        // JSON answers invalid.
        assertEquals(0, schedule("{\"meals\":false}", "disabled"));
        assertEquals("invalid", app.call("updateReminderSchedule", "{meals"));
    }

    @Test
    public void scheduleRules() throws Exception {
        assertEquals("09:00 to 21:00 every two hours", 7,
            schedule("{\"water\":true,\"waterStart\":\"09:00\",\"waterEnd\":\"21:00\"}", "scheduled"));
        // Breakfast written as 9:00 lacks a two-digit hour, so only two of the three meal alarms
        // are set.
        assertEquals("a malformed time skips its reminder", 2,
            schedule("{\"meals\":true,\"breakfast\":\"9:00\"}", "scheduled"));
        assertEquals(4, schedule("{\"meals\":true,\"daily\":true}", "scheduled"));
        // Rescheduling replaces the whole set: with meals now absent, only the daily alarm
        // remains.
        assertEquals("turning meals off cancels their alarms", 1, schedule("{\"daily\":true}", "scheduled"));
    }

    @Test
    public void firedAlarmPostsTheReminderAndRearms() throws Exception {
        schedule("{\"daily\":true,\"dailyAt\":\"21:30\"}", "scheduled");
        // Fires the single daily alarm directly; afterwards exactly one alarm is pending again.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        // Reads the notification posted under ID 1201 and checks its channel, its title and that
        // tapping it opens MainActivity.
        Notification shown = shadowOf(manager).getNotification(1201);
        assertEquals("gartafen-reminders", shown.getChannelId());
        assertEquals("Tu día en NutriDía", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void systemBroadcastsRearmTheSavedReminders() throws Exception {
        schedule("{\"meals\":true}", "scheduled");
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            // Cancels every pending alarm first, so the count of three afterwards can only come
            // from the broadcast rescheduling the saved meal settings.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                app.activity.getSystemService(AlarmManager.class).cancel(alarm.operation);
            }
            app.activity.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, 3, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void notificationStateAndSettings() throws Exception {
        // Notifications read as enabled until the shadow manager is told otherwise.
        assertEquals(true, app.call("notificationsEnabled"));
        shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, app.call("notificationsEnabled"));
        app.call("openNotificationSettings");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.gartafen.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
