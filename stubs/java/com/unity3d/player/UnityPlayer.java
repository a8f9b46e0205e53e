// Stand-in for the Unity engine's player (the engine is not in this tree): the view that Unity
// renders into, the activity that Unity runs in, and the message channel to the C# scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    /** The activity that Unity's player runs in; set by UnityPlayerActivity while it lives. */
    public static Activity currentActivity;

    static {
        // The engine's native side (stubs/native/unity.c).
        System.loadLibrary("unity");
    }

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Delivers a message to a method of a Unity game object: here it shows what Unity would receive. */
    public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
        String line = gameObject + "." + methodName + "(" + parameter + ")";
        Log.i("Unity", line);
        System.out.println("Unity <- " + line);
    }
}
