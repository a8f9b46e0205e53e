/*
 * Builds a request from the URL, enqueues it on a shared OkHttp client and decodes the response
 * body into a Bitmap, reporting the outcome through the callback's onSuccess or onFailure.
 */
package dk.jaltator.notifications.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a notification's image off the main thread; the callback runs on the download thread.
 */
public class ImageDownloader {

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    public void downloadImage(Context context, String url, ImageDownloadCallback callback) {
        Request request;
        try {
            // A malformed URL fails at once, so in that case the callback runs on the caller's
            // thread.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response once decoding is done.
                try (Response r = response) {
                    // A non-success status or a body that does not decode gives null, and so a
                    // failure naming the URL and the HTTP code.
                    Bitmap bitmap = r.isSuccessful() ? BitmapFactory.decodeStream(r.body().byteStream()) : null;
                    if (bitmap != null) {
                        callback.onSuccess(bitmap);
                    } else {
                        callback.onFailure(new IOException("No image at " + url + " (HTTP " + r.code() + ")"));
                    }
                }
            }
        });
    }

    public interface ImageDownloadCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception exception);
    }
}
