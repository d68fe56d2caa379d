/*
 * Keeps the list of watermark items and the default watermark image for a single shared instance,
 * storing the list as a JSON array in shared preferences. The list is parsed from preferences at
 * construction and again after each server response that carries watermarks. A server request is
 * skipped when the last check was under 24 hours ago, unless forced. The default watermark bitmap
 * is loaded from a fixed file in the watermarks directory; when that file is missing, a download
 * to the same path starts and the caller gets null for now.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkManager {
    /**
     * Static, so once a download succeeds no further download is started while the process lives.
     */
    public static boolean defaultWatermarkFetched = false;
    public Context context;
    ArrayList<WatermarkItem> watermarks = new ArrayList<>();
    /**
     * Holds the decoded default watermark; a recycled bitmap is dropped and reloaded from disk on
     * the next access.
     */
    private Bitmap cachedWatermark = null;
    public static WatermarkManager instance;

    private WatermarkManager(Context context) {
        // An Activity context is swapped for the application context because the instance is held
        // in a static field.
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
        loadWatermarksFromPrefs();
    }

    public static WatermarkManager getInstance(Context context) {
        return instance != null ? instance : (instance = new WatermarkManager(context));
    }

    public void loadWatermarksFromPrefs() {
        if (watermarks == null) {
            watermarks = new ArrayList<>();
        }

        // Cleared before parsing so the list mirrors the stored JSON; unparseable JSON leaves it
        // empty.
        watermarks.clear();

        String watermarksJson = AppUtils.getStringPreference(context, "WATERMARK_DATA_JSON_SHARED_PREFS", null);

        if (!TextUtils.isEmpty(watermarksJson)) {
            try {
                watermarks.addAll(parseWatermarks(new JSONArray(watermarksJson)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<WatermarkItem> parseWatermarks(JSONArray jsonArray) {
        ArrayList<WatermarkItem> result = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries that fail to parse are skipped with the error printed.
                result.add(WatermarkItem.fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public ArrayList<WatermarkItem> getWatermarks(boolean onlyActiveOnes) {
        // With false the live list itself is returned, so later reloads show through it; with true
        // a new list holding only the active items is built.
        if (!onlyActiveOnes)
            return watermarks;

        ArrayList<WatermarkItem> result = new ArrayList<>();

        for (WatermarkItem item : watermarks) {
            if (item.isActive())
                result.add(item);
        }

        return result;
    }

    public WatermarkItem getWatermarkById(long id) {
        for (WatermarkItem item : watermarks) {
            if (item.getId() == id)
                return item;
        }
        return null;
    }

    public void getWatermarksFromServer(boolean force, final WatermarkListener listener) {

        // Within 24 hours of the last check the cached list is handed back at once, without a
        // request.
        if (!force && isVersionCheckedRecently()) {
            logMessage("getLatestTemplateDataFromServer: Checked already true");

            listener.onSuccess(watermarks);

            return;
        }

        requestWatermarks(listener);
    }

    public boolean isVersionCheckedRecently() {

        long lastCheckedAtMsce = AppUtils.getLongPreference(context, "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT", 0L);

        if (lastCheckedAtMsce == 0) {
            return false;
        }

        // 86400000 ms is 24 hours; a missing timestamp reads as 0 and counts as not checked.
        if (new Date().getTime() - lastCheckedAtMsce <= 86400000) {
            return true;
        }

        return false;
    }

    public ApiClient.JsonApiTask requestWatermarks(final WatermarkListener listener) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_WATERMARKS;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();

                params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());

                // Sends the version saved from the last response, or 1 before any response.
                long currentVersion = AppUtils.getLongPreference(context, "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS", 1L);

                params.put("currentVersion", currentVersion);

                return params;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {

                    // A missing watermarks array throws before anything is saved, and the listener
                    // is then not called.
                    JSONArray watermarksJsonArray = jsonObject.getJSONArray("watermarks");

                    // An empty array keeps the previously stored watermarks; only a non-empty one
                    // replaces them and reloads the list.
                    if (watermarksJsonArray.length() > 0) {

                        AppUtils.putStringPreference(context, "WATERMARK_DATA_JSON_SHARED_PREFS", watermarksJsonArray.toString());

                        loadWatermarksFromPrefs();
                    }

                    // The check time and the version are saved even when the array was empty.
                    AppUtils.putLongPreference(context, "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT", new Date().getTime());

                    // Save the watermark version
                    AppUtils.putLongPreference(context, "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS", jsonObject.optLong("version", 1L));

                    listener.onSuccess(watermarks);

                } catch (final JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(errorMessage);
            }

            @Override
            public void onDone(String errorMessage) {
                logMessage("onApiRequestAlways :" + errorMessage);
            }
        });
    }

    public Bitmap getCachedWatermarkBitmap() {
        try {
            if (cachedWatermark != null) {
                if (!cachedWatermark.isRecycled()) {
                    return cachedWatermark;
                } else {
                    cachedWatermark = null;
                }
            }

            File watermarksDir = FileUtils.getWatermarksDir();

            if (!watermarksDir.exists()) {
                watermarksDir.mkdirs();
            }

            // Must match the path returned by DefaultWatermarkDownload.getFilePath, which writes
            // this file.
            File defaultWatermarkFile = new File(watermarksDir, "mtm.mtmi");

            if (defaultWatermarkFile.exists()) {
                cachedWatermark = ThumbnailLoader.loadThumbnailFile(context, defaultWatermarkFile, true, ThumbnailLoader.ThumbnailSizes.sizeFull);
            } else {
                // Starts a download and returns null for now; a later call finds the file and
                // loads it.
                downloadDefaultWatermark();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cachedWatermark;
    }

    public void downloadDefaultWatermark() {
        // The flag is set only after a successful download, so after a failure the next call tries
        // again.
        if (!defaultWatermarkFetched) {
            ApiClient.startDownload(new DefaultWatermarkDownload());
        }
    }

    public void logMessage(String log) {
        AppUtils.logValues(getClass().getSimpleName(), log);
    }

    public interface WatermarkListener {
        public void onSuccess(ArrayList<WatermarkItem> watermarks);

        public void onError(String error);
    }

    class DefaultWatermarkDownload implements ApiClient.DownloadListener {
        @Override
        public void onStart() {

        }

        @Override
        public String getUrl() {
            return ApiClient.tamilBaseUrl + "/mtm_default_watermark_4400_plus.png";
        }

        @Override
        public String getFilePath() {

            File watermarksDir = FileUtils.getWatermarksDir();

            if (!watermarksDir.exists()) {
                watermarksDir.mkdirs();
            }

            File defaultWatermarkFile = new File(watermarksDir, "mtm.mtmi");

            // Same file name that getCachedWatermarkBitmap reads, so a finished download is picked
            // up on its next call.
            return defaultWatermarkFile.getAbsolutePath();
        }

        @Override
        public int getDefaultLength() {
            return 0;
        }

        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onSuccess() {
            defaultWatermarkFetched = true;
        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onDone(String error) {

        }
    }
}
