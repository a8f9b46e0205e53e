// Stand-in for the AppLovin SDK: what its initialization listener receives.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
