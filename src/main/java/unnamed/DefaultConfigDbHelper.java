/*
 * Keeps one default-configuration text payload in a SQLite database named "DefaultConfig", in a
 * single DefaultConfigData table. saveDefaultConfig drops and recreates the table before it
 * inserts, so after a save the table holds at most that one row. getDefaultConfigs returns the
 * defaultconfig_data value of every row in cursor order, normally a list of zero or one string.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultConfigDbHelper extends SQLiteOpenHelper {
    public DefaultConfigDbHelper(Context context) {
       super(context, "DefaultConfig", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
       // id is column 0 and defaultconfig_data is column 1, and getDefaultConfigs reads by that
       // position.
       String CREATE_TABLE_DEFAULT_CONFIG_DATA = "CREATE TABLE DefaultConfigData(id INTEGER PRIMARY KEY,defaultconfig_data TEXT)";
       db.execSQL(CREATE_TABLE_DEFAULT_CONFIG_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the stored configuration and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS DefaultConfigData");
        onCreate(db);
    }

    public List<String> getDefaultConfigs() {
        List<String> serverDataArray = new ArrayList<>();
        String selectQuery = "SELECT  * FROM DefaultConfigData";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // When the table is empty, moveToFirst is false and the result is an empty list.
        if (cursor.moveToFirst()) {
            do {
                // SELECT * puts id first, so index 1 is defaultconfig_data.
                String jsonData = cursor.getString(1);
                serverDataArray.add(jsonData);
            } while (cursor.moveToNext());
        }

        return serverDataArray;
    }

    /* Save server response in DB */
    public void saveDefaultConfig(String jsonResponse) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Recreating the table makes each save replace the earlier configuration instead of adding
        // a row. The CREATE text must match onCreate so reads still find the data at index 1.
        db.execSQL("DROP TABLE IF EXISTS DefaultConfigData");
        String CREATE_TABLE_DEFAULT_CONFIG_DATA = "CREATE TABLE DefaultConfigData(id INTEGER PRIMARY KEY,defaultconfig_data TEXT)";
        db.execSQL(CREATE_TABLE_DEFAULT_CONFIG_DATA);

        ContentValues values = new ContentValues();
        values.put("defaultconfig_data", jsonResponse);

        // Inserting Row
        db.insert("DefaultConfigData", null, values);
        // Later reads or saves open a new connection through getWritableDatabase.
        db.close(); // Closing database connection
    }

}
