/*
 * Keeps the reminder settings as a JSON string in private shared preferences and turns them into
 * one-shot alarms that broadcast to ReminderReceiver. saveAndSchedule stores the string before
 * scheduling it, and scheduleSaved reschedules from the stored copy; a missing copy falls back to
 * an empty object, so nothing is scheduled. Each pass cancels every earlier alarm first, then sets
 * one alarm per enabled water, meal or daily reminder at its next occurrence.
 */
package com.gartafen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

final class ReminderScheduler {
    static final String PREFS = "gartafen-reminders";
    static final String CONFIG = "schedule";
    static final String ACTION_SHOW = "com.gartafen.app.SHOW_REMINDER";

    private ReminderScheduler() {}

    static void saveAndSchedule(Context context, String configJson) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(CONFIG, configJson).apply();
        schedule(context, configJson);
    }

    static void scheduleSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        schedule(context, prefs.getString(CONFIG, "{}"));
    }

    private static void schedule(Context context, String configJson) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        // Cancelling before parsing means that malformed JSON or disabled flags leave no stale
        // alarms behind.
        cancelExisting(context, alarms);
        try {
            JSONObject config = new JSONObject(configJson);
            if (config.optBoolean("water", false)) {
                int start = minuteOfDay(config.optString("waterStart", "09:00"));
                int end = minuteOfDay(config.optString("waterEnd", "21:00"));
                // An invalid start gives -1 and is rejected here. With the defaults 09:00–21:00,
                // minutes run 540, 660, … 1260, so seven alarms get ids 1100–1106. The id check
                // caps the series at twelve ids, 1100–1111.
                if (start >= 0 && end > start) {
                    int id = 1100;
                    for (int minute = start; minute <= end && id - 1100 < 12; minute += 120) {
                        scheduleNext(context, alarms, id++, minute, "Pausa para cuidarte", "Si te viene bien, registra agua en NutriDía.");
                    }
                }
            }
            if (config.optBoolean("meals", false)) {
                scheduleNext(context, alarms, 1001, minuteOfDay(config.optString("breakfast", "09:00")), "¿Quieres apuntar el desayuno?", "Registra tu comida en NutriDía cuando te venga bien.");
                scheduleNext(context, alarms, 1002, minuteOfDay(config.optString("lunch", "14:00")), "¿Quieres apuntar la comida?", "Registra tu comida en NutriDía cuando te venga bien.");
                scheduleNext(context, alarms, 1003, minuteOfDay(config.optString("dinner", "21:00")), "¿Quieres apuntar la cena?", "Registra tu comida en NutriDía cuando te venga bien.");
            }
            if (config.optBoolean("daily", false)) {
                scheduleNext(context, alarms, 1201, minuteOfDay(config.optString("dailyAt", "21:30")), "Tu día en NutriDía", "Cuando quieras, revisa tu diario y el resumen del día.");
            }
        } catch (JSONException ignored) {
            // An invalid configuration leaves all reminders cancelled.
        }
    }

    private static void scheduleNext(Context context, AlarmManager alarms, int id, int minutesOfDay, String title, String body) {
        // minuteOfDay returns -1 for a badly formed time, so only that one reminder is skipped and
        // the others are still set.
        if (minutesOfDay < 0 || minutesOfDay >= 24 * 60) return;
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
        next.set(Calendar.MINUTE, minutesOfDay % 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // If the time today is at or before now, the alarm moves to tomorrow. For example, a 09:00
        // reminder saved at 10:15 first fires at 09:00 the next day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ACTION_SHOW)
                .putExtra(ReminderReceiver.EXTRA_ID, id)
                .putExtra(ReminderReceiver.EXTRA_TITLE, title)
                .putExtra(ReminderReceiver.EXTRA_BODY, body);
        // The request code id keeps each reminder's PendingIntent separate. Extras are not part of
        // intent matching, so FLAG_UPDATE_CURRENT replaces the title and body of an existing one.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
    }

    private static void cancelExisting(Context context, AlarmManager alarms) {
        // The range 1001–1201 covers the meal ids 1001–1003, the water ids 1100–1111 and the daily
        // id 1201. FLAG_NO_CREATE returns null for ids with no pending broadcast, so those ids are
        // skipped.
        for (int id = 1001; id <= 1201; id++) {
            Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION_SHOW);
            PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) {
                alarms.cancel(pending);
                pending.cancel();
            }
        }
    }

    private static int minuteOfDay(String time) {
        // Only zero-padded 24-hour "HH:mm" is accepted, so "9:00" gives -1, while "14:30" gives
        // 14*60+30 = 870.
        if (time == null || !time.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) return -1;
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }
}
