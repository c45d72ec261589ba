/*
 * Checks the SQLite helper and service on Robolectric's Android: where the database path is kept,
 * that calls close what they open, how an old table is upgraded and what an OtherEvents row holds.
 * setUp stores a new path for each test, and every later helper or service call opens that path.
 * count opens its own connection, so the assertions look at the file on disk.
 */
package com.welvolia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SQLiteServiceTest {
    private Context context;
    private String path;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        path = new File(context.getFilesDir(), "PI_DB").getPath();
        SQLiteHelper.SetDatabasePath(path, context);
    }

    private static long count(String path, String sql) {
        // Closed in finally even when the query throws, so no counting connection stays open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    @Test
    public void setDatabasePathIsKeptAndUsedByLaterCalls() {
        String other = new File(context.getFilesDir(), "other.db").getPath();
        SQLiteHelper.SetDatabasePath(other, context);
        assertTrue(new File(other).exists());
        // Setting the path creates the file at once and stores the path in the SQLite preferences
        // under database_path.
        assertEquals(other, context.getSharedPreferences("SQLite", Context.MODE_PRIVATE).getString("database_path", null));

        new SQLiteService().InsertIntoOtherEvents(context, "a", "{}");
        // The kept path wins over the one a helper was last given, as after a process restart.
        context.getSharedPreferences("SQLite", Context.MODE_PRIVATE).edit().putString("database_path", path).apply();
        new SQLiteService().InsertIntoOtherEvents(context, "b", "{}");

        assertEquals(1, count(other, "SELECT COUNT(*) FROM OtherEvents WHERE name = 'a'"));
        assertEquals(1, count(path, "SELECT COUNT(*) FROM OtherEvents WHERE name = 'b'"));
        // Both tables exist on path after a single insert, so the helper creates them the first
        // time it opens that file.
        assertEquals(2, count(path, "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('LocalNotification', 'OtherEvents')"));
    }

    @Test
    public void setDatabasePathAndServiceCallsLeaveNoDatabaseOpen() {
        new SQLiteService().InsertIntoOtherEvents(context, "a", "{}");
        // Lists every connection that is still open; path must not be among them after
        // SetDatabasePath and the insert.
        for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats)
            assertNotEquals(path, stats.dbName);
    }

    @Test
    public void onUpgradeKeepsRowsAndCreatesMissingTable() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE LocalNotification (id INTEGER PRIMARY KEY, notificationId TEXT)");
        db.execSQL("INSERT INTO LocalNotification (notificationId) VALUES (?)", new Object[]{"n1"});
        // Called directly on a connection opened outside the helper, with an older
        // LocalNotification that lacks the later columns; the row must survive and OtherEvents
        // must appear.
        new SQLiteHelper(context).onUpgrade(db, 0, 1);
        db.close();

        assertEquals(1, count(path, "SELECT COUNT(*) FROM LocalNotification WHERE notificationId = 'n1'"));
        assertEquals(0, count(path, "SELECT COUNT(*) FROM OtherEvents"));
    }

    @Test
    public void otherEventRowHasNameParamsAndUtcTime() throws Exception {
        // Stored times keep whole seconds only, so before is cut down to the second:
        // 1,700,000,000,750 ms becomes 1,700,000,000,000. Without this, a row written in that same
        // second would parse as earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        new SQLiteService().InsertIntoOtherEvents(context, "level_complete", "{\"level\":3}");
        long after = System.currentTimeMillis();

        SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT name, paramsJson, utcDateTime FROM OtherEvents", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("level_complete", cursor.getString(0));
            assertEquals("{\"level\":3}", cursor.getString(1));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The column holds UTC text, so it is parsed in UTC rather than in the default zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = format.parse(cursor.getString(2)).getTime();
            assertTrue(time >= before && time <= after);
        } finally {
            db.close();
        }
    }
}
