// Stand-in for the Unity engine's object that copies the player's view (the engine is not in this
// tree): it requests a PixelCopy of the window with an A as listener and waits until A releases it.
package com.unity3d.player.pixelcopy;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.util.concurrent.Semaphore;

public final class B {

    /** The player; b.a is the Context it runs in. */
    public static final class Player {
        public final Context a;

        Player(Context context) {
            a = context;
        }
    }

    public final Player b;
    /** The bitmap that the last request copied into. */
    public Bitmap c;

    public B(Context context) {
        b = new Player(context);
    }

    public void a(Window window) throws InterruptedException {
        View view = window.getDecorView();
        c = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Semaphore copyDone = new Semaphore(0);
        PixelCopy.request(window, c, new A(this, copyDone), new Handler(Looper.getMainLooper()));
        copyDone.acquire();
    }
}
