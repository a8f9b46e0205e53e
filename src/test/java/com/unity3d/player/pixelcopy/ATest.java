/*
 * Builds a TactileActivityProxy activity under Robolectric and checks two things. First, two
 * onPixelCopyFinished calls, one with ERROR_SOURCE_INVALID and one with SUCCESS, raise the shared
 * semaphore from 0 to 2 permits and log nothing under the Unity tag. Second, calling a on the
 * window logs "pixel copy" followed by c's width and height.
 */
package com.unity3d.player.pixelcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.PixelCopy;

import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class ATest {

    @Test
    public void releasesTheSemaphoreAndPostsZOnlyOnSuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(TactileActivityProxy.class).setup().get();
        // Cleared after the activity is built, so only logs from the calls below are checked.
        ShadowLog.clear();
        Semaphore copyDone = new Semaphore(0);
        new A(new B(activity), copyDone).onPixelCopyFinished(PixelCopy.ERROR_SOURCE_INVALID);
        new A(new B(activity.getApplication()), copyDone).onPixelCopyFinished(PixelCopy.SUCCESS);
        assertEquals(2, copyDone.availablePermits());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        B copier = new B(activity);
        copier.a(activity.getWindow());
        assertEquals("pixel copy " + copier.c.getWidth() + "x" + copier.c.getHeight(),
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
