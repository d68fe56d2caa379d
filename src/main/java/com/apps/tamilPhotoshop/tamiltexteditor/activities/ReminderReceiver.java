/*
 * Handles the reminder alarm. It first clears the stored reminder time, then makes sure the
 * notification channel exists on Android 8 and later. Finally it posts a notification that opens
 * MainActivity when tapped and removes itself on tap.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import unnamed.AppUtils;
import unnamed.BaseReceiver;
import unnamed.ReminderScheduler;

/**
 * Fired by the alarm ReminderScheduler.scheduleReminder sets: shows the reminder notification,
 * which opens the app, and forgets the pending reminder time.
 */
public class ReminderReceiver extends BaseReceiver {

    /**
     * The same id is used to create the channel and to build the notification; on Android 8 and
     * later a notification posted to a channel id that was never created is not shown.
     */
    static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive : " + intent);
        // Cleared before the notification is built, so BootReceiver finds no pending reminder
        // after a later reboot, even if posting fails.
        AppUtils.removePreference(context, ReminderScheduler.REMINDER_TIME_PREF_KEY);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the importance the user chose,
            // so this can run on every alarm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
        // than keeping the old ones.
        PendingIntent openApp = PendingIntent.getActivity(context, ReminderScheduler.requestCode,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Your photo text editor is waiting for you.")
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // ReminderScheduler.requestCode also serves as the notification id, so a new reminder
        // replaces an unread earlier one instead of adding a second.
        manager.notify(ReminderScheduler.requestCode, builder.build());
    }
}
