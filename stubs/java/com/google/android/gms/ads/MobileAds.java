// Stand-in for Google Mobile Ads (an ad service that can't be had here): only the Ad Inspector
// opener that the debugging suite calls. There is no inspector to show, so it reports the
// inspector closed on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onAdInspectorClosed);
    }
}
