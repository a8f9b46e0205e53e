package com.unity3d.player.pixelcopy;

import android.app.Activity;
import android.content.Context;
import android.view.PixelCopy;
import android.view.PixelCopy.OnPixelCopyFinishedListener;

import java.util.concurrent.Semaphore;

// Releases the waiting semaphore when a pixel copy completes and, on success, posts a task to the UI thread.
public final class A
		implements OnPixelCopyFinishedListener
{
	public final B b;
	public final Semaphore a;

	public A(
			B host,
			Semaphore copyDone)
	{
		this.b = host;
		this.a = copyDone;
	}

	@Override
	public final void onPixelCopyFinished(
			int result)
	{
		// Released before the result is checked, so a thread waiting on this semaphore wakes even
		// when the copy fails.
		this.a.release();

		if ( result != PixelCopy.SUCCESS )
		{
			return;
		}

		Context context = this.b.b.a;

		// Nothing is posted unless the context is an Activity.
		if ( context instanceof Activity )
		{
			( (Activity) context ).runOnUiThread( new z( this ) );
		}
	}
}
