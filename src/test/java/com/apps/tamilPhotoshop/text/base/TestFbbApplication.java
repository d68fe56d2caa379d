/*
 * Makes every Robolectric test start as if in a new process that talks only to the stub server.
 * onCreate runs its steps in a fixed order: it first lets background tasks and main-thread results
 * from the earlier test finish, then starts or resets the shared StubServer and points
 * app.server.url at it, then clears the statics with newProcess, and only then runs the real
 * start-up. Tests share the static server to read recorded requests and to make endpoints fail.
 * Every reset goes through the two reflective set helpers, so a renamed class or field makes the
 * application start throw IllegalStateException.
 */
package com.apps.tamilPhotoshop.text.base;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;
import unnamed.UserRegistrationManager;

/**
 * Robolectric uses this class (Test + the manifest's application name) as the application of every
 * test and of the start command. Each test is a new start of the app: Robolectric keeps the
 * classes' static state from one test to the next, so this puts back what a new process starts with
 * (no singleton bound to an earlier test's application, caches and flags as declared). It starts the
 * replacement server in stubs/ once, puts its seed content back for each later test, and points the
 * app's server setting at it before the app starts, so no run reaches another host.
 */
public class TestFbbApplication extends FbbApplication {

    /**
     * Static so one server serves every test; null only until the first onCreate starts it.
     */
    public static StubServer server;

    /**
     * Simple names of classes in the unnamed package; newProcess nulls a static field named
     * instance in each, and throws if one of them lacks it.
     */
    private static final String[] SINGLETONS = {"UserRegistrationManager", "EditorImageManager", "WatermarkManager",
            "PatternManager", "TemplateRepository", "TaggedImageRepository", "HashtagManager", "EditorCore",
            "ClipArtRepository", "BackgroundFrameRepository", "QuoteManager", "TrendingWorksManager",
            "TrendingFavoriteManager", "ErpUpdateManager", "FacebookPagePostsManager", "TamilConverter",
            "TransliterationManager"};

    @Override
    public void onCreate() {
        // Must run before newProcess, or a late task could undo the reset by binding state to the
        // earlier application.
        awaitEarlierTasks();
        if (server == null) {
            server = StubServer.start();
        } else {
            // Later starts reuse the running server and only restore its seed content, so data one
            // test added is gone for the next.
            server.reset();
        }
        // Set before super.onCreate so the app's start-up, which sends the device registration,
        // already reads the stub's address.
        System.setProperty("app.server.url", server.baseUrl());
        newProcess();
        super.onCreate();
    }

    /**
     * Puts back the statics a new process of the app starts with. Called before each test's
     * application starts; a test that starts the app a second time (after an update, say) calls it
     * and then the start-up, FbbApplication.initialize.
     */
    public static void newProcess() {
        // The first missing class or field ends the reset at that point, and the statics after it
        // keep the earlier test's values.
        try {
            for (String name : SINGLETONS) {
                set("unnamed." + name, "instance", null);
            }
            set(FbbApplication.class.getName(), "started", false);
            set("unnamed.ActivityCallbacks", "liveScreens", 0);
            set("unnamed.WatermarkManager", "defaultWatermarkFetched", false);
            set("unnamed.ClipArtRepository", "loadedFromServer", false);
            set("unnamed.BackgroundFrameRepository", "loadedFromServer", false);
            set("unnamed.TemplateRepository", "fetchedFromServer", false);
            set("unnamed.FacebookPagePostsManager", "facebookPageInfosLoaded", false);
            set("unnamed.TransliterationManager", "cachedUrl", null);
            set("unnamed.CustomFontsManager", "instances", null);
            set("unnamed.CustomFontsManager", "cachedCustomFonts", null);
            set("unnamed.StorageVolume", "cachedVolumes", null);
            set("unnamed.StorageVolume", "volumeCount", -1);
            // each volume remembers its directory and size: a new process looks them up (this
            // test's external storage) again
            for (Object volume : Class.forName("unnamed.StorageVolume").getEnumConstants()) {
                set(volume, "path", null);
                set(volume, "sizeLabel", null);
                set(volume, "totalBytes", -1L);
            }
            set("unnamed.ShareApps", "shareTargets", null);
            set("unnamed.ColorPickerView", "recentColors", new ArrayList<Integer>());
            set("unnamed.EditorLayer", "defaultBorderColor", Color.BLACK);
            set("unnamed.AppCatalog", "cache", new HashMap<String, String>());
            // These TextLayer statics go back to null.
            for (String field : new String[]{"presetsGrid", "presetsAdapter", "presets", "defaultLatinFont", "defaultTamilFont"}) {
                set("unnamed.TextLayer", field, null);
            }
            // The boxed Integer is unwrapped by Field.set when a field is a primitive int.
            for (String field : new String[]{"defaultTextColor", "defaultOutlineColor", "defaultShadowColor"}) {
                set("unnamed.TextLayer", field, Color.BLACK);
            }
            for (String field : new String[]{"defaultOutlineWidth", "defaultShadowRadius", "defaultShadowX", "defaultShadowY"}) {
                set("unnamed.TextLayer", field, 0);
            }
            set("com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity", "activeCard", 0);
            set("com.apps.tamilPhotoshop.tamiltexteditor.activities.ViewTrendingWorksInViewPagerActivity", "lastViewedPosition", -1);
            set("com.apps.tamilPhotoshop.tamiltexteditor.activities.ViewFacebookPagePostsInViewPagerActivity", "lastViewedPosition", -1);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked exception because onCreate cannot throw it, so the application
            // start fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the device registration this test's application sent as it started (uploads carry
     * the device's id and secret, and its reply then cannot land in the middle of a test).
     */
    public static void awaitRegistration() {
        // Looks up the singleton again on every poll, so it sees the instance bound to the current
        // application after newProcess cleared the old one.
        Async.waitUntil("device registered", () -> UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication()).isUserRegistered());
    }

    /**
     * Lets the background tasks an earlier test left (on AsyncTask's pool, which also runs the
     * serial executor's) end, and their results on the main thread arrive, before the statics are
     * put back: one that ended later would bind a singleton to that test's application
     * (TaggedImageRepository, from the tagged image download) or set a flag (the default
     * watermark's download) for this test.
     */
    private static void awaitEarlierTasks() {
        // The cast is needed for getActiveCount; AsyncTask's THREAD_POOL_EXECUTOR is a
        // ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Capped at ten seconds, so a stuck task delays the start instead of hanging it, and the
        // reset then goes ahead anyway.
        long end = System.currentTimeMillis() + 10000;
        try {
            // getActiveCount counts only threads running a task, so tasks still waiting in the
            // queue are not waited for.
            while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and still idles the looper instead of failing the
            // start.
            Thread.currentThread().interrupt();
        }
        // Runs the main-thread work those tasks posted, such as their results, so it lands before
        // the reset and not inside the new test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes null as the receiver, so this works only for static fields; setAccessible lets it
     * reach private ones.
     */
    private static void set(String owner, String name, Object value) throws ReflectiveOperationException {
        Field field = Class.forName(owner).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Used for enum constants; getClass() returns the enum's own class only while a constant has
     * no class body, which getDeclaredField needs in order to find path and the other fields.
     */
    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
