/*
 * Checks that FirebaseAnalyticsPlugin.setConsent maps a Bundle of consent keys onto Firebase's
 * consent settings. The helper does not read the plugin's state; it watches the verbose "FA" log,
 * where Firebase's measurement reports what it set on its own thread. It polls until three
 * "Setting" lines have appeared.
 */
package dk.jaltator.firebaseanalytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Log;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsPluginTest {

    /** The consent that Firebase's measurement reports (on its own thread) as set. */
    private static String consentSet(FirebaseAnalyticsPlugin plugin, String... granted) throws Exception {
        // ANALYTICS_STORAGE is always present, defaulting to false. Listing it among the granted
        // keys overwrites it with true.
        Bundle consent = new Bundle();
        consent.putBoolean("ANALYTICS_STORAGE", false);
        for (String key : granted) {
            consent.putBoolean(key, true);
        }
        // The log is cleared so that only this call's lines count, and "FA" is made loggable at
        // verbose level so the "Setting " messages are recorded.
        ShadowLog.clear();
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        plugin.setConsent(consent);
        String set = "";
        // Polls up to 250 times at 20 ms, about 5 s. Each "Setting " line is cut after the last
        // "API," or ", " (the leading .* is greedy) and ends with ";". Three entries end the wait.
        for (int i = 0; i < 250 && set.split(";").length < 3; i++) {
            Thread.sleep(20);
            set = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                if (item.msg.startsWith("Setting ")) {
                    set += item.msg.replaceAll(".*(API,|, )", "") + ";";
                }
            }
        }
        return set;
    }

    @Test
    public void setConsentGrantsOnlyTheKeysGivenTrue() throws Exception {
        Robolectric.buildActivity(TactileActivityProxy.class).setup();
        FirebaseAnalyticsPlugin plugin = (FirebaseAnalyticsPlugin) PluginManager.instance()
                .getPlugin(FirebaseAnalyticsPlugin.class.getName());
        // non_personalized_ads: 1 without ad personalization
        assertEquals("ad_storage=granted,analytics_storage=denied;ad_user_data=granted;1;",
                consentSet(plugin, "AD_STORAGE", "AD_USER_DATA"));
        // Keys that are not passed as true come out denied, so ad_storage and ad_user_data flip.
        // Granting AD_PERSONALIZATION turns the last entry to 0.
        assertEquals("ad_storage=denied,analytics_storage=granted;ad_user_data=denied;0;",
                consentSet(plugin, "AD_PERSONALIZATION", "ANALYTICS_STORAGE"));
    }
}
