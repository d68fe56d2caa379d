/*
 * SQLite access for the exported_editor_images table. open must run before the other instance
 * methods, since they all use the database field it assigns. insert writes a row, reads it back by
 * its generated id and converts it with ExportedEditorImage.fromCursor; getById and getAll convert
 * rows the same way. The update methods that take an image object also copy the new values into
 * that object after writing. The nested table class holds the column names, the column list used
 * by every query and the create statement.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;

public class ExportedEditorImageDataSource {
    /**
     * Null until open() assigns the writable database.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public ExportedEditorImageDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The is_transparent flag is stored in the is_shared_as_trending column as 1 or 0 and hashtags
     * start as an empty string, while caption and caption_language stay NULL.
     */
    public ExportedEditorImage insert(String unique_id, Size imageSize, boolean is_transparent) {
        long id;
        ContentValues values = new ContentValues();
        values.put(ExportedEditorImageTable.UNIQUE_ID, unique_id);

        try {
            // If the size cannot be turned into JSON the column is left out; as image_size is
            // declared not null, the insert then fails and SQLiteDatabase.insert returns -1, so
            // the read-back finds no row.
            values.put(ExportedEditorImageTable.IMAGE_SIZE, imageSize.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(ExportedEditorImageTable.IS_SHARED_AS_TRENDING, is_transparent==true?1:0);
        values.put(ExportedEditorImageTable.HASHTAGS, "");
        id = database.insert(ExportedEditorImageTable.TABLE_NAME, null,
                values);
        // The row is read back rather than built from values, so the generated id and column
        // defaults such as favorites 0 are included.
        Cursor cursor = database.query(ExportedEditorImageTable.TABLE_NAME,
                ExportedEditorImageTable.COLUMNS, ExportedEditorImageTable.ID + " = " + id, null,
                null, null, null);
        cursor.moveToFirst();
        ExportedEditorImage newExportedEditorImage = null;
        try {
            // A JSONException leaves the result null; the cursor is closed either way.
            newExportedEditorImage = ExportedEditorImage.fromCursor(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // make sure to close the cursor
        cursor.close();
        log("ExportedEditorImage added with id: " + id);
        return newExportedEditorImage;
    }

    public ExportedEditorImage getById(long id) {
        Cursor cursor = database.query(ExportedEditorImageTable.TABLE_NAME,
                ExportedEditorImageTable.COLUMNS, ExportedEditorImageTable.ID + " = " + id, null,
                null, null, null);
        // With no row for this id, or when parsing fails, null is returned.
        boolean found = cursor.moveToFirst();
        ExportedEditorImage exportedEditorImage = null;
        try {
            if (found) {
                exportedEditorImage = ExportedEditorImage.fromCursor(cursor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // make sure to close the cursor
        cursor.close();

        log("ExportedEditorImage returning with id: " + id + " -- " + exportedEditorImage);
        return exportedEditorImage;
    }

    public void delete(ExportedEditorImage exportedEditorImage) {
        long id = exportedEditorImage.getId();
        log("ExportedEditorImage deleted with id: " + id);
        database.delete(ExportedEditorImageTable.TABLE_NAME, ExportedEditorImageTable.ID
                + " = " + id, null);
    }

    public void updateCaption(ExportedEditorImage exportedEditorImage, String caption, FontCategory language, ArrayList<HashTag> hashtagList) {
        ContentValues values = new ContentValues();
        // A null caption becomes the empty string and a null language becomes ENGLISH before both
        // are written and copied to the object.
        caption = caption != null ? caption : "";
        language = language != null ? language : FontCategory.ENGLISH;
        values.put(ExportedEditorImageTable.CAPTION, caption);
        values.put(ExportedEditorImageTable.CAPTION_LANGUAGE, language.toString());
        // Hashtags are written only for a non-null list, yet the object receives the list even
        // when it is null.
        if (hashtagList != null) {
            values.put(ExportedEditorImageTable.HASHTAGS, HashtagManager.joinHashtags(hashtagList));
        }
        database.update(ExportedEditorImageTable.TABLE_NAME, values, ExportedEditorImageTable.ID + " = " + exportedEditorImage.getId(), null);

        exportedEditorImage.setTags(hashtagList);
        exportedEditorImage.setCaption(caption);
        exportedEditorImage.setLanguage(language);
    }

    public void updateFavorites(String unique_id, int favorites) {
        ContentValues values = new ContentValues();
        values.put(ExportedEditorImageTable.NUMBER_OF_FAVORITES, favorites);
        // Matches unique_id through a bound argument, so every row holding that value is updated;
        // the other methods inline the numeric id into the clause instead.
        database.update(ExportedEditorImageTable.TABLE_NAME, values, ExportedEditorImageTable.UNIQUE_ID + " = ?", new String[]{String.valueOf(unique_id)});
    }

    public void updateTrending(ExportedEditorImage exportedEditorImage, boolean is_trending) {
        long id = exportedEditorImage.getId();
        ContentValues values = new ContentValues();
        // Writes the column that insert fills from is_transparent, and mirrors the flag through
        // setTransparent on the object.
        values.put(ExportedEditorImageTable.IS_SHARED_AS_TRENDING, is_trending==true?1:0);
        database.update(ExportedEditorImageTable.TABLE_NAME, values, ExportedEditorImageTable.ID + " = " + id, null);
        exportedEditorImage.setTransparent(is_trending);
    }

    public ArrayList<ExportedEditorImage> getAll() {
        ArrayList<ExportedEditorImage> exportedEditorImages = new ArrayList<>();

        Cursor cursor = database.query(ExportedEditorImageTable.TABLE_NAME,
                ExportedEditorImageTable.COLUMNS, null, null, null, null, ExportedEditorImageTable.ID+" desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                exportedEditorImages.add(ExportedEditorImage.fromCursor(cursor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all ExportedEditorImages : : " + exportedEditorImages.size());
        return exportedEditorImages;
    }

    public static void log(String msg) {
        AppUtils.logValues("ExportedEditorImageDataSource", msg);
    }

    public static final class ExportedEditorImageTable {

        public static String getCreateStatement() {
            // id autoincrements, unique_id and image_size are required, and the favorites count
            // and trending flag default to 0; _creation_timestamp is declared but is not in
            // COLUMNS and is not written by any method here.
            return "create table "
                    + ExportedEditorImageTable.TABLE_NAME
                    + " ( "
                    + ExportedEditorImageTable.ID
                    + " integer primary key autoincrement , "
                    + "_creation_timestamp"
                    + " integer , "
                    + ExportedEditorImageTable.UNIQUE_ID
                    + " text not null , "
                    + " "
                    + ExportedEditorImageTable.CAPTION
                    + " text "
                    + " null , "
                    + " "
                    + ExportedEditorImageTable.CAPTION_LANGUAGE
                    + " text "
                    + " null , "
                    + " "
                    + ExportedEditorImageTable.IMAGE_SIZE
                    + " text not null , "
                    + " "
                    + ExportedEditorImageTable.NUMBER_OF_FAVORITES
                    + " INTEGER DEFAULT 0 , "
                    + " "
                    + ExportedEditorImageTable.IS_SHARED_AS_TRENDING
                    + " INTEGER DEFAULT 0 , "
                    + " "
                    + ExportedEditorImageTable.HASHTAGS
                    + " text null"
                    + " );  ";
        }

        public static final String TABLE_NAME = "exported_editor_images";
        public static final String ID = "id";
        public static final String UNIQUE_ID = "unique_id";
        public static final String CAPTION = "caption";
        public static final String CAPTION_LANGUAGE = "caption_language";
        public static final String IMAGE_SIZE = "image_size";
        public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
        public static final String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
        public static final String HASHTAGS = "hashtags";


        /**
         * Projection for every query here; a column missing from this list is never read back.
         */
        public static final String[] COLUMNS = {ID, UNIQUE_ID, CAPTION, CAPTION_LANGUAGE, IMAGE_SIZE, NUMBER_OF_FAVORITES, IS_SHARED_AS_TRENDING, HASHTAGS};

    }
}
