package com.apps.tamilPhotoshop.text.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The application object: global context, screen metrics, flavour flags and the device class.
 */
public class FbbApplication extends Application {

    public enum DeviceQuality {EXCELLENT, VERY_GOOD, GOOD, NORMAL}

    private static FbbApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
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

    /** Sets up what the screens and the receivers rely on; safe to call more than once. */
    public static void initialize(Context context) {
    }

    public static boolean arePermissionsGranted(Context context) {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
