/*
 * Process-wide application object. onCreate stores the instance for the static accessors, replaces
 * the VM policy and then runs initialize. initialize may be called again from screens: its storage
 * set-up repeats each time, while thumbnail sizes, daily alarms and device registration run once,
 * guarded by a class lock. The remaining static helpers report fixed names and flags, the device
 * tier from memory class and core count, and whether storage write permission is held. The static
 * accessors return null before onCreate has run.
 */
package com.apps.tamilPhotoshop.text.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;

import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.NotificationScheduler;
import unnamed.ThumbnailLoader;
import unnamed.UserRegistrationManager;

/**
 * The application object: global context, screen metrics, flavour flags and the device class.
 */
public class FbbApplication extends Application {

    /**
     * Ordered strongest to weakest; getDeviceQuality returns the first tier whose thresholds the
     * device meets.
     */
    public enum DeviceQuality {EXCELLENT, VERY_GOOD, GOOD, NORMAL}

    /**
     * Assigned in onCreate; getInstance, getContext and getAppContext all return this same object.
     */
    private static FbbApplication instance;

    /** Whether the once-per-process start-up (sizes, alarms, device registration) has run. */
    private static boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so the static accessors already work while initialize
        // runs.
        instance = this;
        // ShareApps and AppUtils hand other apps file:// URIs (Uri.fromFile); from target SDK 24 the
        // default VM policy would throw FileUriExposedException on every share
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        initialize(this);
    }

    public static FbbApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return instance.getResources().getDisplayMetrics();
    }

    public static String getAppName() {
        return "TamilTextEditor";
    }

    public static String getAppFolderName() {
        return "Tamil Text Editor";
    }

    /** Memory class and cores of the device decide how large thumbnails and exports are. */
    public static DeviceQuality getDeviceQuality() {
        ActivityManager activityManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: memory class 192 with 8 cores fails the first test (192 below 256) and passes
        // the second, giving VERY_GOOD; 512 with 2 cores fails both core checks and gives GOOD.
        int memoryClass = activityManager.getMemoryClass();
        int cores = Runtime.getRuntime().availableProcessors();
        if (memoryClass >= 256 && cores >= 8) {
            return DeviceQuality.EXCELLENT;
        }
        if (memoryClass >= 192 && cores >= 4) {
            return DeviceQuality.VERY_GOOD;
        }
        if (memoryClass >= 128) {
            return DeviceQuality.GOOD;
        }
        return DeviceQuality.NORMAL;
    }

    /**
     * This and the three flags below always return false, so any check on them never takes its
     * true branch.
     */
    public static boolean isLocalFontsEnabled() {
        return false;
    }

    public static boolean isMtm() {
        return false;
    }

    public static boolean isRrm() {
        return false;
    }

    public static boolean isProfileDataSyncDisabled() {
        return false;
    }

    /**
     * Sets up what the screens and the receivers rely on; safe to call more than once. The storage
     * layout is set up on every call (so a call after the storage permission was granted creates
     * the folders); thumbnail sizes, the daily alarms and the device registration run once per
     * process.
     */
    public static void initialize(Context context) {
        // Prefers the application context, so the once-only set-up never receives a short-lived
        // activity context passed in by a caller.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FileUtils.initialize(appContext);
        // The flag is tested and set under the class lock, so two concurrent callers cannot both
        // run the once-only steps; the steps themselves run outside the lock.
        synchronized (FbbApplication.class) {
            if (started) {
                return;
            }
            started = true;
        }
        ThumbnailLoader.initSizes(appContext);
        NotificationScheduler.scheduleDailyAlarms(appContext);
        registerDevice(appContext);
    }

    /**
     * Registers the device with the server the first time; once registered, tells the server when
     * the installed app version changed since it last heard.
     */
    private static void registerDevice(Context context) {
        UserRegistrationManager registration = UserRegistrationManager.getInstance(context);
        // The boolean from registerUserIfNeeded picks the branch below; both calls only log their
        // results, and a failure is not retried here.
        boolean registering = registration.registerUserIfNeeded(new UserRegistrationManager.UserRegisterCallback() {
            @Override
            public void onSuccess() {
                AppUtils.logValues("FbbApplication", "device registered");
            }

            @Override
            public void onError(String errorStr) {
                AppUtils.logValues("FbbApplication", "device registration failed : " + errorStr);
            }
        });
        if (!registering) {
            registration.checkAndSyncCurrentAppVersion(new UserRegistrationManager.AppVersionCallback() {
                @Override
                public void onSuccess() {
                    AppUtils.logValues("FbbApplication", "app version synced");
                }

                @Override
                public void onError(String errorStr) {
                    AppUtils.logValues("FbbApplication", "app version sync failed : " + errorStr);
                }
            });
        }
    }

    public static boolean arePermissionsGranted(Context context) {
        // Below API 23 permissions are granted at install; the short-circuit also keeps
        // checkSelfPermission, added in API 23, from being called on older versions.
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
