package dk.jaltator.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.logging.Logger;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;

public class PushNotificationServiceFactory {

    /**
     * Firebase Cloud Messaging: the listener gets the pushes that arrive in the foreground, and the
     * token comes from FirebaseMessaging. Where no token can be had (no Google Play services), the
     * callback gets null.
     */
    public static IPushNotificationService createPushNotificationService(Context context, OnMessageReceivedListener listener) {
        TactileFirebaseMessagingService.addMessageReceivedListener(listener);
        return callback -> FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Logger.error("Failed to get the device token", task.getException());
            }
            callback.onTokenReceived(task.isSuccessful() ? task.getResult() : null);
        });
    }
}
