package com.huawei.hms.ads.identifier;

import android.content.Context;

/** Huawei's ads-identifier client, as a Huawei device gives it, for SystemInfoTest. */
public class AdvertisingIdClient {
    public static boolean isAdvertisingIdAvailable(Context context) {
        return true;
    }

    public static AdvertisingIdClient getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient();
    }

    public String getId() {
        return "oaid-1";
    }

    public boolean isLimitAdTrackingEnabled() {
        return true;
    }
}
