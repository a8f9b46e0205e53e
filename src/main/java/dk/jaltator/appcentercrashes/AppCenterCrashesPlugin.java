/*
 * Starts AppCenter crash reporting from the activity's onResume while AppCenter is not yet
 * configured. The app secret is read from manifest meta-data, and startup is skipped if the secret
 * is missing, empty or still the placeholder. After start, it restores a user id from private
 * preferences, falling back to ANDROID_ID. It then points native Breakpad at AppCenter's minidump
 * directory. A listener attaches the URL-decoded player preferences to each crash report, and
 * public methods expose crash status, the install id and deliberate crash triggers.
 */
package dk.jaltator.appcentercrashes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import dk.jaltator.player.Plugin;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts AppCenter Crashes together with native Breakpad crash reporting.
 */
public class AppCenterCrashesPlugin extends Plugin {

    private final static String TAG              = "dk.jaltator.appcenter.AppCenterCrashesPlugin";
    private final static String SHARED_PREFS     = "tactileAppCenterSharedPrefs";
    /**
     * Key under which setUserId persists the id, so later sessions report the same user.
     */
    private final static String LAST_USER_ID      = "lastUserId";

    static {
        // Loaded in the static initializer so the native methods setUpBreakpad and nativeCrash are
        // bound before any instance can call them.
        System.loadLibrary("appcenter-breakpad");
    }

    /**
     * Try to read the AppCenter App Secret from the manifest meta data.
     *
     * @return the App Secret - or null
     */
    private String getAppCenterAppSecret(Context context) {
        try {
            // GET_META_DATA is required, otherwise the returned ApplicationInfo carries no
            // metaData bundle.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // getString returns null when the key is absent, so callers see null both for a
            // missing key and for a failed lookup.
            return ai.metaData.getString("AppCenterAppSecret");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get AppCenter App Secret. Message: " + e.getMessage() + ", Stack: " + e.getStackTrace());
        }

        return null;
    }

    private SharedPreferences getSharedPreferences() {
        // Requires an attached activity, since the context comes from getActivity().
        return getActivity().getBaseContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private String loadUserId() {
        // The null default marks "never saved", which triggers the ANDROID_ID fallback below.
        String preferredId = getSharedPreferences().getString(LAST_USER_ID, null);
        if (preferredId == null) {
            Context context = getActivity().getBaseContext();
            // Not persisted here; startAppCenterCrashes passes this value to setUserId, which
            // saves it, so from the next start on the stored value is used.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else {
            return preferredId;
        }
    }

    private void saveUserId(String userId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString(LAST_USER_ID, userId);
        // apply writes asynchronously and does not report failure to the caller.
        editor.apply();
    }

    private void startAppCenterCrashes(Context context) {
        String appCenterAppSecret = this.getAppCenterAppSecret(context);

        // A null secret starts nothing and logs nothing beyond what getAppCenterAppSecret already
        // logged.
        if (appCenterAppSecret != null) {
            if ("__APP_CENTER_APP_SECRET__".equals(appCenterAppSecret) || appCenterAppSecret.length() <= 0) {
                Log.i(TAG, "Not starting AppCenter Crashes. App Secret not replaced or empty - it is set to: " + appCenterAppSecret);
            }
            else {
                Log.i(TAG, "Starting AppCenter Crashes");
                // Registered before AppCenter.start so the listener is already in place once
                // Crashes is running.
                Crashes.setListener(this.crashesListener);
                AppCenter.start(getActivity().getApplication(), appCenterAppSecret, Crashes.class);
                // Round-trips the id through setUserId, which both persists it and tells
                // AppCenter.
                this.setUserId(this.loadUserId());
                // get() blocks until the directory future resolves; Breakpad then writes native
                // minidumps where Crashes can collect them.
                this.setUpBreakpad(Crashes.getMinidumpDirectory().get());
            }
        }
    }


    /**
     * Native Functions
     */
    private native void setUpBreakpad(String path);
    private native void nativeCrash();

    /**
     * Public Plugin Interface
     */

    public void setUserId(String userId) {
        // Saved before AppCenter is told, so the id survives even if the AppCenter call fails.
        this.saveUserId(userId);
        AppCenter.setUserId(userId);
    }

    public boolean didCrashInLastSession() {
        // Blocks the calling thread on the future until AppCenter answers.
        return Crashes.hasCrashedInLastSession().get();
    }

    public String getInstallId() {
        // The install id is a UUID, returned as its string form.
        return AppCenter.getInstallId().get().toString();
    }

    public void generateTestCrash() {
        // Posted to the UI thread so the crash happens on the main thread rather than the caller's
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crashes.generateTestCrash();
            }
        });
    }

    /**
     * forceCrashNative causes a crash in native code on the UI thread.
     */
    public void forceCrashNative() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeCrash();
            }
        });
    }

    /**
     * forceCrashNullPointer causes a NullPointerException on the UI thread.
     */
    public void forceCrashNullPointer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String s = null;
                // Dereferencing the null string throws NullPointerException.
                s = s.substring(3);
            }
        });
    }

    public void forceCrashRaiseException() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer division by zero throws ArithmeticException.
                int i = 10/0; // cause a crash
            }
        });
    }

    public void forceCrashThrowException() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("This is a crash"); // throw an exception
            }
        });
    }

    /**
     * Returns the player preferences in JSON format, with values URL-decoded.
     * They are attached to crash reports so we can debug things based on the user settings.
     *
     * @return settings in JSON format, or "{}" on failure
     */
    public String getPreferencesAsJson() {
        Log.i(TAG, "getPreferencesAsJson");
        try {
            // Reads the preferences file named after the package with the ".v2.playerprefs"
            // suffix, not the plugin's own file.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = sharedPreferences.getAll();

            Map<String, String> prefs = new HashMap<>();
            // Each value is stringified with toString before decoding, so non-string values such
            // as ints or booleans become their text form.
            for (Map.Entry<String, ?> entry: allEntries.entrySet()){
                //values in the Android SharedPreferences are URL-encoded, so we need to decode them
                prefs.put(entry.getKey(), URLDecoder.decode(entry.getValue().toString(), "UTF-8"));
            }

            String preferencesJson = new JSONObject(prefs).toString();

            Log.i(TAG, "Preferences: " + preferencesJson);

            return preferencesJson;
        } catch (Exception e) {
            // Any failure, including a decoding error, drops all entries and falls through to the
            // empty object.
            Log.e(TAG, "Failed to serialize settings: " + e.toString());
        }
        return "{}";
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Startup is attempted on each resume until AppCenter has been started.
        if (!AppCenter.isConfigured()) {
            // The activity is passed as the Context used for the manifest lookup.
            this.startAppCenterCrashes(this.getActivity());
        }
    }

    /**
     * Initialized at construction, so it exists before onResume can register it.
     */
    private AbstractCrashesListener crashesListener = new AbstractCrashesListener() {
        @Override
        public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
            // Called for each report, so the JSON reflects the preferences at upload time, not at
            // crash time.
            ErrorAttachmentLog attachment = ErrorAttachmentLog.attachmentWithText(getPreferencesAsJson(), "sharedPreferences.json");
            return Arrays.asList(attachment);
        }
    };
}
