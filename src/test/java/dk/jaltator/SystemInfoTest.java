/*
 * Exercises SystemInfo under Robolectric against a TactileActivityProxy activity that has been set
 * up. Each test writes secure settings through the activity's content resolver and then constructs
 * a fresh SystemInfo, so the new values are read after they are written. The signature helper puts
 * a shadow SigningInfo on the package's mutable PackageInfo before it constructs SystemInfo, so
 * that order matters as well. The tests cover package facts, signing digests, the device id
 * fallback kept in shared preferences, and the advertising id chosen by manufacturer.
 */
package dk.jaltator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import dk.jaltator.player.TactileActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    /**
     * Lowercase hex with no separators, which is the form getSignature is expected to join with
     * commas.
     */
    private static final String A = "0ca623e2855f2c75c842ad302fe820e41b4d197d"; // SHA-1 of 01 02
    private static final String B = "c512123626a98914cb55a769db20808db3df3af7"; // SHA-1 of 03 04

    /**
     * setup() drives the activity through create, start and resume. JUnit makes a new test
     * instance per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(TactileActivityProxy.class).setup().get();

    /**
     * A null value removes the setting, which the device id test uses to clear ANDROID_ID.
     */
    private void setting(String name, String value) {
        Settings.Secure.putString(activity.getContentResolver(), name, value);
    }

    /**
     * The assertions show which list decides the result. When history is given, the result follows
     * it: signers {a} with history {b, a} give "B,A". When history is null, the result follows the
     * signers: {a, b} gives "A,B".
     */
    private String signature(Signature[] signers, Signature[] history) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(signers);
        shadowOf(signing).setPastSigningCertificates(history);
        // The next package lookup sees this replaced signingInfo, so SystemInfo has to be
        // constructed after this line, as the return does.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        return new SystemInfo(activity).getSignature();
    }

    @Test
    public void factsOfThePackageAndDevice() throws InterruptedException {
        setting(Settings.Secure.ANDROID_ID, "a1b2c3");
        SystemInfo info = new SystemInfo(activity);
        assertEquals("com.bz.updatedomestic", info.getPackageName());
        assertEquals(1, info.getPackageVersionCode());
        assertEquals("1.0", info.getPackageVersionName());
        assertEquals("a1b2c3", info.getAndroidId());
        Signature a = new Signature("0102");
        Signature b = new Signature("0304");
        assertEquals(B + "," + A, signature(new Signature[] {a}, new Signature[] {b, a}));
        assertEquals(A + "," + B, signature(new Signature[] {a, b}, null));

        // In this environment, -1 is the value expected from the static storage query.
        assertEquals(-1, SystemInfo.getAvailableExternalStorageSize());
        assertTrue(info.isPackageInstalled("com.bz.updatedomestic"));
        assertFalse(info.isPackageInstalled("no.such.app"));
        // The app set id arrives asynchronously. The loop polls up to 100 times at 20 ms each,
        // about 2 s in all. It idles the main looper so that posted callbacks run, and it stops as
        // soon as the id is non-empty.
        for (int i = 0; i < 100 && info.getAppSetId().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // 36 characters of hex and hyphens is the length of a UUID in string form.
        assertTrue(info.getAppSetId().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void deviceIdIsAValidAndroidIdOrAGeneratedOneKeptInPreferences() {
        setting(Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", new SystemInfo(activity).uniqueGlobalDeviceIdentifier());
        // With ANDROID_ID cleared, the id must come from the generator: 1 to 16 lowercase hex
        // characters, saved under "generatedDeviceId" in "tactileSharedPrefs".
        setting(Settings.Secure.ANDROID_ID, null);
        String generated = new SystemInfo(activity).uniqueGlobalDeviceIdentifier();
        assertTrue(generated.matches("[0-9a-f]{1,16}"));
        assertEquals(generated, activity.getSharedPreferences("tactileSharedPrefs", Context.MODE_PRIVATE)
                .getString("generatedDeviceId", null));
        // The cases are empty, blank, all zeros with or without spaces, a non-hex '=', and a
        // trailing newline. Each one must give back the stored generated id rather than a new one.
        // The invalid value is passed as the assertion message so the case that trips is named.
        for (String invalid : new String[] {"", "  ", "0000", " 00 ", "ab=cd", "abc\n"}) {
            setting(Settings.Secure.ANDROID_ID, invalid);
            assertEquals(invalid, generated, new SystemInfo(activity).uniqueGlobalDeviceIdentifier());
        }
    }

    @Test
    public void advertisingIdOfAmazonAndHuaweiDevices() {
        // The advertising id is read from the secure settings "advertising_id" and
        // "limit_ad_tracking". Without the limit setting, the info is not available. update()
        // rereads the settings on the same instance. "1" means tracking is disabled and "0" means
        // it is enabled.
        ShadowBuild.setManufacturer("Amazon");
        setting("advertising_id", "amazon-1");
        SystemInfo info = new SystemInfo(activity);
        assertFalse(info.getIsAdvertisingInfoAvailable());
        setting("limit_ad_tracking", "1");
        info.update();
        assertTrue(info.getIsAdvertisingInfoAvailable());
        assertFalse(info.getIsAdTrackingEnabled());
        assertEquals("amazon-1 AMAID", info.getAdvertisingId() + " " + info.getAdvertisingIdType());
        setting("limit_ad_tracking", "0");
        assertTrue(new SystemInfo(activity).getIsAdTrackingEnabled());

        // This branch takes its id from the client on the test classpath. It gives "oaid-1" of
        // type OAID, with tracking reported as disabled.
        ShadowBuild.setManufacturer("HUAWEI"); // with Huawei's client (test folder)
        info = new SystemInfo(activity);
        assertFalse(info.getIsAdTrackingEnabled());
        assertEquals("oaid-1 OAID", info.getAdvertisingId() + " " + info.getAdvertisingIdType());
    }
}
