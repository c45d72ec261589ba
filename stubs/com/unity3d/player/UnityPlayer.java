// Stand-in for the Unity engine's player, which comes with Unity's editor and can't be had here.
// It hands the messages meant for the game's scene to logcat instead.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    /**
     * Builds nothing; Unity's constructor creates its player view.
     */
    public UnityPlayer(Context context) {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
