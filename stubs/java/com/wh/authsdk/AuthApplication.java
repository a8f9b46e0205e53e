// Stand-in for a sign-in SDK that the application attaches to at start: it only notes the attach.
package com.wh.authsdk;

import android.app.Application;
import android.util.Log;

public final class AuthApplication {

    private AuthApplication() {
    }

    public static void attach(Application app) {
        Log.i("AuthApplication", "attached to " + app.getClass().getName());
    }
}
