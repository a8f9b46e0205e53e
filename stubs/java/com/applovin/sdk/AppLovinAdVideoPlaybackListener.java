// Stand-in for the AppLovin SDK: a video ad's playback (the adapter passes none).
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
