/*
 * Holds quote categories parsed from a JSON array in preferences. It seeds that array from a
 * bundled asset on first use and replaces it when the server returns a non-empty one. The
 * constructor only loads; there is no file-extraction step. getLatestQuoteCategoriesIfRequired
 * serves the cached list while the last successful check is within six hours and otherwise
 * fetches. A successful fetch stores data, check time and version, reloads, then calls back with
 * the live list.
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

public class QuoteManager {

    /**
     * Assigned once by getInstance; the context given on later calls is not used.
     */
    public static QuoteManager instance;
    public Context context;
    ArrayList<QuoteCategory> quotes = new ArrayList<>();

    private QuoteManager(Context context) {
        // Keeping only the application context stops the static instance from pinning an Activity.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.context = context;
        loadQuotes();
    }

    public static QuoteManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new QuoteManager(context);
            return instance;
        }
    }

    public void loadQuotes() {
        if (quotes == null) {
            quotes = new ArrayList<>();
        }
        // The same list object is refilled, so callers holding it see the reload.
        quotes.clear();
        // If nothing is stored yet, seed the stored data from the bundled asset
        String quotesDataString = AppUtils.getStringPreference(context, "QUOTES_DATA_JSON_SHARED_PREFS", null);
        if (TextUtils.isEmpty(quotesDataString)) {
            quotesDataString = AppUtils.readAsset(context, "editor" + File.separator + "quotes" + File.separator + "configuration.json");
            AppUtils.putStringPreference(context, "QUOTES_DATA_JSON_SHARED_PREFS", quotesDataString);
        }
        try {
            // Invalid JSON is logged and leaves no categories loaded.
            JSONArray quotesJSON = new JSONArray(quotesDataString);
            quotes.addAll(parseQuotes(quotesJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<QuoteCategory> parseQuotes(JSONArray quotesJSON) {
        ArrayList<QuoteCategory> quotes = new ArrayList<>();
        // Each failing entry is logged and skipped; the others are still returned.
        for (int i = 0; i < quotesJSON.length(); i++) {
            try {
                QuoteCategory quote = QuoteCategory.fromJson(quotesJSON.getJSONObject(i));
                quotes.add(quote);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return quotes;
    }

    public ArrayList<QuoteCategory> getQuoteCategories() {
        return quotes;
    }

    /**
     * Returns the first category whose id matches, or null when none does.
     */
    public QuoteCategory getQuoteCategoryById(long quoteId) {
        for (QuoteCategory quoteCategory : quotes) {
            if (quoteCategory.getId() == quoteId) {
                return quoteCategory;
            }
        }
        return null;
    }

    public void getLatestQuoteCategoriesIfRequired(boolean forced, final QuoteCallback callback) {
        // When forced is false and the check is fresh, the callback fires synchronously and no
        // request is made.
        if (!forced && isQuotesCheckFresh()) {
            log("getLatestQuoteCategoriesFromServerIfRequired : Checked already true");
            callback.onSuccess(quotes);
        } else {
            fetchQuoteCategoriesFromServer(callback);
        }
    }

    public boolean isQuotesCheckFresh() {
        // If we have checked for updates in the last 6 hours, no need to make an api call. return  previous results
        long lastCheckTime = AppUtils.getLongPreference(context, "LATEST_QUOTES_VERSION_LAST_CHECKED_AT", 0L);
        // Example: 5 hours since the last check is 18000000 ms, under the limit, so it is fresh; 0
        // means no check has completed yet.
        return lastCheckTime != 0 && (new Date().getTime() - lastCheckTime) <= 21600000L;
    }

    public ApiClient.JsonApiTask fetchQuoteCategoriesFromServer(final QuoteCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.GET_ALL_QUOTES_DATA;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                // Defaults to 1 until a server response has stored a version.
                params.put("currentVersion", AppUtils.getLongPreference(context, "QUOTES_CURRENT_VERSION_CODE_SHARED_PREFS", 1L));
                return params;
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray latestData = json.getJSONArray("data");
                    // Stored data is overwritten and reloaded only for a non-empty array.
                    if (latestData.length() > 0) {
                        AppUtils.putStringPreference(context, "QUOTES_DATA_JSON_SHARED_PREFS", latestData.toString());
                        loadQuotes();
                    }
                    // Reached only when "data" was present, so a failed parse leaves the check
                    // time unchanged.
                    AppUtils.putLongPreference(context, "LATEST_QUOTES_VERSION_LAST_CHECKED_AT", new Date().getTime());
                    AppUtils.putLongPreference(context, "QUOTES_CURRENT_VERSION_CODE_SHARED_PREFS", json.optLong("version", 1L));
                    callback.onSuccess(quotes);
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
                // Only logged; the caller hears through onSuccess or onError.
                log("onApiRequestAlways :" + result);
            }
        });
    }

    public void log(String data) {
        AppUtils.logValues(getClass().getSimpleName(), data);
    }

    public interface QuoteCallback {
        void onError(String msg);

        void onSuccess(ArrayList<QuoteCategory> quotes);
    }
}
