/*
 * Sends one analytics event for a delivered push to an endpoint read from the app's manifest
 * metadata. sendEvent gathers the package name and version info through the private helpers,
 * builds the JSON event, signs its exact string with encode, then posts it with up to three
 * attempts on a shared client. Each path that returns normally ends in one AnalyticsCallback call.
 * All of this runs synchronously on the calling thread.
 */
package dk.jaltator.notifications.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import dk.jaltator.notifications.logging.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one "NotificationReceived" event for a delivered push to the endpoint named in the
 * manifest metadata, with the JSON body signed by HMAC-SHA256 under the metadata's pns_secret.
 */
public class AnalyticsService {

    private static final String TAG = "AnalyticsService";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Shared by every instance; callTimeout caps each whole call, from connecting to reading the
     * body, at 4 seconds, so one attempt never blocks longer than that.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .callTimeout(4, TimeUnit.SECONDS)
            .build();

    /**
     * Returns the HMAC-SHA256 of data under the key's bytes as lowercase hex, two digits per byte,
     * so the 32-byte digest becomes 64 characters. Any failure, a null key included, is logged and
     * gives null, which sendEvent treats as a reason to fail.
     */
    private String encode(String key, byte[] data) {
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256.init(spec);
            byte[] result = sha256.doFinal(data);
            StringBuilder sb = new StringBuilder(result.length * 2);
            for (byte b : result) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to encode HMAC-SHA256", e);
            return null;
        }
    }

    /**
     * Returns -1 on lookup failure, and sendEvent reads that value as missing build info, just as
     * it reads null from getAppVersion.
     */
    private int getAppBuild(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app build", e);
            return -1;
        }
    }

    private String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app version", e);
            return null;
        }
    }

    public static String getPnsEndpoint(Context context) {
        return getMetaData(context, "pns_endpoint");
    }

    /**
     * The manifest metadata's string under name: pns_endpoint, and pns_secret, the signing secret
     * that a build puts in.
     */
    private static String getMetaData(Context context, String name) {
        // Gives null when the package lookup throws NameNotFoundException, and also when the key
        // is absent, through Bundle.getString.
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            return bundle.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sendEvent(Context context, String platform, String notificationId, String installId,
                          AnalyticsCallback callback) {
        String packageName = context.getPackageName();
        String versionName = getAppVersion(context);
        Integer versionCode = getAppBuild(context);

        // Any missing piece stops the event before a request is built, so no record goes out with
        // partial version data.
        if (packageName == null || versionName == null || versionCode == -1) {
            Logger.error("Failed to retrieve app info", null);
            callback.onFailure();
            return;
        }

        // String.replace changes every occurrence, so com.example.app.local is reported as
        // com.example.app.inhouse.
        if (packageName.contains(".local")) {
            packageName = packageName.replace(".local", ".inhouse");
        }

        String pnsEndpoint = getPnsEndpoint(context);
        if (pnsEndpoint == null) {
            Logger.error("Failed to retrieve pns endpoint", null);
            callback.onFailure();
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("notificationId", notificationId);
            json.put("eventType", "NotificationReceived");
            json.put("bundleId", packageName);
            json.put("installId", installId);
            json.put("platform", platform);
            json.put("versionName", versionName);
            json.put("versionCode", versionCode);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create event JSON", e);
            callback.onFailure();
            return;
        }

        // The signature covers this exact string, and the same string becomes the request body.
        // Building the JSON text again in between would make the signed bytes differ from the sent
        // ones.
        String jsonString = json.toString();
        String key = getMetaData(context, "pns_secret");
        String signature = encode(key, jsonString.getBytes());
        if (signature == null) {
            Log.e(TAG, "Failed to compute HMAC signature");
            callback.onFailure();
            return;
        }

        // The charset in the media type makes OkHttp send UTF-8, which matches the bytes that
        // getBytes produced under Android's UTF-8 default.
        RequestBody body = RequestBody.create(jsonString, JSON);
        Request request = new Request.Builder()
                .url(pnsEndpoint)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-cloud-signature", signature)
                .build();

        Log.d(TAG, "Sending analytics event: " + json.toString());

        // There are three attempts in all (0, 1, 2), with a one-second pause before the second and
        // third. At 4 seconds per call, the worst case blocks about 3 × 4 + 2 = 14 seconds.
        for (int attempt = 0; attempt <= 2; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying, which falls through to
                    // onFailure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // try-with-resources closes each response before the next attempt. A non-2xx status is
            // logged and retried the same way as an IOException.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "HTTP request succeeded with response: " + response);
                    callback.onSuccess();
                    return;
                }

                Log.e(TAG, "HTTP request failed with response (attempt " + (attempt + 1) + "): " + response);
            } catch (IOException e) {
                Log.e(TAG, "HTTP request failed (attempt " + (attempt + 1) + ")", e);
            }
        }

        Log.e(TAG, "All 3 attempts exhausted");
        callback.onFailure();
    }

    public interface AnalyticsCallback {
        void onFailure();

        void onSuccess();
    }
}
