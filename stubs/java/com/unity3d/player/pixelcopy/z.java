// Stand-in for the Unity engine's task that A posts to the UI thread after a successful pixel
// copy: it hands the copy to the engine, which here only shows that it arrived.
package com.unity3d.player.pixelcopy;

import android.graphics.Bitmap;
import android.util.Log;

public final class z implements Runnable {
    private final A a;

    public z(A listener) {
        a = listener;
    }

    @Override
    public void run() {
        Bitmap copy = a.b.c;
        Log.i("Unity", "pixel copy " + copy.getWidth() + "x" + copy.getHeight());
    }
}
