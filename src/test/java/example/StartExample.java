package example;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import dk.jaltator.deeplinking.DeepLinkingPlugin;
import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: Android launches the game, then this plays the Unity scripts' part.
 * Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("tactile://level/12"));
        Robolectric.buildActivity(TactileActivityProxy.class, launch).setup();
        System.out.println("Started: " + UnityPlayer.currentActivity.getClass().getName());

        Bundle metaData = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String name : metaData.keySet()) {
            if ("TactilePlayerPlugin".equals(metaData.get(name))) {
                System.out.println("Plugin " + name + ": "
                        + (PluginManager.instance().getPlugin(name) != null ? "loaded" : "NOT loaded"));
            }
        }

        // The Unity side: PluginManager.instance().getPlugin(...) and a call on the plugin.
        DeepLinkingPlugin deepLinking = (DeepLinkingPlugin) PluginManager.instance()
                .getPlugin("dk.jaltator.deeplinking.DeepLinkingPlugin");
        System.out.println("DeepLinkingPlugin.hasDeepLink() = " + deepLinking.hasDeepLink());
        System.out.println("DeepLinkingPlugin.getDeepLinkUrl() = " + deepLinking.getDeepLinkUrl());
    }
}
