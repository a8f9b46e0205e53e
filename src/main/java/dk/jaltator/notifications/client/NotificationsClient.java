/*
 * Manages notification permission, channels and the device push token for one Context.
 * requestAuthorization(callback) stores the callback and, on Android 13 and later, asks for
 * POST_NOTIFICATIONS the first time. The answer arrives through onRequestPermissionsResult, which
 * the host activity has to forward, and then requestDeviceToken reports either false or the push
 * service's token. A firstTimeRequest flag, persisted in NotificationPrefs, separates never-asked
 * from denied, both in that flow and in getNotificationSettings.
 */
package dk.jaltator.notifications.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import dk.jaltator.notifications.PushNotificationServiceFactory;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;
import dk.jaltator.notifications.pushnotifications.RequestTokenCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsClient {

    /**
     * Public so the host activity can forward results; onRequestPermissionsResult ignores every
     * other code.
     */
    public static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1001;
    private static final String TAG = "NotificationsService";
    private final Context context;
    private final IPushNotificationService pushNotificationService;
    private boolean firstTimeRequest;
    /**
     * The last callback passed to requestAuthorization. It is read when the token arrives, so a
     * newer call takes over the receiver of a pending token.
     */
    private RequestAuthorizationCallback callback;

    public NotificationsClient(Context context, OnMessageReceivedListener listener) {
        this.context = context;
        this.pushNotificationService = PushNotificationServiceFactory.createPushNotificationService(context, listener);
        // Read only here; later changes live in the field and are written to preferences by
        // onRequestPermissionsResult.
        this.firstTimeRequest = loadFirstTimeRequest(context);
    }

    /**
     * Maps each channel id to whether the user has left it above IMPORTANCE_NONE. Below Android 8
     * there are no channels, so the map is empty.
     */
    public static Map<String, Boolean> getChannelsStatus(Context context) {
        Map<String, Boolean> channelsStatus = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                boolean isEnabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                channelsStatus.put(channel.getId(), isEnabled);
            }
        }

        return channelsStatus;
    }

    /**
     * Below Android 13 there is no runtime permission to ask for, so the flag is false and
     * requestAuthorization goes straight to the token. From 13 on, it stays true until a
     * permission result is recorded.
     */
    private boolean loadFirstTimeRequest(Context context) {
        boolean firstTimeRequest = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
            firstTimeRequest = prefs.getBoolean("firstTimeRequest", true);
        }
        return firstTimeRequest;
    }

    private void requestAuthorization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (areNotificationsEnabled()) {
                requestDeviceToken(true);
            } else {
                // Needs context to be an Activity, or the cast fails. The dialog's result goes to
                // that activity, not here.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Reports through the stored callback: nothing when none is set, false with a null token when
     * not granted, and otherwise true with the token once the push service passes it to the
     * lambda.
     */
    private void requestDeviceToken(boolean granted) {
        Log.d(TAG, "requestDeviceToken");
        if (this.callback == null) {
            Log.d(TAG, "Requesting device token, but callback is null");
        } else if (!granted) {
            Log.d(TAG, "Requesting device token, but permission is not granted");
            this.callback.authorizationCallback(false, null);
        } else {
            pushNotificationService.requestToken((token) -> {
                Log.d(TAG, "Received device token: " + token);
                this.callback.authorizationCallback(true, token);
            });
        }
    }

    /**
     * True only if the app-level switch is on and, on Android 13 and later, the runtime permission
     * is granted.
     */
    public boolean areNotificationsEnabled() {
        boolean isAppEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return isAppEnabled && isPermissionGranted;
    }

    public void cancelAllNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    public void createNotificationChannel(String channelId, String name, String description, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void deleteNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // Deleting an unknown id does nothing.
            if (channel != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    public NotificationSettings getNotificationSettings() {
        boolean isNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // The codes are 0 for not yet asked, 1 for allowed and 2 for denied. Below Android 13,
        // only the app-level switch decides between 1 and 2.
        int pushAuthCode = isNotificationsEnabled ? 1 : 2;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            // From Android 13, the permission state alone sets the code, replacing the
            // switch-based value. For example, a denial with firstTimeRequest still true reports
            // 0, while a denial after a recorded request reports 2.
            switch (permissionState) {
                case PackageManager.PERMISSION_GRANTED:
                    pushAuthCode = 1;
                    break;
                case PackageManager.PERMISSION_DENIED:
                    pushAuthCode = 2;
                    if (this.firstTimeRequest) {
                        // Mark that we have not requested permission yet
                        pushAuthCode = 0;
                    }
                    break;
                default:
                    pushAuthCode = 0;
                    break;
            }
        }

        Map<String, Boolean> channelsStatus = getChannelsStatus(context);
        return new NotificationSettings(pushAuthCode, channelsStatus);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Mark that we have already requested permission
        SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
        // Cleared on any result for this code, granted or not, so later calls skip the dialog and
        // a denial is reported as 2 rather than 0.
        this.firstTimeRequest = false;
        prefs.edit().putBoolean("firstTimeRequest", this.firstTimeRequest).apply();

        // Resolve the callback and request the device token if granted
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        requestDeviceToken(granted);
    }

    public void openNotificationSettings() {
        // Open the app notification settings on the device
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // Older versions identify the app through legacy extras
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        // Start settings activity; from a context that is no activity it needs a task of its own
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Must be called before any permission result arrives, since requestDeviceToken drops results
     * while callback is null.
     */
    public void requestAuthorization(RequestAuthorizationCallback callback) {
        this.callback = callback;
        if (firstTimeRequest) {
            // If it's the first time, request permission
            requestAuthorization();
        } else {
            // If permission was already requested, directly get the device token
            requestDeviceToken(areNotificationsEnabled());
        }
    }
}
