// Stand-in for Firebase Analytics, an outside service: events go to logcat instead.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Accepts any name; Firebase Analytics checks event names and drops invalid ones.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent(" + name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", text.append(')').toString());
    }
}
