/*
 * Tests TactileNotificationsPlugin, which is taken from PluginManager after TactileActivityProxy
 * is set up. In this environment its messages to Unity appear as "Unity" log lines of the form
 * "NotificationsListener.<method>(<param>)". Authorization state is read back as "pushAuthCode"
 * from getNotificationSettings and is kept in "NotificationPrefs" shared preferences, which the
 * first test clears to start over as a fresh install. push() builds a RemoteMessage with the JSON
 * under the "notification" data key and is shared with the messaging service test.
 */
package dk.jaltator.notifications;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileActivityProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TactileNotificationsPluginTest {

    /**
     * The body holds an HTML entity, which the opened notification gives back decoded as "Tom &
     * Jerry".
     */
    static final String PUSH = "{\"notificationId\":\"n1\",\"title\":\"Hi\",\"body\":\"Tom &amp; Jerry\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    private static TactileNotificationsPlugin plugin() {
        return (TactileNotificationsPlugin) PluginManager.instance().getPlugin(TactileNotificationsPlugin.class.getName());
    }

    /** A push as FCM hands it to the messaging service. */
    static RemoteMessage push(String json) {
        Bundle data = new Bundle();
        data.putString("from", "123456789012");
        // The message id comes from the JSON's hashCode, so different payloads get different ids.
        data.putString("google.message_id", "0:" + json.hashCode());
        data.putString("notification", json);
        return new RemoteMessage(data);
    }

    /** Idles the main looper until Unity gets a NotificationsListener message; gives its parameter. */
    private static String unity(String method) throws InterruptedException {
        String prefix = "NotificationsListener." + method + "(";
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg.substring(prefix.length(), item.msg.length() - 1);
                }
            }
        }
        throw new AssertionError("Unity got no " + method);
    }

    private int pushAuthCode() throws Exception {
        return new JSONObject(plugin().getNotificationSettings()).getInt("pushAuthCode");
    }

    @Test
    public void requestAuthorizationAsksForThePermissionAndAnswersUnity() throws Exception {
        // Android starts Firebase through the manifest's init provider; Robolectric creates none at start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        TactileActivityProxy activity = Robolectric.buildActivity(TactileActivityProxy.class).setup().get();
        String[] permission = {POST_NOTIFICATIONS};
        plugin().initialize();
        // Before any request, the code is 0 and notifications are disabled.
        assertEquals(0, pushAuthCode());
        assertFalse(plugin().areNotificationsEnabled());

        ShadowLog.clear();
        plugin().requestAuthorization();
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(getMainLooper()).idle();
        // While the permission result is still pending, nothing is sent to Unity, even after the
        // main looper has run.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        // A denial sends granted false to Unity and sets the code to 2. A grant, below, sets it to
        // 1.
        activity.onRequestPermissionsResult(NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE, permission, new int[]{PERMISSION_DENIED});
        assertFalse(new JSONObject(unity("AuthorizationResult")).getBoolean("granted"));
        assertEquals(2, pushAuthCode());

        // A fresh install asks again and is granted: Unity's answer waits for Firebase's token
        // request, which gives no token here (no Google Play services).
        app.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        activity = Robolectric.buildActivity(TactileActivityProxy.class).setup().get();
        plugin().initialize();
        ShadowLog.clear();
        plugin().requestAuthorization();
        // The shadow grant has to come before the result is delivered, so that
        // areNotificationsEnabled sees the permission.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE, permission, new int[]{PERMISSION_GRANTED});
        JSONObject answer = new JSONObject(unity("AuthorizationResult"));
        assertTrue(answer.getBoolean("granted"));
        assertTrue(answer.isNull("deviceToken"));
        assertEquals(1, pushAuthCode());
        assertTrue(plugin().areNotificationsEnabled());
    }

    @Test
    public void openedNotificationChannelsSettingsAndForegroundPush() throws Exception {
        Intent tap = new Intent(app, TactileActivityProxy.class).putExtra("notification", PUSH);
        ActivityController<TactileActivityProxy> controller = Robolectric.buildActivity(TactileActivityProxy.class, tap).setup();
        plugin().initialize();
        JSONObject opened = new JSONObject(plugin().getLastNotificationOpened());
        assertEquals("Tom & Jerry", opened.getString("body"));
        assertEquals("true", opened.getJSONObject("data").getString("wasOpened"));
        // initialize() reads the launch intent's "notification" extra, reports it with
        // data.wasOpened as the string "true", and removes the extra from the activity's intent.
        assertFalse(controller.get().getIntent().hasExtra("notification"));

        plugin().createNotificationChannel("news", "News", "Game news", NotificationManager.IMPORTANCE_HIGH);
        // A channel created with IMPORTANCE_HIGH shows as true under its id. After deletion the
        // key is gone, rather than set to false.
        assertTrue(new JSONObject(plugin().getNotificationSettings()).getJSONObject("channelsStatus").getBoolean("news"));
        plugin().deleteNotificationChannel("news");
        assertFalse(new JSONObject(plugin().getNotificationSettings()).getJSONObject("channelsStatus").has("news"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A notification posted directly through NotificationManager is cleared too, so
        // clearAllNotifications removes more than the plugin's own.
        manager.notify(3, new android.app.Notification());
        plugin().clearAllNotifications();
        assertEquals(0, shadowOf(manager).size());
        plugin().openNotificationSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Built on the application context without an activity, the client starts settings with
        // FLAG_ACTIVITY_NEW_TASK as its only flag.
        new NotificationsClient(app, plugin()).openNotificationSettings(); // no activity: a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).getNextStartedActivity().getFlags());

        ShadowLog.clear();
        // The activity is still resumed, so the push goes to Unity as NotificationReceived and no
        // system notification is posted, unlike the background case in the messaging service test.
        Robolectric.buildService(TactileFirebaseMessagingService.class).create().get().onMessageReceived(push(PUSH));
        assertEquals("n1", new JSONObject(unity("NotificationReceived")).getString("notificationId"));
        assertEquals(0, shadowOf(manager).size());
    }
}
