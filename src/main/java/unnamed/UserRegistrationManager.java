/*
 * Keeps this device's registration with the backend and the reward flags tied to it, storing
 * everything in preferences through AppUtils. getInstance hands out one shared object whose calls
 * all read and write those preferences. registerUserIfNeeded posts device details once, and
 * storeUserRegistrationDetails saves the returned row id, secret and unique id. Those ids are
 * later sent by the app-version sync and watermark-removal requests. Each request is built as an
 * ApiRequestCallback passed to ApiClient.startJsonApiRequest, whose success handler updates
 * preferences before calling the caller's callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient.ApiEndpoint;
import unnamed.ApiClient.JsonApiTask;
import unnamed.ApiClient.ApiRequestCallback;

/**
 * Manages user registration and all user level details
 */

public class UserRegistrationManager {

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static UserRegistrationManager instance = null;
    /**
     * Always an application context when an Activity was passed in, so this object does not keep
     * the Activity itself.
     */
    Context context;

    public UserRegistrationManager(Context context) {
        if (context instanceof Activity) {
            this.context = ((Activity) context).getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /**
     * The context argument is used only when the instance is first created; later calls ignore it.
     */
    public static UserRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserRegistrationManager(context);
        }

        return instance;
    }

    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * Null until storeUserRegistrationDetails has saved a registration response.
     */
    public String getDeviceSecret() {
        return AppUtils.getStringPreference(context, "DEVICE_SECRET", null);
    }

    public String getDeviceUniqueId() {
        return AppUtils.getStringPreference(context, "DEVICE_UNIQUE_ID", null);
    }

    /**
     * Stays -1 until registration succeeds, and that -1 is then sent as deviceOwner in
     * watermark-removal requests.
     */
    public long getUserRowId() {
        return AppUtils.getLongPreference(context, "USER_ROW_ID", -1);
    }

    /**
     * Only the presence of the stored response string counts, and storeUserRegistrationDetails
     * writes it after the row id, secret and unique id.
     */
    public boolean isUserRegistered() {
        String registrationDetailsStr =
                AppUtils.getStringPreference(context, "USER_REGISTRATION_DETAILS", null);
        return (registrationDetailsStr != null);
    }

    public boolean isWatermarkRemovedForDevice() {
        return AppUtils.getBooleanPreference(context, "IS_WATERMARK_REMOVED_FOR_DEVICE", false);
    }

    public void setWatermarkRemovedForDevice(boolean isWatermarkRemovedForDeviceVal) {
        AppUtils.putBooleanPreference(context, "IS_WATERMARK_REMOVED_FOR_DEVICE", isWatermarkRemovedForDeviceVal);
    }

    public void setWatermarkRestoreTimestamp(long watermarkRestoreAtTimeStampInUtcVal) {
        AppUtils.putLongPreference(context, "WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC", watermarkRestoreAtTimeStampInUtcVal);
    }

    public boolean isInterstitialRemovedForDevice() {
        return AppUtils.getBooleanPreference(context, "IS_INTERSTITIAL_REMOVED_FOR_DEVICE", false);
    }

    public void setInterstitialRemovedForDevice(boolean isGfcGiftClaimedVal) {
        AppUtils.putBooleanPreference(context, "IS_INTERSTITIAL_REMOVED_FOR_DEVICE", isGfcGiftClaimedVal);
    }

    public boolean isConnectedWithFacebookToRemoveWatermark() {
        return AppUtils.getBooleanPreference(context, "IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE", false);
    }

    /**
     * The connected flag is set to true even when the JSON is null; the details are stored only
     * when it is non-null.
     */
    public void saveFacebookUserDetails(JSONObject userDetailsJson) {
        AppUtils.putBooleanPreference(context, "IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE", true);
        if (userDetailsJson != null) {
            AppUtils.putStringPreference(context, "FACEBOOK_USER_DETAILS", userDetailsJson.toString());
        }
    }

    /**
     * An empty stored string counts as having no details.
     */
    public boolean hasFacebookUserDetails() {
        return !TextUtils.isEmpty(AppUtils.getStringPreference(context, "FACEBOOK_USER_DETAILS", null));
    }

    /**
     * Returns null when the details are absent, empty, unparseable or have no "id" key; a parse
     * failure is swallowed.
     */
    public String getFacebookUserId() {
        String id = null;
        String userDetailsStr = AppUtils.getStringPreference(context, "FACEBOOK_USER_DETAILS", null);
        if (!TextUtils.isEmpty(userDetailsStr)) {
            try {
                JSONObject userDetailsJsonObj = new JSONObject(userDetailsStr);
                id = userDetailsJsonObj.optString("id", null);
            } catch (JSONException e) {
            }
        }
        return id;
    }

