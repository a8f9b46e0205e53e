/*
 * Drives the OAuth plugin through the AppAuth sign-in, code exchange and refresh inside
 * Robolectric, against an IdentityProvider whose issuer answers the requests. Each test takes the
 * plugin from PluginManager once TactileActivityProxy is set up. Every asynchronous plugin call
 * gets the one callback, which adds to calls, and await idles the main looper until that running
 * total is reached. authenticate plays the browser and feeds the provider's redirect back through
 * AppAuth's activities into the proxy's activity result. Tests read the plugin's state by
 * deserializing the JSON that GetAuthState returns.
 */
package dk.jaltator.oauth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import identityprovider.IdentityProvider;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    /**
     * The redirect must use a scheme that the app's manifest routes to
     * RedirectUriReceiverActivity; authenticate asserts that resolution.
     */
    private static final String REDIRECT = "com.bz.updatedomestic:/oauth";
    private IdentityProvider provider;
    private TactileActivityProxy activity;
    private OAuth oauth;
    private int calls;
    /**
     * One shared callback for every plugin call, so calls counts across the whole test and each
     * await names a running total.
     */
    private final Runnable callback = () -> calls++;

    @Before
    public void start() throws Exception {
        provider = new IdentityProvider("player-7");
        // The proxy activity is set up before PluginManager is asked for the plugin, the same
        // order PluginManagerTest uses.
        activity = Robolectric.buildActivity(TactileActivityProxy.class).setup().get();
        oauth = (OAuth) PluginManager.instance().getPlugin("dk.jaltator.oauth.OAuth");
        // The device's browser, which AppAuth sends the sign-in to.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // Both the activity and its filter are registered so that a BROWSABLE VIEW of an http or
        // https URI resolves to this package.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @After
    public void stop() {
        // Stops the provider started in start, so each test begins with a new one.
        provider.stop();
    }

    /** Idles the main looper until the callbacks have run count times in all. */
    private void await(int count) throws InterruptedException {
        // Bounded at 1000 rounds of 10 ms (about 10 s). The assert then fails both when too few
        // callbacks ran and when more ran than expected.
        for (int i = 0; calls < count && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, calls);
    }

    private AuthState state() throws Exception {
        // Parses a fresh copy on each call, so a kept AuthState stays a snapshot of that moment.
        return AuthState.jsonDeserialize(oauth.GetAuthState());
    }

    private void initialize(String issuer, int calls) throws Exception {
        // The calls argument is the running total expected once this initialization has called
        // back, not a per-call count.
        oauth.InitializeSDK(issuer, "game", REDIRECT, "openid", callback);
        await(calls);
    }

    /** The host's part: the browser signs in at the provider and the redirect comes back to the app. */
    private void authenticate() throws Exception {
        oauth.PerformAuthentication(callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        Uri authorization = shadowOf(management.get()).getNextStartedActivity().getData();
        HttpURLConnection browser = (HttpURLConnection) new URL(authorization.toString()).openConnection();
        // With redirects off, the provider's Location header, which is the redirect carrying the
        // code, is read instead of followed.
        browser.setInstanceFollowRedirects(false);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(RedirectUriReceiverActivity.class.getName(),
                redirect.resolveActivity(activity.getPackageManager()).getClassName());
        RedirectUriReceiverActivity receiver =
                Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create().get();
        // The receiver passes the redirect on to the management activity as a new intent; that
        // activity then sets the result.
        management.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        ShadowActivity result = shadowOf(management.get());

        int before = calls;
        // A result under the wrong request code (one higher) must be ignored: no callback runs and
        // no authorization response is stored.
        shadowOf(activity).callOnActivityResult(started.requestCode + 1, result.getResultCode(), result.getResultIntent());
        assertEquals(before, calls);
        assertNull(state().getLastAuthorizationResponse());
        // receiveResult matches the request code of the started intent, so this delivery runs the
        // callback exactly once.
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals(before + 1, calls);
    }

    @Test
    public void signsInExchangesAndRefreshesAtTheProvider() throws Exception {
        initialize(provider.issuer(), 1);
        assertTrue(oauth.IsInitialized());
        authenticate();
        assertNotNull(state().getLastAuthorizationResponse().authorizationCode);
        assertNull(state().getAccessToken());

        oauth.PerformTokenExchange(callback);
        // Total of 3: initialization 1, authentication 1, exchange 1.
        await(3);
        AuthState exchanged = state();
        assertTrue(exchanged.isAuthorized());
        assertNotNull(exchanged.getRefreshToken());
        Method userInformation = OAuth.class.getDeclaredMethod("GetUserInformation");
        userInformation.setAccessible(true);
        // Reached by reflection. It gives back the subject the provider was created with.
        assertEquals("player-7", userInformation.invoke(oauth));

        oauth.PerformTokenRefresh(callback);
        await(4);
        AuthState refreshed = state();
        assertNotEquals(exchanged.getAccessToken(), refreshed.getAccessToken());
        // After a refresh, both getters return the same serialized state.
        assertEquals(oauth.GetAuthState(), oauth.GetAuthorizationObject());

        // The code is spent: the provider refuses a second exchange and the tokens stay.
        oauth.PerformTokenExchange(callback);
        // The callback still runs (5) even though the exchange is refused.
        await(5);
        assertEquals(refreshed.getAccessToken(), state().getAccessToken());

        // A state that the game restores after initialization is the one that a refresh uses.
        String saved = oauth.GetAuthState();
        oauth.SetAuthState(null);
        // After the reset, initialization brings the total to 6; the saved state is restored only
        // afterwards, and the refresh runs on it (7).
        initialize(provider.issuer(), 6);
        oauth.SetAuthState(saved);
        oauth.PerformTokenRefresh(callback);
        await(7);
        assertNotEquals(refreshed.getAccessToken(), state().getAccessToken());
    }

    @Test
    public void failedStartsMissingTokensAndResetsFollowTheRules() throws Exception {
        IdentityProvider gone = new IdentityProvider("player-7");
        String unreachable = gone.issuer();
        // The issuer of a stopped provider, so initialization cannot reach it; its callback still
        // runs, and IsInitialized stays false.
        gone.stop();
        initialize(unreachable, 1);
        assertFalse(oauth.IsInitialized());

        initialize(provider.issuer(), 2);
        assertTrue(oauth.IsInitialized());
        // Neither a code nor a refresh token: each callback runs at once, nothing is sent.
        oauth.PerformTokenExchange(callback);
        oauth.PerformTokenRefresh(callback);
        // No await: both callbacks ran synchronously, taking the total from 2 to 4.
        assertEquals(4, calls);

        String initialized = oauth.GetAuthState();
        oauth.SetAuthState("{not json");
        // Unparsable JSON leaves the current state untouched.
        assertEquals(initialized, oauth.GetAuthState());
        oauth.SetAuthState(null);
        assertFalse(oauth.IsInitialized());
        // A null state resets to one with no service configuration, and the plugin reports itself
        // uninitialized.
        assertNull(state().getAuthorizationServiceConfiguration());
    }
}
