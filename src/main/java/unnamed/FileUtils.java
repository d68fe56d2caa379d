/*
 * Keeps a fixed directory tree for the editor under one app folder on the default storage volume,
 * holding each location as a static path string. initialize or initPaths must run first, because
 * the directory getters, getExportedImagesDir's fallback and the extract methods all build Files
 * from those strings. The first run creates the directories and starts a background task that
 * unpacks the bundled background-frames archive. It records progress in the
 * FILE_SYSTEM_INITIALIZED preference so later starts skip the work. The other helpers extract
 * further bundled zip archives, save and load exported JPEG images by name, and delete or copy
 * files.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Root path names
     */
    public static String rootPath;
    /**
     * Every path field stays null until initPaths runs, and building a File from a null path
     * throws, so the getters below fail if called earlier.
     */
    public static String watermarksPath;
    public static String trendingWorksPath;
    public static String favoritesPath = null;

    public static String backgroundFramesPath = null;
    public static String patternsPath = null;
    public static String cachePath = null;
    public static String clipArtsPath = null;
    public static String fontsPath = null;
    public static String localFontsPath;
    public static String draftWorksPath = null;
    public static String editorAssetsPath = null;
    public static String templatesPath;
    public static String taggedImagesPath;
    public static String updatesPath = null;
    public static String myWorksPath = null;
    public static String pageInfosPath = null;

    /**
     * Assigned by initPaths but read by nothing in this class.
     */
    public static String logFilePath;

    /**
     * Sets up the paths and, while not yet marked as initialized, creates the required directories.
     * @param context
     */
    public static void initialize(final Context context) {
        // Paths are rebuilt on every call, even when the directories were set up on an earlier
        // run.
        initPaths(context);
        // While this flag is false, the setup below runs again on each call.
        boolean fileSystemInitialized = AppUtils.getBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", false);
        if (!fileSystemInitialized) {
            try {
                createRequiredDirectories(context);
                // If createRequiredDirectories just created the root, it has already stored true,
                // so this check decides the flag only when the root existed beforehand.
                if (FbbApplication.arePermissionsGranted(context)) {
                    AppUtils.putBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", true);
                    return;
                }
                else {
                    logMessage("Permissions are not yet granted, so no setting FILE_SYSTEM_INITIALIZED to true");
                }
            } catch (Exception exception) {
                // Failures go to ExceptionManager and are not rethrown to the caller.
                ExceptionManager.logNonNetworkException(context, exception, "FileSystem initialize ");
                return;
            }
        }
    }

    public static void initPaths(Context context) {
        // The root is the app folder directly under the default volume's directory. Works folders
        // sit beside the cache, and editor assets are grouped one level deeper under
        // .Editor_Assets.
        rootPath = StorageVolume.getDefaultVolume(context).getDirectory().getAbsolutePath() + File.separator + FbbApplication.getAppFolderName();

        myWorksPath = rootPath + File.separator + "My_Works";
        trendingWorksPath = rootPath + File.separator + "Trending_Works";
        favoritesPath = rootPath + File.separator + "Favorite_Works";
        // A leading dot hides a folder from ordinary file listings by convention; drafts, editor
        // assets and the cache use it.
        draftWorksPath = rootPath + File.separator + ".DRAFT_WORKS";
        editorAssetsPath = rootPath + File.separator + ".Editor_Assets";
        fontsPath = editorAssetsPath + File.separator + "Fonts";
        localFontsPath = editorAssetsPath + File.separator + "Local_Fonts";
        patternsPath = editorAssetsPath + File.separator + "Background_Patterns";
        templatesPath = editorAssetsPath + File.separator + "Templates";
        clipArtsPath = editorAssetsPath + File.separator + "Clip_Arts";
        taggedImagesPath = editorAssetsPath + File.separator + "Tagged_Images";
        pageInfosPath = editorAssetsPath + File.separator + "Fabook_Page_Infos";
        backgroundFramesPath = editorAssetsPath + File.separator + "Background_Frames";
        watermarksPath = editorAssetsPath + File.separator + "Watermarks";
        updatesPath = editorAssetsPath + File.separator + "Erp_Updates";
        cachePath =  rootPath + File.separator + ".CACHE";
        logFilePath = rootPath + File.separator + "log.txt";

     }


    /**
     * Returns the first secondary storage directory, or a known SD card path,
     * if it is readable; otherwise null.
     * @return
     */
    public static String getSecondaryStorage() {
        String ret = null;
        // SECONDARY_STORAGE holds colon-separated mount points. The loop keeps the first entry
        // that is a directory and stops there, so '/mnt/a:/mnt/b' with only /mnt/b present yields
        // /mnt/b.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // All Secondary SD-CARDs split into list
            final String[] external = secondaryStorage.split(":");
            for (int i = 0; i < external.length; i++) {
                final String ext = external[i];
                // Get root of external memory.
                final File file = new File(ext);
                if (file.isDirectory()) {
                    String path = file.getAbsolutePath();
                    if (ret == null) {
                        ret = path;
                    }
                    if (ret != null) {
                        break;
                    }
                }
            }
        }

        // When no entry qualifies, two fixed card paths are probed; if both exist, the second wins
        // because it is checked last.
        if (ret == null) {
            File file = new File("/storage/extSdCard/");
            if (file.exists()) {
                ret = "/storage/extSdCard/";
            }
            file = new File("/storage/sdcard1/");
            if (file.exists()) {
                ret = "/storage/sdcard1/";
            }
        }

        // The chosen path must also be readable, and File drops a trailing slash, so
        // '/storage/sdcard1/' comes back as '/storage/sdcard1'.
        if (ret != null && new File(ret).canRead()) {
            return new File(ret).getAbsolutePath();
        }
        return null;
    }

    public static File getRootDir() {
        return new File(rootPath);
    }

    public static File getMyWorksDir() {
        return new File(myWorksPath);
    }

    private static File getAssetsDir() {
        return new File(editorAssetsPath);
    }

    public static File getLocalFontsDir() {
        return new File(localFontsPath);
    }
    public static File getFontsDir() {
        return new File(fontsPath);
    }
    public static File getPatternsDir() {
        return new File(patternsPath);
    }

    public static File getTemplatesDir() {
        return new File(templatesPath);
    }

    public static File getClipArtsDir() {
        return new File(clipArtsPath);
    }

    public static File getTaggedImagesDir() {
        return new File(taggedImagesPath);
    }

    public static File getPageInfosDir() {
        return new File(pageInfosPath);
    }


    public static File getWatermarksDir() {
        return new File(watermarksPath);
    }
    public static File getBackgroundFramesDir() {
        return new File(backgroundFramesPath);
    }
    public static File getTrendingWorksDir() {
        return new File(trendingWorksPath);
    }
    public static File getFavoritesDir() {
        return new File(favoritesPath);
    }

    public static File getDraftWorksDir() {
        return new File(draftWorksPath);
    }

    public static File getUpdatesDir() {
        return new File(updatesPath);
    }
    /**
     * Creates basic Dirs if not found
     */
    public static boolean createRequiredDirectories(final Context context) {
        // Returns true unless an exception escapes the block. When the root already exists,
        // nothing is checked or created, so missing subdirectories stay missing. Local fonts,
        // tagged images, page infos, drafts and the cache are not in the list below.
        boolean result = true;
        File rootDir = getRootDir() ;
        if (!rootDir.exists()) {
            try {

                // rootDir.mkdir() runs while this string is built, even though logging does
                // nothing, and exists() is evaluated first, so the text reports false. The mkdirs
                // calls below would create the root anyway as a parent.
                logMessage("createRequiredDirectories ROOT_DIRECTORY  (" + rootPath + " == " + rootDir.exists() + ") :  - " + rootDir.mkdir());

                getMyWorksDir().mkdirs();
                getTrendingWorksDir().mkdirs();
                getFavoritesDir().mkdirs();
                getWatermarksDir().mkdirs();
                getAssetsDir().mkdirs();
                getFontsDir().mkdirs();
                getPatternsDir().mkdirs();
                getBackgroundFramesDir().mkdirs();
                getClipArtsDir().mkdirs();
                getTemplatesDir().mkdirs();
                getUpdatesDir().mkdirs();
                // Once the root exists, the flag is set before the background extraction finishes;
                // the task resets it to false if extraction throws.
                if (rootDir.exists()) {
                    AppUtils.putBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", true);
                }

                // Frame extraction runs off the calling thread, so this method can return before
                // the files exist.
                new BackgroundTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            extractBackgroundFramesFromAssets(context);
                        } catch (final Exception exception) {
                            exception.printStackTrace();
                            ExceptionManager.logNonNetworkException(context, exception, "During initialize Fbb Extracting from assets ");
                            // extractBackgroundFramesFromAssets catches IOException itself and
                            // returns false, so this reset happens only for other exceptions; a
                            // failed read or write leaves the flag true.
                            AppUtils.putBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", false);
                        }
                        return null;
                    }

                    @Override
                    protected Executor getExecutor() {
                        return null;
                    }
                }.execute();
            } catch (Exception exception) {
                result = false;
                ExceptionManager.logNonNetworkException(null, exception, "FbbFileSystem createRequiredDirectories ");
            }
        }
        return result;
    }


    /**
     * This method transfers background pattern template images from assets to the FILE SYSTEM
     * @param context
     */
    public static boolean extractPatternsFromAssets(final Context context) {
        boolean result = false;
        final File dir = getPatternsDir();
        dir.mkdirs();
        try {

            logMessage("extractBackgroundPatternsFromAssets : " + "editor" + File.separator + "patterns" + File.separator + "configuration.json");

            // Every entry of editor/patterns/patterns.zip is written flat into patternsPath, and
            // every entry except icon.png (any letter case) is renamed through
            // ThumbnailLoader.cacheFileName. With no directory-entry branch, the archive must hold
            // only files.
            final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open("editor" + File.separator + "patterns" + File.separator + "patterns.zip")));
            final byte[] buffer = new byte[1024];
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileName = ze.getName();
                if (!fileName.equalsIgnoreCase("icon.png")) {
                    fileName = ThumbnailLoader.cacheFileName(fileName);
                }
                // A file of the same name is overwritten.
                FileOutputStream fileOutputStream = new FileOutputStream(patternsPath + File.separator + fileName);
                int count = -1;
                // Copies the current entry in 1024-byte chunks; read returns -1 at the end of that
                // entry, not of the whole archive.
                while ((count = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, count);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            // The marker is set only after the whole archive is copied. On IOException the method
            // returns false, and files already written stay on disk.
            AppUtils.putBooleanPreference(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);
            result = true;
        } catch (IOException exception) {
            result = false;
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * This method transfers background frame templates images/jsons from assets to the FILE SYSTEM
     * @param context
     */
    public static boolean extractBackgroundFramesFromAssets(final Context context) {
        boolean result = false;
        final File dir = getBackgroundFramesDir();
        dir.mkdirs();
        try {

            logMessage("extractBackgroundFramesFromAssets : " + "editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip");
            final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open("editor" + File.separator + "backgroundFrames" + File.separator + "frames.zip")));
            final byte[] buffer = new byte[1024];
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileEntry = ze.getName();
                logMessage("extracting Item : " + backgroundFramesPath + File.separator + fileEntry);
                // Directory entries become directories. Parents of file entries are not created
                // here, so they must come from earlier directory entries or the write throws.
                if(ze.isDirectory()) {
                    File f = new File(backgroundFramesPath + File.separator + fileEntry);
                    f.mkdirs();
                }
                else {
                    String fileName = fileEntry;
                    if (!fileEntry.equalsIgnoreCase("icon.png")) {
                        fileName = ThumbnailLoader.cacheFileName(fileName);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(backgroundFramesPath + File.separator + fileName);
                    int count = -1;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    // closeEntry is called only for files; getNextEntry closes a directory entry
                    // on its own.
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            // true means every entry was written; createRequiredDirectories runs this method in
            // the background.
            result = true;
        } catch (IOException exception) {
            result = false;
            exception.printStackTrace();
        }
        return result;
    }



    /**
     * This method transfers ClipArts images/jsons from assets to the FILE SYSTEM
     * @param context
     */
    public static boolean extractClipArtsFromAssets(final Context context) {
        boolean result = false;
        final File dir = getClipArtsDir();
        dir.mkdirs();
        try {

            logMessage("extractClipArtsFromAssets : " + "editor" + File.separator + "clipArts" + File.separator + "clipArts.zip");
            // Follows the same rules as extractBackgroundFramesFromAssets for
            // editor/clipArts/clipArts.zip into clipArtsPath, but stores no completion preference.
            final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open("editor" + File.separator + "clipArts" + File.separator + "clipArts.zip")));
            final byte[] buffer = new byte[1024];
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileEntry = ze.getName();
                logMessage("extracting Item : " + clipArtsPath + File.separator + fileEntry);
                if(ze.isDirectory()) {
                    File f = new File(clipArtsPath + File.separator + fileEntry);
                    f.mkdirs();
                }
                else {
                    String fileName = fileEntry;
                    if (!fileEntry.equalsIgnoreCase("icon.png")) {
                        fileName = ThumbnailLoader.cacheFileName(fileName);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(clipArtsPath + File.separator + fileName);
                    int count = -1;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            result = true;
        } catch (IOException exception) {
            result = false;
            exception.printStackTrace();
        }
        return result;
    }


    /**
     * Callers still build the message string, since logValues does nothing with it.
     */
    public static void logMessage(final String message) {
        AppUtils.logValues("FbbFileSystem", message);
    }

    public static File getExportedImagesDir(Context context) {
        // getExternalFilesDir(null) gives the app-specific external directory, or null when it is
        // unavailable. The fallback is the cache path from initPaths, with no exportedEditorImages
        // subfolder.
        File dir = context.getExternalFilesDir(null);
        if (dir != null && dir.exists()) {
            dir = new File(dir.getAbsolutePath(), "exportedEditorImages");
            dir.mkdirs();
            return dir;
        } else {
            dir = new File(cachePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
    }

    public static boolean saveImage(Context context, ExportedEditorImage exportedEditorImage, Bitmap exportedImage) {
        try {
            File dir = getExportedImagesDir(context);
            // The file name is the image's name plus .jpg, so saving again under the same name
            // overwrites the earlier export.
            String exportedImagePath = dir.getAbsolutePath() + File.separator + imageFileName(exportedEditorImage);
            // JPEG at quality 60; the output stream is closed afterwards.
            AppUtils.saveBitmap(new File(exportedImagePath), exportedImage, Bitmap.CompressFormat.JPEG, 60);
            return true;
        } catch (final Error e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap loadImage(Context context, ExportedEditorImage exportedEditorImage) {
        Bitmap bitmap = null;
        try {
            File dir = getExportedImagesDir(context);
            String exportedImagePath = dir.getAbsolutePath() + File.separator + imageFileName(exportedEditorImage);
            final File imageFile = new File(exportedImagePath);
            // A missing file gives null. decodeFile also returns null for data it cannot decode,
            // and any Error or exception is turned into null.
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(exportedImagePath);
            }
        } catch (Error e) {
            bitmap = null;
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    private static String imageFileName(ExportedEditorImage exportedEditorImage) {
        return exportedEditorImage.getName() + ".jpg";
    }

    public static void deleteRecursively(File f, boolean deleteFile) {
        // Children are removed depth first so each directory is empty when delete is called. With
        // deleteFile false, the top directory is kept but emptied.
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deleteRecursively(child, true);
            }
        }
        if (deleteFile) {
            f.delete();
        }
    }

    /**
     * dst is created or overwritten, and bytes are copied in 1024-byte chunks until read returns
     * no more data.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
