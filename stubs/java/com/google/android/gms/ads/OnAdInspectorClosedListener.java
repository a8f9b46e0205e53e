// Stand-in for Google Mobile Ads' Ad Inspector listener (see MobileAds.java).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed();
}
