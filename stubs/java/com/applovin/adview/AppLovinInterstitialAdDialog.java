// Stand-in for the AppLovin SDK (an ad service that can't be had here): shows a loaded ad as a
// full-screen dialog with a plain placeholder. Showing reports the ad displayed, a tap on it a
// click, closing it hidden (after the reward, for an incentivized ad).
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import java.util.Collections;

public class AppLovinInterstitialAdDialog {
    private final Context context;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    AppLovinAdRewardListener rewardListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad of zone " + ad.getZoneId());
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x1e, 0x4d, 0x8c));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(v -> {
            if (clickListener != null) clickListener.adClicked(ad);
        });
        dialog.setContentView(placeholder);
        dialog.setOnShowListener(d -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
        });
        dialog.setOnDismissListener(d -> {
            if (rewardListener != null) rewardListener.userRewardVerified(ad, Collections.emptyMap());
            if (displayListener != null) displayListener.adHidden(ad);
        });
        dialog.show();
    }
}
