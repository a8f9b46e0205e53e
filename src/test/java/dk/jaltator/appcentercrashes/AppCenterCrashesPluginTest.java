/*
 * Drives AppCenterCrashesPlugin through the activity lifecycle. The plugin comes from
 * PluginManager once the activity is set up, and it reads the "AppCenterAppSecret" meta-data again
 * on each pause/resume, so the secret has to be written before resuming. The native crash check
 * runs in a separate JVM whose entry point is this class's main. That method calls the private
 * setUpBreakpad and nativeCrash by reflection, so the process that aborts is the child and not the
 * test runner. A second test reads the player prefs file back as decoded JSON.
 */
package dk.jaltator.appcentercrashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.context.UserIdContext;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppCenterCrashesPluginTest {

    private final ActivityController<TactileActivityProxy> controller =
            Robolectric.buildActivity(TactileActivityProxy.class).setup();
    private final Activity activity = controller.get();
    /**
     * Field initializers run in order, so the plugin is looked up only after the controller above
     * has set up the activity that registers it.
     */
    private final AppCenterCrashesPlugin plugin =
            (AppCenterCrashesPlugin) PluginManager.instance().getPlugin(AppCenterCrashesPlugin.class.getName());

    /**
     * Changes the manifest meta-data in place. The pause/resume that follows is what makes the
     * plugin act on it.
     */
    private void resumeWithSecret(String secret) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("AppCenterAppSecret", secret);
        controller.pause().resume();
    }

    @Test
    public void startsOnlyWithARealSecretAndKeepsTheUserId() throws Exception {
        assertFalse(AppCenter.isConfigured()); // the manifest's placeholder
        // An empty secret leaves App Center unconfigured, just as the manifest's value does.
        resumeWithSecret("");
        assertFalse(AppCenter.isConfigured());
        // ANDROID_ID is set before the configured resume so that it becomes App Center's user id.
        // A later setUserId replaces it and still holds after another pause/resume.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AppCenter.setNetworkRequestsAllowed(false); // no crash logs sent from a test
        resumeWithSecret("0b2f3c4d-1111-2222-3333-444455556666");
        assertTrue(AppCenter.isConfigured());
        assertEquals("a1b2c3", UserIdContext.getInstance().getUserId());
        plugin.setUserId("player-9");
        controller.pause().resume();
        assertEquals("player-9", UserIdContext.getInstance().getUserId());

        // In a child process: a native crash after setUpBreakpad leaves a dump in the minidump folder.
        File folder = new File(Crashes.getMinidumpDirectory().get());
        // The child gets the same classpath and native library path so it can load the plugin and
        // its native code. It runs in the cache directory, and inheritIO sends its output to the
        // test's output.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                getClass().getName(), folder.getPath()).directory(activity.getCacheDir()).inheritIO().start();
        // 134 is 128 plus signal number 6, which is how the exit status of a process killed by a
        // signal is reported.
        assertEquals(128 + 6, child.waitFor()); // SIGABRT
        // Exactly one .dmp file must be written for the single crash.
        assertEquals(1, folder.list((dir, name) -> name.endsWith(".dmp")).length);
    }

    /**
     * folder[0] is the minidump directory passed on the child's command line. The plugin is made
     * with new, without an activity, and setAccessible is needed because both methods are private.
     */
    public static void main(String[] folder) throws Exception {
        Method setUp = AppCenterCrashesPlugin.class.getDeclaredMethod("setUpBreakpad", String.class);
        Method crash = AppCenterCrashesPlugin.class.getDeclaredMethod("nativeCrash");
        setUp.setAccessible(true);
        crash.setAccessible(true);
        AppCenterCrashesPlugin plugin = new AppCenterCrashesPlugin();
        setUp.invoke(plugin, folder[0]);
        crash.invoke(plugin);
    }

    @Test
    public void preferencesAsJsonAreTheDecodedPlayerPrefs() throws Exception {
        // The name is stored URL-encoded: %C3%B8 is the UTF-8 encoding of ø and + is a space, so
        // it decodes to "Jørn A". The int 7 is read back through getString.
        activity.getSharedPreferences("com.bz.updatedomestic.v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putString("name", "J%C3%B8rn+A").putInt("level", 7).commit();
        JSONObject json = new JSONObject(plugin.getPreferencesAsJson());
        assertEquals("Jørn A 7", json.getString("name") + " " + json.getString("level"));
        // "100%" is not valid percent-encoding. Once it is added, the whole result is "{}", so a
        // single undecodable value empties the JSON rather than dropping only that key.
        activity.getSharedPreferences("com.bz.updatedomestic.v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putString("progress", "100%").commit();
        assertEquals("{}", plugin.getPreferencesAsJson());
    }
}
