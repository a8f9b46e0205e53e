// Stand-in for the AppLovin SDK: loads an ad for a zone on the main thread; a zone that the SDK
// was started with fills, any other answers no fill.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sdk.hasZone(zoneId)) listener.adReceived(new AppLovinAd(zoneId));
            else listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
        });
    }
}
