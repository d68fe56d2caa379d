/*
 * Represents a favorited work whose image file lives in the favorites directory, reusing
 * TrendingWork's fields and helpers. The sync methods make sure the local file exists, downloading
 * it when it is absent, and then read it from disk at a fixed size. Each async method runs its
 * sync twin on the AsyncTask thread pool and reports to a ThumbnailLoadListener unless cancelled.
 * Works flagged to show only in the GIF feed are fetched as raw files through downloadRawFile, and
 * getOriginalImageSync never decodes them.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved favorite, kept in the favorites directory, and always built with both of the two flags
 * after the number of favorites set to true.
 */
public class FavoriteWork extends TrendingWork {


    /**
     * Two of the flags come from the uniqueId prefix, so a null uniqueId throws
     * NullPointerException. The argument after those two flags is always false, and three of the
     * later arguments are null.
     */
    public FavoriteWork(long id, String uniqueId, String caption, FontCategory captionLanguage, int numberOfFavorites, JSONObject originalImage, JSONObject thumbnailImage, String hashtags) {
        super(id, uniqueId, caption, captionLanguage, numberOfFavorites, true, true, uniqueId.startsWith("twpng"), uniqueId.startsWith("twgif"), false,
                null, originalImage, thumbnailImage, hashtags, null, null);
    }

    @Override
    public File getDirectory() {
        return FileUtils.getFavoritesDir();
    }

    /**
     * Builds the path from getFileName inside the favorites directory, the same directory that
     * getDirectory returns.
     */
    @Override
    public File getFile() {
        return new File(FileUtils.getFavoritesDir().getAbsolutePath(), getFileName());
    }

    /**
     * Unless a step returns null early, the result is read back from the local file at grid size,
     * never taken from a downloaded bitmap directly.
     */
    @Override
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if (isShowInGifFeedOnly()) {
            // Raw files are downloaded as they are instead of being decoded first
            if (!getFile().exists()) {
                saveBitmap(null);
                downloadRawFile();
            }
            if (!getFile().exists()) {
                return null;
            }
        } else {
            // For other works the original image is saved only when the download decoded to a
            // non-null bitmap. An IOException returns null at once.
            if (!getFile().exists()) {
               try {
                   Bitmap downloaded = Downloader.downloadBitmap(getOriginalUrl());
                   if(downloaded != null) {
                       saveBitmap(downloaded);
                   }
                } catch (IOException e) {
                   e.printStackTrace();
                   return null;
               }
            }
        }
        bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true, ThumbnailLoader.ThumbnailSizes.sizeGrid);
        return bitmap;
    }

    /**
     * Runs getThumbnailSync on the AsyncTask thread pool. The listener gets onLoaded for a
     * non-null bitmap, onFailed for null, and no call after cancellation.
     */
    @Override
    public void loadThumbnailAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener callback) {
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
                if (!isCancelled()) {
                    if (bitmap != null) {
                        callback.onLoaded(bitmap);
                    } else {
                        callback.onFailed();
                    }
                }
            }
        }.start(new String[0]);
    }

    @Override
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap bitmap = null;
        // In the GIF-feed case the bitmap stays null even after the download, because only the raw
        // file is fetched. getOriginalImageAsync therefore checks the file instead of the bitmap.
        if (isShowInGifFeedOnly()) {
            if (!getFile().exists()) {
                saveBitmap(null);
                downloadRawFile();
            }
        } else {
            if (getFile().exists()) {
                log("Getting getOriginalImageSync for " + getFile().getAbsolutePath());
                // An existing file is decoded at the large size and passed the inherited
                // transparency flag.
                bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true, ThumbnailLoader.ThumbnailSizes.sizeLarge, hasTransparency);
            } else {
                // Downloads the original URL and caches it only when decoding succeeded. An
                // IOException leaves the result null.
                try {
                    bitmap = Downloader.downloadBitmap(getOriginalUrl());
                    if (bitmap != null) {
                        saveBitmap(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    @Override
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
                if (!isCancelled()) {
                    // GIF-feed works report success by whether the file exists, so onLoaded is
                    // called with a null bitmap when the raw file is present.
                    if (isShowInGifFeedOnly()) {
                        if (getFile().exists()) {
                            callback.onLoaded(bitmap);
                        } else {
                            callback.onFailed();
                        }
                    } else {
                        if (bitmap != null) {
                            callback.onLoaded(bitmap);
                        } else {
                            callback.onFailed();
                        }
                    }

                }
            }
        }.start(new String[0]);
    }
    /**
     * Column order is fixed at id, uniqueId, caption, captionLanguage, numberOfFavorites,
     * originalImage JSON, thumbnailImage JSON, hashtags. Malformed JSON in column 5 or 6 throws.
     */
    public static FavoriteWork fromCursor(Cursor cursor) throws JSONException {
        return new FavoriteWork(cursor.getLong(0), cursor.getString(1), cursor.getString(2), FontCategory.fromName(cursor.getString(3)), cursor.getInt(4), new JSONObject(cursor.getString(5)), new JSONObject(cursor.getString(6)), cursor.getString(7));
    }
    /**
     * Sends the message to AppUtils.logValues under the FavoriteWork tag.
     */
    public static void log(String log){
        AppUtils.logValues("FavoriteWork", log);
    }
}
