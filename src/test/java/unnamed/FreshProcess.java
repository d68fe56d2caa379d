package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the classes' statics from one test to the next while every test gets a new
 * application: this puts back what a new process of the app starts with (no singletons bound to
 * an earlier test's application, start-up not yet run, no screen open).
 */
final class FreshProcess {
    private FreshProcess() {}

    static void start() throws Exception {
        settleStartUpRegistration();
        set(UserRegistrationManager.class, "instance", null);
        set(FbbApplication.class, "started", false);
        set(ActivityCallbacks.class, "liveScreens", 0);
        ErpUpdateManager.instance = null;
        TemplateRepository.instance = null;
        ClipArtRepository.instance = null;
        BackgroundFrameRepository.instance = null;
        PatternManager.instance = null;
        QuoteManager.instance = null;
        TaggedImageRepository.instance = null;
        TrendingWorksManager.instance = null;
        HashtagManager.instance = null;
        WatermarkManager.instance = null;
        EditorImageManager.instance = null;
        TrendingFavoriteManager.instance = null;
    }

    /**
     * The catalogues the app would first read from its bundled assets (the catalogue areas' files),
     * stored here as empty lists, so every catalogue category is unknown until a sync.
     */
    static void emptyCatalogues(Context context) {
        for (String key : new String[]{"TEMPLATE_CATEGORIES_JSON_SHARED_PREFS", "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS",
                "BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS", "PATTERNS_DATA_JSON_SHARED_PREFS",
                "QUOTES_DATA_JSON_SHARED_PREFS"}) {
            AppUtils.putStringPreference(context, key, "[]");
        }
    }

    /**
     * When this test's application registered the device as it started, lets that request end
     * first, so its reply cannot land in the middle of the test.
     */
    private static void settleStartUpRegistration() throws Exception {
        Field field = UserRegistrationManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        final UserRegistrationManager current = (UserRegistrationManager) field.get(null);
        if (current != null && current.context == RuntimeEnvironment.getApplication()) {
            long end = System.currentTimeMillis() + 5000;
            while (!current.isUserRegistered() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
