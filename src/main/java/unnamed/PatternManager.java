/*
 * Holds pattern categories parsed from a JSON array kept in preferences. That array is seeded from
 * a bundled asset when nothing is stored and replaced by server data when a fetch returns a
 * non-empty array. The constructor first runs the asset-extraction check for pattern files, then
 * loads categories. getLatestPatternCategoriesIfRequired skips the network while the last
 * successful check is under a day old and hands back the cached list. Every callback receives the
 * live patterns list, which loadPatternsFromPrefs clears and refills in place.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternManager {
    /**
     * Created on the first getInstance call; any context passed later is ignored.
     */
    public static PatternManager instance;
    public Context context;
    ArrayList<PatternCategory> patterns = new ArrayList<>();

    private PatternManager(Context context) {
        // The application context replaces an Activity so this long-lived static does not hold a
        // screen.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.context = context;

        ensurePatternsExtracted();

        loadPatternsFromPrefs();
    }

    public static PatternManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new PatternManager(context);
            return instance;
        }
    }

    public void ensurePatternsExtracted()
    {
        File directory = FileUtils.getPatternsDir();
        try {
            // Extraction runs whenever this reads false, which is also the result when the
            // preference was never written.
            boolean isPatternsExtracted = AppUtils.getBooleanPreference(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", Boolean.valueOf(false));
            if (!isPatternsExtracted) {
                directory.delete();
                FileUtils.extractPatternsFromAssets(context);
            }
        } catch (Exception e) {
        }
    }

    public void loadPatternsFromPrefs() {
        // Clearing rather than replacing the list keeps references already handed to callers
        // pointing at current data.
        if (patterns == null) {
            patterns = new ArrayList<>();
        }
        patterns.clear();
        // If nothing is stored yet, seed the stored data from the bundled asset
        String patternDataString = AppUtils.getStringPreference(context, "PATTERNS_DATA_JSON_SHARED_PREFS", null);
        if (TextUtils.isEmpty(patternDataString)) {
            patternDataString = AppUtils.readAsset(context, "editor" + File.separator + "patterns" + File.separator + "configuration.json");
            AppUtils.putStringPreference(context, "PATTERNS_DATA_JSON_SHARED_PREFS", patternDataString);
        }
        try {
            // A stored string that is not a JSON array is logged and leaves the list empty instead
            // of throwing.
            JSONArray patternsJSON = new JSONArray(patternDataString);
            patterns.addAll(parsePatterns(patternsJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<PatternCategory> parsePatterns(JSONArray patternsJSON) {
        ArrayList<PatternCategory> patterns = new ArrayList<>();
        // A category that fails to parse is logged and skipped, so one bad entry does not drop the
        // rest.
        for (int i = 0; i < patternsJSON.length(); i++) {
            try {
                PatternCategory pattern = PatternCategory.fromJson(patternsJSON.getJSONObject(i));
                patterns.add(pattern);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return patterns;
    }

    public ArrayList<PatternCategory> getPatternCategories() {
        return patterns;
    }

    /**
     * Linear scan over the loaded list; returns null when no category has the id.
     */
    public PatternCategory getPatternCategoryById(long patternId) {
        for (PatternCategory patternCategory : patterns) {
            if (patternCategory.getId() == patternId) {
                return patternCategory;
            }
        }
        return null;
    }

    public void getLatestPatternCategoriesIfRequired(boolean forced, final PatternCallback callback) {
        // forced bypasses the freshness test; otherwise a fresh check answers at once, on the
        // caller's thread, with the cached categories.
        if (!forced && isPatternCheckFresh()) {
            log("getLatestPatternCategoriesFromServerIfRequired : Checked already true");
            callback.onSuccess(patterns);
        } else {
            fetchPatternCategoriesFromServer(callback);
        }
    }

    public boolean isPatternCheckFresh() {
        // If we have checked for updates in the last 24 hours, no need to make an api call. return  previous results
        long lastCheckTime = AppUtils.getLongPreference(context, "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1", 0L);
        // A value of 0 means never checked. Example: a check 10 hours ago is 36000000 ms old,
        // within 86400000, so it counts as fresh; 25 hours ago does not.
        return lastCheckTime != 0 && (new Date().getTime() - lastCheckTime) <= 86400000L;
    }

    public ApiClient.JsonApiTask fetchPatternCategoriesFromServer(final PatternCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_ALL_PATTERNS_DATA;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                // Sends the version last received from the server, or 1 before any successful
                // fetch.
                params.put("currentVersion", AppUtils.getLongPreference(context, "PATTERNS_CURRENT_VERSION_CODE_SHARED_PREFS", 1L));
                return params;
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray latestPatterns = json.getJSONArray("data");
                    // An empty data array keeps the stored categories but still counts as a
                    // completed check below.
                    if (latestPatterns.length() > 0) {
                        AppUtils.putStringPreference(context, "PATTERNS_DATA_JSON_SHARED_PREFS", latestPatterns.toString());
                        loadPatternsFromPrefs();
                    }
                    // These writes happen only after "data" was read, so a response without it
                    // throws, reports onError and leaves the next call free to fetch again.
                    AppUtils.putLongPreference(context, "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1", new Date().getTime());
                    AppUtils.putLongPreference(context, "PATTERNS_CURRENT_VERSION_CODE_SHARED_PREFS", json.optLong("version", 1L));
                    callback.onSuccess(patterns);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onError(e1.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onDone(String result) {
                // The final result is only logged; outcomes reach the caller through onSuccess or
                // onError.
                log("onApiRequestAlways :" + result);
            }
        });
    }

    public void log(String data) {
        AppUtils.logValues(getClass().getSimpleName(), data);
    }

    public interface PatternCallback {
        void onError(String msg);

        void onSuccess(ArrayList<PatternCategory> patterns);
    }
}
