package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import dk.jaltator.player.TactileActivityProxy;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void alarmWithOnTop(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        new NotificationAlarmReceiver().onReceive(app, new Intent(app, NotificationAlarmReceiver.class)
                .putExtra("channelId", "reminders").putExtra("subtitle", "Lives are full").putExtra("ID", 7));
    }

    @Test
    public void alarmPostsOnlyWhileTheAppIsNotInFront() {
        Robolectric.buildActivity(TactileActivityProxy.class).setup();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        alarmWithOnTop(new ComponentName(app, TactileActivityProxy.class));
        assertEquals(0, shadowOf(manager).size());

        alarmWithOnTop(new ComponentName("com.other.app", "com.other.app.Main"));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Tactile Player", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("reminders", posted.getChannelId());
    }
}
