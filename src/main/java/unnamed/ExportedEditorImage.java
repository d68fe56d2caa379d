/*
 * Describes one exported editor image as stored in a database row. fromCursor maps columns 0 to 7
 * into the constructor, which parses the hashtag text and derives orientation from the size. The
 * name decides the file format: a name starting with "eipng" is PNG and any other is JPEG. The
 * image file lives under the my-works directory. saveImage writes the bitmap and then stamps EXIF
 * tags, and loadBitmap reads the saved file or rebuilds it. loadBitmapAsync runs loadBitmap on a
 * pool thread and reports to a listener.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class ExportedEditorImage{

    /**
     * The only field equals compares.
     */
    protected long id;
    private String name;
    private String caption;
    private FontCategory language;
    private int index;
    private boolean transparent;
    private ArrayList<HashTag> tags;
    private Size size;
    private Orientation orientation;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public FontCategory getLanguage() {
        return language;
    }

    public void setLanguage(FontCategory language) {
        this.language = language;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public int getIndex() {
        return index;
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Returns the value just assigned.
     */
    public boolean setTransparent(boolean transparent) {
        return this.transparent = transparent;
    }

    /**
     * The list is created on first access, so callers never get null, even after setTags(null).
     */
    public ArrayList<HashTag> getTags() {
        if(tags == null) {
            tags = new ArrayList<HashTag>();
        }
        return tags;
    }

    public void setTags(ArrayList<HashTag> tags) {
        this.tags = tags;
    }

    public ExportedEditorImage(long id, String name, String caption,
                               FontCategory language, Size size, int index,
                               boolean isTransparent, String hashtags){
        this.id = id;
        this.name = name;
        this.caption = caption;
        this.language = language;
        this.index = index;
        transparent = isTransparent;
        tags = HashtagManager.parseHashtags(hashtags);
        this.size = size;
        // Only a strictly wider size is landscape, so 1920x1080 gives LANDSCAPE and a square
        // 1080x1080 gives PORTRAIT.
        if(this.size.width > this.size.height)
            this.orientation = Orientation.LANDSCAPE;
        else this.orientation = Orientation.PORTRAIT;
    }

    /**
     * Column order: 0 id, 1 name, 2 caption, 3 language name, 4 size text, 5 index, 6 transparent
     * flag, 7 hashtags. A null or empty language gives ENGLISH. Only the value 1 in column 6 means
     * transparent.
     */
    public static ExportedEditorImage fromCursor(Cursor cursor) throws JSONException {
        FontCategory language = FontCategory.ENGLISH;
        if(!TextUtils.isEmpty(cursor.getString(3)))
            language = FontCategory.fromName(cursor.getString(3));
        return new ExportedEditorImage(cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                language,
                Size.fromString(cursor.getString(4)),
                cursor.getInt(5),
                cursor.getInt(6) == 1,
                cursor.getString(7));
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ExportedEditorImage) {
            return ((ExportedEditorImage)o).getId() == getId();
        } else {
            logError("ExportedEditorImage equals, this should not happen");
            throw new RuntimeException("ExportedEditorImage equals, this should not happen : " +this+",, "+o);
        }
    }

    @Override
    public String toString() {
        return id+" --- "+name+" -- "+caption+" ,, "+language + this.transparent+" -- "+tags+" ,, "+size+
            " ,, "+orientation;
    }

    /**
     * For example a name "eipng_3" is saved as "eipng_3.png" in PNG, and "ei_3" as "ei_3.jpg" in
     * JPEG.
     */
    public boolean isPng() {
        return name.startsWith("eipng");
    }

    public void saveImage(Bitmap image, Context context, String instanceId) {
        try {
            getImageDirectory().mkdirs();
            File file = getImageFile();
            // saveBitmap closes the stream before the EXIF attributes are written. If compress
            // throws, the FileNotFoundException handler below does not catch it.
            AppUtils.saveBitmap(file, image, isPng() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);

            // EXIF tags are written after the image file is complete. Any failure here is logged
            // and the image file is kept.
            try {
                Date date = new Date();
                // EXIF requires this colon-separated date form. The same time goes into all three
                // date tags.
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " ( 1.2)");
                exif.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                exif.setAttribute(ExifInterface.TAG_DATETIME, format.format(date));
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, format.format(date));
                exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, format.format(date));
                exif.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtm_"+instanceId);
                // The width and height come from the bitmap that was just written, so they match
                // the saved pixels.
                exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, ""+image.getHeight());
                exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, ""+image.getWidth());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+ ExifInterface.ORIENTATION_NORMAL);
                exif.saveAttributes();
            } catch (Exception e) {
                logError("Error saving exif attributes "+e);
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public File getImageDirectory() {
        return FileUtils.getMyWorksDir();
    }
    public File getImageFile() {
        return new File(FileUtils.getMyWorksDir().getAbsolutePath(), getImageFileName());
    }
    public String getImageFileName() {
        return isPng() ? name+".png" : name+".jpg";
    }

    /**
     * The size is compared by reference. Only the exact ThumbnailSizes.sizeMedium object uses the
     * saved file, rebuilds it through loadItemThumbnail when it is absent, and saves the result.
     * Any other size is produced fresh each call and is not saved.
     */
    public Bitmap loadBitmap(Context context, Size size) {
        Bitmap bitmap = null;
        if(size == ThumbnailLoader.ThumbnailSizes.sizeMedium) {
            bitmap = FileUtils.loadImage(context, this);
            if (bitmap == null) {
                bitmap = ThumbnailLoader.loadItemThumbnail(context, this);
                if (bitmap != null) {
                    FileUtils.saveImage(context, this, bitmap);
                } else {
                    logError("Bitmap is null for " + this + " - " + getImageFile().getAbsolutePath() + " -- ");
                }
            }
        } else {
            logError("Getting thumb for "+getImageFile().getAbsolutePath());
            bitmap = ThumbnailLoader.loadItemThumbnail(context, this, size);
        }
        return bitmap;
    }
    /**
     * Runs loadBitmap on AsyncTask.THREAD_POOL_EXECUTOR. The listener gets onLoaded for a bitmap
     * and onFailed for null, and a cancelled task gets neither.
     */
    public void loadBitmapAsync(final Context context, final Size size, final ThumbnailLoader.ThumbnailLoadListener listener) {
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
                return loadBitmap(context, size);
            }
            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }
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

    /**
     * For example caption "Hi" gives "Hi\n" followed by the appended share message. A null or
     * empty caption gives the message alone.
     */
    public String getShareText() {
        return (!TextUtils.isEmpty(getCaption()) ? getCaption()+"\n" : "")+ ShareApps.getShareMessageToAppend(FbbApplication.getInstance());
    }

    public static void logError(String msg) {
        AppUtils.logValues("ExportedEditorImage", msg);
    }
}
