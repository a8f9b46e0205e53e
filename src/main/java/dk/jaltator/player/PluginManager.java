package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class for handling all Plugins.
 * Methods defined here match UnityPlayerActivity, and need to be "hooked" into the corresponding methods.
 */
public class PluginManager {

    /**
     * Created lazily on the first instance() call, without locking.
     */
    private static PluginManager _instance;
    /**
     * Keyed by the fully qualified class name taken from the manifest key; getPlugin looks up the
     * same string. HashMap order is unspecified, so plugins receive each callback in no defined
     * order.
     */
    private HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

    /**
     * Runs on every onCreate. Names already present are skipped, so existing plugin instances and
     * their state survive a second onCreate.
     */
    private void LoadPlugins() {
        //Attempt to load the custom plugins
        List<String> names = getPluginClasses("TactilePlayerPlugin");

        for (String plugin : names) {
            try {
                // Meta-data keys are unique within one Bundle, so a repeat here comes from an
                // earlier LoadPlugins call.
                if (plugins.containsKey(plugin)) {
                    Log.w(TAG, "Tactile Player Plugin named " + plugin + " included twice - skipping");
                    continue;
                }
                Log.d(TAG, "Loading Tactile Player Plugin class: " + plugin);
                // Requires a public no-argument constructor. getConstructor throws when there is
                // none, which leads to the catch below. Class.forName also runs the class's static
                // initializers.
                Constructor ctor = Class.forName(plugin).getConstructor();
                if (ctor != null) {
                    Object obj = ctor.newInstance();
                    if (obj instanceof Plugin) {
                        // Only subclasses of Plugin are kept; other classes are logged and
                        // skipped.
                        plugins.put(plugin, (Plugin) obj);
                        Log.i(TAG, "Loaded Tactile Player Plugin: " + plugin + ".");
                        continue;

                    }

                    Log.e(TAG, "Failed to load Tactile Player Plugin: " + plugin + ". Class instance did not inherit from dk.jaltator.player.Plugin!");
                    continue;
                }
                Log.e(TAG, "Failed to load Tactile Player Plugin: " + plugin + ". Class instance did not have a default constructor!");
            } catch (Exception ex) {
                // A failing entry is logged and loading continues with the next name, so one bad
                // plugin does not stop the others.
                Log.e(TAG, "Failed to load plugin: " + plugin + ". Exception: " + ex);
            }
        }
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private List<String> getPluginClasses(String key) {
        List<String> list = new ArrayList<String>();

        try {
            // GET_META_DATA is required for ai.metaData to be filled. With no meta-data at all,
            // the resulting exception is caught below and the list comes back empty.
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            for (String metaKey : aBundle.keySet()) {
                try {
                    //The value marks the entry as a plugin; the key is the plugin class name
                    Object value = aBundle.get(metaKey);
                    // Matching is case-insensitive, and values that are not strings are ignored.
                    if (value instanceof String && ((String) value).equalsIgnoreCase(key)) {
                        list.add(metaKey);
                    }
                } catch (Exception ex) {
                    //Yeah, well, this just means we got an exception with one of the values in the bundle.
                }
            }
        } catch (Exception e) {
            // No plugins are loaded in this case.
            Log.e(TAG, "Failed to get plugin classes for meta data value: " + key);
        }

        return list;
    }

    /**
     * Gets the instance of the PluginManager
     *
     * @return PluginManager instance
     */
    public static PluginManager instance() {
        if (_instance == null) {
            _instance = new PluginManager();
        }

        return _instance;
    }

    /**
     * Retrieves a plugin by class name
     *
     * @param pluginName Name of the plugin type
     * @return Plugin instance
     */
    public Plugin getPlugin(String pluginName) {
        // Returns null for names that were never registered or failed to load.
        return plugins.get(pluginName);
    }

    /**
     * Forwards the result from a previous call to startActivityForResult() to all plugins.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");
        // Every plugin receives every result. Each must filter by requestCode itself, as OAuth
        // does with its own code.
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key. Forwards the event to all plugins.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onBackPressed();
        }
    }

    /**
     * Called when the device configuration changes while the
     * activity is running. Forwards the event to all plugins.
     *
     * @param newConfig The new device configuration.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onConfigurationChanged(newConfig);
        }
    }

    /**
     * Called when the activity is first created. Loads the plugins
     * and forwards the event to them.
     *
     * @param savedInstanceState Bundle object containing the activity's
     *                           previous state.
     */
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Plugins must be loaded before forwarding so each receives its first onCreate. Hooks
        // called before onCreate reach no plugins.
        LoadPlugins();
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onCreate(savedInstanceState);
        }
    }

    /**
     * Called before the activity is destroyed. Forwards the event to all plugins.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    /**
     * Called when a key was pressed down and not handled by any of the views
     * inside of the activity. Forwards the event to all plugins.
     *
     * @param keyCode The value in event.getKeyCode().
     * @param event   Description of the key event.
     */
    public void onKeyDown(final int keyCode, final KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onKeyDown(keyCode, event);
        }
    }

    /**
     * Called when a key was released and not handled by any of the views
     * inside of the activity. Forwards the event to all plugins.
     *
     * @param keyCode The value in event.getKeyCode().
     * @param event   Description of the key event.
     */
    public void onKeyUp(final int keyCode, final KeyEvent event) {
        Log.d(TAG, "onKeyUp");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onKeyUp(keyCode, event);
        }
    }

    /**
     * Called when the activity is re-launched with a new Intent.
     * Forwards the Intent to all plugins.
     */
    protected void onNewIntent(Intent intent) {

        // Protected and, unlike the other hooks, not logged. It is callable only from this package
        // or a subclass.
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onNewIntent(intent);
        }
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.  The counterpart to
     * {@link #onResume}.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onPause();
        }
    }

    /**
     * Callback for the result from requesting permissions. Forwards the
     * result to all plugins.
     *
     * @param requestCode  The request code passed in requestPermissions().
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Protected, like onNewIntent, so it is callable only from this package or a subclass.
        Log.d(TAG, "onRequestPermissionsResult");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called after your activity has been stopped, prior to it being
     * started again.  Always followed by onStart().
     */
    public void onRestart() {
        Log.d(TAG, "onRestart");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onRestart();
        }
    }

    /**
     * Called after {@link #onStart} when the activity is being re-initialized
     * from a previously saved state. Forwards the state to all plugins.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     * @see #onCreate
     * @see #onResume
     * @see #onSaveInstanceState
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     *
     * @see <a href="https://developer.android.com/training/basics/activity-lifecycle/index.html">The activity lifecycle</a>
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onResume();
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     * @see #onCreate
     * @see #onRestoreInstanceState
     * @see #onPause
     */
    public void onSaveInstanceState(final Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onSaveInstanceState(outState);
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     * Followed by onResume(), if the activity is invisible, and then onStop().
     *
     * @see <a href="https://developer.android.com/training/basics/activity-lifecycle/index.html">The activity lifecycle</a>
     */
    public void onStart() {
        Log.d(TAG, "onStart");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onStart();
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     * <p/>
     * <p>Following onStop() is either a call to onRestart(), if this activity is coming back to
     * interact with the user, or onDestroy() if its going away.</p>
     *
     * @see <a href="https://developer.android.com/training/basics/activity-lifecycle/index.html">The activity lifecycle</a>
     */
    public void onStop() {
        Log.d(TAG, "onStop");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onStop();
        }
    }

    /**
     * Called when the system asks the application to trim its memory.
     *
     * @param level Level of trimming
     */
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onTrimMemory(level);
        }
    }

    /**
     * Called when the window of the activity gains or loses focus.
     * Forwards the event to all plugins.
     *
     * @param hasFocus Whether the window of this activity has focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged");
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            entry.getValue().onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * The fully qualified class name serves as the log tag.
     */
    private static final String TAG = PluginManager.class.getName();
}