    /**
     * Has the same null cases as getFacebookUserId, but reads the "name" key.
     */
    public String getFacebookUserName() {
        String name = null;
        String userDetailsStr = AppUtils.getStringPreference(context, "FACEBOOK_USER_DETAILS", null);
        if (!TextUtils.isEmpty(userDetailsStr)) {
            try {
                JSONObject userDetailsJsonObj = new JSONObject(userDetailsStr);
                name = userDetailsJsonObj.optString("name", null);
            } catch (JSONException e) {
            }
        }
        return name;
    }

    /**
     * The argument must be non-null, because toString is called on it directly.
     */
    public void saveInAppBillingData(JSONObject inAppBillingStatusJson) {
        AppUtils.putStringPreference(context, "IN_APP_BILLING_DATA", inAppBillingStatusJson.toString());
    }

    public static void logMessage(String message) {
        AppUtils.logValues("UserRegistrationManager", message);
    }

    /**
     * Returns true only when a request was started, and only then is the callback called; when
     * already registered it returns false at once.
     */
    public boolean registerUserIfNeeded(final UserRegisterCallback callback) {
        if (isUserRegistered()) {
            return false;
        }
        buildRegisterUserRequest(callback);
        return true;
    }

    /**
     * Returns the task from ApiClient; the stored details are written before callback.onSuccess,
     * so the caller already sees isUserRegistered as true.
     */
    public JsonApiTask buildRegisterUserRequest(final UserRegisterCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response carries the device secret, so it is not logged
                logMessage("registerUser onApiRequestDone");
                try {
                    // A response missing rowId, secret or uniqueId throws before anything is
                    // written, so the device stays unregistered but callback.onSuccess is still
                    // called.
                    storeUserRegistrationDetails(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String errorStr) {
                logMessage("registerUser onApiRequestError : " + errorStr);
                callback.onError(errorStr);
            }

            @Override
            public void onDone(String message) {
                logMessage("registerUser onApiRequestAlways ");
            }

            @Override
            public ApiEndpoint getEndpoint() {
                return ApiEndpoint.REGISTER_DEVICE;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("androidVersionNo", getSdkVersion());
                paramsJson.put("brandName", getBrand());
                paramsJson.put("androidId", getAndroidId());
                paramsJson.put("modelNo", getModel());

                //Add app version information
                try {
                    // The three puts share one try, so a failure in getPackageInfo leaves out all
                    // three keys, while a failure in getNetworkType leaves out only networkType.
                    String currentAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // This is the first registration, so the install version and the current
                    // version are the same value.
                    paramsJson.put("appVersionDuringInstall", currentAppVersion);
                    paramsJson.put("currentAppVersion", currentAppVersion);
                    paramsJson.put("networkType", NetworkUtils.getNetworkType(context).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                logMessage("Sending config : " + paramsJson.toString());

                return paramsJson;
            }
        });
    }

    /**
     * All three fields are read before any write, so a missing key throws and leaves the
     * preferences unchanged.
     */
    private void storeUserRegistrationDetails(JSONObject response) throws JSONException {
        long rowId = response.getLong("rowId");
        String secret = response.getString("secret");
        String uniqueId = response.getString("uniqueId");

        AppUtils.putLongPreference(context, "USER_ROW_ID", rowId);
        AppUtils.putStringPreference(context, "DEVICE_SECRET", secret);
        AppUtils.putStringPreference(context, "DEVICE_UNIQUE_ID", uniqueId);
        AppUtils.putStringPreference(context, "USER_REGISTRATION_DETAILS", response.toString());
        try {
            // Records the version sent at registration, so checkAndSyncCurrentAppVersion finds
            // nothing to sync until the app version changes.
            AppUtils.putStringPreference(context, "SYNCED_CURRENT_APP_VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an update only for a registered device whose installed version differs from the last
     * synced one. A device that never synced compares against "1.0". For example, installed "2.3"
     * against synced "2.1" starts a request, while "2.1" against "2.1" does nothing. The callback
     * is called only when a request starts.
     */
    public void checkAndSyncCurrentAppVersion(final AppVersionCallback callback) {
        try {
            if (isUserRegistered()) {
                String currentAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                String syncedCurrentAppVersion = AppUtils.getStringPreference(context, "SYNCED_CURRENT_APP_VERSION", "1.0");
                logMessage("checkAndSyncCurrentAppVersionWithServer : " + currentAppVersion + "," + syncedCurrentAppVersion);
                // The comparison ignores case, and a null versionName throws here; the outer catch
                // swallows the error.
                if (!currentAppVersion.equalsIgnoreCase(syncedCurrentAppVersion)) {
                    buildUpdateCurrentAppVersionRequest(callback);
                }
            } else {
                logMessage("checkAndSyncCurrentAppVersionWithServer skipping user Not Registered : " + getUserRowId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JsonApiTask buildUpdateCurrentAppVersionRequest(final AppVersionCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestDone : " + response);
                try {
                    // Saves the version read at response time, not the value that was sent in
                    // getParams.
                    AppUtils.putStringPreference(context, "SYNCED_CURRENT_APP_VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String errorStr) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestError : " + errorStr);
                callback.onError(errorStr);
            }

            @Override
            public void onDone(String message) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestAlways ");
            }

            @Override
            public ApiEndpoint getEndpoint() {
                return ApiEndpoint.UPDATE_CURRENT_APP_VERSION_IN_ERP;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("deviceUniqueId", getDeviceUniqueId());
                String currentVersion = null;
                try {
                    currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Appending "" turns a null version into the text "null" rather than leaving the
                // value out.
                paramsJson.put("currentAppVersion", currentVersion + "");
                return paramsJson;
            }
        });
    }

    public void setFacebookLoginDisabled(boolean isDisabledVal) {
        AppUtils.putBooleanPreference(context, "IS_FACEBOOK_LOGIN_DISABLED_STR", isDisabledVal);
    }

    /**
     * On success, a SHARE_ABOUT_MTM_ON_FACEBOOK action also parses the remarks as JSON and saves
     * them as Facebook details. The pending consume item is then cleared. The watermark flag is
     * set unless the server marks the purchase as fake.
     */
    public JsonApiTask buildInsertWatermarkRemovalHistoryRequest(final RewardAction action, final String remarks, final WatermarkRemovalCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                logMessage("insertWatermarkRemovalHistory onApiRequestDone : " + response);

                if (action == RewardAction.SHARE_ABOUT_MTM_ON_FACEBOOK) {
                    try {
                        // The remarks must be a JSON object string for this action; otherwise the
                        // exception is printed and no Facebook details are saved.
                        JSONObject json = new JSONObject(remarks);
                        saveFacebookUserDetails(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared on every successful response, including ones the server treats as a fake
                // purchase.
                clearCurrentConsumeItem();

                // An absent or unreadable flag leaves this false, so the removal is granted.
                boolean isConsideredAsFakePurchase = false;
                if (response != null && response.has("isConsideredAsFakePurchase")) {
                    try {
                        isConsideredAsFakePurchase = response.getBoolean("isConsideredAsFakePurchase");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!isConsideredAsFakePurchase) {
                    setWatermarkRemovedForDevice(true);
                }
                // For example, a response of {"isConsideredAsFakePurchase":true} leaves the device
                // flag unchanged and calls onSuccess(false), while an empty response sets the flag
                // and calls onSuccess(true).
                callback.onSuccess(!isConsideredAsFakePurchase);
            }

            @Override
            public void onError(String errorStr) {
                logMessage("insertWatermarkRemovalHistory onApiRequestError : " + errorStr);
                callback.onError(errorStr);
            }

            @Override
            public void onDone(String message) {
                logMessage("insertWatermarkRemovalHistory onApiRequestAlways ");
            }

            @Override
            public ApiEndpoint getEndpoint() {
                return ApiEndpoint.INSERT_WATERMARK_REMOVAL_HISTORY;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("deviceUniqueId", getDeviceUniqueId());
                paramsJson.put("deviceOwner", getUserRowId());
                // Sends the enum constant's toString, which the server uses to tell reward types
                // apart.
                paramsJson.put("type", action.toString());
                paramsJson.put("remarks", remarks);
                logMessage("insertWatermarkRemovalHistory" + paramsJson);
                return paramsJson;
            }
        });
    }

    /**
     * Only checks whether the file exists in FileUtils' root directory; its contents are not read.
     */
    public boolean hasTemplateAdminFile() {
        File templataAdminFile = new File(FileUtils.getRootDir(), "templateAdmin.per");
        return templataAdminFile.exists();
    }

    public boolean hasTrendingAdminFile() {
        File trendingAdminFile = new File(FileUtils.getRootDir(), "trendingAdmin.per");
        return trendingAdminFile.exists();
    }

    /**
     * Returns null when nothing is stored, when the value is empty, or when it fails to parse as
     * JSON.
     */
    public JSONObject getCurrentConsumeItem() {
        JSONObject json = null;
        String jsonStr = AppUtils.getStringPreference(context, "CURRENT_CONSUME_ITEM_TO_PROCESS", null);
        if (!TextUtils.isEmpty(jsonStr)) {

            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Called by the watermark-removal success handler once the server has recorded the item.
     */
    public void clearCurrentConsumeItem() {
        AppUtils.removePreference(context, "CURRENT_CONSUME_ITEM_TO_PROCESS");
    }

    public interface UserRegisterCallback {
        void onSuccess();

        void onError(String errorStr);
    }

    /**
     * The boolean is true only when the server did not flag the purchase as fake, so the local
     * watermark flag was set.
     */
    public interface WatermarkRemovalCallback {
        void onSuccess(boolean isWatermarkRemovedForDeviceVal);

        void onError(String errorStr);
    }

    public interface AppVersionCallback {
        void onSuccess();

        void onError(String errorStr);
    }
}
