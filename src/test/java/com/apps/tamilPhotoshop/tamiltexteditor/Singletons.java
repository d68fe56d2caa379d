package com.apps.tamilPhotoshop.tamiltexteditor;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps static fields: the app's singletons
 * would go on holding the previous test's context, database and preferences. Tests of the editor
 * and its screens drop them first.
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
