/*
 * Checks a server for the latest update record, keeps it in preferences, and trims an on-disk
 * updates directory, all through one process-wide instance. Two preference timestamps act as
 * 12-hour throttles, one for server checks and one for cache trimming.
 * getLatestErpUpdateFromServerIfRequired asks the server only when forced or when the last
 * recorded check is missing or older than that window. The version number and the latest payload
 * live under fixed preference keys. A separate request fetches a notification update per timing
 * method and caches it under a key suffixed with that method.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdateManager {

    public Context context;
    public static ErpUpdateManager instance;
    ErpUpdate latestErpUpdate = null;

    /**
     * Keeps the application context so the long-lived singleton does not hold an Activity.
     */
    private ErpUpdateManager(Context context) {
        if (context instanceof Activity)
            context = context.getApplicationContext();

        this.context = context;
    }

    /**
     * The context from the first call is the one kept.
     */
    public static ErpUpdateManager getInstance(Context context) {
        if (ErpUpdateManager.instance != null)
            return ErpUpdateManager.instance;
        else {
            ErpUpdateManager.instance = new ErpUpdateManager(context);
            return ErpUpdateManager.instance;
        }
    }

    /**
     * Stores the raw JSON string, sets the stored version to the update's id, and keeps the parsed
     * object in memory. It returns true in every case.
     */
    public boolean saveLatestErpUpdate(ErpUpdate erpUpdate, JSONObject erpUpdateData) {

        AppUtils.putStringPreference(context, "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY",
                erpUpdateData.toString());

        setErpUpdatesVersion(erpUpdate.getId());
        latestErpUpdate = erpUpdate;

        return true;
    }


    /**
     * Reads the same key as getLocalErpUpdatesVersion but defaults to 1 instead of 1000000. The
     * two disagree only while nothing has been stored.
     */
    public long getErpUpdatesVersion() {
        return AppUtils.getLongPreference(context,
                "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", 1);
    }

    public void setErpUpdatesVersion(long version) {
        AppUtils.putLongPreference(context,
                "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", version);
    }

    /**
     * Returns the started task so the caller can keep hold of the request. Results arrive later
     * through the callback.
     */
    public ApiClient.JsonApiTask getLatestErpUpdateFromServer(final ErpUpdateCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
                                                 @Override
                                                 public void onSuccess(JSONObject json) {
                                                     JSONObject erpUpdateJson = null;

                                                     try {
                                                         // The check time is recorded before the response is
                                                         // inspected. A reply without erpUpdate still counts
                                                         // as a recent check and throttles the next call.
                                                         AppUtils.putLongPreference(context,
                                                                 "LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT",
                                                                 (new Date()).getTime());
                                                         if (json.has("erpUpdate")) {
                                                             erpUpdateJson = json.getJSONObject("erpUpdate");
                                                             // If ErpUpdate.fromJson or getJSONObject throws, the
                                                             // catch below prints it and neither callback method
                                                             // is called.
                                                             callback.onSuccess(ErpUpdate.fromJson(erpUpdateJson), erpUpdateJson);
                                                         } else {
                                                             // A reply with no erpUpdate key reaches onError with
                                                             // a null message, so callers must allow for null.
                                                             callback.onError(null);
                                                         }

                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }
                                                 }

                                                 @Override
                                                 public void onError(String errorMessage) {
                                                     callback.onError(errorMessage);
                                                 }

                                                 @Override
                                                 public void onDone(String s) {
                                                     log("onApiRequestAlways :" + s);
                                                 }

                                                 @Override
                                                 public JSONObject getParams() throws JSONException {
                                                     JSONObject json = new JSONObject();

                                                     // Until a version has been saved, this sends the
                                                     // default of 1000000.
                                                     json.put("localVersion", getLocalErpUpdatesVersion());

                                                     // Device identity is added only for registered
                                                     // users; anonymous requests carry just the version
                                                     // fields.
                                                     if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
                                                         json.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                                                         json.put("deviceRegistrationCode", UserRegistrationManager.getInstance(context).getUserRowId());
                                                     }
                                                     try {
                                                         // The app version code is a fixed literal here, not
                                                         // read from the package.
                                                         json.put("appVersionCode", 4602);
                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }

                                                     return json;
                                                 }

                                                 @Override
                                                 public ApiClient.ApiEndpoint getEndpoint() {
                                                     return ApiClient.ApiEndpoint.GET_LATEST_ERP_UPDATE;
                                                 }


                                             }
        );
    }

    public void getLatestErpUpdateFromServerIfRequired(boolean ignoreChecks, ErpUpdateCallback callback) {

        // Going to the server happens when ignoreChecks is true or when no check was recorded in
        // the last 12 hours.
        if (ignoreChecks || !isErpUpdateCheckedRecently()) {
            getLatestErpUpdateFromServer(callback);
        } else {
            log("getLatestErpUpdateFromServerIfRequired: Checked already true");
            // The throttled path still reports success but passes null for both the update and its
            // JSON, so onSuccess must handle nulls.
            callback.onSuccess(null, null);
        }

    }

    /**
     * Resets the stored version to 1 and deletes the last-checked time, so the next IfRequired
     * call goes to the server.
     */
    public void clearErpUpdateCache() {
        setErpUpdatesVersion(1);
        AppUtils.removePreference(context,
                "LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT");

    }

    public boolean isErpUpdateCheckedRecently() {

        // A stored 0, the default, means no check has ever been recorded.
        long latestFeedLastChekedAt = AppUtils.getLongPreference(context,
                "LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT", 0);

        // True if the last check happened within the past 12 hours
        return ((latestFeedLastChekedAt != 0)
                && ((new Date()).getTime() - latestFeedLastChekedAt) <= 43200000);
    }

    /**
     * Uses the same 12-hour window as isErpUpdateCheckedRecently, but with its own timestamp key.
     */
    public boolean isThumbnailsDiskCacheTrimmedRecently() {
        long lastRemovedAt = AppUtils.getLongPreference(context,
                "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT", 0);
        return ((lastRemovedAt != 0) && ((new Date()).getTime()
                - lastRemovedAt <= 43200000));
    }

    /**
     * Deletes files whose last-modified time is more than 12 hours old, for example anything older
     * than now minus 43,200,000 ms. It does this only when the directory holds more than 10
     * entries and at most once per 12 hours.
     */
    public void trimThumbnailsDiskCache() {
        try {
            if (isThumbnailsDiskCacheTrimmedRecently()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return;
            }
            long expirationTime = (new Date()).getTime() - 43200000;

            File file = FileUtils.getUpdatesDir();
            // listFiles returns null when the path is not a readable directory; that case skips
            // deletion but still records the trim time.
            File[] files = file.listFiles();
            if (files != null && files.length > 10) {
                for (File current : files) {
                    if (current.lastModified() < expirationTime) {
                        log("This file should be deleted : " + current.getName() + " : " + current.lastModified());
                        current.delete();
                    }
                }
            }
            // The timestamp is written even when nothing was deleted. It is not written if an
            // exception stops the method earlier.
            AppUtils.putLongPreference(context,
                    "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT",
                    (new Date()).getTime());
        } catch (Exception e) {

        }
    }

    /**
     * Supplies the localVersion sent to the server, defaulting to 1000000 when no version is
     * stored.
     */
    public long getLocalErpUpdatesVersion() {
        return AppUtils.getLongPreference(context,
                "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", 1000000);
    }

    public interface ErpUpdateCallback {
        void onSuccess(ErpUpdate erpUpdate, JSONObject json);

        void onError(String errorMessage);
    }

    public void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), new String[]{message});
    }

    /**
     * Unlike the general update check, this one is not throttled and does not touch the
     * last-checked timestamp. It caches the returned JSON under a key ending in
     * String.valueOf(timingMethod), so each timing method keeps its own copy.
     */
    public ApiClient.JsonApiTask getLatestDailyNotificationErpUpdate(final ErpUpdate.TimingMethod timingMethod,
            final DailyNotificationCallback callback) {

        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
                                                 @Override
                                                 public void onSuccess(JSONObject json) {
                                                     JSONObject erpUpdateJson = null;

                                                     try {
                                                         if (json.has("erpUpdate")) {
                                                             erpUpdateJson = json.getJSONObject("erpUpdate");

                                                             // The cached string is written before
                                                             // ErpUpdate.fromJson runs. A parse failure there
                                                             // still leaves the new JSON stored, and neither
                                                             // callback method is called.
                                                             AppUtils.putStringPreference(context,
                                                                     "LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY_"
                                                                             + String.valueOf(timingMethod),
                                                                     erpUpdateJson.toString());

                                                             callback.onSuccess(ErpUpdate.fromJson(erpUpdateJson), erpUpdateJson);
                                                         } else {
                                                             // As in the general check, a reply without erpUpdate
                                                             // reports onError with a null message.
                                                             callback.onError(null);
                                                         }

                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }
                                                 }

                                                 @Override
                                                 public void onError(String errorMessage) {
                                                     callback.onError(errorMessage);
                                                 }

                                                 @Override
                                                 public void onDone(String s) {
                                                     log("onApiRequestAlways :" + s);
                                                 }

                                                 @Override
                                                 public JSONObject getParams() throws JSONException {
                                                     JSONObject json = new JSONObject();

                                                     json.put("timingMethod", timingMethod.toString());

                                                     if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
                                                         json.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                                                         json.put("deviceRegistrationCode", UserRegistrationManager.getInstance(context).getUserRowId());
                                                     }
                                                     try {
                                                         json.put("appVersionCode", 4602);
                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }

                                                     return json;
                                                 }

                                                 @Override
                                                 public ApiClient.ApiEndpoint getEndpoint() {
                                                     return ApiClient.ApiEndpoint.GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION;
                                                 }


                                             }
        );
    }

    public interface DailyNotificationCallback {
        void onSuccess(ErpUpdate erpUpdate, JSONObject json);

        void onError(String errorMessage);
    }
}
