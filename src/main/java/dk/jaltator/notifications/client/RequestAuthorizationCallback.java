package dk.jaltator.notifications.client;

/**
 * Answers a notification authorization request: whether it was granted, and the device token
 * (null when none could be had).
 */
public interface RequestAuthorizationCallback {
    void authorizationCallback(boolean granted, String deviceToken);
}
