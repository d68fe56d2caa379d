/*
 * Represents a publisher page and its logo image. fromJson reads the page's name, unique id, URL
 * and hashtag, and the constructor turns the logo object's relative "url" into imageUrl. The logo
 * is cached in the page-infos directory under a file name derived from the unique id. loadBitmap
 * reads that file or downloads the logo and saves it, and loadBitmapAsync runs this on a pool
 * thread and reports to a listener.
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

public class PageProfile {

	long id;
	String name;
    String uniqueId;
	String pageUrl; // facebook.com/<text>
	String hashtag;
    JSONObject json;
    private String imageUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public PageProfile(long id, String name, String uniqueId, String pageUrl, String hashtag, JSONObject json) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.hashtag = hashtag;
        this.pageUrl = pageUrl;
        // A logo object without "url" is only printed, leaving imageUrl and json null.
        try {
            parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getImageUrl() {
		return imageUrl;
	}

    private void parseJson(JSONObject json)
            throws JSONException {
		// The value is always appended to the base URL, so "/logos/p.jpg" becomes
		// ApiClient.tamilBaseUrl + "/logos/p.jpg".
		this.imageUrl = ApiClient.tamilBaseUrl+json.getString("url");
		this.json = json;
	}

    public File getImageFile() {
        // The file name comes from uniqueId + ".jpg" passed through ThumbnailLoader.cacheFileName,
        // so pages with the same uniqueId share one file.
        return new File(getImageDirectory(), ThumbnailLoader.cacheFileName(getUniqueId()+".jpg"));
    }
    public File getImageDirectory() {
        return FileUtils.getPageInfosDir();
    }

    public void saveImage(Bitmap image) {
        try {
            getImageDirectory().mkdirs();
            AppUtils.saveBitmap(getImageFile(), image, Bitmap.CompressFormat.PNG, 100);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A cached file is decoded at sizeLarge. On a miss, the downloaded bitmap is saved and
     * returned as downloaded, not resized. An IOException during download returns null.
     */
    public Bitmap loadBitmap(Context context) {
        Bitmap bitmap = null;
        if(getImageFile().exists()) {
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getImageFile(), true, ThumbnailLoader.ThumbnailSizes.sizeLarge);
        } else {
            try {
                bitmap = Downloader.downloadBitmap(getImageUrl());
                if(bitmap!=null)
                    saveImage(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    public void loadBitmapAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener listener) {
        new BackgroundTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((String[]) params);
            }
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((Bitmap) result);
            }
            protected Bitmap loadInBackground(String... arg0) {
                return loadBitmap(context);
            }
            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }
            // The listener gets onLoaded for a bitmap and onFailed for null, and a cancelled task
            // gets neither.
            protected void deliverResult(Bitmap bitmap) {
                if(!isCancelled()) {
                    if (bitmap != null) {
                        listener.onLoaded(bitmap);
                    } else {
                        listener.onFailed();
                    }
                }
            }
        }.executeTask(new String[0]);
    }

    @Override
    public String toString() {
        return id+" ,, "+uniqueId;
    }

    public static PageProfile fromJson(JSONObject jsonObj)
		throws JSONException {
		return new PageProfile(jsonObj.getLong("id"),
				jsonObj.getString("displayName"),
                jsonObj.getString("uniqueId"),
				jsonObj.optString("url", "https://facebook.com/"),
                jsonObj.getString("hashtag"), jsonObj.getJSONObject("logoImage"));
	}
}
