/*
 * Drives the notification and event code the way the game would, on Robolectric's Android, then
 * prints the database rows. It stores a database path, seeds two scheduled notifications, reports
 * the first one as shown, taps it twice, records one other event and dumps both tables. Step 1 has
 * to come first, because the helper and the service open whatever path was stored there.
 */
package com.welvolia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.unity3d.player.UnityPlayer;
import com.welvolia.ln.LocalNotificationService;
import com.welvolia.sqlite.SQLiteHelper;
import com.welvolia.sqlite.SQLiteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Example, not a test: does the game's part (its Unity activity and C# scripts) with Robolectric
 * as its Android, and prints what the game would see. Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Echoes logcat to standard output, so the lines that the UnityPlayer and
        // FirebaseAnalytics classes log show up as they are written.
        ShadowLog.stream = System.out;

        // 1. The game's persistent data path + "/PI_DB".
        String path = new File(context.getFilesDir(), "PI_DB").getPath();
        SQLiteHelper.SetDatabasePath(path, context);

        // 2. Two notifications scheduled, as the game records them.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        for (int i = 1; i <= 2; i++) {
            db.execSQL("INSERT INTO LocalNotification (notificationId, clonedId, expectedShowTimeUnix, scheduleTimeUnix) VALUES (?, ?, ?, ?)",
                    new Object[]{"daily_reward_" + i, 1000 + i, now + i * 3_600_000L, now});
        }
        db.close();

        // 3. The first one is shown.
        Intent intent = new Intent().putExtra("data", "{\"notification_id\":\"daily_reward_1\",\"id\":1001}");
        // The payload's id 1001 matches the clonedId of daily_reward_1, so only that row gets a
        // receive time.
        LocalNotificationService.LogEventNotificationReceive(context, intent);

        // 4. It is tapped twice while the game is in the background.
        UnityPlayer unityPlayer = new UnityPlayer(context);
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent, context, unityPlayer);
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent, context, unityPlayer);

        // 5. Another event.
        new SQLiteService().InsertIntoOtherEvents(context, "level_complete", "{\"level\":3}");

        // 6. The rows.
        ShadowLog.stream = null;
        // Logcat is no longer echoed, so only the table dumps reach standard output.
        db = new SQLiteHelper(context).getReadableDatabase();
        for (String table : new String[]{"LocalNotification", "OtherEvents"}) {
            // Try-with-resources closes each cursor before the database is closed after the loop.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
                System.out.println(table + ":");
                DatabaseUtils.dumpCursor(cursor, System.out);
            }
        }
        db.close();
    }
}
