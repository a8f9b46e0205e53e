package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * A base class for a Plugin.
 * Plugins should extend this class and override the appropriate methods.
 * To be able to receive the callbacks, you need to register the plugin
 * in your AndroidManifest.xml as a meta-data string in your application object, with the following definition:
 * <meta-data android:name="[ClassName]" android:value="TactilePlayerPlugin" />
 */
public class Plugin {

    /**
     * Called in the Unity API, just maps to UnityPlayer.UnitySendMessage
     */
    @SuppressWarnings("WeakerAccess")
    public void UnitySendMessage(String gameObject, String methodName) {
        // Unity messages always carry one string argument, so an empty string stands in when there
        // is none.
        UnitySendMessage(gameObject, methodName, "");
    }

    /**
     * Called in the Unity API, just maps to UnityPlayer.UnitySendMessage
     */
    @SuppressWarnings("WeakerAccess")
    public void UnitySendMessage(String gameObject, String methodName, String parameter) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
    }

    /**
     * Helper method for accessing the current Activity
     *
     * @return the current Unity Activity
     */
    public Activity getActivity() {
        // The static activity Unity sets. Every plugin reaches the Activity through this.
        return UnityPlayer.currentActivity;
    }

    /**
     * Maps to the Android Activity.onActivityResult method
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onBackPressed method
     */
    protected void onBackPressed() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onConfigurationChanged method
     *
     * @param newConfig
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onCreate method
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onDestroy method
     */
    protected void onDestroy() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onKeyDown method
     *
     * @param keyCode
     * @param event
     */
    protected void onKeyDown(int keyCode, KeyEvent event) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onKeyUp method
     *
     * @param keyCode
     * @param event
     */
    protected void onKeyUp(int keyCode, KeyEvent event) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onNewIntent method.
     */
    protected void onNewIntent(Intent intent) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onPause method
     */
    protected void onPause() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onRequestPermissionsResult method
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onRestart method
     */
    protected void onRestart() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onRestoreInstanceState method
     *
     * @param savedInstanceState
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onResume method
     */
    protected void onResume() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onSaveInstanceState method
     *
     * @param outState
     */
    protected void onSaveInstanceState(Bundle outState) {
        // NOP
    }

    /**
     * Maps to the Android Activity.onStart method
     */
    protected void onStart() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onStop method
     */
    protected void onStop() {
        // NOP
    }

    /**
     * Maps to the Android Activity.onTrimMemory method
     *
     * @param level Level of trimming
     */
    protected void onTrimMemory(int level) {
    }

    /**
     * Maps to the Android Activity.onWindowFocusChanged method
     *
     * @param hasFocus
     */
    protected void onWindowFocusChanged(boolean hasFocus) {
        // NOP
    }

    /**
     * Runs a Runnable on the UI thread, surrounded by a try/catch
     *
     * @param r Runnable
     */
    @SuppressWarnings("unused")
    protected void runSafelyOnUiThread(final Runnable r) {
        // With no target object or method, an exception is only logged and not reported to Unity.
        runSafelyOnUiThread(r, null, null);
    }

    /**
     * Runs a Runnable on the UI thread, surrounded by a try/catch
     *
     * @param r    Runnable
     * @param obj  Optional: GameObject to send Unity Message if exception is thrown
     * @param meth Optional: Name of method to send as Unity Message if exception is thrown
     */
    protected void runSafelyOnUiThread(final Runnable r, final String obj, final String meth) {
        // Activity.runOnUiThread runs the task immediately when already on the UI thread;
        // otherwise it posts the task to the UI thread's queue.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception ex) {
                    // Both names are needed to report to Unity. The message sent is
                    // ex.getMessage(), which may be null.
                    if (obj != null && meth != null) {
                        UnitySendMessage(obj, meth, ex.getMessage());
                    }
                    Log.e(TAG, "Exception running command on UI thread: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * The fully qualified class name serves as the log tag.
     */
    private static final String TAG = Plugin.class.getName();

}
