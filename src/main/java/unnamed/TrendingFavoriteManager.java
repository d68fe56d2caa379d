/*
 * Manages favourite works kept in a local FavoriteWorkDataSource. That store is opened in the
 * constructor and held for the singleton's life, and the lookup methods delegate to it. Adding
 * copies a trending work into the store and, when the work's file exists, writes its image for the
 * new favourite, on a pool thread through BackgroundTask. Removing deletes the file first and
 * drops the record only after that succeeds. Toggling favourite status on the server goes through
 * ApiClient, which updates the TrendingWork object and reports through a callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFavoriteManager {

    /**
     * Set on the first getInstance call; later context arguments are ignored.
     */
    public static TrendingFavoriteManager instance;
    public Context context;
    /**
     * Opened once in the constructor and never closed here, so every method can use it directly.
     */
    private FavoriteWorkDataSource store = null;
    /**
     * Null means not read yet; isBitmapRecyclingEnabled fills it on first use.
     */
    protected Boolean bitmapRecyclingEnabled;

    private TrendingFavoriteManager(Context context) {
        // An Activity is replaced by its application context so the static instance does not hold
        // it.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.context = context;
        store = new FavoriteWorkDataSource(context);
        store.open();
    }

    public static TrendingFavoriteManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new TrendingFavoriteManager(context);
            return instance;
        }
    }

    public boolean isFavorite(long trendingWorkId) {
        return store.exists(trendingWorkId);
    }

    public FavoriteWork getFavoriteById(long trendingWorkId) {
        return store.getById(trendingWorkId);
    }


    /**
     * Same result as getFavoritesList; both return store.getAll().
     */
    public ArrayList<FavoriteWork> getFavorites() {
        return store.getAll();
    }

    public ArrayList<FavoriteWork> getFavoritesList() {
        return store.getAll();
    }

    public FavoriteWork getFavoriteByUniqueId(String trendingWorkUniqueId) {
        return store.getByUniqueId(trendingWorkUniqueId);
    }

    public void loadFavoritesFromJson(JSONArray favorites) throws JSONException {
        // Null or empty input does nothing.
        if (favorites != null && favorites.length() != 0) {
            for (int j = 0; j < favorites.length(); j++) {
                JSONObject obj = favorites.getJSONObject(j);

                // Retrieve the values
                String trendingWorkUniqueId = obj.getString("uniqueId");
                int numberOfFavorites = obj.getInt("numberOfFavorites");
                setNumberOfFavorites(trendingWorkUniqueId, numberOfFavorites);
            }
        }
    }

    public void setNumberOfFavorites(String trendingWorkUniqueId, int numberOfFavorites) {
        store.updateFavorites(trendingWorkUniqueId, numberOfFavorites);
    }

    public void setTrendingWorkFavoriteStatus(final TrendingWork trendingWork, final boolean favorite, final FavoriteCallback callback) {
        ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                log("onApiRequestDone : " + obj);
                // The favourite flag is set before the count is read, so a response without
                // numberOfFavorites still marks the work and calls onSuccess, keeping the old
                // count.
                trendingWork.setFavorite(favorite);
                try {
                    int numberOfFavorites = obj.getInt("numberOfFavorites");
                    trendingWork.setNumberOfFavorites(numberOfFavorites);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess();

            }

            @Override
            public void onError(String error) {
                log("onApiRequestError : " + error);
                callback.onError(error);
            }

            @Override
            public void onDone(String obj) {
                log("onApiRequestAlways : " + obj);
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("setAsFavorite", favorite);
                params.put("trendingWorkUniqueId", trendingWork.getUniqueId());
                params.put("trendingWorkId", trendingWork.getId());
                // The three device fields come from UserRegistrationManager.
                params.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                params.put("deviceSecret", UserRegistrationManager.getInstance(context).getDeviceSecret());
                params.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserRowId()));
                return params;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK;
            }
        });
    }


    /**
     * Returns the new FavoriteWork, or an error String when trendingWork is null; onPostExecute in
     * addTrendingWorkToFavoriteWork tells them apart by type.
     */
    public Object addTrendingWorkToFavoriteWorkSync(TrendingWork trendingWork) {
        if (trendingWork != null) {
            FavoriteWork workToFavorite = store.insert(trendingWork);
            log("addTrendingWorkToFavoriteWorksSync from : " + trendingWork);
            log("addTrendingWorkToFavoriteWorksSync to : " + workToFavorite);
            // With no file on disk the record is inserted but no image is written.
            if (trendingWork.getFile().exists()) {
                if (trendingWork.hasOriginalImage()) {
                    // When hasOriginalImage is true, saveBitmap(null) runs first and the work's
                    // file is then copied; a failed copy is logged and the favourite is still
                    // returned.
                    workToFavorite.saveBitmap(null);
                    try {
                        FileUtils.copyFile(trendingWork.getFile(), workToFavorite.getFile());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    log("createFilesAndFolders getOriginalImageFile not exist ");
                    // Otherwise the image is loaded synchronously from the trending work, which
                    // suits the background thread this normally runs on.
                    workToFavorite.saveBitmap(trendingWork.getOriginalImageSync(context));
                }
            }
            return workToFavorite;
        } else {
            return "Error addTrendingWorkToFavoriteWork ";
        }
    }

    public void addTrendingWorkToFavoriteWork(final TrendingWork trendingWork, final AddFavoriteCallback callback) {
        if (trendingWork == null) {
            // Null input is reported immediately on the caller's thread, without starting a task.
            callback.onError("Error addTrendingWorkToFavoriteWork  ");
        } else {
            new BackgroundTask<File, Integer, Object>() {
                @Override
                protected Object doInBackground(File[] params) {
                    return addTrendingWorkToFavoriteWorkSync(trendingWork);
                }

                @Override
                protected Executor getExecutor() {
                    // Adds go to the thread pool, while removals use SERIAL_EXECUTOR.
                    return BackgroundTask.THREAD_POOL_EXECUTOR;
                }

                @Override
                protected void onPostExecute(Object obj) {
                    // A null result gets a generic message; a String result, which the sync method
                    // returns for null input, is passed on as the error text.
                    if (obj == null) {
                        callback.onError("Error adding to favorite images ");
                        return;
                    }
                    if (obj instanceof FavoriteWork) {
                        callback.onSuccess((FavoriteWork) obj);
                    } else {
                        callback.onError(obj.toString());
                    }
                }
            }.start(new File[0]);
        }
    }

    /**
     * The file is deleted before the record, so a failed delete returns false and leaves the
     * record in place; a missing file does not stop the record from being removed.
     */
    public boolean removeFavorite(FavoriteWork favoriteWork) {
        // getFavoriteById gives null when no favourite is stored under the id.
        if (favoriteWork == null) {
            return false;
        }
        File workFile = favoriteWork.getFile();
        if (workFile.exists()) {
            if (!workFile.delete()) {
                return false;
            }
        }
        store.delete(favoriteWork);
        return true;
    }

    public void removeFavoriteAsync(final FavoriteWork favoriteWork, final RemoveFavoriteCallback callback) {
        // Runs removeFavorite off the caller's thread and maps its boolean to onSuccess or
        // onFailure.
        new BackgroundTask<File, Integer, Boolean>() {

            @Override
            protected Executor getExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected Boolean doInBackground(File[] params) {
                return removeFavorite(favoriteWork);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // removeFavorite never returns null, so unboxing here cannot fail.
                if (aBoolean) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.start(new File[0]);
    }

    public boolean isBitmapRecyclingEnabled() {
        // Read once and cached: default true, and preference changes made later are not seen by
        // this instance.
        if (this.bitmapRecyclingEnabled == null) {
            this.bitmapRecyclingEnabled = AppUtils.getBooleanPreference(this.context, "isBitmapRecyclingEnabled", Boolean.valueOf(true));
        }
        return this.bitmapRecyclingEnabled.booleanValue();
    }

    public void log(String data) {
        AppUtils.logValues(getClass().getSimpleName(), data);
    }

    public interface FavoriteCallback {
        void onSuccess();

        void onError(String msg);
    }

    public interface AddFavoriteCallback {
        void onError(String msg);

        void onSuccess(FavoriteWork favoriteWork);
    }

    public interface RemoveFavoriteCallback {
        void onFailure();

        void onSuccess();
    }
}
