/*
 * Loads thumbnail bitmaps for files, either as a background task that reports to a
 * ThumbnailLoadListener or through static helpers called directly. Every load path ends in
 * decodeBitmap, which chooses a decoder by extension. "mtmi" files are subsampled toward a target
 * size, jpg and png are decoded at full size, and anything else is looked up in the MediaStore and
 * read as a mini thumbnail. Target sizes come from the static ThumbnailSizes table, which
 * initSizes overwrites for the device quality class, so it must run before loaders read those
 * sizes to take effect. A static two-level bitmap cache keyed by identifier is emptied and
 * recycled by clearCache. Size helpers compute downscaled dimensions and resize bitmaps to fit.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class ThumbnailLoader extends BackgroundTask {
    public static List<String> loadedPaths;
    public static int cacheLimit = 500;

    private Context context;
    private File file;
    private ThumbnailLoadListener listener;
    private boolean useArgb;
    private Size targetSize;

    /**
     * The outer map is keyed by identifier and the inner maps by string key. Both keep insertion
     * order as LinkedHashMaps.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Bitmap>> thumbnailCache;


    @Override
    protected Object doInBackground(Object[] params) {
        // The task's params must be a String[]. Only its first element is used, as the identifier
        // passed on to decodeBitmap.
        return loadBitmap(((String[]) params));
    }

    @Override
    protected void onPostExecute(Object o) {
        onBitmapLoaded((Bitmap) o);
    }

    /**
     * Uses the current default small size with useArgb false. defaultSize is read at construction,
     * so it reflects initSizes only if that already ran.
     */
    public ThumbnailLoader(Context context, File file, ThumbnailLoadListener listener) {
        this.targetSize = defaultSize();
        this.file = file;
        this.context = context;
        this.listener = listener;
        this.useArgb = false;
        this.targetSize = defaultSize();
    }

    public ThumbnailLoader(Context context, File file, ThumbnailLoadListener listener, boolean useArgb, Size targetSize) {
        this.file = file;
        this.context = context;
        this.listener = listener;
        this.useArgb = useArgb;
        this.targetSize = targetSize;
    }

    /**
     * Appends ".mtmi" to the path returned by removeExtension. That extension is what decodeBitmap
     * recognises for its subsampling path.
     */
    public static String cacheFileName(String filePath) {
        return AppUtils.removeExtension(filePath) + ".mtmi";
    }

    /**
     * Creates and registers an empty inner map the first time an identifier is requested. It never
     * returns null, so callers can put entries straight into the result.
     */
    public static LinkedHashMap<String, Bitmap> getCacheMap(String identifier) {
        if (thumbnailCache == null) {
            thumbnailCache = new LinkedHashMap<>();
        }
        if (thumbnailCache.containsKey(identifier)) {
            return thumbnailCache.get(identifier);
        } else {
            LinkedHashMap<String, Bitmap> cacheMap = new LinkedHashMap<>();
            thumbnailCache.put(identifier, cacheMap);
            return cacheMap;
        }
    }

    /**
     * Copies the keys to an array before removing entries, so the map is not changed while its key
     * set is being iterated. Each bitmap that is not yet recycled is recycled, and errors are
     * caught per entry so one bad entry does not stop the loop. The emptied inner map stays
     * registered. A null identifier does nothing. The Handler binds to the calling thread's
     * looper, so this must run on a looper thread, such as the main thread. It schedules GcRunner
     * one second later.
     */
    public static void clearCache(String identifier) {
        if (identifier != null) {
            LinkedHashMap<String, Bitmap> cacheMap = getCacheMap(identifier);
            Set<String> keys = cacheMap.keySet();
            String[] keyArray = keys.toArray(new String[keys.size()]);
            int size = keyArray.length;
            for (int i = 0; i < size; i++) {
                try {
                    if (cacheMap.get(keyArray[i]) != null && !cacheMap.get(keyArray[i]).isRecycled()) {
                        cacheMap.get(keyArray[i]).recycle();
                    }
                    cacheMap.remove(keyArray[i]);
                } catch (Error error) {
                    error.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            Handler handler = new Handler();
            handler.postDelayed(new GcRunner(), 1000);
        }
    }

    /**
     * Cancels only tasks that have not finished. Cancelling a finished task would have no effect
     * anyway.
     */
    public void cancelTask(boolean interrupt) {
        if (getStatus() != AsyncTask.Status.FINISHED) {
            this.cancel(interrupt);
        }
    }

    @Override
    protected Executor getExecutor() {
        // Runs loads on the shared loader executor instead of the task's default one.
        return ExecutorType.loaderExecutor;
    }

    // Scales the thumbnail sizes to the device's performance class
    public static void initSizes(Context context) {
        // The default branch leaves the table's initial values in place. Only six sizes are
        // overwritten: small, thumb, grid, medium, large and max. Entries such as sizeIcon or
        // sizeCard keep their initial values.
        switch (FbbApplication.getDeviceQuality()) {
            case EXCELLENT:
                ThumbnailSizes.sizeSmall = new Size(256, 256);
                ThumbnailSizes.sizeThumb = new Size(300, 300);
                ThumbnailSizes.sizeGrid = new Size(512, 512);
                ThumbnailSizes.sizeMedium = new Size(896, 896);
                ThumbnailSizes.sizeLarge = new Size(1280, 1280);
                ThumbnailSizes.sizeMax = new Size(1408, 1408);
                break;
            case VERY_GOOD:
                ThumbnailSizes.sizeSmall = new Size(250, 250);
                ThumbnailSizes.sizeThumb = new Size(250, 250);
                ThumbnailSizes.sizeGrid = new Size(512, 512);
                ThumbnailSizes.sizeMedium = new Size(768, 768);
                ThumbnailSizes.sizeLarge = new Size(1024, 1024);
                ThumbnailSizes.sizeMax = new Size(1280, 1280);
                break;
            case GOOD:
                ThumbnailSizes.sizeSmall = new Size(200, 200);
                ThumbnailSizes.sizeThumb = new Size(200, 200);
                ThumbnailSizes.sizeGrid = new Size(384, 384);
                ThumbnailSizes.sizeMedium = new Size(512, 512);
                ThumbnailSizes.sizeLarge = new Size(768, 768);
                ThumbnailSizes.sizeMax = new Size(896, 896);
                break;
            case NORMAL:
                ThumbnailSizes.sizeSmall = new Size(120, 120);
                ThumbnailSizes.sizeThumb = new Size(156, 156);
                ThumbnailSizes.sizeGrid = new Size(300, 300);
                ThumbnailSizes.sizeMedium = new Size(448, 448);
                ThumbnailSizes.sizeLarge = new Size(576, 576);
                ThumbnailSizes.sizeMax = new Size(768, 768);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPreExecute() {

    }

    static {
        // Runs when the class loads, so the cache exists before the first call. getCacheMap's null
        // check only covers a later reset to null.
        ThumbnailLoader.loadedPaths = new ArrayList<String>();
        ThumbnailLoader.thumbnailCache = new LinkedHashMap<String, LinkedHashMap<String, Bitmap>>();
    }

    protected Bitmap loadBitmap(final String[] params) {
        Bitmap bitmap = null;
        // A task cancelled before it starts returns null without touching the file.
        if (isCancelled()) {
            return null;
        } else {
            String identifier = null;
            if (params != null && params.length > 0) {
                identifier = params[0];
            }
            try {
                // The extension is passed as returned, without lower-casing, so decodeBitmap's
                // case-sensitive checks see it unchanged. For example, "IMG.PNG" falls through to
                // the MediaStore lookup.
                String extension = AppUtils.getFileExtension(file);
                bitmap = decodeBitmap(context, file, useArgb, identifier, targetSize, extension, true);
            } catch (Error error) {
                this.logFileIcon(new String[]{" outOfMemoryError (" + file + ") : " + error});
                error.printStackTrace();
            } catch (Exception e) {
                this.logFileIcon(new String[]{" exception (" + file + ") : " + e});
                e.printStackTrace();
            }

            return bitmap;
        }
    }


    protected void onBitmapLoaded(Bitmap bitmap) {
        // A cancelled task calls neither onLoaded nor onFailed, so the listener hears nothing.
        if (!isCancelled()) {
            if (bitmap != null) {
                listener.onLoaded(bitmap);
            } else {
                listener.onFailed();
            }
            return;
        }
    }

    // Static Method
    public static Bitmap loadThumbnailFile(Context context, File file) {
        return null;
    }

    // Static Method
    public static Bitmap loadThumbnailFile(Context context, File file, boolean useArgb) {
        // Lower-cases the extension first because decodeBitmap's checks are case-sensitive.
        // "PHOTO.JPG" therefore still takes the jpg path.
        String extension = AppUtils.getFileExtension(file).toLowerCase(AppUtils.getLocale());
        Size size = defaultSize();
        boolean keepAlpha = true;
        return decodeBitmap(context, file, useArgb, null, size, extension, keepAlpha);

    }

    // Static Method
    public static Bitmap loadThumbnailFile(Context context, File file, boolean useArgb, Size targetSize) {
        String extension = AppUtils.getFileExtension(file).toLowerCase(AppUtils.getLocale());
        boolean keepAlpha = true;
        return decodeBitmap(context, file, useArgb, null, targetSize, extension, keepAlpha);

    }

    // static Method
    public static Bitmap loadThumbnailFile(Context context, File file, boolean useArgb, Size targetSize, boolean keepAlpha) {
        String extension = AppUtils.getFileExtension(file).toLowerCase(AppUtils.getLocale());

        return decodeBitmap(context, file, useArgb, null, targetSize, extension, keepAlpha);
    }

    /**
     * useArgb and identifier are only logged here. jpg and png files are decoded at full
     * resolution, ignoring targetSize. matches tests the whole string, so these literals act as
     * exact comparisons.
     */
    public static Bitmap decodeBitmap(Context context, File file, boolean useArgb, String identifier,
                                      Size targetSize, String extension, boolean keepAlpha) {
        String path;
        Bitmap bitmap = null;
        Log.w("msg", "----------------------------------");
        Log.w("msg", "file " + file);
        Log.w("msg", "useArgb " + useArgb);
        Log.w("msg", "identifier " + identifier);
        try {
            Log.w("msg", "targetSize " + targetSize.toJson());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.w("msg", "extension " + extension);
        Log.w("msg", "keepAlpha " + keepAlpha);
        Log.w("msg", "----------------------------------");
        path = file.getPath();

        Log.w("msg1", "" + path);
        // keepAlpha is passed into decodeScaledFile's useArgb parameter, so here keepAlpha chooses
        // between ARGB_8888 and RGB_565.
        if (extension.matches("mtmi")) {
            bitmap = decodeScaledFile(file, targetSize, keepAlpha);
            return bitmap;
        }
        if ((extension.matches("jpg")) || (extension.matches("png"))) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            return bitmap;
        }
        // For every other extension the MediaStore is queried. An exception is printed and the
        // result stays null.
        try {
            ContentResolver resolver = context.getContentResolver();
            bitmap = decodeFromMediaStore(resolver, path, targetSize);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Size defaultSize() {
        // Read at call time, so after initSizes it follows the device quality class.
        return ThumbnailSizes.sizeSmall;
    }

    /**
     * Initial values that apply until initSizes runs. They are public and static, so every loader
     * and caller shares them.
     */
    public static class ThumbnailSizes {
        public static Size sizeSmall = new Size(256, 256);
        public static Size sizeMedium = new Size(512, 512);
        public static Size sizeLarge = new Size(768, 768);
        public static Size sizeThumb = new Size(156, 156);
        public static Size sizeGrid = new Size(384, 384);
        public static Size sizeIcon = new Size(200, 200);
        public static Size sizeWide = new Size(300, 300);
        public static Size sizeCard = new Size(384, 384);
        public static Size sizeFull = new Size(400, 400);
        public static Size sizeHalf = new Size(512, 512);
        public static Size sizeXL = new Size(768, 768);

        public static Size sizeMax = new Size(896, 896);
    }

    public interface ThumbnailLoadListener {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    static class GcRunner implements Runnable {
        /**
         * Asks for garbage collection and finalization after clearCache has recycled bitmaps. Both
         * calls are only requests to the runtime.
         */
        public void run() {
            try {
                System.gc();
                System.runFinalization();
            } catch (Error error) {
                error.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        public GcRunner() {
            super();
        }
    }

    /**
     * The first decode reads only the bounds. inSampleSize becomes the smallest power of two not
     * less than the smaller of the two size ratios. For example, a 4000×3000 file with a 256×256
     * target gives ratios 15.6 and 11.7, so the factor doubles 1, 2, 4, 8, 16 and the decode comes
     * out at about 250×188. RGB_565 stores no alpha and uses half the memory of ARGB_8888.
     */
    private static Bitmap decodeScaledFile(File file, Size targetSize, boolean useArgb) {
        Bitmap outBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        Size desiredSize = new Size(options.outWidth, options.outHeight);
        float ratio_w = ((float) options.outWidth / (float) targetWidth);
        float ratio_h = ((float) options.outHeight / (float) targetHeight);
        float minRatio = Math.min(ratio_w, ratio_h);

        float scaleFactor = 1;
        while (scaleFactor < minRatio) {
            scaleFactor *= 2;
        }
        options.inSampleSize = Math.round(scaleFactor);
        options.inJustDecodeBounds = false;
        if (useArgb) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        outBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return outBitmap;
    }

    /**
     * Finds the image's _ID by matching the DATA column to the path, then fetches the MINI_KIND
     * thumbnail. The sample size is measured against a fixed 512×384 reference, not the real
     * image. A 256×256 target gives min(2, 1.5) = 1.5 and then scale 2. A 512×512 target gives
     * scale 1. A null target gives 2. No matching row yields null.
     */
    private static Bitmap decodeFromMediaStore(ContentResolver resolver, String path, Size targetSize) {
        Bitmap outBitmap = null;
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (targetSize == null) {
                options.inSampleSize = 2;
            } else {
                int scale = 1;
                float width = 512;
                float height = 384;
                float minChange = Math.min(width / targetSize.getWidth(), height / targetSize.getHeight());
                while (scale < minChange) {
                    scale *= 2;
                }
                options.inSampleSize = scale;
            }
            outBitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } else {
            cursor.close();
        }


        return outBitmap;
    }

    /**
     * Takes the smaller of the current/desired ratios, or the larger one if the smaller is below
     * 1. It then steps a factor in ×1.04 increments. Above 1, the factor grows until it reaches
     * the scale. For example, 1000×800 toward 256×256 gives a scale of 3.125; after 30 steps the
     * factor is about 3.243, giving 308×246. At or below 1, the factor ends one step above the
     * reciprocal's approximation. An exact scale of 1 gives a factor of 1.04, so 256×256 becomes
     * 246×246.
     */
    public static Size computeScaledSize(Size current, Size desired) {
        logFileIcon("getScaledSizeForBitmap : desired :  " + desired.getWidth() + "," + desired.getHeight());
        logFileIcon("getScaledSizeForBitmap : current :  " + current.getWidth() + "," + current.getHeight());
        float factorWidth = (current.getWidth() * 1.0f) / desired.getWidth();
        float factorHeight = (current.getHeight() * 1.0f) / desired.getHeight();
        float scale = Math.min(factorWidth, factorHeight);
        logFileIcon("getScaledSizeForBitmap : scale :  " + factorWidth + "," + factorHeight + "  => " + scale);
        if (scale < 1) {
            scale = Math.max(factorWidth, factorHeight);
            logFileIcon("getScaledSizeForBitmap changing scale :  " + factorWidth + "," + factorHeight + "  => " + scale);
        }
        double adjust = 1.04;
        float factor = 1;

        if (scale > 1) {
            while (factor < scale) {
                factor = (float) (factor * adjust);
            }
        } else {
            float f1 = factor;
            while (scale < 1) {
                scale = (float) (scale * adjust);
                f1 = (float) (f1 / adjust);
            }
            factor = (float) (f1 * adjust);
        }
        return new Size((int) (current.getWidth() / factor), (int) (current.getHeight() / factor));
    }

    public static Size computeScaledSize(Bitmap bitmap, Size preferredSize) {
        return computeScaledSize(Size.fromBitmap(bitmap), preferredSize);
    }

    /**
     * Scales by the smaller of the two ratios, so the result fits inside the preferred size and
     * keeps the aspect ratio. It also enlarges bitmaps smaller than the preferred size. For
     * example, 1000×800 into 256×256 gives r = 0.256 and 256×204. A null preferred size means the
     * default.
     */
    public static Bitmap resizeToPreferred(Bitmap bitmap, Size preferredSize) {
        if (preferredSize == null) preferredSize = defaultSize();
        int desiredWidth = preferredSize.getWidth();
        int desiredHeight = preferredSize.getHeight();
        double widthRatio = preferredSize.getWidth() * 1.0 / bitmap.getWidth();
        double heightRatio = (preferredSize.getHeight() * 1.0) / bitmap.getHeight();
        logFileIcon("New R : " + widthRatio + "," + heightRatio + " -- " + Math.min(widthRatio, heightRatio));
        double r = Math.min(widthRatio, heightRatio);
        int newW = new Double(bitmap.getWidth() * r).intValue();
        int newH = new Double(bitmap.getHeight() * r).intValue();
        // A very thin bitmap can truncate to 0, as in 10000×1 into 256×256, which gives a height
        // of 0. The case is logged and the original bitmap is returned unchanged.
        if (newW == 0 || newH == 0) {
            ExceptionManager.logNonNetworkException(
                    null,
                    new Exception("width and height must be > 0 in resizeBitmapToPreferredSize "),
                    "Desired :- " + desiredWidth + " , " + desiredHeight + " ===  scale :- " + widthRatio + "," + heightRatio + " ===  New : - " + newW + "," + newH
            );
            logFileIcon("Not resizing the thumbnail. returning original bitmap");
        } else {

            logFileIcon("Resizing from : " + bitmap.getWidth() + "," + bitmap.getHeight() + " => " + newW + "," + newH + " - for " + preferredSize);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, newW, newH);

        }
        return bitmap;
    }


    private static void logFileIcon(String... msgParts) {
        AppUtils.logValues("FileIconLoader", msgParts);
    }

    public static Bitmap loadItemThumbnail(Context context, ExportedEditorImage model) {
        // Passing "jpg" sends decodeBitmap down the full-size BitmapFactory path, so sizeGrid only
        // reaches the log output.
        return decodeBitmap(context, model.getImageFile(), true, null, ThumbnailSizes.sizeGrid, "jpg", true);
    }

    public static Bitmap loadItemThumbnail(Context context, ExportedEditorImage model, Size size) {
        // The given size is likewise only logged, because the forced "jpg" extension decodes at
        // full size.
        return decodeBitmap(context, model.getImageFile(), true, null, size, "jpg", true);
    }


}
