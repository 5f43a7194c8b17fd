/*
 * Handles system broadcasts and the app's own reminder alarms. Boot, clock, time-zone and
 * package-replaced broadcasts only re-run ReminderScheduler.scheduleSaved. An ACTION_SHOW alarm
 * posts a notification built from its extras that opens MainActivity, then reschedules as well.
 * Any other intent is ignored.
 */
package com.gartafen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Extra keys the alarm intent carries for the notification's title, text and id.
     */
    static final String EXTRA_TITLE = "reminder-title", EXTRA_BODY = "reminder-body";
    static final String EXTRA_ID = "reminder-id";
    private static final String CHANNEL_ID = "gartafen-reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReminderScheduler.scheduleSaved(context);
            return;
        }
        if (intent != null && (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
        || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))) {
            ReminderScheduler.scheduleSaved(context);
            return;
        }
        // Null intents and unknown actions stop here, before any channel or notification work.
        if (intent == null || !ReminderScheduler.ACTION_SHOW.equals(intent.getAction())) return;

        // Ensures the channel exists before posting; calling createNotificationChannel again for
        // an existing id keeps the user's settings for it.
        createChannel(context);
        Intent open = new Intent(context, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Request code 0 with FLAG_UPDATE_CURRENT gives every reminder the same PendingIntent,
        // which only opens MainActivity.
        PendingIntent target = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Falls back to 1000 when the intent has no id extra; reminders with the same id replace
        // each other's notification.
        int id = intent.getIntExtra(EXTRA_ID, 1000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(intent.getStringExtra(EXTRA_BODY))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra(EXTRA_BODY)))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(target);
        // With notifications disabled nothing is posted, but the rescheduling below still runs.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        }
        // Runs after posting, so the saved reminders are scheduled again for their later
        // occurrences.
        ReminderScheduler.scheduleSaved(context);
    }

    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Recordatorios de NutriDía",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Avisos locales de agua, registro de comidas y revisión diaria.");
        manager.createNotificationChannel(channel);
    }
}
