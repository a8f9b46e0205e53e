/*
 * Most callbacks reach PluginManager's singleton after Unity's own handling. onDestroy, the key
 * events and the back press reach the plugins first. Before Unity or the plugins see an intent,
 * its data URI is copied into a string extra.
 */
package dk.jaltator.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher Activity: Unity's player activity, handing each lifecycle event to the plugins
 * through PluginManager.
 */
public class TactileActivityProxy extends UnityPlayerActivity {

    /**
     * DeepLinkingPlugin reads the link from this extra; an intent without data gives "".
     */
    private static void handOnDeepLink(Intent intent) {
        Uri data = intent.getData();
        intent.putExtra("deep_link_url", data != null ? data.toString() : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the extra is already on the intent when Unity and
        // the plugins start.
        handOnDeepLink(getIntent());
        super.onCreate(savedInstanceState);
        PluginManager.instance().onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handOnDeepLink(intent);
        // setIntent makes later getIntent calls answer this intent instead of the launching one.
        setIntent(intent);
        PluginManager.instance().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginManager.instance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PluginManager.instance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.instance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginManager.instance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginManager.instance().onStop();
    }

    @Override
    protected void onDestroy() {
        // The plugins hear onDestroy while the activity has not yet run its own teardown.
        PluginManager.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginManager.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginManager.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PluginManager.instance().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PluginManager.instance().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PluginManager.instance().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // What the plugins do with the key is ignored here, and the result comes from Unity's
        // handling alone.
        PluginManager.instance().onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PluginManager.instance().onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs after the plugins in every case, so a plugin cannot stop the
        // back press.
        PluginManager.instance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        PluginManager.instance().onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        PluginManager.instance().onWindowFocusChanged(hasFocus);
    }
}
