package com.apps.tamilPhotoshop.text.base;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import stubserver.StubServer;

/**
 * Robolectric uses this class (Test + the manifest's application name) as the application of every
 * test and of the start command. Each test is a new start of the app: Robolectric keeps the
 * classes' static state from one test to the next, so this puts back what a new process starts with
 * (no singleton bound to an earlier test's application, caches and flags as declared). It starts the
 * replacement server in stubs/ once, puts its seed content back for each later test, and points the
 * app's server setting at it before the app starts, so no run reaches another host.
 */
public class TestFbbApplication extends FbbApplication {

    public static StubServer server;

    private static final String[] SINGLETONS = {"UserRegistrationManager", "EditorImageManager", "WatermarkManager",
            "PatternManager", "TemplateRepository", "TaggedImageRepository", "HashtagManager", "EditorCore",
            "ClipArtRepository", "BackgroundFrameRepository", "QuoteManager", "TrendingWorksManager",
            "TrendingFavoriteManager", "ErpUpdateManager", "FacebookPagePostsManager", "TamilConverter",
            "TransliterationManager"};

    @Override
    public void onCreate() {
        if (server == null) {
            server = StubServer.start();
        } else {
            server.reset();
        }
        System.setProperty("app.server.url", server.baseUrl());
        newProcess();
        super.onCreate();
    }

    private static void newProcess() {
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
            set("unnamed.ShareApps", "shareTargets", null);
            set("unnamed.ColorPickerView", "recentColors", new ArrayList<Integer>());
            set("unnamed.EditorLayer", "defaultBorderColor", Color.BLACK);
            set("unnamed.AppCatalog", "cache", new HashMap<String, String>());
            for (String field : new String[]{"presetsGrid", "presetsAdapter", "presets", "defaultLatinFont", "defaultTamilFont"}) {
                set("unnamed.TextLayer", field, null);
            }
            for (String field : new String[]{"defaultTextColor", "defaultOutlineColor", "defaultShadowColor"}) {
                set("unnamed.TextLayer", field, Color.BLACK);
            }
            for (String field : new String[]{"defaultOutlineWidth", "defaultShadowRadius", "defaultShadowX", "defaultShadowY"}) {
                set("unnamed.TextLayer", field, 0);
            }
            set("com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity", "activeCard", 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(String owner, String name, Object value) throws ReflectiveOperationException {
        Field field = Class.forName(owner).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
