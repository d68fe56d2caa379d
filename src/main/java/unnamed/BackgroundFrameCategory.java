/*
 * Describes a downloadable category of background frames built from server JSON and maps it to a
 * directory named after the category. download fetches the archive into temp.zip inside that
 * directory; on success extractFromAssets unpacks it there and deletes the archive before the
 * caller's DownloadListener hears onSuccess. The icon comes from icon.png in the same directory or
 * is fetched from thumbnailUrl and saved there. The frames are the files in it whose names contain
 * .mtmi. getDirectory, getIconFile and getTempZipFile recompute paths from name on each call, so
 * every step uses one location.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameCategory {

    /**
     * Identity compared by equals and written by BackgroundFrame.toJson.
     */
    long id;
    String name, thumbnailUrl, downloadUrl;
    int numberOfItems, orderByIndex;
    long sizeInBytes;
    /**
     * Null until getFrames first runs; after that it holds the cached frame list.
     */
    ArrayList<BackgroundFrame> frames;

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public BackgroundFrameCategory(long id, String name, int numberOfItems, int orderByIndex, String thumbnailUrl, String downloadUrl, long sizeInBytes) {
        this.id = id;
        this.name = name;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // thumbnailUrl always gets ApiClient.tamilBaseUrl prepended, but downloadUrl gets it only
        // when it starts with a slash: "/a.zip" becomes the base followed by "/a.zip", while a
        // full URL is kept as given.
        this.thumbnailUrl = ApiClient.tamilBaseUrl + thumbnailUrl;

        if (downloadUrl.startsWith("/")) {
            this.downloadUrl = ApiClient.tamilBaseUrl + downloadUrl;
        } else {
            this.downloadUrl = downloadUrl;
        }

        this.sizeInBytes = sizeInBytes;
    }

    /**
     * All seven keys must be present with matching types, or the JSONObject getter throws
     * JSONException and no category is built.
     */
    public static BackgroundFrameCategory fromJson(JSONObject jsonObject) throws JSONException {
        return new BackgroundFrameCategory(
                jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes")
        );
    }

    /**
     * Creates the directory first so icon.png can be opened; a null icon does only that. Errors
     * from opening, compressing or closing are printed and swallowed, and the stream is closed in
     * finally whatever compress does.
     */
    public void saveIcon(Bitmap icon) {
        try {
            getDirectory().mkdirs();
            if (icon != null) {
                FileOutputStream destinationFileOutputStream = new FileOutputStream(getIconFile().getAbsolutePath());
                try {
                    icon.compress(Bitmap.CompressFormat.PNG, 100, destinationFileOutputStream);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        destinationFileOutputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks for a whole category download; onSuccess comes only after extraction has also
     * succeeded.
     */
    public interface DownloadListener {
        void onSuccess();
        void onProgress(int progress);
        void onFailure(String message);
    }

    /**
     * Counts the entries but the app's own icon.png and a leftover temp.zip. Throws if the
     * directory path exists but cannot be listed.
     */
    public boolean isComplete() {
        // Example: 12 entries including icon.png and temp.zip count as 10, which is complete for
        // numberOfItems 10 but not for 11.
        return getDirectory().exists() && getDirectory().list().length
                - (getIconFile().exists() ? 1 : 0) - (getTempZipFile().exists() ? 1 : 0) >= numberOfItems;
    }


    public File getDirectory() {
        // Spaces become underscores, so a category named "Summer Set" maps to Summer_Set under the
        // background frames directory.
        return new File(FileUtils.getBackgroundFramesDir().getAbsolutePath(), name.replace(" ", "_"));
    }

    public File getIconFile() {
        return new File(getDirectory().getAbsolutePath(), "icon.png");
    }

    public File getTempZipFile() {
        return new File(getDirectory().getAbsolutePath(), "temp.zip");
    }

    /**
     * Reads icon.png when it exists; otherwise downloads from thumbnailUrl and saves a non-null
     * result as icon.png so later calls read the file. An IOException gives null.
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if (getIconFile().exists()) {
            BackgroundFrameCategory.log("Getting getThumbnailSync for " + getIconFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getIconFile(), true, ThumbnailLoader.ThumbnailSizes.sizeThumb);
        } else {
            try {
                bitmap = Downloader.loadFromUrl(thumbnailUrl);
                BackgroundFrameCategory.log("getThumbnailSync : " + thumbnailUrl + " , " + bitmap);
                if (bitmap != null) {
                    saveIcon(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void loadThumbnailAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener callback) {

        // getThumbnailSync runs inside the task on AsyncTask's shared thread pool, and the bitmap
        // goes to deliverResult.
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
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            protected void deliverResult(Bitmap data) {
                // Nothing is reported once the task is cancelled; a null bitmap from either branch
                // of getThumbnailSync becomes onFailed.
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
     * Accepts any name containing .mtmi anywhere, not only as its ending.
     */
    class MtmiFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename != null && filename.contains(".mtmi");
        }
    }

    /**
     * Appends to the existing list, creating it if needed, rather than replacing it;
     * getDirectory().list returns null when the directory is missing, so the directory must exist
     * before this runs.
     */
    public void loadFrames() {
        if (frames == null) {
            frames = new ArrayList<>();
        }
        for (String s : getDirectory().list(new MtmiFilter())) {
            frames.add(new BackgroundFrame(s, this));
        }
    }

    /**
     * Reads the directory only on the first call; later calls return the cached list even if files
     * were extracted since.
     */
    public ArrayList<BackgroundFrame> getFrames() {
        if (frames == null) {
            frames = new ArrayList<>();
            loadFrames();
        }
        return frames;
    }

    public ApiClient.DownloadTask download(final DownloadListener listener) {

        // Created before the download starts because getFilePath points the download at temp.zip
        // inside this directory.
        getDirectory().mkdirs();

        ApiClient.DownloadTask downloadTask = ApiClient.startDownload(new ApiClient.DownloadListener() {

            @Override
            public void onStart() {
                BackgroundFrameCategory.log("onBeforeStart");
            }

            @Override
            public String getUrl() {
                BackgroundFrameCategory.log("getDownloadUrl" + getDownloadUrl());
                return getDownloadUrl();
            }

            @Override
            public String getFilePath() {
                BackgroundFrameCategory.log("getFilePathToSave");
                return getTempZipFile().getAbsolutePath();
            }

            @Override
            public int getDefaultLength() {
                // sizeInBytes is narrowed to int, so only values up to Integer.MAX_VALUE pass
                // through unchanged.
                return (int) sizeInBytes;
            }

            @Override
            public void onProgress(int total_download) {
                BackgroundFrameCategory.log("onDownloadProgress : " + total_download);
                listener.onProgress(total_download);
            }

            @Override
            public void onSuccess() {
                BackgroundFrameCategory.log("onDownloadSuccessful : ");

                // Extraction runs before success is reported; a false result is reported to the
                // listener as a failure instead.
                if (extractFromAssets()) {
                    listener.onSuccess();
                } else {
                    listener.onFailure("Extraction failed");
                }
            }

            @Override
            public void onError(String error) {
                BackgroundFrameCategory.log("onDownloadFailed : " + error);
                listener.onFailure(error);
            }

            @Override
            public void onDone(String error) {
                // Only logs the message; the listener gets no call here.
                BackgroundFrameCategory.log("onDownloadAlways : " + error);
            }
        });


        return downloadTask;
    }

    @Override
    public boolean equals(Object o) {

        // Any argument that is not a BackgroundFrameCategory, null included, raises a
        // RuntimeException instead of returning false.
        if (!(o instanceof BackgroundFrameCategory)) {
            BackgroundFrameCategory.log("BackgroundFrameCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
        }

        BackgroundFrameCategory other = (BackgroundFrameCategory) o;
        // Two categories are equal when their ids match, whatever their names or URLs.
        return other.id == this.id;
    }

    @Override
    public String toString() {
        return id + " --- " + name + " --  -- " + downloadUrl + " ,, " + numberOfItems + " ,, " + sizeInBytes;
    }

    public static void log(String text) {
        AppUtils.logValues("BackgroundFrameCategory", text);
    }

    public long getId() {
        return this.id;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The appended separator stops a sibling from matching: with base /x/Set/, the file
        // /x/Set2/a.png counts as outside, and an entry like ../a.png resolves outside too.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Unpacks temp.zip into the category directory entry by entry, then deletes the archive and
     * returns true. Any IOException is printed and gives false, and temp.zip is not deleted then.
     */
    public boolean extractFromAssets() {

        try {
            File targetDir = getDirectory();

            log("extractBackgroundFramesFromAssets : " + getTempZipFile().getAbsolutePath());
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];

            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(getTempZipFile())));
            while ((ze = zin.getNextEntry()) != null) {

                String zipItemFilename = ze.getName();

                log("extracting Item : " + targetDir.getAbsolutePath() + File.separator + zipItemFilename);

                // An entry named icon.png in any letter case keeps its name as given; every other
                // entry name is passed through ThumbnailLoader.cacheFileName before it is written.
                if (!zipItemFilename.equalsIgnoreCase("icon.png")) {
                    zipItemFilename = ThumbnailLoader.cacheFileName(zipItemFilename);
                }

                File outFile = new File(targetDir.getAbsolutePath() + File.separator + zipItemFilename);
                // Entries whose canonical path would land outside the target directory are skipped
                // without writing anything.
                if (!isInsideDirectory(targetDir, outFile)) {
                    zin.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outFile);

                // Copies the current entry in chunks of up to 1024 bytes; read returns -1 at the
                // end of this entry, not of the whole archive.
                while ((size = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                fout.close();
                zin.closeEntry();
            }
            zin.close();

            // Deleted only after every entry has been written; the boolean result of delete is
            // ignored.
            getTempZipFile().delete();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
