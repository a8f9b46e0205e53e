/*
 * Checks that DeepLinkingPlugin reports the data URI of the intent that launched, or was
 * redelivered to, TactileActivityProxy, and that consume() clears it. The plugin is taken from
 * PluginManager, so plugin() is only called after buildActivity(...).setup().
 */
package dk.jaltator.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingPluginTest {

    /**
     * A null link leaves the data unset, which gives a launch intent with no URI.
     */
    private static Intent launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TactileActivityProxy.class);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    private static DeepLinkingPlugin plugin() {
        return (DeepLinkingPlugin) PluginManager.instance().getPlugin(DeepLinkingPlugin.class.getName());
    }

    @Test
    public void givesTheLinkThatOpenedTheAppUntilConsumed() {
        ActivityController<TactileActivityProxy> controller =
                Robolectric.buildActivity(TactileActivityProxy.class, launch("game://level/7")).setup();
        DeepLinkingPlugin plugin = plugin();
        assertTrue(plugin.hasDeepLink());
        assertEquals("game://level/7", plugin.getDeepLinkUrl());

        // After consume, a pause/resume with the same launch intent does not bring the link back.
        // The empty result is "" rather than null.
        plugin.consume();
        assertFalse(plugin.hasDeepLink());
        controller.pause().resume();
        assertEquals("", plugin.getDeepLinkUrl());

        // A new intent delivered between pause and resume carries a fresh link, which replaces the
        // consumed one.
        controller.pause().newIntent(launch("game://shop")).resume();
        assertEquals("game://shop", plugin.getDeepLinkUrl());
    }

    @Test
    public void launchWithoutLinkGivesAnEmptyLink() {
        Robolectric.buildActivity(TactileActivityProxy.class, launch(null)).setup();
        assertFalse(plugin().hasDeepLink());
        assertEquals("", plugin().getDeepLinkUrl());
    }
}
