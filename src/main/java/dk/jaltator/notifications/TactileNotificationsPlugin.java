package dk.jaltator.notifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dk.jaltator.notifications.client.Notification;
import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.client.RequestAuthorizationCallback;
import dk.jaltator.notifications.utils.HtmlUtils;
import dk.jaltator.player.Plugin;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles notifications on Android.
 * The notification is received from the operating system when user clicks on a notification
 * and is picked up from the activity intent in lifecycle events such as onResume() and onNewIntent().
 */
public class TactileNotificationsPlugin extends Plugin implements OnMessageReceivedListener, RequestAuthorizationCallback {

    // The unique identifier key for a notification in intent extras.
    private static final String NOTIFICATION_KEY = "notification";

    // The tag for logging purposes
    static final String TAG = "TactileNotificationsPlugin";

    // The name of the game object in Unity that will receive notification-related messages
    private static final String GAME_OBJECT_NAME = "NotificationsListener";

    // Indicates whether the activity is currently in the foreground
    private static boolean isInForeground;

    // Client for handling notifications
    private NotificationsClient notificationsClient;

    // The last notification opened by the user
    private Notification notification = null;

    /**
     * Retrieves the notification from the intent extras.
     *
     * @param intent The intent containing the notification.
     * @return The notification object extracted from the intent.
     */
    @NonNull
    private Notification getNotification(Intent intent) {
        // The only caller checks hasNotification first, so the extras and the key are present
        // here. "wasOpened" is stored as the string "true".
        Notification notification = Notification.from(HtmlUtils.fromHtml(intent.getExtras().getString(NOTIFICATION_KEY)));
        notification.data.put("wasOpened", "true");
        // Remove the notification data from the intent so that it is not processed again
        intent.removeExtra(NOTIFICATION_KEY);
        // Writing the stripped intent back makes it the activity's current intent. Otherwise a
        // later onResume would read the old intent and handle the same notification again; this
        // matters most after onNewIntent.
        this.getActivity().setIntent(intent);
        return notification;
    }

    /**
     * Handles the incoming intent to extract and process the notification.
     * If the intent contains a notification, it sets the notification field to the
     * extracted notification.
     *
     * @param intent The intent to be handled.
     */
    private void handleNotification(final Intent intent) {
        // An intent without a notification keeps the previous one, so the field holds the last
        // opened notification until a new one arrives.
        if (TactileNotificationsPlugin.hasNotification(intent)) {
            this.notification = getNotification(intent);
        }
    }

    /**
     * Checks if the provided intent contains a notification.
     *
     * @param intent The intent to check, may be {@code null}.
     * @return {@code true} if the intent not null and has a notification, {@code false} otherwise.
     */
    private static boolean hasNotification(final Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey(NOTIFICATION_KEY);
    }

    /**
     * Returns whether the activity is currently in the foreground.
     *
     * @return {@code true} if the activity is in the foreground, {@code false} otherwise.
     */
    public static boolean isInForeground() {
        return isInForeground;
    }

    /**
     * Sends a UnityMessage to the UI thread.
     *
     * @param gameObjectName The name of the game object in Unity to send the message to.
     * @param methodName     The name of the method in Unity to call.
     * @param value          The value to pass to the method.
     */
    private void sendUnityMessage(final String gameObjectName, final String methodName, final String value) {
        // Posted to the UI thread, so the send to Unity never runs on the caller's thread.
        getActivity().runOnUiThread(() -> UnitySendMessage(gameObjectName, methodName, value));
    }

    /**
     * Checks if notifications are enabled for this application.
     *
     * @return true if notifications are enabled, false otherwise.
     */
    public boolean areNotificationsEnabled() {
        // initialize must be called first, because notificationsClient is null until then. The
        // same applies to every method that uses the client.
        return notificationsClient.areNotificationsEnabled();
    }

    /**
     * Handles the authorization callback.
     *
     * @param granted     Whether authorization was granted.
     * @param deviceToken The device token.
     */
    @Override
    public void authorizationCallback(boolean granted, String deviceToken) {
        HashMap<String, Object> value = new HashMap<>();
        value.put("granted", granted);
        value.put("deviceToken", deviceToken);
        // Unity receives a JSON object with the keys "granted" and "deviceToken".
        sendUnityMessage(GAME_OBJECT_NAME, "AuthorizationResult", new JSONObject(value).toString());
    }

    /**
     * Clears all notifications.
     */
    public void clearAllNotifications() {
        notificationsClient.cancelAllNotifications();
    }

    /**
     * Creates a new notification channel.
     *
     * @param id          The unique identifier of the channel.
     * @param name        The user-visible name of the channel.
     * @param description The user-visible description of the channel.
     * @param importance  The importance level of notifications delivered to the channel.
     */
    public void createNotificationChannel(String id, String name, String description, int importance) {
        this.notificationsClient.createNotificationChannel(id, name, description, importance);
    }

    /**
     * Deletes a notification channel.
     *
     * @param id The ID of the notification channel to delete.
     */
    public void deleteNotificationChannel(String id) {
        this.notificationsClient.deleteNotificationChannel(id);
    }

    /**
     * Returns the last notification opened by the user.
     *
     * @return The last notification opened, or null if there is no notification.
     */
    public String getLastNotificationOpened() {
        if (this.notification == null) {
            return null;
        }
        return this.notification.toJson();
    }

    /**
     * Returns the notification settings.
     *
     * @return The notification settings as a JSON string.
     */
    public String getNotificationSettings() {
        return this.notificationsClient.getNotificationSettings().toJson();
    }

    /**
     * Initializes the NotificationsClient.
     */
    public void initialize() {
        this.notificationsClient = new NotificationsClient(getActivity(), this);
    }

    /**
     * Handles the activity creation lifecycle event.
     * Picks up a notification from the activity intent, if there is one.
     *
     * @param savedInstanceState the saved instance state bundle. It can be null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles a cold start from a tap. onResume runs afterwards, but the extra has already
        // been removed, so the notification is taken only once.
        this.handleNotification(getActivity().getIntent());
    }

    /**
     * Called when a message is received.
     *
     * @param notification The received notification.
     */
    @Override
    public void onMessageReceived(@Nullable Notification notification) {
        // Notifications are dropped while paused even if a listener call arrives, so Unity is
        // messaged only while it is visible.
        if (notification != null && TactileNotificationsPlugin.isInForeground) {
            sendUnityMessage(GAME_OBJECT_NAME, "NotificationReceived", notification.toJson());
        }
    }

    /**
     * Handles the creation of a new intent.
     * This method is called when a new intent is received by the activity.
     *
     * @param intent the new intent that was received. It can be null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a tap while the activity is already running and the proxy reuses it.
        this.handleNotification(intent);
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // While this is false, the messaging service shows system notifications instead of calling
        // listeners.
        TactileNotificationsPlugin.isInForeground = false;
    }

    /**
     * Handles the result of the request for permissions.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    protected void onRequestPermissionsResult(
            final int requestCode,
            final @NonNull String[] permissions,
            final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        notificationsClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called when the activity is in the foreground.
     * Sets the isInForeground flag to true and handles any notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the intent is handled, so it already reads true while the
        // notification is processed.
        TactileNotificationsPlugin.isInForeground = true;
        this.handleNotification(getActivity().getIntent());
    }

    /**
     * Opens the notification settings.
     */
    public void openNotificationSettings() {
        this.notificationsClient.openNotificationSettings();
    }

    /**
     * Requests authorization.
     */
    public void requestAuthorization() {
        this.notificationsClient.requestAuthorization(this);
    }
}
