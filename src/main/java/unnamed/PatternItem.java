/*
 * Represents one downloadable pattern image, identified by its own id and its category's id. The
 * remote URL is built from the id and an optional extension. The local cache file sits in the
 * patterns directory under a name made from both ids. getOriginalImageSync reads that file when
 * present and otherwise downloads and saves the image, while getOriginalImageAsync runs the same
 * lookup on ExecutorType.executor. fromFileName rebuilds an item from a cached name by looking up
 * its category in PatternManager.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternItem {
    PatternCategory category;

    private String originalUrl;

    public long getId() {
        return id;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    long id;

    /**
     * For example, id 42 with no extension key gives the base URL followed by
     * /uploads/patterns/patterns/42_originalImage.png. A missing id throws JSONException.
     */
    public PatternItem(JSONObject json, PatternCategory category) throws JSONException {
        this.id = json.getLong("id");
        this.category = category;
        this.originalUrl = ApiClient.tamilBaseUrl + "/uploads/patterns/patterns/" + id + "_originalImage." + json.optString("extension", "png");
    }

    /**
     * Expects a name of the form categoryId_itemId with an extension, so 3_42.jpg gives category 3
     * and item 42. Returns null when there is no underscore, the category is unknown, or any step
     * throws. The rebuilt item has no extension key, so its URL ends in .png.
     */
    public static PatternItem fromFileName(Context context, String name){
        PatternItem item = null;
        try{
            if(name.contains("_")){
                String baseName = AppUtils.removeExtension(name);
                String[] parts = baseName.split("_");
                PatternCategory category = PatternManager.getInstance(context).getPatternCategoryById(Long.parseLong(parts[0]));
                if(category != null){
                    long itemId = Long.parseLong(parts[1]);
                    JSONObject json = new JSONObject();
                    json.put("id", itemId);
                    item = new PatternItem(json, category);
                }
            }
        } catch(Exception e){
            AppUtils.logError("Error @ fromFIleName pattern Item : "+e);
            e.printStackTrace();
        }
        return item;
    }


    public boolean isDownloaded() {
        return getFile().exists();
    }
    /**
     * The raw name, such as 3_42.jpg, goes through ThumbnailLoader.cacheFileName, so the category
     * must be set and both ids shape the path.
     */
    public File getFile() {
        return new File(getDirectory(),
                ThumbnailLoader.cacheFileName(category.getId()+"_"+getId()+".jpg"));
    }
    public File getDirectory(){
        return FileUtils.getPatternsDir();
    }
    /**
     * Another PatternItem matches by id alone. Any other object matches when its string form
     * equals this id as text, such as the string 42.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PatternItem) {
            return id == ((PatternItem) obj).getId();
        }
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return "" + id;
    }
    /**
     * Creates the patterns directory on the first save. A FileNotFoundException is only logged and
     * leaves no cached file.
     */
    public void saveBitmap(Bitmap bitmap) {
        try {
            if(!getDirectory().exists()){
                getDirectory().mkdirs();
            }
            AppUtils.saveBitmap(getFile(), bitmap, Bitmap.CompressFormat.PNG, 100);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * A cached file is decoded at icon size. Otherwise the download is returned as decoded and
     * saved only when it is not null, so later calls read the cache.
     */
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap = null;
        if (getFile().exists()) {
            logError("Getting getOriginalImageSync for " + getFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true, ThumbnailLoader.ThumbnailSizes.sizeIcon);
        } else {
            try {
                bitmap = Downloader.downloadBitmap(getOriginalUrl());
                if (bitmap != null) {
                    saveBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Uses ExecutorType.executor rather than the AsyncTask pool. The listener gets onLoaded for a
     * non-null bitmap, onFailed for null, and no call after cancellation.
     */
    public void getOriginalImageAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener callback) {
        new BackgroundTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchBitmap((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((Bitmap) result);
            }

            protected Bitmap fetchBitmap(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getExecutor() {
                return ExecutorType.executor;
            }

            protected void deliverResult(Bitmap bitmap) {
                if(!isCancelled()){
                    if(bitmap != null){
                        callback.onLoaded(bitmap);
                    } else{
                        callback.onFailed();
                    }
                }
            }
        }.start(new String[0]);
    }

    public PatternCategory getCategory() {
        return category;
    }

    /**
     * Tags messages with the runtime class's simple name, so a subclass logs under its own name.
     */
    public void logError(String output) {
        AppUtils.logValues(getClass().getSimpleName(), output);
    }

}
