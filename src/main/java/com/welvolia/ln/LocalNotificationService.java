/*
 * Handles taps on local notifications and their arrival, for intents that carry a JSON string
 * extra named "data". A tap from the background is forwarded to the Unity object
 * "[@LocalPushManager]" once per distinct payload, logged to Firebase Analytics as "ln_click", and
 * the shown notification is cancelled by the payload's integer "id". An arrival is logged as
 * "ln_receive", and its receive time is written to the SQLite LocalNotification row matching the
 * payload's "notification_id" and "id". The two events keep separate running counters in the
 * "UnityNotification" preferences, which also hold the last handled payload, and Firebase is
 * initialized on demand before analytics is used.
 */
package com.welvolia.ln;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.welvolia.sqlite.SQLiteService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService {
    /**
     * The cancel at the end runs even for a repeated payload, so a duplicate delivery still clears
     * the notification without forwarding or logging again.
     */
    public static void SendMessageNotificationClickOnBackground(Intent data, Context context, UnityPlayer _unityPlayer) {
        if(data != null) {
            String notificationData = data.getStringExtra("data");// when app running in background

            if (notificationData != null) {
                SharedPreferences sp = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
                String lastClickNotificationData = sp.getString("last_notification_data", "");
                // The stored default is "", so an empty payload is never forwarded, while the
                // first non-empty payload always passes.
                if (!notificationData.equals(lastClickNotificationData)) {
                    if(FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(context);
                    }

                    LogEventNotificationClick(data, context);
                    UnityPlayer.UnitySendMessage("[@LocalPushManager]", "NotificationClickOnBackground", notificationData);

                    SharedPreferences.Editor editor = sp.edit();
                    // Saved after forwarding so the next call with the same payload is skipped;
                    // LogEventNotificationClick also writes this key.
                    editor.putString("last_notification_data", notificationData).apply();
                }

                CancelNotification(notificationData, context);
            }
        }
    }

    /**
     * Logs only when "data" parses as JSON with a "notification_id" that is neither "-1" nor
     * empty. Malformed JSON or a missing key throws JSONException, which is printed and skips the
     * counter update and the cancel.
     */
    public static void LogEventNotificationClick(Intent data, Context context) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            String key = "data";
            if (!bundle.containsKey(key)) {
                return;
            }

            String notificationData = bundle.getString(key);

            try {
                JSONObject notificationJsonObject = new JSONObject(notificationData);
                String notificationId = notificationJsonObject.getString("notification_id");

                if(notificationId.equals("-1") || notificationId.isEmpty())
                    return;

                SharedPreferences sp = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
                // The counter starts at 1 when absent, so the first logged click reports
                // accumulated_count 1 and stores 2.
                int accumulatedCount = sp.getInt("accumulated_count_ln_click", 1);

                Bundle eventBundle = new Bundle();
                eventBundle.putString("id", notificationId);
                eventBundle.putInt("accumulated_count", accumulatedCount);

                if(FirebaseApp.getApps(context).isEmpty()) {
                    FirebaseApp.initializeApp(context);
                }

                FirebaseAnalytics.getInstance(context).logEvent("ln_click", eventBundle);
                Log.v("UnityNotifications", "LogAppEvent({\"logEvent\":\"ln_click\",\"parameters\":{\"id\":\"" + notificationId +"\",\"accumulated_count\":\"" + accumulatedCount +"\"}})");

                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("accumulated_count_ln_click", accumulatedCount + 1).apply();
                editor.putString("last_notification_data", notificationData).apply();
                CancelNotification(notificationData, context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels by the payload's integer "id", not by the string notification_id. Any failure, such
     * as a missing "id", is only logged.
     */
    private static void CancelNotification(String notificationData, Context context) {
        try {
            JSONObject notificationJsonObject = new JSONObject(notificationData);
            int randomId = notificationJsonObject.getInt("id");

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(randomId);
        } catch (Exception e) {
            Log.e("Notification" , "CancelNotification error: " + e);
        }
    }

    /**
     * Mirrors the click logging for arrivals with its own counter, "accumulated_count_ln_receive".
     * It then stamps the receive time on the database row, passing the integer "id" as the row's
     * clonedId.
     */
    public static void LogEventNotificationReceive(Context context, Intent intent) {
        String notificationData = intent.getStringExtra("data");
        if(notificationData == null)
            return;

        try {
            JSONObject notificationJsonObject = new JSONObject(notificationData);
            String notificationId = notificationJsonObject.getString("notification_id");

            if(notificationId.equals("-1") || notificationId.isEmpty())
                return;

            SharedPreferences sp = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
            int accumulatedCount = sp.getInt("accumulated_count_ln_receive", 1);

            Bundle bundle = new Bundle();
            bundle.putString("id", notificationId);
            bundle.putInt("accumulated_count", accumulatedCount);


            if(FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            FirebaseAnalytics.getInstance(context).logEvent("ln_receive", bundle);
            Log.v("UnityNotifications", "LogAppEvent({\"logEvent\":\"ln_receive\",\"parameters\":{\"id\":\"" + notificationId +"\",\"accumulated_count\":\"" + accumulatedCount +"\"}})");

            sp.edit().putInt("accumulated_count_ln_receive", accumulatedCount + 1).apply();

            SQLiteService service = new SQLiteService();
            // If "id" is missing, getInt throws after the counter has already been incremented, so
            // the arrival is counted but no row is updated.
            int randomId = notificationJsonObject.getInt("id");
            service.UpdateLocalNotificationReceiveTime(context, notificationId, randomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
