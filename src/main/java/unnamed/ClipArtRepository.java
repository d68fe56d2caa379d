/*
 * Holds one shared in-memory list of clip art categories for the process, filled from a JSON array
 * kept in shared preferences or, on first use, from the bundled clip art configuration asset.
 * Building the instance also extracts the bundled clip art files when their folder has nothing in
 * it. refreshCategories returns the cached list when the server was asked within the last 24
 * hours, and otherwise sends a request. A non-empty server reply replaces the stored JSON and the
 * list contents in place.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtRepository {
    /**
     * Built on the first getInstance call and reused afterwards.
     */
    public static ClipArtRepository instance;
    /**
     * Becomes true after any parsed reply, including one with no categories, and is never cleared
     * here.
     */
    public static boolean loadedFromServer = false;
    /**
     * Never reassigned after construction; server replies clear and refill it.
     */
    ArrayList<ClipArtCategory> categories;
    public Context context;

    public ArrayList<ClipArtCategory> getCategories() {
        return categories;
    }

    private ClipArtRepository(Context context) {
        // An Activity is replaced by its application context so the static instance does not hold
        // the activity.
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
        this.categories = new ArrayList<>();
        this.categories.addAll(readCategories());
        copyAssetsIfMissing();
    }

    protected boolean copyAssetsIfMissing() {
        // A null listing, such as for a folder that does not exist yet, is handled like an empty
        // one and triggers extraction.
        String[] filesInDir = FileUtils.getClipArtsDir().list();
        boolean extractionDone = false;
        if (filesInDir == null || filesInDir.length == 0) {
            FileUtils.extractClipArtsFromAssets(context);
            extractionDone = true;
        }
        // Reports whether extraction was started.
        return extractionDone;
    }

    public static ClipArtRepository getInstance(Context ctx) {
        if (instance != null) {
            return instance;
        }
        instance = new ClipArtRepository(ctx);
        return instance;
    }

    /**
     * Scans in order and returns the first category with the given id, or null if there is none.
     */
    public ClipArtCategory findById(long categoryId) {
        Iterator it = this.categories.iterator();
        while (it.hasNext()) {
            ClipArtCategory category = (ClipArtCategory) it.next();
            if (category.getId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    private ArrayList<ClipArtCategory> readCategories() {
        // A stored copy, once present, is always used in place of the asset.
        String categoriesJson = AppUtils.getStringPreference(context, "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS", null);
        if (TextUtils.isEmpty(categoriesJson)) {
            categoriesJson = AppUtils.readAsset(context, "editor" + File.separator + "clipArts" + File.separator + "configuration.json");
            // The asset text is saved so the next launch reads it from preferences.
            AppUtils.putStringPreference(context, "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS", categoriesJson);
        }
        try {
            return parseCategories(new JSONArray(categoriesJson));
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable JSON results in no categories rather than a thrown exception.
            return new ArrayList();
        }
    }

    private ArrayList<ClipArtCategory> parseCategories(JSONArray jsonArray) {
        ArrayList<ClipArtCategory> categories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries that fail to parse are logged and left out; the rest are kept.
                categories.add(ClipArtCategory.fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    public void resetVersionCheck() {
        // Clearing the timestamp forces the next refreshCategories call to hit the server.
        AppUtils.removePreference(context, "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT");
    }

    public boolean isRecentlyChecked() {
        long lastCheckedAt = AppUtils.getLongPreference(context, "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT", 0);
        // The window is 86400000 ms, 24 hours: a timestamp from 10 hours ago counts as recent, one
        // from 30 hours ago does not, and 0 means no check has been stored.
        return lastCheckedAt != 0 && new Date().getTime() - lastCheckedAt <= 86400000;
    }

    public ApiClient.JsonApiTask requestFromServer(final ClipArtCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing key throws JSONException, which is reported through
                    // callback.onError.
                    JSONArray categories = json.getJSONArray("clipArtCategories");
                    ArrayList<ClipArtCategory> tempCategories;
                    // With an empty array the stored categories stay, and the callback receives a
                    // copy of the current list.
                    if (categories.length() > 0) {
                        AppUtils.putStringPreference(context, "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS", categories.toString());
                        tempCategories = parseCategories(categories);
                        ClipArtRepository.this.categories.clear();
                        ClipArtRepository.this.categories.addAll(tempCategories);
                    } else {
                        tempCategories = new ArrayList<>();
                        tempCategories.addAll(ClipArtRepository.this.categories);
                    }
                    loadedFromServer = true;
                    // Stored for empty replies too, so they also delay the next request by 24
                    // hours; a reply without version stores 1.
                    AppUtils.putLongPreference(context, "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT", new Date().getTime());
                    AppUtils.putLongPreference(context, "CLIP_ART_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS", json.optLong("version", 1));
                    callback.onLoaded(tempCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onDone(String errorType) {
                log("onApiRequestAlways :" + errorType);
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                // The version saved from the previous reply, or 1 if none has been saved.
                params.put("currentVersion", AppUtils.getLongPreference(ClipArtRepository.this.context, "CLIP_ART_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS", 1));
                return params;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_ALL_CLIP_ARTS_DATA;
            }
        });
    }

    public void refreshCategories(boolean forceUpdate, ClipArtCallback callback) {
        // forceUpdate ignores the 24-hour window; otherwise a recent check is answered from the
        // cached list.
        if (forceUpdate || !isRecentlyChecked()) {
            requestFromServer(callback);
        } else {
            log("getLatestClipArtDataFromServer: Checked already true");
            // The callback gets the live shared list here, not a copy.
            callback.onLoaded(this.categories);
        }
    }

    public void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), message);
    }

    public interface ClipArtCallback {
        void onError(String s);

        void onLoaded(ArrayList<ClipArtCategory> arrayList);
    }

}
