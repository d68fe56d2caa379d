/*
 * Downloads images over HTTP into memory and decodes them, keeping each successful download's
 * bytes as a file in a url_cache folder of the app cache directory, named from the MD5 of its URL.
 * downloadBitmap fetches, then decodes, and only then stores, so a cache file always holds bytes
 * that decoded once. readCachedBitmap and getFromUrlCache decode those files again, and load
 * combines both off the main thread, trying the cache before the network. store is synchronized,
 * so concurrent downloads write into and trim the folder one at a time.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Fetches images by URL, blocking (call it off the main thread), and keeps the downloaded bytes in
 * a URL-keyed cache in the app's cache directory, so a screen can show an image again at once
 * before its own file cache has it. Every read decodes a new Bitmap, so callers may recycle what
 * they get.
 */
public class Downloader {

    /** Result of {@link #load(String, ImageLoadCallback)}, delivered on the main thread. */
    public interface ImageLoadCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    /** The thumbnail listener under this class's name. */
    public interface ThumbnailLoadListener extends ThumbnailLoader.ThumbnailLoadListener {
    }

    /**
     * Both are in milliseconds; when either is exceeded, fetch throws an IOException, so callers
     * see it like any other failed download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** The URL cache is trimmed, oldest files first, back under this many bytes. */
    private static final long MAX_CACHE_BYTES = 24L * 1024 * 1024;

    /** Downloads and decodes an image and puts its bytes into the URL cache. */
    public static Bitmap downloadBitmap(String url) throws IOException {
        // fetch throws on any status other than 200, so the bytes here are a complete response
        // body, which may still be empty.
        byte[] bytes = fetch(url);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // An empty body or non-image content decodes to null and is rejected before store, so
        // nothing undecodable enters the cache.
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        // store swallows its own failures, so the caller still gets the bitmap when caching fails.
        store(url, bytes);
        return bitmap;
    }

    public static Bitmap loadFromUrl(String url) throws IOException {
        return downloadBitmap(url);
    }

    public static boolean isInUrlCache(String url) {
        // Only checks that the hashed file exists; a file that no longer decodes is noticed, and
        // deleted, by readCachedBitmap.
        return url != null && cacheFile(url).isFile();
    }

    public static boolean hasCachedBitmap(String url) {
        return isInUrlCache(url);
    }

    /** The cached image of a URL; fails when it is not cached or cannot be read. */
    public static Bitmap readCachedBitmap(String url) throws IOException {
        File file = cacheFile(url);
        if (!file.isFile()) {
            throw new IOException("Not cached: " + url);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            // The broken file is removed so the next load falls through to a fresh download
            // instead of failing on it again.
            file.delete();
            throw new IOException("Unreadable cache file for " + url);
        }
        return bitmap;
    }

    /** The cached image of a URL, or null. */
    public static Bitmap getFromUrlCache(String url) {
        try {
            // Both the missing and the unreadable case become null; an unreadable file has already
            // been deleted at this point.
            return readCachedBitmap(url);
        } catch (IOException e) {
            return null;
        }
    }

    /** Loads an image in the background, from the URL cache when it is there. */
    public static void load(final String url, final ImageLoadCallback callback) {
        new BackgroundTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                // Runs on the background thread of the task; the network is used only when the
                // cache gives null.
                Bitmap bitmap = getFromUrlCache(url);
                if (bitmap == null) {
                    try {
                        bitmap = downloadBitmap(url);
                    } catch (IOException e) {
                        // The failure is only logged; bitmap stays null, so onPostExecute reports
                        // onFailed.
                        AppUtils.logValues("Downloader", "load " + url + " : " + e);
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    callback.onLoaded(bitmap);
                } else {
                    callback.onFailed();
                }
            }
        }.executeTask();
    }

    private static byte[] fetch(String url) throws IOException {
        // openConnection does not connect yet, so the timeouts and headers below still apply;
        // getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.addRequestProperty("X-App-Id", "com.apps.tamilPhotoshop.tamiltexteditor");
            connection.addRequestProperty("X-App-Version-Code", String.valueOf(3));
            int status = connection.getResponseCode();
            // Any code but 200, including 204 or a 3xx that reaches here, counts as a failed
            // download.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is buffered because both decodeByteArray and store need it as one
                // array.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static File cacheDir() {
        // Lives in the app cache directory, which the platform may clear on its own, so a cached
        // entry can disappear between isInUrlCache and a read.
        return new File(FbbApplication.getAppContext().getCacheDir(), "url_cache");
    }

    private static File cacheFile(String url) {
        // Equal URL strings share one file; any difference in the string, even in a query
        // parameter, gives another file.
        return new File(cacheDir(), md5(url));
    }

    /** Writes through a temporary file, so a reader never sees half an image. */
    private static synchronized void store(String url, byte[] bytes) {
        File dir = cacheDir();
        // When the folder cannot be made, the download is simply not cached.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File target = cacheFile(url);
        File temp = new File(dir, target.getName() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Renaming within one folder replaces the visible file in one step; on failure the
            // temp file is removed and any earlier entry stays untouched.
            if (!temp.renameTo(target)) {
                temp.delete();
                return;
            }
        } catch (IOException e) {
            temp.delete();
            return;
        }
        // Trimming runs only after a successful write.
        trim(dir);
    }

    private static void trim(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder cannot be listed; the cache is then left as it is.
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Example: files of 10, 8 and 9 MB total 27 MB, above 24 MB, so the oldest, 10 MB, is
        // deleted and the total of 17 MB stops the loop.
        if (total <= MAX_CACHE_BYTES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= MAX_CACHE_BYTES) {
                break;
            }
            // Subtracted before deleting, since the length of a deleted file reads as 0. A single
            // file over the limit goes too, even the one just written.
            total -= file.length();
            file.delete();
        }
    }

    private static String md5(String text) {
        try {
            // getBytes("UTF-8") can throw UnsupportedEncodingException, an IOException, hence the
            // catch; the digest is turned into the file name by AesCrypto.bytesToHex.
            return AesCrypto.bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            // On failure the name is the decimal String hash of the URL.
            return String.valueOf(text.hashCode());
        }
    }
}
