/*
 * Keeps one text payload from a server in a SQLite database named "AdsManager", in a single
 * AdsData table. saveServerData drops and recreates the table before it inserts, so after a save
 * the table holds at most that one row. getServerData returns the server_data value of every row
 * in cursor order, which normally means a list of zero or one string.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AdsDbHelper extends SQLiteOpenHelper{
    public AdsDbHelper(Context context) {
       super(context, "AdsManager", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
       // Column order matters: id is index 0 and server_data is index 1, which is the position
       // getServerData reads.
       String CREATE_TABLE_Ads_DATA = "CREATE TABLE AdsData(id INTEGER PRIMARY KEY,server_data TEXT)";
       db.execSQL(CREATE_TABLE_Ads_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change throws away the stored payload and leaves an empty table with the same
        // schema.
        db.execSQL("DROP TABLE IF EXISTS AdsData");
        onCreate(db);
    }

    public List<String> getServerData() {
        List<String> serverDataArray = new ArrayList<>();
        String selectQuery = "SELECT  * FROM AdsData";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // On an empty table moveToFirst returns false, and the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                // SELECT * returns id first, so index 1 is server_data.
                String jsonData = cursor.getString(1);
                serverDataArray.add(jsonData);
            } while (cursor.moveToNext());
        }

        return serverDataArray;
    }

    /* Save server response in DB */
    public void saveServerData(String jsonResponse) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Dropping and recreating the table replaces the earlier payload instead of adding to it.
        // The CREATE text has to match onCreate so that reads still find server_data at index 1.
        db.execSQL("DROP TABLE IF EXISTS AdsData");
        String CREATE_TABLE_Ads_DATA = "CREATE TABLE AdsData(id INTEGER PRIMARY KEY,server_data TEXT)";
        db.execSQL(CREATE_TABLE_Ads_DATA);

        ContentValues values = new ContentValues();
        values.put("server_data", jsonResponse);

        // Inserting Row
        db.insert("AdsData", null, values);
        // Later calls open a new connection through getWritableDatabase.
        db.close(); // Closing database connection
    }

}
