/*
 * Checks that each forced crash from CrashReportingPlugin, called off the main thread, is thrown
 * on the main thread when its looper runs. The helper starts the call on a plain thread, joins it,
 * and only then idles the main looper. This ensures the crash has been posted before assertThrows
 * runs the queue.
 */
package dk.jaltator.crashreporting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingPluginTest {

    /** Called on a Unity thread, the crash comes when the UI thread runs. */
    private static <T extends Throwable> T crash(Runnable call, Class<T> expected) throws Exception {
        // Joining first guarantees the crash is queued before idle(). assertThrows returns the
        // thrown exception so its message can be checked.
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
        return assertThrows(expected, shadowOf(getMainLooper())::idle);
    }

    @Test
    public void javaCrashesReachTheUiThreadAsTheExceptionsNamed() throws Exception {
        // The activity is set up first, while the plugin itself is created directly with new.
        Robolectric.buildActivity(TactileActivityProxy.class).setup();
        CrashReportingPlugin plugin = new CrashReportingPlugin();
        crash(plugin::forceCrashNullPointer, NullPointerException.class);
        crash(plugin::forceCrashRaiseException, ArithmeticException.class);
        assertEquals("This is a crash", crash(plugin::forceCrashThrowException, RuntimeException.class).getMessage());
    }
}
