/*
 * Walks through the app's start and prints what it finds instead of asserting. It launches
 * TactileActivityProxy with a deep-link URI, lists which meta-data plugins PluginManager loaded,
 * and reads the link back through DeepLinkingPlugin. It then runs the mediation SDK's
 * initialization, interstitial load, show and dismiss against a MediationBackend. SDK calls are
 * made from new threads while the test thread idles the main looper. Listener calls come back
 * through dynamic proxies into unityCalls, and awaitUnity waits for each expected call name.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import backend.MediationBackend;

import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto;
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback;
import com.drabenex.xmediator.core.infrastructure.network.BackendClient;
import com.unity3d.player.UnityPlayer;
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy;
import com.weldedor.android.xmediator.unityproxy.fullscreen.InterstitialAdsProxy;
import com.weldedor.android.xmediator.unityproxy.fullscreen.UnityFullScreenListener;

import dk.jaltator.deeplinking.DeepLinkingPlugin;
import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Android launches the game, then this plays the Unity scripts' part.
 * Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Written by the listener proxies on whatever thread the SDK calls them from, and read by the
     * test thread; LinkedBlockingQueue is thread-safe.
     */
    private final BlockingQueue<String> unityCalls = new LinkedBlockingQueue<>();

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // A launch intent carrying a URI, so DeepLinkingPlugin has a link to report below.
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("tactile://level/12"));
        Robolectric.buildActivity(TactileActivityProxy.class, launch).setup();
        System.out.println("Started: " + UnityPlayer.currentActivity.getClass().getName());

        Bundle metaData = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String name : metaData.keySet()) {
            // Only entries whose value is TactilePlayerPlugin name plugins; other meta-data keys
            // are skipped.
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

        // The Unity side of the mediation SDK against its backend's stand-in. The C# scripts call the
        // proxies from a thread of their own while the main looper runs.
        try (MediationBackend backend = new MediationBackend(Paths.get("stubs/backend/configuration.json"))) {
            // The backend's URL goes into the meta-data under BackendClient's key before
            // startWith, so initialization talks to this backend.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                    .putString(BackendClient.BASE_URL_KEY, backend.url());
            // startWith runs on its own thread so this thread stays free to idle the main looper
            // in awaitUnity.
            new Thread(() -> XMediatorAdsProxy.startWith(UnityPlayer.currentActivity, "2022.3", "test-app-key",
                    new InitSettingsDto(false, false, null, null), unityImplements(UnityInitCallback.class))).start();
            awaitUnity("onInitCompleted");
            new Thread(() -> {
                System.out.println("XMediatorAdsProxy.isInitialized() = " + XMediatorAdsProxy.isInitialized());
                // The listener is added before load so that onLoaded reaches it.
                InterstitialAdsProxy.addListener(unityImplements(UnityFullScreenListener.class));
                InterstitialAdsProxy.load("interstitial");
            }).start();
            awaitUnity("onLoaded");
            new Thread(() -> {
                System.out.println("InterstitialAdsProxy.isReady(\"interstitial\") = " + InterstitialAdsProxy.isReady("interstitial"));
                InterstitialAdsProxy.show("interstitial", UnityPlayer.currentActivity);
            }).start();
            awaitUnity("onShowed");
            // The AppLovin stand-in shows the ad as a full-screen dialog; the player closes it.
            ShadowDialog.getLatestDialog().dismiss();
            // Dismissing the dialog is what produces onDismissed.
            awaitUnity("onDismissed");
        }
    }

    /** A C# implementation of a Unity-side interface, as Unity's AndroidJavaProxy makes one: it prints each call. */
    private <T> T unityImplements(Class<T> type) {
        // Each interface method returns null, so this suits only methods returning void or an
        // object; a primitive return type would throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
            // For a method without arguments, arguments is null and prints as null.
            System.out.println("Unity listener <- " + method.getName() + Arrays.toString(arguments));
            unityCalls.add(method.getName());
            return null;
        }));
    }

    /** Idles the main looper until the Unity side gets the call. */
    private void awaitUnity(String call) throws InterruptedException {
        // Waits 10 s in all.
        long deadline = System.currentTimeMillis() + 10_000;
        // Any other name taken from the queue is dropped, so calls must arrive in the awaited
        // order or the wait times out.
        while (!call.equals(unityCalls.poll(5, TimeUnit.MILLISECONDS))) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Unity got no " + call);
            // Idling between polls runs the work that the SDK posts to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
