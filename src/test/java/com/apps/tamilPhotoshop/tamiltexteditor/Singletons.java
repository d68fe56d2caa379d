package com.apps.tamilPhotoshop.tamiltexteditor;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps static fields: the app's singletons
 * would go on holding the previous test's context, database and preferences, and the start-up that
 * registers the device would run for the first test only. Tests of the editor and its screens
 * drop them first and start the application's start-up again, as a new process would.
 */
public final class Singletons {
    private Singletons() {}

    private static final String[] HOLDERS = {"UserRegistrationManager", "EditorImageManager", "WatermarkManager",
            "PatternManager", "TemplateRepository", "TaggedImageRepository", "HashtagManager", "EditorCore",
            "ClipArtRepository", "BackgroundFrameRepository", "QuoteManager", "TrendingWorksManager",
            "TrendingFavoriteManager", "ErpUpdateManager", "FacebookPagePostsManager", "TamilConverter"};

    public static void reset() {
        try {
            for (String name : HOLDERS) {
                Field f = Class.forName("unnamed." + name).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            Field fetched = Class.forName("unnamed.WatermarkManager").getDeclaredField("defaultWatermarkFetched");
            fetched.set(null, false);
            Field started = FbbApplication.class.getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, false);
            FbbApplication.initialize(RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the device registration the start-up sends (uploads carry the device's id and secret). */
    public static void awaitRegisteredDevice() {
        Async.waitUntil("device registered", () -> unnamed.UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication()).getDeviceSecret() != null);
    }
}
