/*
 * Stores favorited trending works in the favorite_works table, keyed by the trending work's own id
 * rather than a generated one. open must run before the other instance methods, as they use the
 * database it assigns. insert copies the work's fields, including JSON for the original and
 * thumbnail images and the joined hashtags, and reads the new row back; on a constraint clash it
 * returns the row already stored under that id. Lookups by id or unique id return null when
 * nothing matches, exists counts matches, and deletes and favorite-count updates act by id or by
 * unique id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;

public class FavoriteWorkDataSource {
    /**
     * Null until open() assigns the writable database.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public FavoriteWorkDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public FavoriteWork insert(TrendingWork trendingWork) {
        long id;
        FavoriteWork newfavoriteWork;
        try {

            ContentValues values = new ContentValues();
            // The id column is a plain integer primary key, so the trending work's id becomes the
            // row id and inserting the same work a second time clashes.
            values.put(FavoriteWorkTable.ID, trendingWork.getId());
            values.put(FavoriteWorkTable.UNIQUE_ID, trendingWork.getUniqueId());
            values.put(FavoriteWorkTable.CAPTION, trendingWork.getCaption());
            // A null caption language, original JSON or thumbnail JSON throws NullPointerException
            // here, which the constraint catch below does not handle.
            values.put(FavoriteWorkTable.CAPTION_LANGUAGE, trendingWork.getCaptionLanguage().toString());
            values.put(FavoriteWorkTable.ORIGINAL_IMAGE, trendingWork.getOriginalJson().toString());
            values.put(FavoriteWorkTable.THUMBNAIL_IMAGE, trendingWork.getThumbnailJson().toString());
            values.put(FavoriteWorkTable.NUMBER_OF_FAVORITES, trendingWork.getNumberOfFavorites());
            values.put(FavoriteWorkTable.HASHTAGS, HashtagManager.joinHashtags(trendingWork.getHashtags()));
            // insertOrThrow raises SQLiteConstraintException on a constraint clash, so the
            // catch below returns the row already stored under this id.
            id = database.insertOrThrow(FavoriteWorkTable.TABLE_NAME, null,
                    values);
            // The row is read back by the returned row id, which for an integer primary key equals
            // the trending id supplied above.
            Cursor cursor = database.query(FavoriteWorkTable.TABLE_NAME,
                    FavoriteWorkTable.COLUMNS, FavoriteWorkTable.ID + " = " + id, null,
                    null, null, null);
            cursor.moveToFirst();
            newfavoriteWork = null;

            try {
                newfavoriteWork = FavoriteWork.fromCursor(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // make sure to close the cursor
            cursor.close();
            log("FavoriteWork added with id: " + id);
        } catch (SQLiteConstraintException e) {
            // The stored row is returned unchanged, so caption or favorite counts passed in this
            // call are not written.
            newfavoriteWork = getById(trendingWork.getId());
        }
        return newfavoriteWork;
    }

    public boolean exists(long id){
        // Only whether any row matches matters, so the cursor is counted and closed without being
        // read.
        Cursor cursor = database.query(FavoriteWorkTable.TABLE_NAME,
                FavoriteWorkTable.COLUMNS, FavoriteWorkTable.ID + " = " + id, null,
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public FavoriteWork getById(long id) {
        Cursor cursor = database.query(FavoriteWorkTable.TABLE_NAME,
                FavoriteWorkTable.COLUMNS, FavoriteWorkTable.ID + " = " + id, null,
                null, null, null);
        // The cursor is closed on the early return as well.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.fromCursor(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // make sure to close the cursor
        cursor.close();
        log("FavoriteWork returning with id: " + id + " -- " + favoriteWork);
        return favoriteWork;
    }

    public FavoriteWork getByUniqueId(String uniqueId) {
        Cursor cursor = database.query(FavoriteWorkTable.TABLE_NAME,
                FavoriteWorkTable.COLUMNS, FavoriteWorkTable.UNIQUE_ID + " = ?", new String[]{String.valueOf(uniqueId)},
                null, null, null);
        // With no match the cursor stays empty and null is returned.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.fromCursor(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // make sure to close the cursor
        cursor.close();
        log("FavoriteWork returning with uniqueId: " + uniqueId + " -- " + favoriteWork);
        return favoriteWork;
    }

    public void deleteById(long id) {
        log("FavoriteWork deleted with id: " + id);
        database.delete(FavoriteWorkTable.TABLE_NAME, FavoriteWorkTable.ID
                + " = " + id, null);
    }

    public void delete(FavoriteWork favoriteWork) {
        long id = favoriteWork.getId();
        // Deletes by the object's id alone, through deleteById.
        deleteById(id);
    }

    public void updateFavorites(String unique_id, int favorites) {
        ContentValues values = new ContentValues();
        values.put(FavoriteWorkTable.NUMBER_OF_FAVORITES, favorites);
        // Bound on unique_id, so every row holding that value gets the new count.
        database.update(FavoriteWorkTable.TABLE_NAME, values, FavoriteWorkTable.UNIQUE_ID + " = ?", new String[]{String.valueOf(unique_id)});
    }

    public ArrayList<FavoriteWork> getAll() {
        ArrayList<FavoriteWork> list = new ArrayList<FavoriteWork>();

        Cursor cursor = database.query(FavoriteWorkTable.TABLE_NAME,
                FavoriteWorkTable.COLUMNS, null, null, null, null, FavoriteWorkTable.ID+" desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                list.add(FavoriteWork.fromCursor(cursor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all FavoriteWorks : : " + list.size());
        return list;
    }

    public static void log(String msg) {
        AppUtils.logValues("FavoriteWorkDataSource", msg);
    }

    public static final class FavoriteWorkTable {

        public static String getCreateStatement() {
            // id is a plain integer primary key without autoincrement, so insert supplies it;
            // unique_id, number_of_favorites, original_image and thumbnail_image are required, and
            // _creation_timestamp is declared but neither listed in COLUMNS nor written here.
            return "create table "
                    + FavoriteWorkTable.TABLE_NAME
                    + " ( "
                    + FavoriteWorkTable.ID
                    + " integer primary key "
                    + ", "
                    + "_creation_timestamp"
                    + " integer "
                    + ", "
                    + FavoriteWorkTable.UNIQUE_ID
                    + " text not null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.CAPTION
                    + " text "
                    + "null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.CAPTION_LANGUAGE
                    + " text "
                    + "null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.NUMBER_OF_FAVORITES
                    + " integer "
                    + "not null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.ORIGINAL_IMAGE
                    + " text "
                    + "not null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.THUMBNAIL_IMAGE
                    + " text "
                    + "not null "
                    + ", "
                    + " "
                    + FavoriteWorkTable.HASHTAGS
                    + " text "
                    + "null "
                    + "); "
                    + " ";
        }

        public static final String TABLE_NAME = "favorite_works";
        public static final String ID = "id";
        public static final String UNIQUE_ID = "unique_id";
        public static final String CAPTION = "caption";
        public static final String CAPTION_LANGUAGE = "caption_language";
        public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
        public static final String ORIGINAL_IMAGE = "original_image";
        public static final String THUMBNAIL_IMAGE = "thumbnail_image";
        public static final String HASHTAGS = "hashtags";

        /**
         * Projection used by every query in this class; a column not listed here is never read
         * back.
         */
        public static final String[] COLUMNS = {ID, UNIQUE_ID, CAPTION, CAPTION_LANGUAGE, NUMBER_OF_FAVORITES, ORIGINAL_IMAGE, THUMBNAIL_IMAGE, HASHTAGS};
    }
}
