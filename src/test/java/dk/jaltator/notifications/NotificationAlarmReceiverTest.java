/*
 * Checks that NotificationAlarmReceiver posts a notification built from the alarm's extras only
 * when the game's activity is not in front. alarm() schedules a broadcast PendingIntent with
 * AlarmManager, lists a task whose top activity is TactileActivityProxy, fires the next scheduled
 * alarm through the shadow, and idles the main looper so the broadcast is handled. The task list
 * is the same on both calls, so only the activity's lifecycle state differs between the two
 * outcomes.
 */
package dk.jaltator.notifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import dk.jaltator.player.TactileActivityProxy;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Schedules the alarm as the game does, then fires it with the game's own task listed on top. */
    private void alarm() {
        // ID 7 becomes the posted notification's id, subtitle becomes its text, and channelId
        // becomes its channel. The PendingIntent's request code is also 7.
        Intent intent = new Intent(app, NotificationAlarmReceiver.class)
                .putExtra("channelId", "reminders").putExtra("subtitle", "Lives are full").putExtra("ID", 7);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Scheduled one minute ahead, but it is never waited for, because fireAlarm triggers it
        // directly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000,
                PendingIntent.getBroadcast(app, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TactileActivityProxy.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void alarmPostsOnlyWhileTheAppIsNotInFront() {
        ActivityController<TactileActivityProxy> game = Robolectric.buildActivity(TactileActivityProxy.class).setup();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        alarm();
        // The activity is still resumed, so nothing is posted.
        assertEquals(0, shadowOf(manager).size());

        game.pause().stop(); // in the background, its task still there
        alarm();
        Notification posted = shadowOf(manager).getNotification(7);
        // The title is not one of the extras, yet "Tactile Player" is expected.
        assertEquals("Tactile Player", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("reminders", posted.getChannelId());
    }
}
