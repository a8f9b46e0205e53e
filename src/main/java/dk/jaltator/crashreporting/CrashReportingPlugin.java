/*
 * Lets Unity callers crash the app in several ways and read the player preferences as JSON. Each
 * forceCrash method posts a Runnable to the current Unity activity's UI thread, so the failure
 * happens on the main thread after the call has returned. getPreferencesAsJson reads one
 * shared-preferences file, URL-decodes every value and serializes the map, returning "{}" when any
 * step throws.
 */
package dk.jaltator.crashreporting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashReportingPlugin {
    private static final String TAG = "dk.jaltator.crashreporting.CrashReportingPlugin";

    private Activity getUnityPlayerActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Bound through JNI; the call throws UnsatisfiedLinkError if no loaded native library provides
     * it.
     */
    private native void nativeCrash();

    public void forceCrashNative() {
        getUnityPlayerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeCrash();
            }
        });
    }

    public void forceCrashNullPointer() {
        getUnityPlayerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Object crash = null;
                crash.equals(null);
            }
        });
    }

    public void forceCrashRaiseException() {
        getUnityPlayerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i = 10/0;
            }
        });
    }

    public void forceCrashThrowException() {
        getUnityPlayerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("This is a crash");
            }
        });
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String getPreferencesAsJson() {
        Log.i(TAG, "getPreferencesAsJson");
        try {
            Activity activity = getUnityPlayerActivity();
            // The file is named after the package, e.g. com.example.game.v2.playerprefs.
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = preferences.getAll();
            Map<String, Object> valuesDecoded = new HashMap<>();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                // Non-string values are stored as their text form, so 5 becomes "5" and true
                // becomes "true".
                String value = entry.getValue().toString();
                // Decoding turns "%20" and "+" into spaces, so "a%20b" becomes "a b"; a malformed
                // escape such as "%zz" throws and the whole method returns "{}".
                value = URLDecoder.decode(value, "UTF-8");
                valuesDecoded.put(key, value);
            }
            String preferences_json = new JSONObject(valuesDecoded).toString();
            Log.i(TAG, "Preferences: " + preferences_json);
            return preferences_json;
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize settings: " + e.toString());
            return "{}";
        }
    }
}
