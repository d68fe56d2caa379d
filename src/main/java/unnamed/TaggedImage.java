/*
 * Describes an image tagged with a category, a person and keywords, with thumbnail and original
 * URLs built from JSON image objects. Both sizes share one cache file in the tagged-images
 * directory, named from the unique id. The original is saved to that file after download, and
 * later requests decode the file at their own size; a thumbnail fetched before then is downloaded
 * but not saved. Each async method runs its sync twin on the AsyncTask thread pool. toJson and
 * fromJson use the same keys, so an image can be stored and restored.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImage {
    long id;
    String uniqueId;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getKeywords() {
        return keywords;
    }

    public Category getCategory() {
        return category;
    }

    public Person getPerson() {
        return person;
    }

    String keywords;
    Category category;
    Person person;

    private String thumbnailUrl;
    private String originalUrl;

    /**
     * If the original image object lacks url, the JSONException is caught before setThumbnail
     * runs, so both URLs and both stored JSON objects stay null. A bad thumbnail object alone
     * leaves only the thumbnail fields null.
     */
    public TaggedImage(long id, String uniqueId, Category category, Person person, String keywords, JSONObject originalImage, JSONObject thumbnailImage) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.keywords = keywords;
        this.category = category;
        this.person = person;
        try {
            setOriginal(originalImage);
            setThumbnail(thumbnailImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * originalJson is kept for toJson and getSize. It is assigned only after the url is read, so a
     * failed read leaves it null.
     */
    private void setOriginal(JSONObject original) throws JSONException {
        originalUrl = ApiClient.tamilBaseUrl + original.getString("url");
        originalJson = original;
    }

    private void setThumbnail(JSONObject thumbnail) throws JSONException {
        thumbnailUrl = ApiClient.tamilBaseUrl + thumbnail.getString("url");
        thumbnailJson = thumbnail;
    }

    JSONObject originalJson;
    JSONObject thumbnailJson;

    /**
     * Returns 0 when the original JSON is absent, has no size key, holds JSON null, or holds a
     * value that cannot be read as a long.
     */
    public long getSize() {
        long size = 0;
        if (originalJson != null && originalJson.has("size") && !originalJson.isNull("size")) {
            try {
                size = originalJson.getLong("size");
            } catch (JSONException ignored) {

            }
        }
        return size;
    }

    public boolean isDownloaded() {
        return getFile().exists();
    }

    /**
     * One file serves both the thumbnail and the original. For example, uniqueId abc gives abc.jpg
     * passed through ThumbnailLoader.cacheFileName.
     */
    public File getFile() {
        return new File(getDirectory(),
                ThumbnailLoader.cacheFileName(getUniqueId() + ".jpg"));
    }

    public File getDirectory() {
        return FileUtils.getTaggedImagesDir();
    }
    /**
     * mkdirs simply returns false when the directory already exists. A FileNotFoundException is
     * only logged.
     */
    public void saveBitmap(Bitmap bitmap) {
        try {
            getDirectory().mkdirs();
            // A null bitmap throws NullPointerException.
            AppUtils.saveBitmap(getFile(), bitmap, Bitmap.CompressFormat.PNG, 100);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * A cached file is decoded at thumb size. Without one, the thumbnail URL is downloaded but not
     * saved, so each call downloads again until getOriginalImageSync fills the cache. An
     * IOException returns null.
     */
    public Bitmap getThumbnailSync(Context context){
        Bitmap bitmap;
        if (getFile().exists()) {
            logError("Getting getThumbnailSync for " + getFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true, ThumbnailLoader.ThumbnailSizes.sizeThumb);
        } else {
            try {
                bitmap = Downloader.downloadBitmap(getThumbnailUrl());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return bitmap;
    }
    /**
     * Runs getThumbnailSync on the AsyncTask thread pool. The listener gets onLoaded for a
     * non-null bitmap, onFailed for null, and no call after cancellation.
     */
    public void getThumbnailAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener callback) {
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
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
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
    /**
     * Decodes the cache at large size. Otherwise it downloads the original and saves it only when
     * decoding gave a bitmap, so an IOException or a null download returns null and leaves no
     * file.
     */
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap = null;
        if (getFile().exists()) {
            logError("Getting getOriginalImageSync for " + getFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true, ThumbnailLoader.ThumbnailSizes.sizeLarge);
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
     * Same reporting rules as getThumbnailSync's async wrapper, but a success here also leaves the
     * shared cache file in place for later thumbnail requests.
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
                return AsyncTask.THREAD_POOL_EXECUTOR;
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
    @Override
    public String toString() {
        return id+" ,, "+uniqueId;
    }

    /**
     * Needs a non-null category and person. originalJson and thumbnailJson are written as held, so
     * fromJson can rebuild the same URLs from them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id",id);
        json.put("uniqueId", uniqueId);
        json.put("category", category.toJson());
        json.put("person", person.toJson());
        json.put("keywords", keywords);
        json.put("originalImage", originalJson);
        json.put("thumbnailImage", thumbnailJson);
        return json;
    }

    public static void logError(String output){
        AppUtils.logValues("TaggedImage", output);
    }

    /**
     * All seven keys are required, and category and person are parsed by their own fromJson. A
     * missing url inside an image object does not throw here; the constructor only logs it.
     */
    public static TaggedImage fromJson(JSONObject json) throws JSONException {
        return new TaggedImage(json.getLong("id"), json.getString("uniqueId"), Category.fromJson(json.getJSONObject("category")),
                Person.fromJson(json.getJSONObject("person")), json.getString("keywords"), json.getJSONObject("originalImage"),
                json.getJSONObject("thumbnailImage"));
    }
}
