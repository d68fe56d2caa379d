/*
 * Loads the paged trending works list from the server and keeps the loaded works, the active
 * filters and the paging counters in one shared instance. loadFirstPage sends the filters, plus
 * device credentials for a registered device. On success it stores those filters, replaces the
 * list, reports the page to the listener and then applies the server's profile settings on a
 * background thread. loadNextPage reuses the stored filters to append the following page, so it
 * does nothing until a first page has succeeded. The class also trims the thumbnail cache
 * directory at most every 12 hours and caches the bitmap recycling flag from preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingWorksManager {

    /**
     * Created lazily by getInstance and never reset, so every caller shares the filters, counters
     * and works below.
     */
    public static TrendingWorksManager instance;
    public Context context;
    /**
     * Together with dateRange, orderBy and showOnlyVerified, these are the filters of the last
     * successful first page; they stay unset until then and are reused for every later page.
     */
    ArrayList<HashTag> hashtags = new ArrayList<>();
    DateRange dateRange;
    SortOrder orderBy;
    /**
     * pageIndex is zero-based here while the server counts pages from 1; totalPages stays 0 until
     * a page succeeds, which keeps hasMorePages false.
     */
    int pageIndex = 0, totalPages = 0, totalRows = 0;
    /**
     * Every page loaded since the last successful first page, in arrival order; getWorks hands out
     * this same list.
     */
    ArrayList<TrendingWork> works = new ArrayList<>();
    boolean showOnlyVerified;
    /**
     * Boxed so that null can mean the preference has not been read yet.
     */
    protected Boolean bitmapRecyclingEnabled;

    private TrendingWorksManager(Context context) {
        // An Activity context is swapped for the application context because the instance is held
        // in a static field.
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
        ensureCacheDirectory();
    }

    /**
     * Ensures the trending works cache directory exists and holds a .nomedia file.
     */
    private void ensureCacheDirectory() {
        // Failures here are only printed, so construction still succeeds even without the
        // directory.
        try {
            File cacheDir = FileUtils.getTrendingWorksDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // A .nomedia file tells Android's media scanner to skip the images cached in this
            // directory.
            File nomedia = new File(cacheDir.getAbsolutePath(), ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized; the context passed on the first call is the one kept, and later contexts
     * are ignored.
     */
    public static TrendingWorksManager getInstance(Context context) {
        return instance != null ? instance : (instance = new TrendingWorksManager(context));
    }

    public boolean hasMorePages() {
        // Example: with totalPages 3, indexes 0 and 1 give true and 2 gives false; before any page
        // loads totalPages is 0, so this is false.
        return pageIndex < totalPages - 1;
    }

    public ApiClient.JsonApiTask loadNextPage(final TrendingListener listener) {

        // Returning null tells the caller that no request was started.
        if (!hasMorePages())
            return null;

        ApiClient.JsonApiTask reqTask = ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_TRENDING_WORKS;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();

                // Converts the zero-based current index to the server's one-based numbering and
                // then steps to the next page: with pageIndex 0 this asks for page 2.
                params.put("pageIndex", pageIndex + 1 + 1);
                params.put("pageSize", 20);
                params.put("showOnlyVerifiedPosts", showOnlyVerified);
                // orderBy and dateRange are set only by a successful first page; the hasMorePages
                // guard keeps this from running before then.
                params.put("orderByType", orderBy.toString());
                params.put("filterDateRange", dateRange.toString());
                params.put("hashtags", HashtagManager.joinHashtags(hashtags));

                return params;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {

                    JSONObject pager = jsonObject.getJSONObject("pager");

                    // Stores the server's page back as zero-based, so page 2 becomes index 1,
                    // which the next hasMorePages check compares against.
                    pageIndex = pager.getInt("pageIndex") - 1;
                    totalRows = pager.getInt("totalNumberOfRows");
                    totalPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> result = parseWorks(jsonObject.getJSONArray("trendingWorks"));

                    // Appends rather than replaces, so works grows with each page.
                    works.addAll(result);

                    listener.onSuccess(result, totalRows, totalPages);

                } catch (final JSONException jsonException) {
                    // A malformed response is only printed: the listener gets neither onSuccess
                    // nor onError, and any counters read before the failure keep their new values.
                    jsonException.printStackTrace();
                }

                logMessage("onApiRequestDone :" + jsonObject);
            }

            @Override
            public void onError(String errorMessage) {
                logMessage("onApiRequestError :" + errorMessage);

                listener.onError(errorMessage);
            }

            @Override
            public void onDone(String errorMessage) {
                logMessage("onApiRequestAlways :" + errorMessage);
            }
        });

        return reqTask;
    }

    public ArrayList<TrendingWork> getWorks() {
        return works;
    }

    /**
     * Linear search over all loaded works; returns null when nothing matches, and fails if a work
     * has a null unique id.
     */
    public TrendingWork getWorkById(String id) {
        for (TrendingWork work : works) {
            if (work.getUniqueId().equals(id))
                return work;
        }

        return null;
    }

    /**
     * Starts a fresh listing with the given filters; the manager's own state changes only once the
     * request succeeds, so a failed request leaves the previous list, filters and counters as they
     * were.
     */
    public ApiClient.JsonApiTask loadFirstPage(final ArrayList<HashTag> hashtags,
                                            final DateRange dateRange,
                                            final SortOrder orderBy,
                                            final boolean showOnlyVerified,
                                            final TrendingListener listener) {

        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_TRENDING_WORKS;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();

                UserRegistrationManager registrationManager = UserRegistrationManager.getInstance(context);

                params.put("pageIndex", 1);
                params.put("pageSize", 20);
                params.put("showOnlyVerifiedPosts", showOnlyVerified);
                params.put("orderByType", orderBy.toString());
                params.put("filterDateRange", dateRange.toString());
                params.put("hashtags", HashtagManager.joinHashtags(hashtags));

                // Device credentials and the profile sync flags are sent only for a registered
                // device.
                if (registrationManager.isUserRegistered()) {
                    params.put("deviceUniqueId", registrationManager.getDeviceUniqueId());
                    params.put("deviceSecret", registrationManager.getDeviceSecret());
                    // The user row id is sent as a string under the registration code key.
                    params.put("deviceRegistrationCode", String.valueOf(registrationManager.getUserRowId()));

                    // Dont get latest profile info from server if it is disabled
                    params.put("getLatestProfileData", !FbbApplication.isProfileDataSyncDisabled());

                    if (!FbbApplication.isProfileDataSyncDisabled()) {
                        // If reading the Facebook details throws, the error is only printed and no
                        // facebookUserId is sent.
                        try {
                            if (registrationManager.hasFacebookUserDetails()) {
                                params.put("facebookUserId", registrationManager.getFacebookUserId());
                            } else {
                                // -1 is sent when no Facebook details are stored.
                                params.put("facebookUserId", -1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Keep the device secret out of the log
                JSONObject loggedParams = new JSONObject(params.toString());
                loggedParams.remove("deviceSecret");
                logMessage("Sending 1st page req : " + loggedParams);

                // Added after the logged copy is made, so hashtagsVersion never appears in the log
                // line.
                params.put("hashtagsVersion", HashtagManager.getInstance(context).getVersion());

                return params;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Filters are committed only here, so loadNextPage pages through exactly the
                // filters of the last successful first page.
                TrendingWorksManager.this.hashtags = hashtags;
                TrendingWorksManager.this.dateRange = dateRange;
                TrendingWorksManager.this.orderBy = orderBy;
                TrendingWorksManager.this.showOnlyVerified = showOnlyVerified;

                // The first page is always index 0; the pager's pageIndex is not read here.
                pageIndex = 0;
                // Cleared before parsing, so a malformed response leaves the list empty and the
                // listener is not called.
                works.clear();

                try {
                    JSONObject pager = jsonObject.getJSONObject("pager");

                    totalRows = pager.getInt("totalNumberOfRows");
                    totalPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> result = parseWorks(jsonObject.getJSONArray("trendingWorks"));

                    works.addAll(result);

                    // The listener is called before the profile task, the update check and the
                    // watermark download start.
                    listener.onSuccess(result, totalRows, totalPages);


                    if (jsonObject.has("profileData")) {
                        final UserRegistrationManager registrationManager = UserRegistrationManager.getInstance(context);
                        FbbApplication.initialize(context);

                        // Read on this thread; a profileData value that is not an object throws
                        // here and skips the rest of this method, including the update check and
                        // the watermark download.
                        final JSONObject profileDataJson = jsonObject.getJSONObject("profileData");

                        // Profile settings are applied on the thread pool executor; any exception
                        // inside stops the remaining keys and is only printed.
                        new BackgroundTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                // The String[] passed to execute arrives here as Object[] and is
                                // cast back; runTask does not use it.
                                return runTask((String[]) params);
                            }

                            protected String runTask(String... strings) {
                                try {
                                    if (profileDataJson != null) {
                                        logMessage("profileData inside async task : ");

                                        // Each key below is applied only when present; for this
                                        // one an explicit JSON null is also skipped.
                                        if (profileDataJson.has("trendingWorksInfo") && !profileDataJson.isNull("trendingWorksInfo")) {
                                            JSONArray trendingWorksInfo = profileDataJson.getJSONArray("trendingWorksInfo");
                                            EditorImageManager.getInstance(context).updateFavoritesFromJson(trendingWorksInfo);
                                        }

                                        if (profileDataJson.has("isFacebookLoginDisabled")) {
                                            registrationManager.setFacebookLoginDisabled(profileDataJson.getBoolean("isFacebookLoginDisabled"));
                                        }

                                        if (profileDataJson.has("isMemeImagesDisabled")) {
                                            EditorCore.setMemeImagesDisabled(context, profileDataJson.getBoolean("isMemeImagesDisabled"));
                                        }

                                        if (profileDataJson.has("transliterationRequestUrl")) {
                                            String url = profileDataJson.getString("transliterationRequestUrl");
                                            TransliterationManager.setTransliterationUrl(context, url);
                                        }

                                        if (profileDataJson.has("favoriteWorksInfo") && !profileDataJson.isNull("favoriteWorksInfo")) {
                                            JSONArray favoriteWorksInfo = profileDataJson.getJSONArray("favoriteWorksInfo");
                                            TrendingFavoriteManager.getInstance(context).loadFavoritesFromJson(favoriteWorksInfo);
                                        }

                                        if (profileDataJson.has("visitWebsiteForRDWText") && !profileDataJson.isNull("visitWebsiteForRDWText")) {
                                            String html = profileDataJson.getString("visitWebsiteForRDWText");
                                            AppUtils.putStringPreference(context, "VISIT_WEBSITE_FOR_RDW_TEXT", html);
                                        }

                                        // Reset the last checked times of the data synced from the server
                                        if (profileDataJson.has("resetSyncDataFromServerTimeouts")) {
                                            // Only the key's presence matters; its value is never
                                            // read.
                                            TemplateRepository.getInstance(context).resetVersionCheck();
                                            ClipArtRepository.getInstance(context).resetVersionCheck();
                                            BackgroundFrameRepository.getInstance(context).resetVersionCheck();
                                            ErpUpdateManager.getInstance(context).clearErpUpdateCache();
                                            TaggedImageRepository.getInstance(context).resetVersionCheck();
                                        }

                                        if (profileDataJson.has("isWatermarkRemoved")) {
                                            registrationManager.setWatermarkRemovedForDevice(profileDataJson.getBoolean("isWatermarkRemoved"));
                                            // The restore timestamp is read only when
                                            // isWatermarkRemoved is also present.
                                            if (profileDataJson.has("watermarkRestoreAtTimestampInUtc")) {
                                                registrationManager.setWatermarkRestoreTimestamp(profileDataJson.getLong("watermarkRestoreAtTimestampInUtc"));
                                            }
                                        }

                                        if (profileDataJson.has("isInterstitialRemoved")) {
                                            registrationManager.setInterstitialRemovedForDevice(profileDataJson.getBoolean("isInterstitialRemoved"));
                                        }

                                        if (profileDataJson.has("inAppBillingData")) {
                                            registrationManager.saveInAppBillingData(profileDataJson.getJSONObject("inAppBillingData"));
                                        }

                                        if (profileDataJson.has("useScalingInEditor")) {
                                            // optBoolean falls back to true when the value is not
                                            // a boolean.
                                            EditorImageManager.getInstance(context).setUseScalingInEditor(profileDataJson.optBoolean("useScalingInEditor", true));
                                        }

                                        if (profileDataJson.has("isBitmapRecyclingEnabled")) {
                                            setBitmapRecyclingEnabled(profileDataJson.optBoolean("isBitmapRecyclingEnabled", true));
                                        }

                                        if (profileDataJson.has("shareMessageToAppend")) {
                                            ShareApps.setShareMessageToAppend(context, profileDataJson.getString("shareMessageToAppend"));
                                        }

                                        if (profileDataJson.has("morningDailyNotificationHour")) {
                                            // The defaults of 7 and 19 apply when the value is not
                                            // an int.
                                            NotificationScheduler.setMorningHour(context, profileDataJson.optInt("morningDailyNotificationHour", 7));
                                        }
                                        if (profileDataJson.has("eveningDailyNotificationHour")) {
                                            NotificationScheduler.setEveningHour(context, profileDataJson.optInt("eveningDailyNotificationHour", 19));
                                        }

                                        if (profileDataJson.has("disableEndasysInAboutUs")) {
                                            AppUtils.putBooleanPreference(context, "disableEndasysInAboutUs", profileDataJson.optBoolean("disableEndasysInAboutUs", true));
                                        }

                                        if (profileDataJson.has("primarySupportPhoneNumber")) {
                                            AppUtils.setPrimarySupportPhone(context, profileDataJson.optString("primarySupportPhoneNumber", ""));
                                        }

                                        if (profileDataJson.has("secondarySupportPhoneNumber")) {
                                            AppUtils.setSecondarySupportPhone(context, profileDataJson.optString("secondarySupportPhoneNumber", ""));
                                        }

                                        // Reset the stored Facebook details when the server reports
                                        // isConnectWithFacebookToRemoveWatermarkUsedAlready as true,
                                        // unless the device is already connected with Facebook to remove the watermark.
                                        if (!registrationManager.isConnectedWithFacebookToRemoveWatermark() && profileDataJson.has("isConnectWithFacebookToRemoveWatermarkUsedAlready")) {
                                            // Only a true value clears the stored details; false
                                            // leaves them unchanged.
                                            if (profileDataJson.getBoolean("isConnectWithFacebookToRemoveWatermarkUsedAlready")) {
                                                registrationManager.saveFacebookUserDetails(null);
                                            }
                                        }

                                    }

                                    // These keys come from the top-level response, not from
                                    // profileData, and are read only because this task starts only
                                    // when profileData was present.
                                    if (jsonObject.has("hashtags")) {
                                        // This local variable shadows the manager's hashtags
                                        // field.
                                        JSONObject hashtags = jsonObject.getJSONObject("hashtags");

                                        // resetCurrentHashtags defaults to false; a missing
                                        // latestVersion or keywords throws and skips the rest of
                                        // the task.
                                        HashtagManager.getInstance(context).updateHashtags(hashtags.getLong("latestVersion"),
                                                hashtags.getString("keywords"),
                                                hashtags.optBoolean("resetCurrentHashtags", false));
                                    }

                                    // Parse tagged images to show in shortcuts
                                    if (jsonObject.has("taggedImagesToShowInShortcut")) {
                                        String taggedImagesToShowInShortcutJson = jsonObject.getString("taggedImagesToShowInShortcut");

                                        // Save the values
                                        AppUtils.putStringPreference(context, "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT", taggedImagesToShowInShortcutJson);
                                    }

                                    // Update details are only logged here.
                                    if (jsonObject.has("latestAppVersionDetails") && !jsonObject.isNull("latestAppVersionDetails")) {
                                        JSONObject latestAppVersionDetailsJson = jsonObject.getJSONObject("latestAppVersionDetails");
                                        logMessage("New latestAppVersionDetails Available : " + latestAppVersionDetailsJson);
                                    } else {
                                        logMessage("App already using latest version");
                                    }

                                    logMessage("profile data inside async task last line");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected Executor getExecutor() {
                                return ExecutorType.THREAD_POOL;
                            }
                        }.execute(new String[0]);
                    }

                    // Check for the latest app update
                    ErpUpdateManager.getInstance(context).getLatestErpUpdateFromServerIfRequired(false,
                            new ErpUpdateManager.ErpUpdateCallback() {
                        // A null update is logged and ignored; failures while handling a real one
                        // are only printed.
                        @Override
                        public void onSuccess(ErpUpdate erpUpdate, JSONObject jsonObject) {
                            if (erpUpdate == null) {
                                AppUtils.logError("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                                return;
                            }

                            try {
                                NotificationScheduler.handleErpUpdate(context, erpUpdate, jsonObject);
                            } catch (final Exception exception) {
                                exception.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(String error) {
                            AppUtils.logError("onGetLatestErpUpdateError : " + error);
                        }
                    });

                    // Uses the removal flag stored at this moment; the background task above may
                    // change it later.
                    if (!UserRegistrationManager.getInstance(context).isWatermarkRemovedForDevice()) {
                        WatermarkManager.getInstance(context).downloadDefaultWatermark();
                    }

                } catch (final Exception jsonException) {
                    // Catches every exception, so a failure in any earlier step also skips the
                    // steps after it.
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

    /**
     * Items that fail to parse are skipped with the error printed, so the result can be shorter
     * than the array.
     */
    private ArrayList<TrendingWork> parseWorks(JSONArray worksArr) {

        ArrayList<TrendingWork> result = new ArrayList<>();
        // Each work's favorite flag is looked up by its id at parse time.
        TrendingFavoriteManager favoritesManager = TrendingFavoriteManager.getInstance(context);

        for (int i = 0; i < worksArr.length(); i++) {
            try {
                JSONObject workItem = worksArr.getJSONObject(i);
                result.add(TrendingWork.fromJson(workItem, favoritesManager.isFavorite(workItem.getLong("id"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sort orders sent to the server as orderByType, in the form of the constant name.
     */
    public enum SortOrder {
        LATEST_FIRST,
        FAVORITES_FIRST;


        public static SortOrder fromString(String orderBy) {
            // Matching ignores case; unknown text returns null and a null argument throws.
            switch (orderBy.toUpperCase()) {
                case "LATEST_FIRST":
                    return SortOrder.LATEST_FIRST;
                case "FAVORITES_FIRST":
                    return SortOrder.FAVORITES_FIRST;
            }
            return null;
        }

        @Override
        public String toString() {
            // The constant names are already upper case, so this returns the name unchanged.
            return this.name().toUpperCase();
        }

        /**
         * Display text for the UI; the trailing empty string is reached only by a constant that
         * has no case.
         */
        public String getLabel() {
            switch (this) {
                case LATEST_FIRST:
                    return "Latest First";
                case FAVORITES_FIRST:
                    return "Favorites First";
            }
            return "";
        }
    }

    /**
     * Date windows sent to the server as filterDateRange, in the form of the constant name.
     */
    public enum DateRange {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;


        /**
         * Matching ignores case; unknown text returns null and a null argument throws.
         */
        public static DateRange fromString(String range) {
            switch (range.toUpperCase()) {
                case "TODAY":
                    return DateRange.TODAY;
                case "WEEK":
                    return DateRange.WEEK;
                case "MONTH":
                    return DateRange.MONTH;
                case "ALL_TIME":
                    return DateRange.ALL_TIME;
            }
            return null;
        }


        @Override
        public String toString() {
            return this.name().toUpperCase();
        }

        public String getLabel() {
            switch (this) {
                case TODAY:
                    return "Today";
                case WEEK:
                    return "This Week";
                case MONTH:
                    return "This Month";
                case ALL_TIME:
                    return "All Time";
            }
            return "";
        }
    }

    public void logMessage(String log) {
        AppUtils.logValues(getClass().getSimpleName(), log);
    }

    public boolean isDiskCacheTrimChecked() {
        // True only when the cache was trimmed within the last 12 hours (43200000 ms); a missing
        // preference reads as 0 and means never trimmed. Example: a trim 5 hours ago gives true,
        // one 13 hours ago gives false.
        long lastRemovedAtMsce = AppUtils.getLongPreference(context, "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT", 0L);

        if (lastRemovedAtMsce == 0) {
            return false;
        }

        if (new Date().getTime() - lastRemovedAtMsce <= 43200000) {
            return true;
        }

        return false;
    }

    public void trimDiskCache() {
        if (isDiskCacheTrimChecked()) {
            logMessage("isDiskCacheTrimmingCheckedAlready: Checked already true");
            return;
        }

        long forceExpirationTime = (new Date().getTime()) - 43200000; // 12 hours

        File thumbnailsCacheDir = FileUtils.getTrendingWorksDir();

        File[] files = thumbnailsCacheDir.listFiles();

        if (files != null) {
            // Nothing is deleted while the directory holds 10 files or fewer; above that, every
            // file last modified more than 12 hours ago is removed.
            if (files.length > 10) {
                for (File file : files) {
                    long lastModified = file.lastModified();

                    if (lastModified < forceExpirationTime) {
                        logMessage("This file should be deleted : " + file.getName() + " : " + lastModified);
                        file.delete();
                    }
                }
            }
        }

        // The timestamp is written even when nothing was deleted, so the next trim waits another
        // 12 hours.
        AppUtils.putLongPreference(context, "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT", new Date().getTime());
    }

    public void setBitmapRecyclingEnabled(boolean value) {

        // Writes the preference and the in-memory copy together so that later reads skip the
        // preference.
        AppUtils.putBooleanPreference(context, "isBitmapRecyclingEnabled", value);

        bitmapRecyclingEnabled = value;
    }

    public boolean isBitmapRecyclingEnabled() {

        // The first call reads the preference, defaulting to true, and keeps the value for later
        // calls.
        if (bitmapRecyclingEnabled == null) {
            bitmapRecyclingEnabled = AppUtils.getBooleanPreference(context, "isBitmapRecyclingEnabled", true);
        }

        return bitmapRecyclingEnabled;
    }

    public interface TrendingListener {
        /**
         * Receives only the newly parsed page, not the accumulated list, along with the server's
         * totals.
         */
        void onSuccess(ArrayList<TrendingWork> works, int totalresults, int totalPages);

        void onError(String error);
    }
}
