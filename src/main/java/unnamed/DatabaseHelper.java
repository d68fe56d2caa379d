/*
 * Opens the app's SQLite database, named after the application with a .db suffix at schema version
 * 2, and creates the exported editor image table and the favorite work table when the database is
 * first created; an upgrade only writes a log entry.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;

    /**
     * Computed once when the class loads, so the file name follows whatever the app name is at
     * that moment.
     */
    private static final String databaseName = FbbApplication.getAppName() + ".db";

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ExportedEditorImageDataSource.ExportedEditorImageTable.getCreateStatement());
        db.execSQL(FavoriteWorkDataSource.FavoriteWorkTable.getCreateStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.logValues(DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    }

}
