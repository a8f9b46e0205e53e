/*
 * Tests the notification client's JSON model, AnalyticsService event delivery, and
 * TactileFirebaseMessagingService's handling of background pushes. Before each test, a local
 * PushAnalyticsServer is started. Its URL and secret are written into the app's manifest meta-data
 * as "pns_endpoint" and "pns_secret", which the later meta-data edits show are read again on every
 * send. The server is closed after each test. RemoteMessages come from push() in the plugin test,
 * so both tests build pushes the same way.
 */
package dk.jaltator.notifications;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static dk.jaltator.notifications.TactileNotificationsPluginTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import dk.jaltator.notifications.analytics.AnalyticsService;
import dk.jaltator.notifications.client.Notification;
import dk.jaltator.player.TactileActivityProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.PushAnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class TactileFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PushAnalyticsServer server;

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Before
    public void startServer() throws Exception {
        // The server serves files from the drawable folder so a push can point its image at
        // app_icon.png. The same secret is given to both the server and the meta-data.
        server = new PushAnalyticsServer("game-secret", new File("src/main/res/drawable"));
        metaData().putString("pns_endpoint", server.url("/events"));
        metaData().putString("pns_secret", "game-secret");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The callbacks that one sendEvent made. */
    private static List<String> send(Context context) {
        List<String> calls = new ArrayList<>();
        new AnalyticsService().sendEvent(context, "ANDROID", "n1", "i1", new AnalyticsService.AnalyticsCallback() {
            @Override public void onFailure() { calls.add("failure"); }
            @Override public void onSuccess() { calls.add("success"); }
        });
        return calls;
    }

    @Test
    public void notificationFromAndToJson() throws Exception {
        Notification n = Notification.from("{\"notificationId\":\"n1\",\"title\":\"T\",\"body\":\"B\",\"header\":\"H\","
                + "\"imageUrl\":\"http://new\",\"deepLinkUrl\":\"\",\"installId\":\"top\",\"metadata\":{\"imageUrl\":\"http://old\","
                + "\"deepLinkUrl\":\"game://shop\",\"installId\":\"i1\",\"source\":\"push\"}}");
        assertEquals("http://new", n.getImageUrl());
        assertEquals("game://shop", n.data.get("deepLinkUrl"));
        assertEquals("remote", n.data.get("source"));
        JSONObject json = new JSONObject(n.toJson());
        assertEquals("i1", json.getString("installId"));
        assertEquals("H", json.getString("header"));
        assertEquals("game://shop", json.getJSONObject("data").getString("deepLinkUrl"));

        // A top-level installId with no metadata gives null, so installId is read only from
        // metadata.
        assertNull(Notification.from("{\"notificationId\":\"n2\",\"title\":\"T\",\"body\":\"B\",\"installId\":\"top\"}").installId);
        // With no title and no metadata, the id is still parsed and data stays null.
        Notification untitled = Notification.from("{\"notificationId\":\"n3\",\"body\":\"B\"}");
        assertEquals("n3", untitled.id);
        assertNull(untitled.data);
    }

    @Test
    public void analyticsSendsTheSignedEventOnceRetriesAndFails() throws Exception {
        // One send makes exactly one request. bundleId is the app's package name, and installId is
        // the value passed to sendEvent.
        assertEquals(List.of("success"), send(app));
        assertEquals(1, server.received.size());
        JSONObject event = new JSONObject(server.received.get(0));
        assertEquals("NotificationReceived", event.getString("eventType"));
        assertEquals("com.bz.updatedomestic", event.getString("bundleId"));
        assertEquals("i1", event.getString("installId"));

        // On an unknown path the count goes from 1 to 4: three requests are recorded, yet the
        // caller sees a single failure.
        metaData().putString("pns_endpoint", server.url("/nowhere"));
        assertEquals(List.of("failure"), send(app));
        assertEquals(4, server.received.size());
        // Without an endpoint, failure is reported and no request is made, so the count stays at
        // 4.
        metaData().remove("pns_endpoint");
        assertEquals(List.of("failure"), send(app));
        assertEquals(4, server.received.size());

        // Installs a second package whose name ends in ".local" and gives it its own endpoint
        // meta-data. The ContextWrapper reports that name, so the send reads this package's
        // meta-data. The fifth request (index 4) carries the name with ".local" turned into
        // ".inhouse".
        PackageInfo local = new PackageInfo();
        local.packageName = "com.bz.updatedomestic.local";
        local.versionName = "1.0";
        local.applicationInfo = new ApplicationInfo();
        local.applicationInfo.packageName = local.packageName;
        local.applicationInfo.metaData = new Bundle();
        local.applicationInfo.metaData.putString("pns_endpoint", server.url("/events"));
        local.applicationInfo.metaData.putString("pns_secret", "game-secret");
        shadowOf(app.getPackageManager()).installPackage(local);
        assertEquals(List.of("success"), send(new ContextWrapper(app) {
            @Override public String getPackageName() { return local.packageName; }
        }));
        assertEquals("com.bz.updatedomestic.inhouse", new JSONObject(server.received.get(4)).getString("bundleId"));
    }

    @Test
    public void backgroundPushSendsTheEventAndPostsANotification() throws Exception {
        // Pausing the activity puts the app in the background. The permission is granted so
        // posting is allowed. Creating the service sets up "default_channel".
        Robolectric.buildActivity(TactileActivityProxy.class).setup().pause();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        TactileFirebaseMessagingService service = Robolectric.buildService(TactileFirebaseMessagingService.class).create().get();
        assertNotNull(manager.getNotificationChannel("default_channel"));

        // The image URL points at the local server, so the picture download is served from the
        // drawable folder.
        String withImage = "{\"notificationId\":\"n1\",\"title\":\"Picture\",\"body\":\"B\",\"imageUrl\":\""
                + server.url("/images/app_icon.png") + "\",\"metadata\":{\"installId\":\"i1\"}}";
        service.onMessageReceived(push(withImage));
        service.onMessageReceived(push("{\"notificationId\":\"n2\",\"title\":\"Plain\",\"body\":\"B\"}"));
        service.onMessageReceived(push("{\"notificationId\":\"n3\",\"body\":\"Untitled\"}"));
        // Posting is asynchronous because of the image download. The loop polls up to 250 times at
        // 20 ms until all three notifications are up.
        for (int i = 0; i < 250 && shadowOf(manager).size() < 3; i++) {
            Thread.sleep(20);
        }
        // Each of the three pushes, the untitled one included, sends one event. Only the first
        // push has a metadata installId.
        assertEquals(3, server.received.size());
        assertEquals("i1", new JSONObject(server.received.get(0)).getString("installId"));
        for (android.app.Notification posted : shadowOf(manager).getAllNotifications()) {
            boolean picture = "Picture".equals(posted.extras.getString(android.app.Notification.EXTRA_TITLE));
            // Only the push with an image gets EXTRA_PICTURE. Its content intent carries the
            // original JSON under "notification", the extra that the opened-notification test
            // launches with.
            assertEquals(picture, posted.extras.get(android.app.Notification.EXTRA_PICTURE) != null);
            assertNull(posted.fullScreenIntent); // opens the game only when tapped
            if (picture) {
                assertEquals(withImage, shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification"));
            }
        }
        assertEquals(3, shadowOf(manager).size());
    }
}
