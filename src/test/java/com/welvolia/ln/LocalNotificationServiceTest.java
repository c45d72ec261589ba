/*
 * Checks, under Robolectric, how the notification service turns intents that carry a JSON data
 * extra into Unity messages, analytics events, notification cancels, preference writes and
 * database stamps. Results are read back from several places: logcat through ShadowLog, where the
 * UnityPlayer and FirebaseAnalytics classes log; the shadow NotificationManager; the
 * UnityNotification preferences; and the LocalNotification table. setUp points SQLiteHelper at a
 * path before each test, because the service and the tests both open the database through it.
 * Robolectric gives each test a fresh application, so logs, preferences and files start empty.
 */
package com.welvolia.ln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.unity3d.player.UnityPlayer;
import com.welvolia.sqlite.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    private Context context;
    private NotificationManager notificationManager;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SQLiteHelper.SetDatabasePath(new File(context.getFilesDir(), "PI_DB").getPath(), context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service writes its counters and the last payload to this preference file, as the
        // assertions below expect.
        prefs = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
    }

    private static Intent intent(String data) {
        return new Intent().putExtra("data", data);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * True while a notification with this id is still posted; the tests post one first, then check
     * whether the service cancelled it.
     */
    private boolean shown(int id) {
        return shadowOf(notificationManager).getNotification(id) != null;
    }

    @Test
    public void tapReachesUnityOncePerPayloadAndCancelsEveryTime() {
        String data = "{\"notification_id\":\"n1\",\"id\":7}";
        UnityPlayer player = new UnityPlayer(context);
        notificationManager.notify(7, new Notification());
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent(data), context, player);
        assertFalse(shown(7));
        notificationManager.notify(7, new Notification());
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent(data), context, player);
        assertFalse(shown(7));

        // Only the first tap reaches Unity and analytics, counting from 1; the second tap still
        // cancels, as checked above.
        assertEquals(List.of("UnitySendMessage([@LocalPushManager], NotificationClickOnBackground, " + data + ")"), logs("Unity"));
        assertEquals(List.of("logEvent(ln_click, accumulated_count=1, id=n1)"), logs("FirebaseAnalytics"));
        assertEquals(data, prefs.getString("last_notification_data", null));
    }

    @Test
    public void tapOfUnloggedPayloadStillReachesUnityOnce() {
        String data = "{\"notification_id\":\"-1\",\"id\":7}";
        // A null player is accepted; with id -1 no click is logged, but the payload still reaches
        // Unity once.
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent(data), context, null);
        LocalNotificationService.SendMessageNotificationClickOnBackground(intent(data), context, null);
        assertEquals(1, logs("Unity").size());
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void tapWithoutDataDoesNothing() {
        notificationManager.notify(7, new Notification());
        LocalNotificationService.SendMessageNotificationClickOnBackground(new Intent(), context, null);
        // An intent without the data extra and a null intent both send nothing and leave id 7
        // posted.
        LocalNotificationService.SendMessageNotificationClickOnBackground(null, context, null);
        assertTrue(logs("Unity").isEmpty());
        assertTrue(shown(7));
    }

    @Test
    public void clickLogsEventCountsFromOneAndCancels() {
        String first = "{\"notification_id\":\"n1\",\"id\":7}";
        String second = "{\"notification_id\":\"n2\",\"id\":8}";
        notificationManager.notify(8, new Notification());
        LocalNotificationService.LogEventNotificationClick(intent(first), context);
        LocalNotificationService.LogEventNotificationClick(intent(second), context);

        assertEquals(List.of("logEvent(ln_click, accumulated_count=1, id=n1)",
                "logEvent(ln_click, accumulated_count=2, id=n2)"), logs("FirebaseAnalytics"));
        // The stored counter is one past the last logged count: the first click logs 1 and leaves
        // 2, the second logs 2 and leaves 3.
        assertEquals(3, prefs.getInt("accumulated_count_ln_click", 0));
        assertEquals(second, prefs.getString("last_notification_data", null));
        // The cancel uses the payload's id, so id 8 from the second payload is gone.
        assertFalse(shown(8));
    }

    @Test
    public void clickOrReceiveWithMinusOneEmptyIdOrBadJsonLogsNothing() {
        notificationManager.notify(7, new Notification());
        for (String data : new String[]{"{\"notification_id\":\"-1\",\"id\":7}", "{\"notification_id\":\"\",\"id\":7}", "not json"}) {
            LocalNotificationService.LogEventNotificationClick(intent(data), context);
            LocalNotificationService.LogEventNotificationReceive(context, intent(data));
        }
        assertTrue(logs("FirebaseAnalytics").isEmpty());
        assertTrue(shown(7));
        // An empty key set shows that none of the rejected payloads wrote a counter or a last
        // payload.
        assertEquals(List.of(), List.copyOf(prefs.getAll().keySet()));
    }

    /**
     * Seeds a scheduled row with only the two columns that the receive stamp matches on.
     */
    private static void schedule(SQLiteDatabase db, String notificationId, int clonedId) {
        db.execSQL("INSERT INTO LocalNotification (notificationId, clonedId) VALUES (?, ?)", new Object[]{notificationId, clonedId});
    }

    private static Long receiveTime(SQLiteDatabase db, String notificationId, int clonedId) {
        try (Cursor cursor = db.rawQuery("SELECT receiveTimeUnix FROM LocalNotification WHERE notificationId = ? AND clonedId = ?",
                new String[]{notificationId, String.valueOf(clonedId)})) {
            // Callers pass a pair they scheduled; when there is no row, moveToFirst returns false
            // and reading column 0 throws.
            cursor.moveToFirst();
            // Null means the service never stamped this row.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        }
    }

    @Test
    public void receiveLogsOwnCounterAndStampsOnlyMatchingRow() {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // Each of the other rows differs from (n1, 7) in only one key, so a stamp on either one
        // would show that the match ignores the other key.
        schedule(db, "n1", 7);
        schedule(db, "n1", 8);
        schedule(db, "n2", 7);
        db.close();

        // before and after bracket the call in milliseconds, so the stamp must be a
        // currentTimeMillis value taken during it.
        long before = System.currentTimeMillis();
        LocalNotificationService.LogEventNotificationReceive(context, intent("{\"notification_id\":\"n1\",\"id\":7}"));
        long after = System.currentTimeMillis();
        LocalNotificationService.LogEventNotificationClick(intent("{\"notification_id\":\"n1\",\"id\":7}"), context);
        // n3 has no row, yet its receive is still logged; ln_receive keeps its own count, 2 here,
        // apart from ln_click's 1.
        LocalNotificationService.LogEventNotificationReceive(context, intent("{\"notification_id\":\"n3\",\"id\":9}"));

        assertEquals(List.of("logEvent(ln_receive, accumulated_count=1, id=n1)",
                "logEvent(ln_click, accumulated_count=1, id=n1)",
                "logEvent(ln_receive, accumulated_count=2, id=n3)"), logs("FirebaseAnalytics"));
        db = new SQLiteHelper(context).getReadableDatabase();
        long stamped = receiveTime(db, "n1", 7);
        assertTrue(stamped >= before && stamped <= after);
        assertNull(receiveTime(db, "n1", 8));
        assertNull(receiveTime(db, "n2", 7));
        db.close();
    }

    @Test
    public void receiveWithoutIntegerIdLogsButStampsNothing() {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        schedule(db, "n1", 7);
        db.close();
        // There is no id field, so nothing can match clonedId; the event is still logged, but the
        // row keeps a null receive time.
        LocalNotificationService.LogEventNotificationReceive(context, intent("{\"notification_id\":\"n1\"}"));

        assertEquals(List.of("logEvent(ln_receive, accumulated_count=1, id=n1)"), logs("FirebaseAnalytics"));
        db = new SQLiteHelper(context).getReadableDatabase();
        assertNull(receiveTime(db, "n1", 7));
        db.close();
    }
}
