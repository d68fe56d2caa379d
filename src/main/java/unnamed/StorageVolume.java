/*
 * Models the device's primary and secondary storage as two enum constants. Each constant resolves
 * its path, total bytes and size label on first use and then keeps them. getVolumes builds a
 * cached list with one entry when there is no distinct secondary storage, and otherwise two
 * entries with the larger total size first; it records the count in volumeCount. toRelativePath
 * uses that count to turn an absolute path into a short display path with a volume prefix. All of
 * this cached state is static or held per constant, so later calls reuse it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum StorageVolume {
    MAIN_STORAGE, EXTERNAL_STORAGE;

    /**
     * Resolved on demand by getDirectory, and reused once it is non-empty.
     */
    private String path;
    private String sizeLabel;
    /**
     * Starts at -1 and is only set by getTotalSizeGb.
     */
    private long totalBytes = -1;

    /**
     * Stays -1 until getVolumes runs, then holds 1 or 2. toRelativePath checks it to decide
     * whether getVolumes must run first.
     */
    public static int volumeCount = -1;

    static List<StorageVolume> cachedVolumes;

    public static List<StorageVolume> getVolumes() {
        if (cachedVolumes != null) {
            return cachedVolumes;
        }
        cachedVolumes = new ArrayList<>();
        String externalPath = FileUtils.getSecondaryStorage();
        if (externalPath == null) {
            cachedVolumes.add(MAIN_STORAGE);
            volumeCount = cachedVolumes.size();
            return cachedVolumes;
        }
        File mainDir = MAIN_STORAGE.getDirectory();
        File externalDir = new File(externalPath);
        // Compares both the raw and the absolute paths, ignoring case. A secondary path equal to
        // the main one is treated as a single volume.
        if (mainDir.getPath().equalsIgnoreCase(externalDir.getPath())
                || mainDir.getAbsolutePath().equalsIgnoreCase(externalDir.getAbsolutePath())) {
            cachedVolumes.add(MAIN_STORAGE);
            volumeCount = cachedVolumes.size();
            return cachedVolumes;
        }
        // Reading the size fills totalBytes. It stays -1 if StatFs fails or reports no more than 1
        // byte. On equal sizes, including both at -1, EXTERNAL_STORAGE comes first.
        if (MAIN_STORAGE.totalBytes == -1) {
            MAIN_STORAGE.getTotalSizeGb();
        }
        if (EXTERNAL_STORAGE.totalBytes == -1) {
            EXTERNAL_STORAGE.getTotalSizeGb();
        }
        if (MAIN_STORAGE.totalBytes > EXTERNAL_STORAGE.totalBytes) {
            cachedVolumes.add(MAIN_STORAGE);
            cachedVolumes.add(EXTERNAL_STORAGE);
        } else {
            cachedVolumes.add(EXTERNAL_STORAGE);
            cachedVolumes.add(MAIN_STORAGE);
        }
        volumeCount = cachedVolumes.size();
        return cachedVolumes;
    }

    /**
     * MAIN_STORAGE prefers the platform's external storage directory. EXTERNAL_STORAGE has no case
     * and goes straight to the shared fallback, so it takes the secondary storage path. Either
     * constant falls back to the other source when its first choice is empty.
     */
    public File getDirectory() {
        switch (this) {
            case MAIN_STORAGE:
                if (TextUtils.isEmpty(path)) {
                    if (Environment.getExternalStorageDirectory() != null) {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        path = FileUtils.getSecondaryStorage();
                    }
                }
                break;


        }
        if (TextUtils.isEmpty(path)) {
            path = FileUtils.getSecondaryStorage();
        }
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return new File(path);
    }

    /**
     * The default value is the text from MAIN_STORAGE.toString(), such as "Main [ … GB]". fromName
     * does not match that text, so an unset preference still ends as MAIN_STORAGE through
     * fromName's fallback.
     */
    public static StorageVolume getDefaultVolume(Context context) {
        return StorageVolume.
                fromName(AppUtils.getStringPreference(context, "DEFAULT_STORAGE_TYPE", MAIN_STORAGE.toString()));
    }

    /**
     * Matches "main" or "external" in any case. Every other string gives MAIN_STORAGE.
     */
    private static StorageVolume fromName(String name) {
        switch (name.toLowerCase(Locale.ENGLISH)) {
            case "main":
                return MAIN_STORAGE;
            case "external":
                return EXTERNAL_STORAGE;
        }
        return MAIN_STORAGE;
    }

    /**
     * Builds "Main [ " or "External [ " plus the size label plus "]". The label is empty if the
     * size could not be read. The first call may query the filesystem through getTotalSizeGb.
     */
    @Override
    public String toString() {
        String str = "";
        switch (this) {
            case MAIN_STORAGE:
                str = ("Main [ " + MAIN_STORAGE.getTotalSizeGb() + "]");
                break;
            case EXTERNAL_STORAGE:
                str = ("External [ " + EXTERNAL_STORAGE.getTotalSizeGb() + "]");
                break;
        }
        return str;
    }

    @TargetApi(value = 18)
    public String getTotalSizeGb() {
        String result;
        try {
            // An empty label means not yet computed, so a failed or zero-byte read is tried again
            // on the next call.
            if (TextUtils.isEmpty(this.sizeLabel)) {
                this.sizeLabel = "";
                StatFs statFs = new StatFs(this.getDirectory().getAbsolutePath());

                long blockCount = statFs.getBlockCount();
                long blockSize = statFs.getBlockSize();
                // Both counts are held as longs before multiplying, so large volumes do not
                // overflow int. For example, 16,777,216 blocks × 4096 bytes gives 68,719,476,736.
                long bytes = blockCount * blockSize;
                if (bytes > 1) {
                    this.totalBytes = bytes;
                    this.sizeLabel = (AppUtils.formatGigabytes(bytes) + " GB");
                }
            }
            result = this.sizeLabel;
        } catch (Exception e) {
            // On failure the error is logged and "" is returned. totalBytes keeps its previous
            // value.
            ExceptionManager.logNonNetworkException(FbbApplication.getAppContext(), e,
                    "During getTotalSizeInGb of : " + this.name());
            result = "";
        }
        return result;
    }

    public String getPath() {
        if (TextUtils.isEmpty(path)) {
            getDirectory();
        }
        return path;
    }

    public String getLabelPrefix() {
        switch (this) {
            case EXTERNAL_STORAGE:
                return "External : ";

        }
        return "Main : ";
    }

    /**
     * With one volume, removes the main root. With two, replaces the matching root with "Main : "
     * or "External : ". It then cuts off the last segment when the last slash is past index 1. For
     * example, "/storage/emulated/0/Pictures/a.jpg" with two volumes becomes "Main :
     * /Pictures/a.jpg" and then "Main : /Pictures". A path reduced to "/a.jpg" has its slash at 0
     * and is returned whole.
     */
    public static String toRelativePath(String path) {
        if (volumeCount == -1) {
            getVolumes();
        }

        String pathN = volumeCount == 1 ?
                path.replace(MAIN_STORAGE.getPath(), "") :
                (path.startsWith(MAIN_STORAGE.getPath()) ? path.replace(MAIN_STORAGE.getPath(),
                        MAIN_STORAGE.getLabelPrefix()) :
                        path.replace(EXTERNAL_STORAGE.getPath(), EXTERNAL_STORAGE.getLabelPrefix()));
        int i = pathN.lastIndexOf("/");
        return i > 1 ? pathN.substring(0, i) : pathN;
    }
}
