/*
 * Exercises the app's network calls against the shared StubServer. Each test triggers a repository
 * or manager call, then blocks in waitForResult until a callback has added "success" or an "error:
 * ..." string to results. It then checks both the app's resulting state and the request the stub
 * recorded. The @Before step waits for registration and stores empty catalogues, so the first sync
 * finds every category new.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's three transports against the replacement server: a JSON catalogue sync, a multipart
 * upload and a file download with its unzip, and the server's errors reaching the callers.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks and polled by waitForResult; entries are "success", "error:
     * <message>" or "progress <n>".
     */
    private final List<String> results = new ArrayList<>();

    /** The app's start has registered the device (an upload is a registered device's). */
    @Before
    public void emptyCatalogues() {
        // The upload test sends the device id, so registration has to be finished first.
        TestFbbApplication.awaitRegistration();
        emptyCatalogues(app);
    }

    /**
     * The catalogues the app would first read from its bundled assets (the catalogue areas' files),
     * stored here as empty lists, so every catalogue category is unknown until a sync.
     */
    static void emptyCatalogues(Context context) {
        // Static and package-visible so BackgroundJobsTest can prepare its application the same
        // way.
        for (String key : new String[]{"TEMPLATE_CATEGORIES_JSON_SHARED_PREFS", "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS",
                "BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS", "PATTERNS_DATA_JSON_SHARED_PREFS",
                "QUOTES_DATA_JSON_SHARED_PREFS"}) {
            // Stores "[]" under each key, so the repositories know no categories until a sync.
            AppUtils.putStringPreference(context, key, "[]");
        }
    }

    @Test
    public void catalogueSyncStoresTheServersTemplateCategories() throws Exception {
        final TemplateRepository repository = TemplateRepository.getInstance(app);
        repository.getTemplateCategories(true, templatesCallback());
        waitForResult();

        assertEquals("success", results.get(0));
        // Ids 101 and 102 and their names come from the stub's seed content.
        assertEquals("Greetings", repository.findTemplateById(101).getName());
        assertEquals("Festival Wishes", repository.findTemplateById(102).getName());
        JSONArray stored = new JSONArray(AppUtils.getStringPreference(app, "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS", null));
        // The synced list is saved as JSON, with one entry for each category the repository holds.
        assertEquals(repository.getTemplates().size(), stored.length());
        // The repository saves the catalogue version from the reply under this key, 3 here.
        assertEquals(3, AppUtils.getLongPreference(app, "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS", 0));
        JSONObject sent = TestFbbApplication.server.lastRequest("getAllTemplatesData");
        assertEquals(1, sent.getInt("currentVersion"));
        // Every request names the app in _appId.
        assertEquals("com.apps.tamilPhotoshop.tamiltexteditor", sent.getString("_appId"));
    }

    @Test
    public void multipartUploadPublishesAnExportedImage() throws Exception {
        // 40 by 30 is wider than tall, which is why the request below reports landscape; the width
        // is sent as the string "40".
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        EditorImageManager images = EditorImageManager.getInstance(app);
        // The cast relies on this call returning an ExportedEditorImage.
        ExportedEditorImage image = (ExportedEditorImage) images.exportEditorAsImage(false, picture);
        image.setCaption("vanakkam");

        images.submitExportedImage(image, true, new EditorImageManager.TrendingExportCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(String message) {
                results.add("error: " + message);
            }
        });
        waitForResult();

        assertEquals("success", results.get(0));
        JSONObject sent = TestFbbApplication.server.lastRequest("addExportedImageAsTrending");
        // The upload carries the registered device's id, which is why @Before waits for
        // registration.
        assertEquals(UserRegistrationManager.getInstance(app).getDeviceUniqueId(), sent.getString("deviceUniqueId"));
        // The image's name is sent as its unique id.
        assertEquals(image.getName(), sent.getString("exportedEditorImageUniqueId"));
        assertEquals("vanakkam", sent.getString("caption"));
        assertEquals("40", sent.getString("width"));
        assertEquals("landscape", sent.getString("orientation"));
    }

    @Test
    public void categoryDownloadSavesAndUnzipsItsArchive() {
        TemplateRepository repository = TemplateRepository.getInstance(app);
        // Syncs first so category 101 exists; results is then cleared so the next wait ends on the
        // download's own outcome and not on the sync's "success".
        repository.getTemplateCategories(true, templatesCallback());
        waitForResult();
        TemplateCategory greetings = repository.findTemplateById(101);
        results.clear();

        greetings.download(downloadCallback());
        waitForResult();

        // Besides the outcome, results holds progress entries, so the test checks membership, not
        // position.
        assertTrue(results.toString(), results.contains("success"));
        assertTrue(results.contains("progress 100"));
        assertTrue(greetings.isComplete());
        // The unzipped archive leaves configuration.json in the category directory, and at least
        // two templates are read from it.
        assertTrue(new File(greetings.getDirectory(), "configuration.json").isFile());
        assertTrue(greetings.getTemplates().size() >= 2);
    }

    @Test
    public void theServersErrorsReachTheCallers() {
        // Makes the stub fail this path; the callback gets the stub's failure text unchanged.
        TestFbbApplication.server.failPath("/tamilApiV1/getAllTemplatesData");
        TemplateRepository repository = TemplateRepository.getInstance(app);
        repository.getTemplateCategories(true, templatesCallback());
        waitForResult();
        assertEquals("error: Stub failure for /tamilApiV1/getAllTemplatesData", results.get(0));
        // With the sync failed and the catalogues emptied in @Before, the repository holds no
        // templates.
        assertEquals(0, repository.getTemplates().size());

        // a category whose archive the file host does not have
        TestFbbApplication.server.clearFailures();
        results.clear();
        repository.getTemplateCategories(true, templatesCallback());
        waitForResult();
        // Cleared again so the wait below sees only the download's outcome.
        results.clear();
        TemplateCategory broken = repository.findTemplateById(199);
        broken.download(downloadCallback());
        waitForResult();
        // The last entry is checked because progress entries may come before it; the failure text
        // begins with the exception's class name.
        assertTrue(results.get(results.size() - 1), results.get(results.size() - 1).startsWith("error: java.io.FileNotFoundException"));
        assertTrue(!broken.isComplete());
    }

    private TemplateRepository.TemplatesCallback templatesCallback() {
        return new TemplateRepository.TemplatesCallback() {
            @Override
            public void onError(String message) {
                results.add("error: " + message);
            }

            @Override
            public void onSuccess(ArrayList<TemplateCategory> categories) {
                results.add("success");
            }
        };
    }

    private TemplateCategory.DownloadCallback downloadCallback() {
        return new TemplateCategory.DownloadCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onProgress(int progress) {
                results.add("progress " + progress);
            }

            @Override
            public void onFailure(String message) {
                results.add("error: " + message);
            }
        };
    }

    /** Waits until a callback reported success or an error. */
    private void waitForResult() {
        // Async.waitUntil polls this until it returns true.
        Async.waitUntil("the server's reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Progress entries alone do not end the wait; only an outcome does.
                for (String result : results) {
                    if (result.equals("success") || result.startsWith("error")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
