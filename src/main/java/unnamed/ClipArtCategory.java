/*
 * Describes a downloadable clip art category parsed from server JSON and ties it to a local
 * directory under the clip art root, named after the category. download saves the archive as
 * temp.zip in that directory; when the transfer succeeds, extractFromAssets unpacks it in place
 * and removes the archive, and only then does the caller's DownloadListener get onSuccess. The
 * icon is read from icon.png there or fetched from thumbnailUrl and cached as that file. The clip
 * arts are the files whose names contain .mtmi. Every path is recomputed from name on each call,
 * so download, extraction and listing share one directory.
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

public class ClipArtCategory {

    /**
     * Compared by equals and written out by ClipArt.toJson.
     */
    long id;
    String name, thumbnailUrl, downloadUrl;
    int numberOfItems, orderByIndex;
    long sizeInBytes;
    /**
     * Holds ClipArt items despite its name; null until getFrames first runs.
     */
    ArrayList<ClipArt> frames;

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

    public ClipArtCategory(long id, String name, int numberOfItems, int orderByIndex, String thumbnailUrl, String downloadUrl, long sizeInBytes) {
        this.id = id;
        this.name = name;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The base URL is always put before thumbnailUrl, but before downloadUrl only when it
        // begins with "/": "/b.zip" gains the base, while a full URL stays unchanged.
        this.thumbnailUrl = ApiClient.tamilBaseUrl + thumbnailUrl;

        if (downloadUrl.startsWith("/")) {
            this.downloadUrl = ApiClient.tamilBaseUrl + downloadUrl;
        } else {
            this.downloadUrl = downloadUrl;
        }

        this.sizeInBytes = sizeInBytes;
    }

    /**
     * A missing key or wrongly typed value among the seven makes the getter throw JSONException,
     * so no partial category is returned.
     */
    public static ClipArtCategory fromJson(JSONObject jsonObject) throws JSONException {
        return new ClipArtCategory(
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
     * The directory is made first so icon.png can be opened; with a null icon nothing else
     * happens. Write and close errors are printed rather than thrown, and the finally block closes
     * the stream even when compress throws.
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
     * Callbacks for a whole category download; success is signalled only after the archive has
     * been extracted too.
     */
    public interface DownloadListener {
        void onSuccess();
        void onProgress(int progress);
        void onFailure(String message);
    }

    /**
     * Counts the entries but the app's own icon.png and a leftover temp.zip. Throws if the path
     * exists but cannot be listed.
     */
    public boolean isComplete() {
        // Example: with numberOfItems 8, a directory of 9 entries including icon.png but no
        // temp.zip counts as 8, so it is complete.
        return getDirectory().exists() && getDirectory().list().length
                - (getIconFile().exists() ? 1 : 0) - (getTempZipFile().exists() ? 1 : 0) >= numberOfItems;
    }


    public File getDirectory() {
        // Spaces are replaced by underscores, so "Party Hats" becomes Party_Hats under the clip
        // arts directory.
        return new File(FileUtils.getClipArtsDir().getAbsolutePath(), name.replace(" ", "_"));
    }

    public File getIconFile() {
        return new File(getDirectory().getAbsolutePath(), "icon.png");
    }

    public File getTempZipFile() {
        return new File(getDirectory().getAbsolutePath(), "temp.zip");
    }

    public ApiClient.DownloadTask download(final DownloadListener listener) {

        // Made before the transfer begins because getFilePath returns temp.zip inside this
        // directory.
        getDirectory().mkdirs();

        ApiClient.DownloadTask downloadTask = ApiClient.startDownload(new ApiClient.DownloadListener() {

            @Override
            public void onStart() {
                ClipArtCategory.log("onBeforeStart");
            }

            @Override
            public String getUrl() {
                ClipArtCategory.log("getDownloadUrl" + getDownloadUrl());
                return getDownloadUrl();
            }

            @Override
            public String getFilePath() {
                ClipArtCategory.log("getFilePathToSave");
                return getTempZipFile().getAbsolutePath();
            }

            @Override
            public void onProgress(int progress) {
                ClipArtCategory.log("onDownloadProgress : " + progress);
                listener.onProgress(progress);
            }

            @Override
            public void onSuccess() {
                ClipArtCategory.log("onDownloadSuccessful : ");

                // Extraction finishes before success is reported; a false result is reported as a failure.
                if (extractFromAssets()) {
                    listener.onSuccess();
                } else {
                    listener.onFailure("Extraction failed");
                }
            }

            @Override
            public int getDefaultLength() {
                // The long size is cast to int; values above Integer.MAX_VALUE do not keep their
                // value.
                return (int) sizeInBytes;
            }


            @Override
            public void onError(String error) {
                ClipArtCategory.log("onDownloadFailed : " + error);
                listener.onFailure(error);
            }

            @Override
            public void onDone(String error) {
                // Logs only; the listener is not called from here.
                ClipArtCategory.log("onDownloadAlways : " + error);
            }
        });


        return downloadTask;
    }

    /**
     * Prefers the saved icon.png; without it, downloads from thumbnailUrl and stores any non-null
     * result as icon.png for later calls. An IOException leaves the result null.
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if (getIconFile().exists()) {
            ClipArtCategory.log("Getting getThumbnailSync for " + getIconFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadThumbnailFile(context, getIconFile(), true, ThumbnailLoader.ThumbnailSizes.sizeThumb);
        } else {
            try {
                bitmap = Downloader.loadFromUrl(thumbnailUrl);
                ClipArtCategory.log("getThumbnailSync : " + thumbnailUrl + " , " + bitmap);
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

        // The task calls getThumbnailSync on AsyncTask's shared thread pool and passes the bitmap
        // to deliverResult.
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
                // After cancellation no callback is made; a null bitmap from getThumbnailSync is
                // reported as onFailed.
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
     * Matches .mtmi anywhere in the name, not only as a suffix.
     */
    class MtmiFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename != null && filename.contains(".mtmi");
        }
    }

    /**
     * Adds to the current list instead of replacing it; list returns null if the directory does
     * not exist, so it must exist first.
     */
    public void loadFrames() {
        if (frames == null) {
            frames = new ArrayList<>();
        }
        for (String s : getDirectory().list(new MtmiFilter())) {
            frames.add(new ClipArt(s, this));
        }
    }

    /**
     * The directory is read only the first time; later calls return the same list without looking
     * at the disk.
     */
    public ArrayList<ClipArt> getFrames() {
        if (frames == null) {
            frames = new ArrayList<>();
            loadFrames();
        }
        return frames;
    }

    @Override
    public boolean equals(Object o) {

        // A null or foreign argument throws a RuntimeException instead of returning false.
        if (!(o instanceof ClipArtCategory)) {
            ClipArtCategory.log("ClipArtCategory equals, this should not happen");
            throw new RuntimeException("ClipArtCategory equals, this should not happen : " + this + ",, " + o);
        }

        ClipArtCategory other = (ClipArtCategory) o;
        // Equality depends on id alone; name and URLs are ignored.
        return other.id == this.id;
    }

    @Override
    public String toString() {
        return id + " --- " + name + " --  -- " + downloadUrl + " ,, " + numberOfItems + " ,, " + sizeInBytes;
    }

    public static void log(String text) {
        AppUtils.logValues("ClipArtCategory", text);
    }

    public long getId() {
        return this.id;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Adding the separator means /x/Art/ does not match /x/Art2/c.png, and names such as
        // ../c.png canonicalise outside and fail.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Streams temp.zip into the category directory, deletes the archive and returns true. On any
     * IOException it prints the trace and returns false without deleting temp.zip.
     */
    public boolean extractFromAssets() {

        try {
            File targetDir = getDirectory();

            log("extractClipArtsFromAssets : " + getTempZipFile().getAbsolutePath());
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];

            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(getTempZipFile())));
            while ((ze = zin.getNextEntry()) != null) {

                String zipItemFilename = ze.getName();

                log("extracting Item : " + targetDir.getAbsolutePath() + File.separator + zipItemFilename);

                // icon.png in any case is written under its name as given; all other entries are
                // renamed through ThumbnailLoader.cacheFileName.
                if (!zipItemFilename.equalsIgnoreCase("icon.png")) {
                    zipItemFilename = ThumbnailLoader.cacheFileName(zipItemFilename);
                }

                File outFile = new File(targetDir.getAbsolutePath() + File.separator + zipItemFilename);
                // An entry that would resolve outside the target directory is closed and skipped,
                // and nothing is written for it.
                if (!isInsideDirectory(targetDir, outFile)) {
                    zin.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outFile);

                // Copies up to 1024 bytes per read until this entry is exhausted, when read
                // returns -1.
                while ((size = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                fout.close();
                zin.closeEntry();
            }
            zin.close();

            // Runs only after all entries are written; whether delete succeeded is not checked.
            getTempZipFile().delete();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
