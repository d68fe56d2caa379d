/*
 * Covers the app's work that runs without a screen, using the stub server together with
 * Robolectric's alarm, notification and package shadows. A test triggers a manager, a scheduler or
 * a broadcast, then either polls with Async.waitUntil for the effect, idles the main looper to
 * deliver broadcasts, or calls settle for one second when it checks that something does not
 * happen. The stub's lastRequest and records show what reached the server, and failPath makes
 * chosen endpoints fail. The helpers share the results list, reduce alarms to receiver names and
 * fill cache directories with files of chosen ages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.BootReceiver;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity;
import com.apps.tamilPhotoshop.text.base.FbbApplication;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

/** The jobs that run without a screen: registration, update notices, alarms, receivers, crash reports, cache trims. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The static server TestFbbApplication started or reset for this application.
     */
    private final StubServer server = TestFbbApplication.server;
    /**
     * Callbacks append to it; tests poll until it is non-empty.
     */
    private final List<String> results = new ArrayList<>();

    /** The app's start has registered the device (each test is a new start of the app, see TestFbbApplication). */
    @Before
    public void emptyCatalogues() {
        TestFbbApplication.awaitRegistration();
        // Same preparation as ApiClientTest: stored catalogues emptied, so every category stays
        // unknown until a sync.
        ApiClientTest.emptyCatalogues(app);
    }

    // ------------------------------------------------------------------ device registration

    @Test
    public void appStartRegistersTheDeviceAndLaterRequestsCarryItsIds() throws Exception {
        final UserRegistrationManager device = UserRegistrationManager.getInstance(app);
        // device() finds the registration among the stub's device records and fails the test if
        // there is none.
        JSONObject registered = device(device.getDeviceUniqueId());
        // The row id the server assigned is the one the app keeps as its user row id.
        assertEquals(device.getUserRowId(), registered.getLong("rowId"));
        assertEquals(android.os.Build.MODEL, registered.getString("modelNo"));
        // The same 4.6.2 is the current version the version-sync test expects.
        assertEquals("4.6.2", registered.getString("appVersionDuringInstall"));

        // A later request, used to check that it carries the device id twice and the row id as
        // deviceRegistrationCode.
        ErpUpdateManager.getInstance(app).getLatestErpUpdateFromServer(erpCallback());
        // Any entry ends the wait, whether success or error.
        Async.waitUntil("update check", () -> !results.isEmpty());
        JSONObject sent = server.lastRequest("getLatestErpUpdate");
        assertEquals(device.getDeviceUniqueId(), sent.getString("deviceUniqueId"));
        assertEquals(device.getDeviceUniqueId(), sent.getString("_deviceUniqueId"));
        assertEquals(device.getUserRowId(), sent.getLong("deviceRegistrationCode"));
    }

    @Test
    public void afterAnUpdateTheNextStartTellsTheServerTheNewVersion() throws Exception {
        // Makes the last synced version older, so the next start sees that the version changed.
        AppUtils.putStringPreference(app, "SYNCED_CURRENT_APP_VERSION", "4.5.0");

        // A second start within one test: first the statics are reset, then the app's start-up
        // runs directly.
        TestFbbApplication.newProcess();
        FbbApplication.initialize(app);
        // The wait ends when the start-up has stored 4.6.2 as the synced version.
        Async.waitUntil("version sync", () -> "4.6.2".equals(AppUtils.getStringPreference(app, "SYNCED_CURRENT_APP_VERSION", null)));
        String uniqueId = UserRegistrationManager.getInstance(app).getDeviceUniqueId();
        assertEquals(uniqueId, server.lastRequest("updateCurrentAppVersionInErp").getString("deviceUniqueId"));
        // The stub's device row now holds the new version.
        assertEquals("4.6.2", device(uniqueId).getString("currentAppVersion"));
    }

    // ------------------------------------------------------------------ update notices

    @Test
    public void afterTheFirstTrendingPageTheLatestUpdateIsNotifiedOnceItsCatalogueIsSynced() {
        // The notice is expected from loading the first page alone; the wait below is on
        // notification 5, not on this listener.
        TrendingWorksManager.getInstance(app).loadFirstPage(new ArrayList<HashTag>(), TrendingWorksManager.DateRange.WEEK,
                TrendingWorksManager.SortOrder.LATEST_FIRST, false, new TrendingWorksManager.TrendingListener() {
                    @Override
                    public void onSuccess(ArrayList<TrendingWork> works, int totalResults, int totalPages) {
                        results.add("first page");
                    }

                    @Override
                    public void onError(String error) {
                        results.add("error: " + error);
                    }
                });
        // Notification id 5 is the update's id, which the tap intent below also carries.
        Async.waitUntil("update notification", () -> notifications().getNotification(5) != null);

        Notification notice = notifications().getNotification(5);
        assertEquals("New festival templates", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notice's channel has to be registered with the notification manager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getLongExtra("INCOMING_ERP_UPDATE_ID", 0));
        // the notice's template category was unknown: the catalogues were synced before it showed
        assertEquals("Festival Wishes", TemplateRepository.getInstance(app).findTemplateById(102).getName());
        // Once the notice is shown, the stored updates version moves on to its id, 5.
        assertEquals(5, ErpUpdateManager.getInstance(app).getErpUpdatesVersion());
    }

    @Test
    public void aNoticeOfAnUnknownCategoryIsNotShownWhenTheCatalogueSyncFails() {
        // A failing background-frames catalogue makes the catalogue sync fail, so the notice's
        // unknown category cannot be resolved.
        server.failPath("/tamilApiV1/getAllBackgroundFramesData");
        ErpUpdateManager.getInstance(app).getLatestErpUpdateFromServer(new ErpUpdateManager.ErpUpdateCallback() {
            @Override
            public void onSuccess(ErpUpdate erpUpdate, JSONObject json) {
                // Passes the update straight to the handler, then records that it returned.
                NotificationScheduler.handleErpUpdate(app, erpUpdate, json);
                results.add("handled");
            }

            @Override
            public void onError(String errorMessage) {
                results.add("error: " + errorMessage);
            }
        });
        Async.waitUntil("update check", () -> !results.isEmpty());
        // The wait ends when the handler returns, but work it started may still be running; settle
        // gives it one second before the test checks that nothing was shown.
        settle();

        assertEquals("handled", results.get(0));
        assertTrue(notifications().getAllNotifications().isEmpty());
        // kept one below the notice, so the next check shows it once the sync works
        assertEquals(4, ErpUpdateManager.getInstance(app).getErpUpdatesVersion());
    }

    @Test
    public void appStartSetsTheMorningAndEveningAlarms() {
        // These alarms were set by the app's start before the test body ran.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        List<String> seen = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // Calendar uses the default time zone, so the hours checked are local time.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // The minute lies between 1 and 30, early in each alarm's hour.
            assertTrue(at.get(Calendar.MINUTE) >= 1 && at.get(Calendar.MINUTE) <= 30);
            // Entries look like "MorningAlarmReceiver 6": the receiver's simple name and the local
            // hour, 6 for morning and 19 for evening.
            seen.add(receiverOf(alarm) + " " + at.get(Calendar.HOUR_OF_DAY));
        }
        assertTrue(seen.toString(), seen.contains("MorningAlarmReceiver 6") && seen.contains("EveningAlarmReceiver 19"));
    }

    @Test
    public void morningAndEveningAlarmsNotifyTheUpdatesOfTheirTimeOfDay() {
        NotificationScheduler.scheduleDailyAlarms(app);
        // Fires every scheduled alarm at once, whatever its time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Morning and evening notices use ids 6 and 7.
        Async.waitUntil("both notifications", () -> notifications().getNotification(6) != null
                && notifications().getNotification(7) != null);

        Notification morning = notifications().getNotification(6);
        assertEquals("காலை வணக்கம்", morning.extras.getString(Notification.EXTRA_TITLE));
        // The morning tap carries its timing as the string extra MORNING.
        assertEquals("MORNING", shadowOf(morning.contentIntent).getSavedIntent().getStringExtra("INCOMING_ERP_UPDATE_TIMING_METHOD"));
        Notification evening = notifications().getNotification(7);
        assertEquals("இரவு வணக்கம்", evening.extras.getString(Notification.EXTRA_TITLE));
    }

    // ------------------------------------------------------------------ boot and reminder receivers

    @Test
    public void afterABootTheDailyAlarmsAndAPendingReminderAreSetAgain() {
        // One hour ahead, so the reminder is still pending at the simulated boot.
        long remindAt = System.currentTimeMillis() + 3600000L;
        ReminderScheduler.scheduleReminder(app, remindAt);
        ReminderScheduler.enableBootReceiver(app);
        // a reboot drops every alarm
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Cancelling through each alarm's PendingIntent clears the shadow, as a reboot would.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            receivers.add(receiverOf(alarm));
            if (receiverOf(alarm).equals("ReminderReceiver")) {
                // The reminder is set again for the same moment as before.
                assertEquals(remindAt, alarm.getTriggerAtMs());
            }
        }
        // Exactly three: the two daily alarms and the reminder, each set once.
        assertEquals(3, receivers.size());
        assertTrue(receivers.toString(), receivers.contains("MorningAlarmReceiver") && receivers.contains("EveningAlarmReceiver")
                && receivers.contains("ReminderReceiver"));
    }

    @Test
    public void theReminderShowsItsNotification() {
        ReminderScheduler.scheduleReminder(app, System.currentTimeMillis() + 60000L);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // The reminder's notification id is ReminderScheduler.requestCode.
        Notification reminder = notifications().getNotification(ReminderScheduler.requestCode);
        assertNotNull(reminder);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(reminder.getChannelId()));
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the reminder fires, its stored time is back to 0.
        assertEquals(0, AppUtils.getLongPreference(app, ReminderScheduler.REMINDER_TIME_PREF_KEY, 0));
    }

    // ------------------------------------------------------------------ crash reports

    @Test
    public void loggedErrorsReachTheCrashEndpointAndTheSavedReportIsCleared() throws Exception {
        // Counted first so this test's report is found by its index, whatever earlier reports the
        // stub already holds.
        final int before = server.records("crashReports").size();
        ExceptionManager.logNonNetworkException(app, new IllegalStateException("boom"), "loading works");
        // Done only when the report has arrived and the saved copy has been cleared.
        Async.waitUntil("crash report", () -> server.records("crashReports").size() > before
                && AppUtils.getStringPreference(app, "LAST_EXCEPTION_SHARED_PREFS", null) == null);

        // The first record past the earlier count is this test's report.
        JSONObject report = server.records("crashReports").get(before);
        assertEquals("java.lang.IllegalStateException", report.getString("className"));
        assertEquals("boom", report.getString("message"));
        assertEquals("loading works", report.getString("remarks"));
        // The exception was created in this test, so its frames appear in the stack trace that was
        // sent.
        assertTrue(report.getString("stackTrace").contains("BackgroundJobsTest"));
    }

    @Test
    public void networkErrorsAreNotReportedAndAReportTheServerRefusesStaysSaved() throws Exception {
        int before = server.records("crashReports").size();
        // A SocketTimeoutException counts as a network error and is not sent.
        ExceptionManager.logNonNetworkException(app, new SocketTimeoutException("slow"), "sync");
        // From here on the crash endpoint fails, so the OutOfMemoryError report is refused and its
        // saved copy stays.
        server.failPath("/tamilApiV1/reportAppCrash");
        ExceptionManager.logError(app, new OutOfMemoryError("full"), "export");
        // Nothing arrives to poll for, so the test waits a fixed second instead.
        settle();

        assertEquals(before, server.records("crashReports").size());
        // The saved report is the refused OutOfMemoryError, stored as JSON.
        JSONObject saved = new JSONObject(AppUtils.getStringPreference(app, "LAST_EXCEPTION_SHARED_PREFS", null));
        assertEquals("full", saved.getString("message"));
    }

    // ------------------------------------------------------------------ disk caches

    @Test
    public void onBootTheOldFilesOfFullCachesAreTrimmed() throws Exception {
        // 12 files, 4 of them a day old; after the boot, 8 remain, so exactly the old files go (11
        // and 3 leave 8, 11 and 2 leave 9).
        fill(FileUtils.getTrendingWorksDir(), 12, 4);
        fill(FileUtils.getUpdatesDir(), 11, 3);
        fill(FileUtils.getTaggedImagesDir(), 11, 2);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(8, cached(FileUtils.getTrendingWorksDir()));
        assertEquals(8, cached(FileUtils.getUpdatesDir()));
        assertEquals(9, cached(FileUtils.getTaggedImagesDir()));
    }

    @Test
    public void cachesAreKeptWhileAScreenIsOpenWhenSmallAndWithinTwelveHoursOfATrim() throws Exception {
        fill(FileUtils.getTrendingWorksDir(), 12, 4);
        // Ten files, all a day old.
        fill(FileUtils.getTaggedImagesDir(), 10, 10);
        // A created MainActivity counts as an open screen, so the first boot trims nothing and 12
        // remain.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, cached(FileUtils.getTrendingWorksDir()));
        // Once the screen is gone, the next boot may trim.
        home.destroy();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, cached(FileUtils.getTrendingWorksDir()));
        // Trending drops its 4 old files to 8, but the tagged cache keeps all 10 old files: 10
        // files count as small, while the 11 in the earlier test were trimmed.
        assertEquals(10, cached(FileUtils.getTaggedImagesDir()));

        // Refilled right after a trim, so the third boot keeps all 12.
        fill(FileUtils.getTrendingWorksDir(), 12, 4);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, cached(FileUtils.getTrendingWorksDir()));
    }

    // ------------------------------------------------------------------ helpers

    private ErpUpdateManager.ErpUpdateCallback erpCallback() {
        return new ErpUpdateManager.ErpUpdateCallback() {
            @Override
            public void onSuccess(ErpUpdate erpUpdate, JSONObject json) {
                results.add("update " + erpUpdate.getId());
            }

            @Override
            public void onError(String errorMessage) {
                results.add("error: " + errorMessage);
            }
        };
    }

    /**
     * Linear search of the stub's device rows by uniqueId; the test fails when none matches.
     */
    private JSONObject device(String uniqueId) {
        for (JSONObject device : server.records("devices")) {
            if (uniqueId.equals(device.optString("uniqueId"))) {
                return device;
            }
        }
        throw new AssertionError("the server has no device " + uniqueId);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Reduces the alarm's target to its simple class name, e.g. a.b.MorningAlarmReceiver becomes
     * MorningAlarmReceiver; every alarm's PendingIntent must name a component.
     */
    private static String receiverOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
        return component.getClassName().substring(component.getClassName().lastIndexOf('.') + 1);
    }

    /** Gives the app's background work a second to run (to see that something does not happen). */
    private static void settle() {
        // One second in 20 ms steps; each step moves the paused main looper 20 ms forward and lets
        // background threads run.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
    }

    private static int cached(File dir) {
        int count = 0;
        // The directory must exist, or list() returns null.
        for (String name : dir.list()) {
            // Only names starting with cached_, the files fill creates, are counted.
            count += name.startsWith("cached_") ? 1 : 0;
        }
        return count;
    }

    /** count files in dir, the first old ones last changed a day ago. */
    private static void fill(File dir, int count, int old) throws Exception {
        // Empties the directory first, so the counts come from this call only.
        dir.mkdirs();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "cached_" + i + ".png");
            // True only for a new file, which the clearing above guarantees.
            assertTrue(file.createNewFile());
            // Files 0 to old-1 are dated 24 hours back: fill(dir, 12, 4) makes cached_0 to
            // cached_3 old and cached_4 to cached_11 new.
            if (i < old) {
                assertTrue(file.setLastModified(System.currentTimeMillis() - 24 * 3600000L));
            }
        }
    }
}
