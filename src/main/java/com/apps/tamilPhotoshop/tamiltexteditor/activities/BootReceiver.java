/*
 * Restores alarms after a reboot, and only for the boot-completed broadcast. It reschedules the
 * daily notification alarms first. Then, if a reminder time is stored in preferences, it schedules
 * that reminder again.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;
import unnamed.BaseReceiver;
import unnamed.NotificationScheduler;
import unnamed.ReminderScheduler;

/**
 * Alarms do not survive a reboot. Once ReminderScheduler.enableBootReceiver has turned this
 * receiver on, it sets the daily notification alarms again and, when a reminder is still pending,
 * the reminder (one whose time passed while the device was off fires at once).
 */
public class BootReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action that reaches this receiver is ignored, so nothing is scheduled for it.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        log("onReceive : " + intent.getAction());
        NotificationScheduler.scheduleDailyAlarms(context);
        // A missing preference reads as 0, and 0 means no reminder is pending; ReminderReceiver
        // removes this preference when a reminder fires, so a fired reminder is not restored here.
        long reminderAt = AppUtils.getLongPreference(context, ReminderScheduler.REMINDER_TIME_PREF_KEY, 0L);
        if (reminderAt > 0) {
            ReminderScheduler.scheduleReminder(context, reminderAt);
        }
    }
}
