/*
 * Classifies exceptions as network or other, gives ApiClient the messages it shows to users, and
 * keeps crash reports. A report is built as JSON and stored in one string preference slot, where
 * each save replaces the last; postLastSavedException sends the stored record to REPORT_APP_CRASH
 * and clears the slot only after a successful reply. reportException performs both steps, while
 * logException only saves.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionManager {

    /**
     * These socket, timeout, TLS and DNS failures are the ones treated as connectivity problems,
     * both here and in logNonNetworkException.
     */
    public static boolean isNetworkException(Exception exception) {
        return (exception instanceof SocketTimeoutException || exception instanceof SocketException ||
                exception instanceof ConnectTimeoutException || exception instanceof SSLException ||
                exception instanceof UnknownHostException);
    }

    /**
     * A non-network exception returns its own message, which may be null.
     */
    public static String getErrorMessage(Exception exception) {
        String msg = exception.getMessage();
        if (isNetworkException(exception)) {
            msg = "Error in Network. Please check your internet connection.";
        }

        return msg;
    }

    /**
     * A null context falls back to FbbApplication.getContext(). Saving and posting run in separate
     * try blocks, so a failed save still lets a record saved earlier be posted.
     */
    private static void reportException(Context activity, Throwable e, String remarks) {
        if (activity == null) {
            try {
                activity = FbbApplication.getContext();
            } catch (Exception e2) {
                activity = null;
                e2.printStackTrace();
            }
        }

        if (activity != null) {
            try {
                saveException(activity, e, true, remarks);
            } catch (Exception e2a) {
                e2a.printStackTrace();
            }

            try {
                postLastSavedException(activity);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Saves with isCaught false and never posts, so the record waits in the slot until
     * postLastSavedException runs, and it can be replaced by a newer save first.
     */
    public static void logException(Context activity, Throwable e, String remarks) {
        try {
            saveException(activity, e, false, remarks);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public static void saveException(Context activity, Throwable e, boolean isCaught, String remarks)
            throws PackageManager.NameNotFoundException, JSONException {
        logDebug("======== Exception Caught ===========");
        e.printStackTrace();
        logDebug("======== End Of Exception Caught ===========");

        StackTraceElement[] stackTrace = e.getStackTrace();
        // For unregistered users these defaults, -1 and "", are stored.
        long deviceRegistrationCode = -1;
        String deviceUniqueId = "";
        if (UserRegistrationManager.getInstance(activity).isUserRegistered()) {
            deviceRegistrationCode = UserRegistrationManager.getInstance(activity)
                    .getUserRowId();
            deviceUniqueId = UserRegistrationManager.getInstance(activity)
                    .getDeviceUniqueId();
        }

        JSONObject exceptionJson = new JSONObject();
        // The timestamp is day-month-year with a 12-hour clock and an AM/PM marker, in the
        // device's local time.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "dd-MM-yyyy hh:mm a");
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTrace) {
            builder.append(stackTraceElement.toString() + "\n");
        }
        exceptionJson.put("isCaught", isCaught);
        exceptionJson.put("className", e.getClass().getName());
        exceptionJson.put("message", e.getMessage());
        exceptionJson.put("remarks", "" + remarks);
        exceptionJson.put("appVersionName", activity
                .getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName);
        exceptionJson.put("stackTrace", "" + builder.toString());
        exceptionJson.put("deviceRegistrationCode", deviceRegistrationCode);
        exceptionJson.put("deviceUniqueId", deviceUniqueId);
        exceptionJson.put("debuggingVersion", true);
        exceptionJson.put("debuggingBrand", android.os.Build.MODEL + " - " + android.os.Build.BRAND);
        exceptionJson.put("deviceTimestamp", simpleDateFormat.format(new Date().getTime()));
        // When the network type cannot be read, the key is left out instead of the save failing.
        try {
            exceptionJson.put("networkType", NetworkUtils.getNetworkType(activity).toString());
        } catch (Exception e4) {

        }

        logDebug("Saved Exception to prefs");
        // Writing to the same key replaces any earlier unsent report.
        AppUtils.putStringPreference(activity, "LAST_EXCEPTION_SHARED_PREFS", exceptionJson.toString());

    }

    /**
     * Does nothing when no report is stored; otherwise the stored JSON is sent as the request's
     * config.
     */
    public static void postLastSavedException(final Context context) {
        final String exceptionJsonStr = AppUtils.getStringPreference(context, "LAST_EXCEPTION_SHARED_PREFS", null);
        logDebug("LAST_EXCEPTION_SHARED_PREFS  exceptionJsonStr : " + exceptionJsonStr);
        if (exceptionJsonStr != null) {
            ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {

                @Override
                public ApiClient.ApiEndpoint getEndpoint() {
                    return ApiClient.ApiEndpoint.REPORT_APP_CRASH;
                }

                @Override
                public void onDone(String allApiResponse) {
                    logDebug("postLastSavedExceptionToServerAndClear : onApiRequestAlways");

                }

                @Override
                public void onError(String errorMessage) {
                    logDebug("postLastSavedExceptionToServerAndClear : onApiRequestError " + errorMessage);
                }

                @Override
                public JSONObject getParams() throws JSONException {
                    return new JSONObject(exceptionJsonStr);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    logDebug("postLastSavedExceptionToServerAndClear : onApiRequestDone");
                    try {
                        // The slot is cleared only here, and JsonApiTask calls onSuccess only for
                        // replies containing "success", so after a failed post the report remains
                        // for a later attempt.
                        AppUtils.removePreference(context, "LAST_EXCEPTION_SHARED_PREFS");
                    } catch (Exception e2) {
                    }

                }
            });

        }
    }

    /**
     * A null Error is ignored; any other is saved and posted.
     */
    public static void logError(Context activity, Error e, String remarks) {
        if (e != null) {
            ExceptionManager.reportException(activity, e, remarks);
        }
    }

    /**
     * Network failures are not reported, so connectivity problems never produce crash records.
     */
    public static void logNonNetworkException(Context activity, Exception e, String remarks) {
        if (!ExceptionManager.isNetworkException(e)) {
            ExceptionManager.reportException(activity, e, remarks);
        }
    }

    private static void logDebug(String log) {
        AppUtils.logValues("ExceptionManager", new String[]{log});
    }
}
