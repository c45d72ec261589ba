/*
 * Creates and opens the app's SQLite database with two tables. LocalNotification holds schedule,
 * expected-show and receive times keyed by notificationId and clonedId, and OtherEvents holds
 * named events with JSON parameters and a default timestamp. The database name lives in a mutable
 * static field that SetDatabasePath replaces and saves to the "SQLite" preferences. That path must
 * be set before a helper is constructed for it to take effect.
 */
package com.welvolia.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Not final because SetDatabasePath overwrites it; every later constructor call in the process
     * uses the latest value.
     */
    private static String DATABASE_NAME = "PI_DB";
    private static final int DATABASE_VERSION = 1;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateTableLocalNotifications(db);
        CreateTableOtherEvents(db);
    }

    private void CreateTableLocalNotifications(SQLiteDatabase db) {
        String CREATE_LOCAL_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS " + "LocalNotification" + " ( "
                + "id INTEGER PRIMARY KEY" + ", "
                + "notificationId TEXT" + ", "
                + "clonedId INTEGER" + ", "
                + "expectedShowTimeUnix INTEGER" + ", "
                + "scheduleTimeUnix INTEGER" + ", "
                + "receiveTimeUnix INTEGER" + ", "
                + "eventLogged BOOLEAN" + " )";
        db.execSQL(CREATE_LOCAL_NOTIFICATION_TABLE);
    }

    private void CreateTableOtherEvents(SQLiteDatabase db) {
        String CREATE_OTHER_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + "OtherEvents" + " ( "
                + "id INTEGER PRIMARY KEY" + ", "
                + "name TEXT" + ", "
                + "paramsJson TEXT" + ", "
                + "utcDateTime DATETIME DEFAULT CURRENT_TIMESTAMP" + " )";
        db.execSQL(CREATE_OTHER_EVENTS_TABLE);
    }

    /**
     * Opening and closing the path at once creates the file if it is absent. A failure is only
     * logged, and the path is still saved.
     */
    public static void SetDatabasePath(String path, Context context){
        DATABASE_NAME = path;
        try {
            SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null).close();
        } catch (Exception e) {
            Log.e("SQLiteHelper" , "SQLiteHelper error: " + e);
        }

        SharedPreferences sp = context.getSharedPreferences("SQLite", Context.MODE_PRIVATE);
        sp.edit().putString("database_path", DATABASE_NAME).apply();
    }

    /**
     * Both create statements use IF NOT EXISTS, so rerunning onCreate keeps existing tables and
     * data and only adds missing tables. Column changes to an existing table are not applied this
     * way.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
