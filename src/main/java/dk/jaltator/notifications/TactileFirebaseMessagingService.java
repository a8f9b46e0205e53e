/*
 * Receives Firebase Cloud Messaging pushes and either hands them to in-game listeners or shows
 * them as system notifications. onCreate registers the default channel before any message is
 * handled. For a message carrying a "notification" JSON payload, a foreground app (per
 * TactileNotificationsPlugin's static flag) gets the parsed Notification through every registered
 * listener; otherwise an analytics event is started and a notification is shown, after an image
 * download when the payload has an image URL. The listener set is static, so registrations outlive
 * any single service instance.
 */
package dk.jaltator.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaltator.notifications.analytics.AnalyticsService;
import dk.jaltator.notifications.client.Notification;
import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.images.ImageDownloader;
import dk.jaltator.notifications.logging.Logger;
import dk.jaltator.player.TactileActivityProxy;

import java.util.HashSet;
import java.util.Set;

public class TactileFirebaseMessagingService extends FirebaseMessagingService {

    // Unique channel ID. Should be consistent across app launches.
    private static final String CHANNEL_ID = "default_channel";
    private static final String CHANNEL_NAME = "Default Channel"; // Visible to the user
    private static final String CHANNEL_DESCRIPTION = "Generic notifications";

    private static final String TAG = "FCM Service";

    // Set to hold our listeners.
    private static final Set<OnMessageReceivedListener> listeners = new HashSet<>();

    // Service for analytics.
    private AnalyticsService analyticsService = new AnalyticsService();

    /**
     * Adds a message received listener to the set of listeners.
     *
     * @param listener The listener to be added.
     */
    public static void addMessageReceivedListener(final OnMessageReceivedListener listener) {
        // HashSet ignores a listener already present, so registering the same one twice still
        // delivers each message once; this class offers no removal, so listeners stay for the life
        // of the process.
        listeners.add(listener);
    }

    /**
     * Creates a notification channel if the device is running Android 8.0 (API level 26) or higher.
     * Configures the channel's properties and registers it with the system.
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's channel ID is ignored
        // and nothing needs registering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Define the importance level of the channel
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);

            channel.canShowBadge();

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Creating a channel whose ID already exists keeps the user's settings for it, so
                // this can run on every service creation.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Same lookup as in NotificationAlarmReceiver: 0 means no drawable with that name exists in
     * the app's package.
     */
    private static int getIdentifier(Context context, String category, String name) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(packageName + ":" + category + "/" + name, null, null);
    }

    private void showNotification(final Notification notification, String notificationJson, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            // Without POST_NOTIFICATIONS on Android 13+ the notification is dropped silently,
            // after the analytics event has already been started.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission denied, do not show the notification
                return;
            }
        }

        Intent intent = new Intent(this, TactileActivityProxy.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The raw JSON goes under the same "notification" key that TactileNotificationsPlugin
        // looks for in the activity intent.
        intent.putExtra("notification", notificationJson);
        // Math.random() * 1000 truncates to 0..999; the value is both the PendingIntent request
        // code and the notification ID, so distinct draws keep each payload in its own
        // PendingIntent, while a repeated draw replaces the earlier notification and its tap
        // action.
        int notificationId = (int)(Math.random() * 1000);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 
            notificationId, 
            intent, 
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        int smallIconResId = getIdentifier(this, "drawable", "notification_icon_small");
        if (smallIconResId == 0) {
            smallIconResId = getApplicationInfo().icon;
            Log.w(TAG, "notification_icon_small drawable not found; falling back to applicationInfo.icon. Ship a notification_icon_small drawable for proper status-bar rendering.");
        }

        // The one-shot PendingIntent is the tap action only, so nothing opens the game before the
        // tap. The large icon defaults to the app icon until a bitmap replaces it below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Each text field is optional; a null title, body or header leaves that part of the
        // notification unset.
        if (notification.title != null) {
            notificationBuilder.setContentTitle(notification.title);
        }

        if (notification.body != null) {
            notificationBuilder.setContentText(notification.body);
        }

        if (notification.header != null) {
            notificationBuilder.setSubText(notification.header);
        }

        if (bitmap != null) {
            // BigPictureStyle shows the image when expanded, and the null bigLargeIcon hides the
            // large icon in that view, while the collapsed view shows the image as its large icon.
            notificationBuilder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null));
            notificationBuilder.setLargeIcon(bitmap);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each service creation so the channel exists before onMessageReceived builds a
        // notification for it.
        this.createNotificationChannel();
    }

    /**
     * Called when a message is received from FCM.
     *
     * @param remoteMessage The received message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data key named "af-uinstall-tracking" marks a message that produces no notification,
        // listener call or analytics event.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            Logger.debug("Received AppsFlyer uninstall tracking notification - silently ignoring");
            return;
        }

        Logger.debug("--- Notification Received ---\n" +
                "From: " + remoteMessage.getFrom() + "\n" +
                "Message ID: " + remoteMessage.getMessageId() + "\n" +
                "Message Type: " + remoteMessage.getMessageType() + "\n" +
                "To: " + remoteMessage.getTo() + "\n" +
                "Collapse Key: " + remoteMessage.getCollapseKey() + "\n" +
                "Sent Time: " + remoteMessage.getSentTime() + "\n" +
                "TTL: " + remoteMessage.getTtl() + "\n" +
                "Data: " + remoteMessage.getData() + "\n" +
                "---------------------------------");

        // Apart from the check above, only the "notification" entry of the data map is used; other
        // keys are just logged.
        String notificationJson = remoteMessage.getData().get("notification");

        if (notificationJson != null) {
            Notification notification = Notification.from(notificationJson);
            // Reads the flag TactileNotificationsPlugin sets in onResume and clears in onPause;
            // with no listeners registered, a foreground message is neither delivered nor shown.
            if (TactileNotificationsPlugin.isInForeground()) {
                for (OnMessageReceivedListener listener : listeners) {
                    listener.onMessageReceived(notification);
                }
            } else {
                // The analytics request is started without waiting for its outcome, and its
                // callbacks only log.
                analyticsService.sendEvent(getApplicationContext(),
                        "ANDROID",
                        notification.id,
                        notification.installId,
                        new AnalyticsService.AnalyticsCallback() {
                            @Override
                            public void onSuccess() {
                                Logger.debug("Analytics request successful");
                            }

                            @Override
                            public void onFailure() {
                                Logger.error("Analytics request failed", null);
                            }
                        });
                if (notification.containsImageUrl()) {
                    ImageDownloader imageDownloader = new ImageDownloader();
                    // showNotification runs from whichever callback fires, so a failed download
                    // still yields a text-only notification built from the captured notification
                    // and JSON.
                    imageDownloader.downloadImage(getApplicationContext(), notification.getImageUrl(),
                            new ImageDownloader.ImageDownloadCallback() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    showNotification(notification, notificationJson, bitmap);
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    Logger.error("Failed to download image", exception);
                                    showNotification(notification, notificationJson, null);
                                }
                            });
                } else {
                    showNotification(notification, notificationJson, null);
                }
            }
        } else {
            Logger.debug("No notification data found. You might want to check the data payload you are sending.");
        }
    }
}
