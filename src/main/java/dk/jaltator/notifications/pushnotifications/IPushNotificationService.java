package dk.jaltator.notifications.pushnotifications;

/**
 * The push service behind NotificationsClient: it gives the device token.
 */
public interface IPushNotificationService {
    void requestToken(RequestTokenCallback callback);
}
