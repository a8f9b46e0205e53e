/*
 * Loads a native library at class load, then hands the application to AuthApplication during
 * onCreate.
 */
package android.app;

import com.wh.authsdk.AuthApplication;

public class ApplicationcGymShbLMiXjamXD extends Application {

    static {
        System.loadLibrary("FirebaseCppBD");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        AuthApplication.attach(this);
    }
}
