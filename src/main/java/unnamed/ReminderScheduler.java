/*
 * Schedules one wake-up alarm that broadcasts to ReminderReceiver at a given wall-clock time. It
 * also saves that time through AppUtils so it can be set again later. enableBootReceiver switches
 * the BootReceiver component on. The static fields hold the last AlarmManager and PendingIntent
 * used.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.apps.tamilPhotoshop.tamiltexteditor.activities.BootReceiver;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.ReminderReceiver;

import java.util.Calendar;
import java.util.TimeZone;

public class ReminderScheduler {

    private static AlarmManager reminderAlarmManager;
    private static PendingIntent reminderIntent;
    public static int requestCode = 100;
    /** The pending reminder's time, kept so BootReceiver can set it again after a reboot. */
    public static final String REMINDER_TIME_PREF_KEY = "REMINDER_TIME_IN_UTC_MILLISECONDS";

    public static void scheduleReminder(Context ctx, long rtc) {

        // rtc is epoch milliseconds, and the Calendar gives back the same value. It is used here
        // only to build the log text, and its MONTH is zero-based, so January logs as 0.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(rtc);

        String msg = cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.YEAR) + "- at " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
        Log.w("msg", "scheduleRepeatingRTCN " + msg);

        Log.w("msg", "calendar.getTimeInMillis()  " + cal.getTimeInMillis());

        AppUtils.putLongPreference(ctx, REMINDER_TIME_PREF_KEY, rtc);
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        // Each call uses the same request code and FLAG_UPDATE_CURRENT, so the PendingIntent
        // matches and AlarmManager replaces any earlier alarm instead of adding one.
        reminderIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        reminderAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // API 23 and up fires even in Doze. From KitKat on, plain set is inexact, so setExact
        // keeps the time. Before KitKat, set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reminderAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    reminderIntent);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            reminderAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    reminderIntent);

        } else {
            reminderAlarmManager.set(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    reminderIntent);
        }
    }

    public static void enableBootReceiver(Context ctx) {

        ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
        PackageManager pm = ctx.getPackageManager();

        // DONT_KILL_APP keeps the app's process alive when the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
