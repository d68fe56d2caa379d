/*
 * Represents one clip art image by file name and owning category, and resolves it to a file in the
 * category's directory. It loads that file's thumbnail on the calling thread or through a
 * BackgroundTask that reports to a ThumbnailLoadListener. It serialises to JSON as file name plus
 * category id, and prints as category plus file name.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArt {

    String fileName;
    ClipArtCategory category;

    public String getFilename() {
        return fileName;
    }

    public ClipArt(String fileName, ClipArtCategory category) {
        this.fileName = fileName;
        this.category = category;
    }


    /**
     * Built from the category's directory on each call; nothing is cached.
     */
    public File getFile() {
        return new File(category.getDirectory(), fileName);
    }

    public Bitmap getThumbnail(Context c, Size displaySize) {
        return ThumbnailLoader.loadThumbnailFile(c, getFile(), true, displaySize);
    }

    /**
     * getThumbnail runs inside the task on AsyncTask's shared thread pool, and deliverResult turns
     * the bitmap into a callback.
     */
    public void loadThumbnailAsync(final Context c, final Size displaySize, final ThumbnailLoader.ThumbnailLoadListener callback) {


        new BackgroundTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                return this.loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap data) {
                this.deliverResult(data);
            }

            protected Bitmap loadInBackground(String... strings) {
                return getThumbnail(c, displaySize);
            }

            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            protected void deliverResult(Bitmap data) {
                // Cancelled tasks report nothing; a null bitmap is reported through onFailed.
                if (!isCancelled()) {
                    if (data != null) {
                        callback.onLoaded(data);
                    } else {
                        callback.onFailed();
                    }
                }
            }
        }.start(new String[0]);

    }

    /**
     * The category is stored by id only, under the clipArtCategoryId key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filename", fileName);
        jsonObject.put("clipArtCategoryId", this.category.getId());
        return jsonObject;
    }

    @Override
    public String toString() {
        // Uses the category's toString, so the text holds its id, name, download URL, item count
        // and size before the file name.
        return this.category + " , " + this.getFilename();
    }
}
