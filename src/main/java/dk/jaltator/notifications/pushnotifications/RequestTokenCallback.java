package dk.jaltator.notifications.pushnotifications;

/**
 * Gets the device token, or null when none could be had.
 */
public interface RequestTokenCallback {
    void onTokenReceived(String token);
}
