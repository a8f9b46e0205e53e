// Stand-in for the AppLovin SDK (an ad service that can't be had here): the SDK object that the
// AppLovin adapter starts. It knows the zones that its initialization was given and fills those.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinAdService adService = new AppLovinAdService(this);
    private volatile AppLovinSdkInitializationConfiguration configuration;
    private volatile String userIdentifier;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    /**
     * Initialization finishes at once in this stub: isInitialized turns true before the listener
     * runs, and the listener gets an empty configuration, whereas the SDK initializes
     * asynchronously first.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        this.configuration = configuration;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
        }
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public String getSdkKey() {
        return configuration == null ? null : configuration.getSdkKey();
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    boolean hasZone(String zoneId) {
        return configuration != null && configuration.getAdUnitIds().contains(zoneId);
    }
}
