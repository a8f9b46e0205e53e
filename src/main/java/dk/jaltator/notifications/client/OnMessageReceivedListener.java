package dk.jaltator.notifications.client;

/**
 * Receives the pushes that arrive while the app is in the foreground.
 */
public interface OnMessageReceivedListener {
    void onMessageReceived(Notification notification);
}
