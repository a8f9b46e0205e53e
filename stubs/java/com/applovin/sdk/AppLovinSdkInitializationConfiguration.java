// Stand-in for the AppLovin SDK: how it is started (the SDK key and the zones it serves).
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(String sdkKey, List<String> adUnitIds) {
        this.sdkKey = sdkKey;
        this.adUnitIds = adUnitIds;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public List<String> getAdUnitIds() {
        return adUnitIds;
    }

    public static class Builder {
        private final String sdkKey;
        private List<String> adUnitIds = new ArrayList<>();

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        /**
         * This setter and setPluginVersion drop their argument in this stub, while the SDK's
         * builder keeps both values in the configuration it builds.
         */
        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public Builder setPluginVersion(String pluginVersion) {
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = new ArrayList<>(adUnitIds);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, adUnitIds);
        }
    }
}
