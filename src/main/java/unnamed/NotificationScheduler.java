/*
 * Schedules the two daily notification alarms and filters incoming server updates before they are
 * shown. The preferred hours are stored as int preferences, which scheduleDailyAlarms reads to set
 * repeating wake-up alarms for MorningAlarmReceiver and EveningAlarmReceiver. handleErpUpdate
 * checks an update's supported version range, its id against a stored watermark and its expiry. It
 * then applies the same category rules as the alarm receivers. syncDataFromErp refreshes four
 * repositories one after another and reports once through ErpSyncListener, and onReceive
 * reschedules the alarms on every broadcast it gets.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class NotificationScheduler extends BaseReceiver {

    /**
     * Writes the key that scheduleDailyAlarms reads, so the new hour applies only from the next
     * scheduleDailyAlarms call. Calendar is lenient by default, so an hour outside 0 to 23 rolls
     * into another day instead of failing.
     */
    public static void setMorningHour(Context context, int morningHour) {
        AppUtils.putIntPreference(context, "morningDailyNotificationHour", morningHour);
    }

    /**
     * This is the evening counterpart; when it has never been called, scheduleDailyAlarms uses 19.
     */
    public static void setEveningHour(Context context, int eveningHour) {
        AppUtils.putIntPreference(context, "eveningDailyNotificationHour", eveningHour);
    }

    /**
     * Carries the single outcome of syncDataFromErp: onSyncComplete after all four refreshes
     * succeed, or onError with a message prefixed by the step that failed.
     */
    public interface ErpSyncListener {
        void onSyncComplete();
        void onError(String message);
    }

    /**
     * Each call replaces both alarms and draws fresh random minutes, so calling it again moves the
     * daily times within the first half hour of the configured hours.
     */
    public static void scheduleDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar now = Calendar.getInstance();
        Intent morningAlarm = new Intent(context, MorningAlarmReceiver.class);
        PendingIntent pendingMorningAlarm = PendingIntent.getBroadcast(context, MorningAlarmReceiver.getMorningRequestCode(), morningAlarm, 0);
        // Cancelling with the same request code and Intent first removes any alarm set earlier, so
        // only one morning alarm is pending at a time.
        alarmManager.cancel(pendingMorningAlarm);
        Calendar morningAlarmStartTime = Calendar.getInstance();
        morningAlarmStartTime.set(Calendar.HOUR_OF_DAY, AppUtils.getIntPreference(context,"morningDailyNotificationHour", 6));
        // Math.random() lies in [0, 1), so the int cast gives a minute from 1 to 30, spreading the
        // alarm over the half hour.
        morningAlarmStartTime.set(Calendar.MINUTE, (int) ((Math.random() * 30) + 1));
        morningAlarmStartTime.set(Calendar.SECOND, 0);
        // If today's slot has already passed, the first alarm moves to tomorrow. For example, at
        // 07:15 with hour 6 and minute 12, 06:12 today is past, so the alarm first fires at 06:12
        // the next day.
        if (now.after(morningAlarmStartTime)) {
            morningAlarmStartTime.add(Calendar.DATE, 1);
        }
        AppUtils.logError("morningAlarmStartTime set to : "+morningAlarmStartTime);
        // RTC_WAKEUP wakes the device at that wall-clock time, and the alarm then repeats every
        // INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, morningAlarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingMorningAlarm);
        Intent eveningAlarm = new Intent(context, EveningAlarmReceiver.class);
        PendingIntent pendingEveningAlarm = PendingIntent.getBroadcast(context, EveningAlarmReceiver.getEveningRequestCode(), eveningAlarm, 0);
        alarmManager.cancel(pendingEveningAlarm);
        Calendar eveningAlarmStartTime = Calendar.getInstance();
        eveningAlarmStartTime.set(Calendar.HOUR_OF_DAY, AppUtils.getIntPreference(context,"eveningDailyNotificationHour", 19));
        eveningAlarmStartTime.set(Calendar.MINUTE, (int) ((Math.random() * 30) + 1));
        // Apart from second 40 instead of 0 and the default hour 19, the evening steps mirror the
        // morning ones.
        eveningAlarmStartTime.set(Calendar.SECOND, 40);
        if (now.after(eveningAlarmStartTime)) {
            eveningAlarmStartTime.add(Calendar.DATE, 1);
        }
        AppUtils.logError("eveningAlarmStartTime set to : "+eveningAlarmStartTime);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, eveningAlarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingEveningAlarm);
    }

    /**
     * Returns true once the update passes the version-range, watermark and expiry checks and its
     * type branch does not return early. It does so even when nothing is posted because the save
     * failed or a sync is still running. It returns false for an unsupported version, an
     * already-seen id, an expired update or a category that is already complete.
     */
    public static boolean handleErpUpdate(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJson) {
        final ErpUpdateManager erpUpdateManager = ErpUpdateManager.getInstance(context);
        // 4602 is this build's version code
        if (4602 >= erpUpdate.getMinVersionCode() && 4602 <= erpUpdate.getMaxVersionCode()) {
            AppUtils.logError("versionCode is in between min and max : 4602");
            // The stored version acts as a watermark: an update whose id is not above it counts as
            // handled and is ignored.
            if (erpUpdateManager.getErpUpdatesVersion() >= erpUpdate.getId()) {
                AppUtils.logError("Ignoring Erp Update due to version " +
                        "getCurrentErpUpdateVersion : " + erpUpdateManager.getErpUpdatesVersion() + " | " +
                        "latestVersion : " + erpUpdate.getId());
            } else {
                long currentDeviceTime = System.currentTimeMillis();
                long maxDeviceTime = erpUpdate.getMaxDate();

                AppUtils.logError(" time diff : currentDeviceTime - " + currentDeviceTime + " , " +
                        "maxDeviceTime - " + maxDeviceTime);

                // The comparison is strict, so an update whose max date equals the current
                // millisecond still passes. getMaxDate is compared directly with epoch
                // milliseconds.
                if (currentDeviceTime > maxDeviceTime) {
                    AppUtils.logError("Ignoring erp update since it's old");
                    return false;
                }

                if (erpUpdate.getType() == ErpUpdate.ErpUpdateType.NEW_TEMPLATE_AVAILABLE) {
                    TemplateCategory erpTemplateCategory = TemplateRepository
                            .getInstance(context)
                            .findTemplateById(erpUpdate.getTemplateCategory());

                    if (erpTemplateCategory == null) {
                        AppUtils.logError("Template Category is null : " + erpUpdate.getId() + "," +
                                "" + erpUpdate.getTemplateCategory());
                        // The sync runs asynchronously; the update is saved and shown only when
                        // all four refreshes succeed.
                        syncDataFromErp(context, false, new ErpSyncListener() {
                            @Override
                            public void onSyncComplete() {
                                AppUtils.logError("posting notification after onSyncDataFromErpComplete : ");
                                if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                                    erpUpdate.showNotificationAsync(context);
                                }

                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        });
                        // Runs right away, before the sync finishes. Setting the stored version
                        // one below this id keeps the update past the watermark on a later call:
                        // id 57 stores 56, and 56 >= 57 is false.
                        erpUpdateManager.setErpUpdatesVersion(erpUpdate.getId() - 1);
                    } else if (erpTemplateCategory.isComplete()) {
                        AppUtils.logError("Template Category is already downloaded : " +
                                "" + erpTemplateCategory);
                        // A fully downloaded template category makes the update pointless, so the
                        // caller gets false.
                        return false;
                    } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                        erpUpdate.showNotificationAsync(context);
                    }
                }

                else if (erpUpdate.getType() == ErpUpdate.ErpUpdateType.NEW_CLIP_ART_AVAILABLE) {
                    ClipArtCategory clipArtCategory = ClipArtRepository.getInstance(context).findById(erpUpdate.getClipArtCategory());

                    if (clipArtCategory == null) {
                        AppUtils.logError("clipArtCategory is null : " + erpUpdate.getId() + "," +
                                "" + erpUpdate.getClipArtCategory());
                        syncDataFromErp(context, false, new ErpSyncListener() {
                            @Override
                            public void onSyncComplete() {
                                AppUtils.logError("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                                if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                                    erpUpdate.showNotificationAsync(context);
                                }

                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        });
                        // This lowers the watermark just below the clip art update's id, for the
                        // same reason as the template branch.
                        erpUpdateManager.setErpUpdatesVersion(erpUpdate.getId() - 1);
                    } else if (clipArtCategory.isComplete()) {
                        AppUtils.logError("clipArtCategory  is already downloaded : " +
                                "" + clipArtCategory);
                        return false;
                    } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                        erpUpdate.showNotificationAsync(context);
                    }

                } else if (erpUpdate.getType() == ErpUpdate.ErpUpdateType.NEW_QUOTE_AVAILABLE) {
                    QuoteCategory quoteCategory = QuoteManager.getInstance(context).getQuoteCategoryById(erpUpdate.getQuoteCategory());
                    // Quote categories have no completeness check, so only a missing category
                    // delays posting.
                    if (quoteCategory == null) {
                        AppUtils.logError("Quote Category is null : " + erpUpdate.getId() + "," +
                                "" + erpUpdate.getQuoteCategory());
                        syncDataFromErp(context, false, new ErpSyncListener() {
                            @Override
                            public void onSyncComplete() {
                                AppUtils.logError("posting notification after onSyncDataFromErpComplete : ");
                                if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                                    erpUpdate.showNotificationAsync(context);
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        });
                        erpUpdateManager.setErpUpdatesVersion(erpUpdate.getId() - 1);
                    } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                        erpUpdate.showNotificationAsync(context);
                    }

                } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, erpUpdateJson)) {
                    // Other update types go straight to save and notify.
                    erpUpdate.showNotificationAsync(context);
                }
                AppUtils.logError("onGetLatestErpUpdateSuccessful showing notification : " +
                        erpUpdate + " ... ");
                // Reached for every type branch that did not return early, whether or not a
                // notification was actually posted.
                return true;

            }
        } else {
            AppUtils.logError("versionCode is not supported for this erp update notification between min and max : 4602");
        }
        return false;
    }

    /**
     * Runs four refreshes in a fixed order: background frames, clip arts, templates, then
     * patterns. Each step starts only inside the previous step's success callback. The first
     * failure ends the chain with one onError, and later steps never run. forceRefresh goes to
     * every step, and the listener may be null.
     */
    public static void syncDataFromErp(final Context context, final boolean forceRefresh, final ErpSyncListener listener) {
        BackgroundFrameRepository.getInstance(context).refreshCategories(forceRefresh, new BackgroundFrameRepository.BackgroundFrameCallback() {

            @Override
            public void onLoaded(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                AppUtils.logError("syncDataFromErp onGetAllBackgroundFramesDataSuccessful");
                ClipArtRepository.getInstance(context).refreshCategories(forceRefresh, new ClipArtRepository.ClipArtCallback() {
                    @Override
                    public void onLoaded(ArrayList<ClipArtCategory> clipArtCategories) {
                        AppUtils.logError("syncDataFromErp onGetAllClipArtsDataSuccessful");
                        TemplateRepository.getInstance(context).getTemplateCategories(forceRefresh, new TemplateRepository.TemplatesCallback() {
                            @Override
                            public void onSuccess(ArrayList<TemplateCategory> templateCategories) {
                                AppUtils.logError("syncDataFromErp onGetAllTemplatesDataSuccessful");
                                PatternManager.getInstance(context).getLatestPatternCategoriesIfRequired(forceRefresh, new PatternManager.PatternCallback() {
                                    @Override
                                    public void onSuccess(ArrayList<PatternCategory> categories) {
                                        // Patterns are the last step, so reaching here means all
                                        // four refreshes succeeded.
                                        AppUtils.logError("syncDataFromErp onGetAllPatternCategoriesSuccessful");
                                        AppUtils.logError("syncDataFromErp onSyncDataFromErpComplete Successful");
                                        if (listener != null) {
                                            listener.onSyncComplete();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        if (listener != null) {
                                            listener.onError("onGetAllPatternCategoriesError : " + error);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                if (listener != null) {
                                    listener.onError("onGetAllTemplatesDataError : " + error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        if (listener != null) {
                            listener.onError("onGetAllClipArtsDataError : " + error);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (listener != null) {
                    // A failure in the first step means none of the other three repositories are
                    // refreshed.
                    listener.onError("onGetAllBackgroundFramesDataError : " + error);
                }
            }
        });
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
       // Both branches reschedule the alarms; network availability only decides whether the disk
       // caches are trimmed.
       if (NetworkUtils.isInternetAvailable(context)) {
            log("onReceive with internet connection : " + intent.getAction());

            // Trimming is skipped while the main activity runs, so caches in use there are left
            // alone.
            if (!ActivityCallbacks.isMainActivityRunning()) {
                log("Main activity not running, removing old trending images and erp update images , tagged images manager");
                TrendingWorksManager.getInstance(context).trimDiskCache();
                ErpUpdateManager.getInstance(context).trimThumbnailsDiskCache();
                TaggedImageRepository.getInstance(context).trimDiskCache();
            }
            scheduleDailyAlarms(context);
        } else {
            scheduleDailyAlarms(context);
        }
    }
}
