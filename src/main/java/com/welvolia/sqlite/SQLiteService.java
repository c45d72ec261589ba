/*
 * Writes to the database through a fresh SQLiteHelper on each call. Before that, it reapplies the
 * path saved in the "SQLite" preferences so the static database name matches the stored one. Each
 * method opens a writable connection, runs one parameterized statement, logs any failure and
 * closes the connection in finally.
 */
package com.welvolia.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SQLiteService {
    public void UpdateLocalNotificationReceiveTime(Context context, String notificationId, int clonedId) {
        String dbPath = GetDBPath(context);
        // The preference default "PI_DB" is non-empty, so this runs on every call unless an empty
        // path was saved, rewriting the same preference each time.
        if(!dbPath.isEmpty())
            SQLiteHelper.SetDatabasePath(dbPath, context);

        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // Milliseconds since the epoch, not seconds, are stored in receiveTimeUnix.
        long nowUnix = System.currentTimeMillis();

        try {
            //update receiveTimeUnix
            String sql = "UPDATE LocalNotification SET receiveTimeUnix = ? WHERE notificationId = ? AND clonedId = ?";
            // When no row matches both identifiers, nothing changes and no error is raised.
            db.execSQL(sql, new Object[]{nowUnix, notificationId, clonedId});
        } catch (Exception e) {
            Log.e("SQLiteService", "SQLiteService UpdateLocalNotificationReceiveTime error: " + e);
        } finally {
            db.close();
        }
    }

    public void InsertIntoOtherEvents(Context context, String name, String jsonParams) {
        String dbPath = GetDBPath(context);
        if(!dbPath.isEmpty())
            SQLiteHelper.SetDatabasePath(dbPath, context);
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        try {
            // utcDateTime is left out so its CURRENT_TIMESTAMP default fills it.
            String sql = "INSERT INTO OtherEvents ( name, paramsJson ) VALUES ( ?, ? )";
            db.execSQL(sql, new Object[]{name, jsonParams});
        } catch (Exception e) {
            Log.e("SQLiteService", "SQLiteService InsertIntoOtherEvents error: " + e);
        } finally {
            db.close();
        }
    }

    private String GetDBPath(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SQLite", Context.MODE_PRIVATE);
        return sp.getString("database_path", "PI_DB");
    }
}
