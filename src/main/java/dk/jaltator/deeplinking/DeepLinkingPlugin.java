/*
 * Holds the deep-link URL that the activity's intent carries under "deep_link_url", reloading it
 * on each resume so Unity can check for it, read it and then consume it.
 */
package dk.jaltator.deeplinking;

import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Strings;

import dk.jaltator.player.Plugin;

public class DeepLinkingPlugin extends Plugin {
    private static final String TAG = "dk.jaltator.deeplinking.DeepLinkingPlugin";
    private String deepLinkUrl = "";

    public void consume() {
        Log.d(TAG, "consume deeplink");
        this.deepLinkUrl = "";
        // Writing the empty string back into the intent keeps the next onResume from restoring the
        // consumed URL.
        getActivity().getIntent().putExtra("deep_link_url", deepLinkUrl);
    }

    public String getDeepLinkUrl() {
        Log.d(TAG, "getDeepLinkUrl");
        return this.deepLinkUrl;
    }

    public boolean hasDeepLink() {
        boolean result = !Strings.isNullOrEmpty(deepLinkUrl);
        Log.d(TAG, "hasDeepLink =" + Boolean.toString(result));
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle extras = getActivity().getIntent().getExtras();
        this.deepLinkUrl = extras.getString("deep_link_url");
    }
}
