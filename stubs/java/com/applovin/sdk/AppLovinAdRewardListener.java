// Stand-in for the AppLovin SDK: the reward of an incentivized ad.
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, java.util.Map<String, String> response);
}
