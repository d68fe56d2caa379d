/*
 * Holds one shared, in-memory list of template categories for the process, plus the preference
 * keys that back it. The constructor fills the list from a JSON array kept in preferences. On
 * first run that array is copied from a bundled asset file. fetchTemplateCategories sends the
 * stored version code to the server and replaces the cached list and preference only when a
 * non-empty array comes back. It then records the check time and the new version.
 * getTemplateCategories uses that time to skip the request for a day and hand back the cached list
 * instead.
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

public class TemplateRepository {

    /**
     * Filled lazily by getInstance and then reused, so every caller shares the same templates
     * list.
     */
    public static TemplateRepository instance;
    public Context context;

    //region Initialize

    ArrayList<TemplateCategory> templates;
    /**
     * Static, so it stays set for the life of the process once any fetch has parsed a response,
     * even one with an empty array.
     */
    public static boolean fetchedFromServer = false;

    /**
     * Private Constructor
     */
    private TemplateRepository(Context context) {
        // The instance is held in a static field, so an Activity is swapped for the application
        // context to keep the repository from holding on to a screen.
        this.context = (context instanceof Activity) ? context.getApplicationContext() : context;

        templates = new ArrayList<>();
        isTemplateCacheEmpty();
        // On first run this also writes the asset JSON into preferences, so the constructor can
        // touch both assets and preferences.
        ArrayList<TemplateCategory> templateCategories = loadTemplates();
        templates.addAll(templateCategories);
    }

    /**
     * Returns true when the templates directory has no entries, or when File.list returns null
     * because the path is not a readable directory.
     */
    protected boolean isTemplateCacheEmpty() {
        String[] childDirs = FileUtils.getTemplatesDir().list();
        return (childDirs == null || childDirs.length == 0);
    }

    /**
     * Single instance here
     *
     * @return
     */
    public static TemplateRepository getInstance(Context context) {
        // Only the context from the first call is used; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new TemplateRepository(context);
        }
        return instance;
    }

    //endregion
    //region TemplateCategories
    //----------------------------------------------------------------------------------------------

    /**
     * Get TemplateCategories
     *
     * @return
     */
    public ArrayList<TemplateCategory> getTemplates() {
        return templates;
    }

    /**
     * Get TemplateCategory with given Id
     *
     * @param id
     * @return
     */
    public TemplateCategory findTemplateById(long id) {
        // Linear scan that returns the first category with a matching id, or null when none
        // matches or the list is empty.
        for (TemplateCategory templateCategory : templates) {
            if (templateCategory.getId() == id) {
                return templateCategory;
            }
        }
        return null;
    }

    /**
     * Load Template data from asset or preference
     */
    private ArrayList<TemplateCategory> loadTemplates() {
        String categoriesJsonString = AppUtils.getStringPreference(
                context,
                "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS",
                null
        );

        // Check if templates doesn't exists in preference store it from assets
        if (TextUtils.isEmpty(categoriesJsonString)) {
            // The asset text is stored as read. If it is not valid JSON, the parse below fails on
            // every load and yields an empty list.
            categoriesJsonString = AppUtils.readAsset(
                    context,
                    "editor" + File.separator +
                            "templates" + File.separator + "configuration.json"
            );
            AppUtils.putStringPreference(context,
                    "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS",
                    categoriesJsonString
            );
        }

        ArrayList<TemplateCategory> categories;

        try {
            JSONArray jsonArray = new JSONArray(categoriesJsonString);
            categories = parseTemplates(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            categories = new ArrayList<>();
        }

        return categories;
    }

    /**
     * Parse List of TemplateCategories
     *
     * @param jsonArray JSONArray
     * @return ArrayList of TemplateCategories
     */
    private ArrayList<TemplateCategory> parseTemplates(JSONArray jsonArray) {
        ArrayList<TemplateCategory> templateCategories = new ArrayList<>();
        // Each entry is parsed in its own try, so one malformed category is skipped and the rest
        // are still returned.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                templateCategories.add(TemplateCategory.fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return templateCategories;
    }

    /**
     * Make an API call to server and fetch all templates
     *
     * @param callback call back
     */
    public ApiClient.JsonApiTask fetchTemplateCategories(final TemplatesCallback callback) {
        // Initiate Api Request
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("templateCategories");
                    ArrayList<TemplateCategory> templateCategories;
                    // An empty array is taken to mean nothing changed: the preference and the live
                    // list are left alone, and the current categories are returned.
                    if (jsonArray.length() > 0) {
                        // Cache new data
                        AppUtils.putStringPreference(context,
                                "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS",
                                jsonArray.toString()
                        );
                        templateCategories = parseTemplates(jsonArray);
                        templates.clear();
                        templates.addAll(templateCategories);
                    } else {
                        // Copies the live list so the callback gets its own list rather than the
                        // repository's field.
                        templateCategories = new ArrayList<>();
                        templateCategories.addAll(templates);
                    }

                    fetchedFromServer = true;
                    // Register last version check date
                    AppUtils.putLongPreference(context,
                            "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT",
                            new Date().getTime()
                    );

                    //update templateDataVersion into local pref
                    long versionCode = response.optLong("version", 1);
                    // A missing version is stored as 1, the same default getParams sends when
                    // nothing has been stored yet.
                    AppUtils.putLongPreference(context,
                            "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS",
                            versionCode
                    );

                    // The timestamp and version are written before this call, so a callback that
                    // checks isVersionCheckRecent already sees the check as recent.
                    callback.onSuccess(templateCategories);
                } catch (JSONException e) {
                    // A missing "templateCategories" key skips the timestamp and the version, and
                    // is reported through onError.
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onDone(String jsonString) {
                logMessage("onApiRequestAlways :" + jsonString);
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject jsonParam = new JSONObject();
                // Add Device Unique Id
                jsonParam.put("deviceUniqueId",
                        UserRegistrationManager.getInstance(context).getDeviceUniqueId()
                );

                // Add current version
                long currentVersion = AppUtils.getLongPreference(context,
                        "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS", 1
                );
                jsonParam.put("currentVersion", currentVersion);
                return jsonParam;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_ALL_TEMPLATES_DATA;
            }
        });
    }

    /**
     * For example, with the last check 25 hours ago the gap is 90,000,000 ms, which exceeds one
     * day, so the request is made. Otherwise the live templates list itself is passed back, with
     * no copy.
     */
    public void getTemplateCategories(boolean isForce, TemplatesCallback callback) {
        if (isForce || !isVersionCheckRecent()) {
            fetchTemplateCategories(callback);
        } else {
            logMessage("getLatestTemplateDataFromServer: Checked already true");
            callback.onSuccess(templates);
        }
    }


    /**
     * A callback class for triggering method when template categories are fetched
     */
    public interface TemplatesCallback {
        void onError(String message);

        void onSuccess(ArrayList<TemplateCategory> categories);
    }

    //endregion
    //region Version check
    //--------------------------------------------------------------------------------------------------


    /**
     * Reset current version check date
     */
    public void resetVersionCheck() {
        // After removal the stored time reads back as the default 0, which isVersionCheckRecent
        // treats as never checked.
        AppUtils.removePreference(context, "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT");
    }

    /**
     * Check if templates version check is done recently
     *
     * @return
     */
    public boolean isVersionCheckRecent() {
        boolean isCheckedAlready = false;
        long lastCheckedAt = AppUtils.getLongPreference(context,
                "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT", 0
        );
        // Zero marks a check that never happened or was reset, so it is never treated as recent.
        if (lastCheckedAt != 0) {
            // For example, a check 20 hours ago gives 72,000,000 ms, which is within 86,400,000,
            // so it counts as recent. A stored time ahead of the current clock gives a negative
            // gap, which also counts as recent.
            long currentTime = new Date().getTime();
            // Within one day
            if ((currentTime - lastCheckedAt) <= 86400000L) {
                isCheckedAlready = true;
            }
        }
        return isCheckedAlready;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Logs message
     *
     * @param message message
     */
    public void logMessage(String message) {
        // Tags each entry with the runtime class's simple name.
        AppUtils.logValues(this.getClass().getSimpleName(), new String[]{message});
    }

    //endregion
}
