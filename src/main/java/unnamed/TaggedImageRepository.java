package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImageRepository {

    public static TaggedImageRepository instance;
    public Context context;

    // Temporary cached values
    ArrayList<Category> categories;
    ArrayList<String> keywords;
    ArrayList<Person> persons;
    ArrayList<TaggedImage> taggedImages = new ArrayList<>();

    //region Initialize

    /**
     * Private Constructor
     */
    private TaggedImageRepository(Context context) {
        // The instance is static and lives for the whole process, so an Activity is swapped for
        // its application context to keep the Activity from being held after it is destroyed.
        this.context = (context instanceof Activity) ? context.getApplicationContext() : context;

        // Load cache lists
        loadCategories();
        loadPersons();
        loadKeywords();
    }

    /**
     * Single instance
     *
     * @return
     */
    public static TaggedImageRepository getInstance(Context context) {
        // The first caller's context is kept; contexts passed on later calls are ignored once the
        // instance exists.
        if (instance == null) {
            instance = new TaggedImageRepository(context);
        }
        return instance;
    }

    //endregion
    //region Categories
    //----------------------------------------------------------------------------------------------

    /**
     * Get Categories
     *
     * @return
     */

    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Load/Update Categories from device
     */
    public void loadCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        // The same list object is cleared and refilled rather than replaced, so lists already
        // handed out by getCategories() see the reloaded data.
        categories.clear();

        String categoriesStr = AppUtils.getStringPreference(context,
                "TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS",
                null
        );
        // A missing or empty preference leaves the list empty. A malformed JSON string is logged
        // and also leaves it empty, because the list was cleared first.
        if (!TextUtils.isEmpty(categoriesStr)) {
            try {
                JSONArray jsonArray = new JSONArray(categoriesStr);
                categories.addAll(parseCategories(jsonArray));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parse Categories from local or preference
     *
     * @param jsonArray JSONArray
     * @return ArrayList of Categories
     */
    private ArrayList<Category> parseCategories(JSONArray jsonArray) {
        ArrayList<Category> categoryList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Category category = Category.fromJson(jsonArray.getJSONObject(i));
                // Duplicates are judged by Category.equals; the first occurrence is kept and order
                // is preserved.
                if (!categoryList.contains(category)) {
                    categoryList.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categoryList;
    }

    //endregion
    //region Persons
    //----------------------------------------------------------------------------------------------

    /**
     * Get Persons
     *
     * @return
     */
    public ArrayList<Person> getPersons() {
        return persons;
    }

    /**
     * Load/Update Persons from preferences
     */
    public void loadPersons() {
        if (persons == null) {
            persons = new ArrayList<>();
        }
        // The same list is cleared in place, so references from getPersons() stay valid across
        // reloads.
        persons.clear();

        String personsStr = AppUtils.getStringPreference(context,
                "TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS",
                null
        );
        if (!TextUtils.isEmpty(personsStr)) {
            try {
                JSONArray jsonArray = new JSONArray(personsStr);
                persons.addAll(parsePersons(jsonArray));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parse persons from local or preference
     *
     * @param jsonArray
     * @return
     */
    private ArrayList<Person> parsePersons(JSONArray jsonArray) {
        ArrayList<Person> personList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Person person = Person.fromJson(jsonArray.getJSONObject(i));
                // Duplicates are dropped by Person.equals, keeping the first occurrence.
                if (!personList.contains(person)) {
                    personList.add(person);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return personList;
    }

    //endregion
    //region Keywords
    //----------------------------------------------------------------------------------------------

    /**
     * Get Keywords
     *
     * @return
     */
    public ArrayList<String> getKeywords() {
        return keywords;
    }

    /**
     * Load/Update keywords from preferences
     */
    public void loadKeywords() {
        if (keywords == null) {
            keywords = new ArrayList<>();
        }
        // The same list is cleared in place, so references from getKeywords() stay valid across
        // reloads.
        keywords.clear();

        String keywordsStr = AppUtils.getStringPreference(context,
                "TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS",
                null
        );
        if (!TextUtils.isEmpty(keywordsStr)) {
            // Entries are not trimmed, so "a" and " a" count as different keywords. String.split
            // keeps empty entries in the middle but drops trailing ones: "a,,b" gives
            // ["a","","b"], and "a,b," gives ["a","b"].
            String[] keywordsArr = keywordsStr.split(",");
            for (int i = 0; i < keywordsArr.length; i++) {
                String keyword = keywordsArr[i];
                // Repeated keywords are stored once, in the order they first appear.
                if (!keywords.contains(keyword)) {
                    keywords.add(keyword);
                }
            }
        }
    }

    //endregion
    //region TaggedImages
    //----------------------------------------------------------------------------------------------

    /**
     * Fetch tagged images from server
     *
     * @param persons    List of Persons
     * @param categories List of Categories
     * @param keywords   List of Keywords
     * @param callback   Method call back which gets triggered when api request is complete
     */
    public ApiClient.JsonApiTask fetchTaggedImages(
            final ArrayList<Person> persons,
            final ArrayList<Category> categories,
            final ArrayList<String> keywords,
            final TaggedImagesCallback callback) {

        // Initiate Api Request
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Clear if already data exists
                taggedImages.clear();

                try {
                    JSONArray jsonArray = response.getJSONArray("taggedImages");
                    // This local list shadows the field. The callback receives the parsed list,
                    // while the field gets the same elements appended.
                    ArrayList<TaggedImage> taggedImages = parseTaggedImages(jsonArray);
                    TaggedImageRepository.this.taggedImages.addAll(taggedImages);
                    callback.onSuccess(taggedImages);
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

                // Add the persons if any
                if (persons.size() > 0) {
                    // Person ids are sent as one comma-joined string, for example "3,7"; an empty
                    // list leaves the key out.
                    List<String> ids = new ArrayList<>();
                    for (Person person : persons) {
                        ids.add(person.getId() + "");
                    }
                    jsonParam.put("persons", TextUtils.join(",", ids));
                }

                // Add the categories if any
                if (categories.size() > 0) {
                    // Category ids are sent as one comma-joined string; an empty list leaves the
                    // key out.
                    List<String> ids = new ArrayList<>();
                    for (Category category : categories) {
                        ids.add(category.getId() + "");
                    }
                    jsonParam.put("categories", TextUtils.join(",", ids));
                }

                // Add the keywords if any
                if (keywords.size() > 0) {
                    // Keywords are joined with commas as they are, so a keyword that contains a
                    // comma is split again when it is read back.
                    jsonParam.put("keywords", TextUtils.join(",", keywords));
                }

                return jsonParam;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_TAGGED_IMAGES;
            }
        });
    }

    /**
     * Parse List of taggedImages from json array
     *
     * @param jsonArray JSONArray
     * @return ArrayList of taggedImages
     */
    private ArrayList<TaggedImage> parseTaggedImages(JSONArray jsonArray) {
        ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                taggedImages.add(TaggedImage.fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taggedImages;
    }

    /**
     * Get List of Shortcut tagged Images
     *
     * @return ArrayList of tagged Images
     */
    public ArrayList<TaggedImage> getShortcutTaggedImages() {
        String jsonString = AppUtils.getStringPreference(context,
                "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT",
                null
        );

        // If tagged images doesn't exists in preference, get the same from string resources
        if (TextUtils.isEmpty(jsonString)) {
            // The bundled string resource is the fallback when nothing is stored in preferences.
            jsonString = context.getString(R.string.taggedImagesToShowInStartNewEditorFragment);
        }

        ArrayList<TaggedImage> taggedImages;

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            taggedImages = parseTaggedImages(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON yields an empty list rather than null.
            taggedImages = new ArrayList<>();
        }

        return taggedImages;
    }

    //endregion
    //region Version check
    //--------------------------------------------------------------------------------------------------


    /**
     * Reset current version check date
     */
    public void resetVersionCheck() {
        AppUtils.removePreference(context, "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT");
    }

    /**
     * Check if tagged images version check is done recently
     *
     * @return
     */
    public boolean isVersionCheckRecent() {
        boolean isCheckedAlready = false;
        long lastCheckedAt = AppUtils.getLongPreference(context,
                "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT", 0
        );
        // A value of 0 means no check has been recorded. 86400000 ms is 24 hours. A clock set
        // backwards makes the difference negative, which also counts as recent.
        if (lastCheckedAt != 0) {
            long currentTime = new Date().getTime();
            // Within one day
            if ((currentTime - lastCheckedAt) <= 86400000L) {
                isCheckedAlready = true;
            }
        }
        return isCheckedAlready;
    }

    /**
     * Make an API call to the Server and fetch all tagged images tags data
     *
     * @param callback method callback when tags are fetched and updated
     */
    public ApiClient.JsonApiTask fetchAllTaggedImageTags(final TagsUpdateCallback callback) {
        // Initiate Api Request
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Store categories in preference if not empty
                    JSONArray categoriesArray = response.getJSONArray("categories");
                    // An empty array does not overwrite the stored categories, so the previous
                    // data is kept.
                    if (categoriesArray.length() > 0) {
                        AppUtils.putStringPreference(context,
                                "TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS",
                                categoriesArray.toString()
                        );
                        // Reload Categories
                        loadCategories();
                    }

                    // Store persons in preference if not empty
                    JSONArray personsArray = response.getJSONArray("persons");
                    // An empty array keeps the previously stored persons.
                    if (personsArray.length() > 0) {
                        AppUtils.putStringPreference(context,
                                "TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS",
                                personsArray.toString()
                        );
                        // Reload Persons
                        loadPersons();
                    }

                    // Store keywords in preference if not empty
                    String keywordsCsv = response.getString("keywords");
                    // Keywords arrive as a single CSV string. If "keywords" or either array is
                    // missing, getString/getJSONArray throws, so the check timestamp, the version
                    // and onUpdated() are all skipped.
                    if (keywordsCsv.length() > 0) {
                        AppUtils.putStringPreference(context,
                                "TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS",
                                keywordsCsv
                        );
                        // Reload Keywords
                        loadKeywords();
                    }

                    // Register last version check date
                    long currentTime = new Date().getTime();
                    // The check time is recorded only after all three tag sets were read
                    // successfully.
                    AppUtils.putLongPreference(context,
                            "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT",
                            currentTime
                    );

                    //update latest fetched version code into local pref
                    long versionCode = response.optLong("version", 1);
                    AppUtils.putLongPreference(context,
                            "TAGGED_IMAGE_TAGS_CURRENT_VERSION_CODE_SHARED_PREFS",
                            versionCode
                    );

                    // Trigger update
                    callback.onUpdated();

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
                        "TAGGED_IMAGE_TAGS_CURRENT_VERSION_CODE_SHARED_PREFS", 1
                );
                jsonParam.put("currentVersion", currentVersion);
                return jsonParam;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_ALL_TAGGED_IMAGE_TAGS;
            }
        });
    }

    public void getAllTaggedImageTags(boolean isForce, TagsUpdateCallback callback) {
        // isForce bypasses the 24-hour window. Otherwise onUpdated() fires at once with the cached
        // data and no request is made.
        if (isForce || !isVersionCheckRecent()) {
            fetchAllTaggedImageTags(callback);
        } else {
            logMessage("getAllTaggedImageTagsFromServer: Checked already true");
            callback.onUpdated();
        }
    }

    /**
     * A callback class for triggering method when api requested are complete
     */
    public interface TaggedImagesCallback {
        void onError(String message);

        void onSuccess(ArrayList<TaggedImage> taggedImages);
    }

    /**
     * A callback class for triggering method when tags are updated from server
     */
    public interface TagsUpdateCallback {
        void onUpdated();

        void onError(String message);
    }

    /**
     * Check if the tagged images disk cache was trimmed recently
     */
    public boolean isDiskCacheTrimRecent() {
        boolean isDoneAlready = false;
        long lastCheckedAt = AppUtils.getLongPreference(context,
                "TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT", 0
        );
        if (lastCheckedAt != 0) {
            long currentTime = new Date().getTime();
            // Within 12 hours
            if ((currentTime - lastCheckedAt) <= 43200000L) {
                isDoneAlready = true;
            }
        }
        return isDoneAlready;
    }

    /**
     * deletes cached tagged images older than 12 hours, unless trimming was done in the last 12 hours
     */
    public void trimDiskCache() {
        try {
            if (isDiskCacheTrimRecent()) {
                logMessage("isDiskCacheTrimmingCheckedAlready: Checked already true");
            } else {
                Date date = new Date();
                long timestamp = date.getTime();
                // This is the cutoff for deletion: files last modified more than 12 hours before
                // now.
                long expirationTime = timestamp - 43200000L;

                File taggedImagesDir = FileUtils.getTaggedImagesDir();

                // delete the cached tagged images if number of files are more than 10

                File[] taggedImageFiles = taggedImagesDir.listFiles();
                if (taggedImageFiles != null) {
                    // Nothing is deleted while the directory holds 10 files or fewer. Above that,
                    // only files older than the cutoff are removed, so more than 10 recent files
                    // can remain.
                    if (taggedImageFiles.length > 10) {
                        for (File imageFile : taggedImageFiles) {
                            if (imageFile.lastModified() < expirationTime) {

                                logMessage("This file should be deleted : " + imageFile.getName() + " : " + imageFile.lastModified());

                                imageFile.delete();
                            }
                        }
                    }
                }

                // The trim time is recorded even when no file was deleted, so the next trim waits
                // another 12 hours.
                AppUtils.putLongPreference(context,
                        "TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT",
                        new Date().getTime()
                );
            }

        } catch (Exception e) {
            // ignore
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Logs message
     *
     * @param message message
     */
    public void logMessage(String message) {
        AppUtils.logValues(this.getClass().getSimpleName(), new String[]{message});
    }

    //endregion
}
