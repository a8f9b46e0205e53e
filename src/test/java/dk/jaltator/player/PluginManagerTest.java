/*
 * Checks that PluginManager loads the plugins that the application meta-data names when
 * TactileActivityProxy starts, and that the activity passes its lifecycle, input and result hooks
 * on to them. A meta-data entry whose value is TactilePlayerPlugin marks a class name as a plugin.
 * Before each test the setup adds three such test classes to the package's mutable meta-data.
 * RecordingPlugin writes each hook's name into the static hooks list. A second test covers how
 * runSafelyOnUiThread logs a failing Runnable.
 */
package dk.jaltator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * Static so the test can read what the instance made by PluginManager records; being static,
     * it outlives a test, so registerTestPlugins clears it.
     */
    static final List<String> hooks = new ArrayList<>();

    /**
     * Named in meta-data by getName, which for a nested class gives the Outer$Inner binary name.
     */
    public static class RecordingPlugin extends Plugin {
        @Override protected void onCreate(Bundle state) { hooks.add("onCreate"); }
        @Override protected void onStart() { hooks.add("onStart"); }
        @Override protected void onRestart() { hooks.add("onRestart"); }
        @Override protected void onResume() { hooks.add("onResume"); }
        @Override protected void onPause() { hooks.add("onPause"); }
        @Override protected void onStop() { hooks.add("onStop"); }
        @Override protected void onDestroy() { hooks.add("onDestroy"); }
        @Override protected void onNewIntent(Intent intent) { hooks.add("onNewIntent"); }
        @Override protected void onActivityResult(int request, int result, Intent data) { hooks.add("onActivityResult"); }
        @Override protected void onRequestPermissionsResult(int request, String[] permissions, int[] results) { hooks.add("onRequestPermissionsResult"); }
        @Override protected void onSaveInstanceState(Bundle out) { hooks.add("onSaveInstanceState"); }
        @Override protected void onRestoreInstanceState(Bundle state) { hooks.add("onRestoreInstanceState"); }
        @Override protected void onConfigurationChanged(Configuration config) { hooks.add("onConfigurationChanged"); }
        @Override protected void onKeyDown(int keyCode, KeyEvent event) { hooks.add("onKeyDown"); }
        @Override protected void onKeyUp(int keyCode, KeyEvent event) { hooks.add("onKeyUp"); }
        @Override protected void onBackPressed() { hooks.add("onBackPressed"); }
        @Override protected void onTrimMemory(int level) { hooks.add("onTrimMemory"); }
        @Override protected void onWindowFocusChanged(boolean hasFocus) { hooks.add("onWindowFocusChanged"); }
    }

    /**
     * Listed as a plugin but not a Plugin subclass; getPlugin returns null for it.
     */
    public static class NotAPlugin {
    }

    /**
     * Its constructor always throws; the activity still starts and getPlugin returns null for it.
     */
    public static class ThrowingPlugin extends Plugin {
        public ThrowingPlugin() {
            throw new IllegalStateException("cannot start");
        }
    }

    @Before
    public void registerTestPlugins() throws Exception {
        hooks.clear();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        for (Class<?> c : Arrays.asList(RecordingPlugin.class, NotAPlugin.class, ThrowingPlugin.class)) {
            metaData.putString(c.getName(), "TactilePlayerPlugin");
        }
    }

    @Test
    public void loadsTheManifestPluginsAndForwardsEveryHook() {
        ActivityController<TactileActivityProxy> controller =
                Robolectric.buildActivity(TactileActivityProxy.class).setup();
        TactileActivityProxy activity = controller.get();
        PluginManager manager = PluginManager.instance();

        // Comes from the app's own meta-data, not from the entries the test adds.
        assertTrue(manager.getPlugin("dk.jaltator.deeplinking.DeepLinkingPlugin")
                instanceof dk.jaltator.deeplinking.DeepLinkingPlugin);
        assertNotNull(manager.getPlugin(RecordingPlugin.class.getName()));
        assertNull(manager.getPlugin(NotAPlugin.class.getName()));
        assertNull(manager.getPlugin(ThrowingPlugin.class.getName()));
        assertNull(manager.getPlugin("no.such.Plugin"));
        // The proxy becomes Unity's current activity while alive; after destroy it is cleared
        // (checked at the end).
        assertEquals(activity, UnityPlayer.currentActivity);

        // The game initializes notifications at start; every permission result reaches that plugin too.
        ((dk.jaltator.notifications.TactileNotificationsPlugin) manager.getPlugin(
                "dk.jaltator.notifications.TactileNotificationsPlugin")).initialize();
        controller.newIntent(new Intent());
        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // Turning the device: the player activity handles it itself (manifest configChanges), so it is
        // the hook that runs and the activity is not recreated.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance means no recreation, so only onConfigurationChanged records the turn.
        assertSame(activity, controller.get());
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTrimMemory(10);
        activity.onWindowFocusChanged(true);
        Bundle state = new Bundle();
        // This chain records onSaveInstanceState, onRestart and onRestoreInstanceState, which
        // plain setup and destroy never reach.
        controller.pause().saveInstanceState(state).stop().restart().start().restoreInstanceState(state).resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();

        for (String hook : Arrays.asList("onCreate", "onStart", "onRestart", "onResume", "onPause",
                "onStop", "onDestroy", "onNewIntent", "onActivityResult", "onRequestPermissionsResult",
                "onSaveInstanceState", "onRestoreInstanceState", "onConfigurationChanged", "onKeyDown",
                "onKeyUp", "onBackPressed", "onTrimMemory", "onWindowFocusChanged")) {
            // Checks presence only, not order or how often a hook ran.
            assertTrue(hook + " not forwarded: " + hooks, hooks.contains(hook));
        }
        assertNull(UnityPlayer.currentActivity);
    }

    @Test
    public void runSafelyOnUiThreadReportsToUnityOnlyWithBothNames() {
        Robolectric.buildActivity(TactileActivityProxy.class).setup();
        Plugin plugin = new Plugin();
        Runnable failing = () -> {
            throw new IllegalArgumentException("boom");
        };
        // Cleared so that logs from the activity setup do not count.
        ShadowLog.clear();

        plugin.runSafelyOnUiThread(failing, "GameObject", "OnError");
        // With both names, the exception's message is sent under the Unity tag as
        // GameObject.Method(message).
        assertEquals("GameObject.OnError(boom)", ShadowLog.getLogsForTag("Unity").get(0).msg);

        ShadowLog.clear();
        plugin.runSafelyOnUiThread(failing);
        plugin.runSafelyOnUiThread(failing, "GameObject", null);
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        // Without names, or with a null method name, nothing reaches the Unity tag; each of the
        // two failures is logged once under Plugin's class name.
        assertEquals(2, ShadowLog.getLogsForTag(Plugin.class.getName()).size());
    }
}
