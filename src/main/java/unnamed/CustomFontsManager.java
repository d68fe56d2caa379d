/*
 * Keeps, per font category, three lists of font entries and the JSON manifests behind them.
 * getInstance hands out one manager per category, and construction immediately fills all three
 * lists. It reads the bundled asset configuration into the online list and the downloaded manifest
 * file into the downloaded list. It reads the local configuration into the local list, generating
 * it first by scanning the category folders when missing. Lookups search the lists in that order,
 * recently used ids live in a per-category preference, and fetchCustomFonts caches the server
 * response in a static field shared by all managers.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all the custom font operations: getting information about a font or
 * manipulating a font.
 */
public class CustomFontsManager {

    /**
     * Last parsed local configuration array, replaced on every loadLocalFonts call.
     */
    JSONArray localJson;
    /**
     * Set by the first successful fetchCustomFonts response and never cleared in this class, so
     * later fetches answer from it.
     */
    public static JSONObject cachedCustomFonts;
    /**
     * Created lazily on the first getInstance call. A category's configuration is read only when
     * its manager is first created.
     */
    static HashMap<FontCategory, CustomFontsManager> instances;
    Context context;
    /**
     * In-memory copy of the downloaded manifest file. Each change to downloadedFonts is paired
     * with a change here and a rewrite of that file.
     */
    JSONArray downloadedJson;
    FontCategory category;

    ArrayList<CustomFont> onlineFonts;
    ArrayList<CustomFont> downloadedFonts;
    ArrayList<CustomFont> localFonts;

    public static CustomFontsManager getInstance(Context context, FontCategory category) {
        // Keeps the application context because the manager outlives its caller inside the static
        // map.
        Context ctx = context.getApplicationContext();

        if(instances == null)
            instances = new HashMap<>();

        if(!instances.containsKey(category))
            instances.put(category, new CustomFontsManager(ctx, category));

        return instances.get(category);
    }

    private CustomFontsManager(Context context, FontCategory category) {
        this.context = context;
        this.category = category;
        initialize();
    }

    private void initialize() {
        loadFontConfigurations();
    }

