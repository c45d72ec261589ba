// Stand-in for Firebase's registry of apps, whose Android SDK no registry here serves.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Throws on a second call; Firebase instead returns the existing default app.
        if (!apps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp already exists");
        }
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }
}
