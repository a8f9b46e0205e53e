/*
 * Wraps Firebase Analytics for the Unity side: onCreate obtains the instance, and logEvent and
 * setConsent forward to it, so both must be called after onCreate. setConsent turns a Bundle of
 * booleans into the four consent settings.
 */
package dk.jaltator.firebaseanalytics;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.jaltator.player.Plugin;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsPlugin extends Plugin {
    private static final String TAG = "dk.jaltator.firebaseanalytics.FirebaseAnalyticsPlugin";
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * paramsBundle must not be null, because its toString() is called for the log line before the
     * event is sent.
     */
    public void logEvent(String event, Bundle paramsBundle) {
        Log.d(TAG,"Firebase Event: " + event + " " + paramsBundle.toString());
        firebaseAnalytics.logEvent(event, paramsBundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG,"onCreate");
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    public void setConsent(Bundle bundle) {
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new HashMap<>();

        // Default values
        consents.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consents.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);

        // getBoolean returns false for a missing key, so a bundle holding only AD_STORAGE=true
        // yields AD_STORAGE GRANTED and the other three DENIED.
        boolean ad_personalization = bundle.getBoolean("AD_PERSONALIZATION");
        if (ad_personalization) {
            consents.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        }

        boolean ad_storage = bundle.getBoolean("AD_STORAGE");
        if (ad_storage) {
            consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        }

        boolean ad_user_data = bundle.getBoolean("AD_USER_DATA");
        if (ad_user_data) {
            consents.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        }

        boolean analytics_storage = bundle.getBoolean("ANALYTICS_STORAGE");
        if (analytics_storage) {
            consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        }

        Log.d(TAG,"setConsent: AD_PERSONALIZATION: " + ad_personalization);
        Log.d(TAG,"setConsent: AD_STORAGE: " + ad_storage);
        Log.d(TAG,"setConsent: AD_USER_DATA: " + ad_user_data);
        Log.d(TAG,"setConsent: ANALYTICS_STORAGE: " + analytics_storage);

        // Every call sends all four types, so a type granted earlier goes back to DENIED when the
        // bundle omits it or holds false.
        firebaseAnalytics.setConsent(consents);
    }
}