    private void loadFontConfigurations() {
        if (!FileUtils.getFontsDir().exists())
            FileUtils.getFontsDir().mkdirs();

        if (!FileUtils.getLocalFontsDir().exists())
            FileUtils.getLocalFontsDir().mkdirs();

        // Directories are ensured before any reading, so generateLocalFontConfig can list the
        // category folders.
        category.ensureDirectories();


        // All loading runs inside one try block. An exception while reading the asset or the
        // downloaded manifest is printed, and any list not yet reached stays null.
        try {
            AppUtils.logError("Getting font configuration : " + category.getFontConfigPath());
            JSONArray ar = new JSONArray(AppUtils.readAsset(context, this.category.getFontConfigPath()));
            onlineFonts = new ArrayList<>();
            for (int i = 0; i < ar.length(); i++) {
                CustomFont font = CustomFont.fromJson(ar.getJSONObject(i), category, false, false);
                onlineFonts.add(font);
            }

            AppUtils.logError("Getting downloaded font configuration : " + category.getJsonFile());
            downloadedJson = new JSONArray();

            // Without a manifest file, the downloaded list starts empty.
            if (category.getJsonFile().exists()) {
                String jsonStr = AppUtils.readFile(category.getJsonFile());
                downloadedJson = new JSONArray(jsonStr);
            }

            downloadedFonts = new ArrayList<>();
            for (int i = 0; i < downloadedJson.length(); i++) {
                downloadedFonts.add(CustomFont.fromJson(downloadedJson.getJSONObject(i), category, true, false));
            }

            loadLocalFonts(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomFont findFont(String fontId) {

        // search on_line remote
        CustomFont foundFont = null;
        // The first match wins, so an id present in several lists resolves to its online entry.
        // Returns null when no list has the id.
        for(CustomFont font : this.onlineFonts) {
            if(font.getFontId().equalsIgnoreCase(fontId)) {
                foundFont = font;
                break;
            }
        }

        if(foundFont != null)
            return foundFont;

        // search in downloaded
        for(CustomFont font : this.downloadedFonts) {
            if(font.getFontId().equalsIgnoreCase(fontId)) {
                foundFont = font;
                break;
            }
        }

        if(foundFont != null)
            return foundFont;

        // search in localFonts
        for(CustomFont font : this.localFonts) {
            if(font.getFontId().equalsIgnoreCase(fontId)) {
                foundFont = font;
                break;
            }
        }

        return foundFont;
    }

    public ArrayList<CustomFont> getOnlineFonts() {
        return onlineFonts;
    }

    public ArrayList<CustomFont> getDownloadedFonts() {
        return downloadedFonts;
    }

    public boolean removeDownloadedFont(CustomFont fontToDelete) {
        // Returns true whenever the font is non-null and flagged downloaded, even if no manifest
        // entry carried its id.
        boolean success = false;
        if(fontToDelete != null && fontToDelete.isDownloaded()) {

            JSONArray removedJson = new JSONArray();
            int index = 0;

            // Rebuilds the manifest without the entries whose id equals the font's id exactly,
            // keeping every other entry in order. The whole array is then written back.
            for(int i = 0; i < downloadedJson.length(); i++) {
                try {
                    JSONObject object = downloadedJson.getJSONObject(i);
                    if(!object.getString("id").equals(fontToDelete.getFontId())){
                        removedJson.put(index, object);
                        index++;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            downloadedJson = removedJson;
            // remove relies on CustomFont.equals, so it drops the first list entry with the same
            // id.
            downloadedFonts.remove(fontToDelete);

            AppUtils.writeTextFile(this.category.getJsonPath(), downloadedJson.toString());
            success = true;
        }
        return success;
    }

    public ArrayList<CustomFont> getLocalFonts() {
        return localFonts;
    }

    /**
     * Builds entries only from .ttf names. Files in UNICODE get isUnicodeSupported true, files in
     * LEGACY get false, and id and fontFamily both come from the sanitized file name. The
     * configuration file is written only when the UNICODE folder could be listed.
     */
    private void generateLocalFontConfig(){
        JSONArray arr = new JSONArray();

        // We need to scan the directory for files
        File[] ttfFiles = category.getUnicodeDir().listFiles(new UnicodeTtfFilter());
        if (ttfFiles != null) {
            for (File f : ttfFiles) {
                try {
                    JSONObject o = new JSONObject();

                    o.put("id", AppUtils.sanitizeFileName(f.getName()));
                    o.put("fontFamily", AppUtils.sanitizeFileName(f.getName()));
                    o.put("filename", f.getName());
                    o.put("fontSubFamily", "Normal");
                    o.put("defaultFontSize", 30);
                    o.put("isUnicodeSupported", true);

                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // fromJson keeps this false flag only for TAMIL; for every other category it forces
            // true.
            ttfFiles = category.getLegacyDir().listFiles(new LegacyTtfFilter());
            for (File f : ttfFiles) {
                try {
                    JSONObject o = new JSONObject();

                    o.put("id", AppUtils.sanitizeFileName(f.getName()));
                    o.put("fontFamily", AppUtils.sanitizeFileName(f.getName()));
                    o.put("filename", f.getName());
                    o.put("fontSubFamily", "Normal");
                    o.put("defaultFontSize", 30);
                    o.put("isUnicodeSupported", false);

                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            AppUtils.writeTextFile(category.getConfigFile().getAbsolutePath(), arr.toString());
        }
    }

    /**
     * Clears and refills the same list object rather than replacing it, so a list already returned
     * by getLocalFonts sees the refreshed entries. forceRefresh true rescans the folders and
     * overwrites the configuration even if it exists.
     */
    public void loadLocalFonts(boolean forceRefresh) throws JSONException {
        AppUtils.logError("Getting local font configuration : " + category.getConfigFile());

        localJson = new JSONArray();

        if(forceRefresh || !category.getConfigFile().exists())
            generateLocalFontConfig();

        if (category.getConfigFile().exists()) {
            String jsonStr = AppUtils.readFile(category.getConfigFile());
            localJson = new JSONArray(jsonStr);
        }

        if(this.localFonts == null)
            this.localFonts = new ArrayList<>();

        this.localFonts.clear();

        for (int i = 0; i < localJson.length(); i++) {
            this.localFonts.add(CustomFont.fromJson(localJson.getJSONObject(i), category, false, true));
        }
    }

    public ArrayList<CustomFont> getRecentlyUsedFonts() {
        ArrayList<CustomFont> rFonts = new ArrayList<CustomFont>();
        // The key substitutes the category name, for example RECENTLY_USED_CUSTOM_FONTS_TAMIL. Its
        // value is a JSON array of font ids, most recent first.
        String sFontIds = AppUtils.getStringPreference(context,
                "RECENTLY_USED_CUSTOM_FONTS_@language@".toString().replace("@language@", this.category.toString()),
                null);

        // With nothing stored, the result holds just the default font. Stored ids that findFont no
        // longer resolves are silently dropped.
        if(TextUtils.isEmpty(sFontIds)) {
            //return default font
            rFonts.add(getDefaultFont());
        }
        else {
            try {
                JSONArray ar = new JSONArray(sFontIds);


                for(int i=0;i< ar.length();i++){
                    String fontId = ar.getString(i);
                    CustomFont font = findFont(fontId);
                    if(font != null) {
                        rFonts.add(font);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rFonts;
    }

    public void markRecentlyUsed(CustomFont font){
        // Example: stored [b, a] and marking a gives [a, b]. The list has no length cap, and only
        // ids that still resolved are written back.
        ArrayList<CustomFont> rFonts = getRecentlyUsedFonts();
        if(rFonts.indexOf(font) != -1)
            rFonts.remove(font);

        // When nothing was stored yet, the default font stays after the marked one unless it is
        // the marked font.
        rFonts.add(0, font);

        JSONArray arr = new JSONArray();

        int i=0;
        for(CustomFont f : rFonts){
            try {
                arr.put(i++, f.getFontId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppUtils.putStringPreference(this.context,
                "RECENTLY_USED_CUSTOM_FONTS_@language@".toString().replace("@language@", this.category.toString()),arr.toString());

    }

    /**
     * Appends obj to the manifest and the font to the list without checking for an existing id,
     * then rewrites the whole manifest file.
     */
    public void saveDownloadedFont(JSONObject obj, CustomFont fontToAdd) throws JSONException {
        logMessage("saveAndAddNewDownloadedCustomFont : " + fontToAdd);

        downloadedJson.put(downloadedJson.length(), obj);
        this.downloadedFonts.add(fontToAdd);

        AppUtils.writeTextFile(category.getJsonPath(), downloadedJson.toString());
        logMessage("saveAndAddNewDownloadedCustomFont json written to : " + category.getJsonPath());
    }

    public CustomFont getDefaultFont() {
        // Prefers the first bundled font. If both the bundled and downloaded lists are empty,
        // get(0) throws IndexOutOfBoundsException.
        return onlineFonts.size() > 0 ? onlineFonts.get(0) : downloadedFonts.get(0);
    }

    /**
     * Returns the request task only when a network request is started. With a cached response it
     * returns null and posts onSuccess after 1500 ms on a Handler bound to the calling thread's
     * Looper, so that path needs a thread with a Looper.
     */
    public static ApiClient.JsonApiTask fetchCustomFonts(final Context context, final FetchCallback callback) {
        ApiClient.JsonApiTask task = null;
        if(cachedCustomFonts == null) {
            task = ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        // If customFonts is missing from the response, the exception is printed
                        // and neither callback method is called.
                        cachedCustomFonts = object.getJSONObject("customFonts");
                        callback.onSuccess(CustomFontsManager.cachedCustomFonts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }

                @Override
                public void onDone(String message) {
                    AppUtils.logError("onApiRequestAlways :" + message);
                }

                @Override
                public JSONObject getParams() throws JSONException {
                    JSONObject params = new JSONObject();
                    // The request carries only the device id from UserRegistrationManager.
                    params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                    return params;
                }

                @Override
                public ApiClient.ApiEndpoint getEndpoint() {
                    return ApiClient.ApiEndpoint.GET_ALL_CUSTOM_FONTS_DATA;
                }
            });
        }
        else{
            Handler handler = new Handler();
            //Create a new Runnable to add to the Queue

            Runnable r = new Runnable ()
            {
                public void run() {
                    callback.onSuccess(CustomFontsManager.cachedCustomFonts);
                }
            };
            handler.postDelayed(r, 1500);
        }

        return task;
    }

    public static void logMessage(String message) {
        AppUtils.logValues("CustomFontsManager", new String[]{message});
    }


    /**
     * Both filters accept any name ending in lowercase .ttf. The folder a filter is applied to,
     * not the filter, decides the unicode flag.
     */
    class LegacyTtfFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            if (name == null)
                return false;

            return name.endsWith(".ttf");
        }

    }
    class UnicodeTtfFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            if (name == null)
                return false;

            return name.endsWith(".ttf");
        }

    }
    /**
     * onSuccess receives the customFonts object, either fresh from the server or from the cache.
     * onError receives the API client's message.
     */
    public static interface FetchCallback {
        void onSuccess(JSONObject customFonts);
        void  onError(String message);
    }
}
