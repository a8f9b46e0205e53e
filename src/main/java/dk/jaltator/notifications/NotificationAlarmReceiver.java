/*
 * Turns an alarm broadcast into a local notification whose tap opens the proxy activity. onReceive
 * reads the channel, text and ID from the intent extras, builds the notification, and posts it
 * only when isForeground reports that the Unity activity is missing or not resumed. The foreground
 * state comes from the static flag that TactileNotificationsPlugin keeps.
 */
package dk.jaltator.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
    protected static final String TAG = "dk.jaltator.notifications.NotificationAlarmReceiver";

    /**
     * Looks up a resource as "package:category/name" in the app's own package;
     * Resources.getIdentifier returns 0 when nothing matches.
     */
    private static int getIdentifier(Context context, String category, String name) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(packageName + ":" + category + "/" + name, null, null);
    }

    /**
     * Returns false when there is no Unity activity or it is not resumed (TactileNotificationsPlugin
     * follows its onResume and onPause).
     */
    public boolean isForeground(){
        if (UnityPlayer.currentActivity == null) {
            Log.d(TactileNotificationsPlugin.TAG, "Application NOT is alive");
            return false;
        }
        Log.d(TactileNotificationsPlugin.TAG,"Application is alive");
        if (TactileNotificationsPlugin.isInForeground()){
            Log.d(TactileNotificationsPlugin.TAG, "Application is in foreground");
            return true;
        }else{
            Log.d(TactileNotificationsPlugin.TAG, "Application is in background");
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        Log.d(TactileNotificationsPlugin.TAG, "Received alarm");
        String packageName = context.getPackageName();
        String proxyActivityName = "dk.jaltator.player.TactileActivityProxy";
        ComponentName cName = new ComponentName(packageName, proxyActivityName);
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(cName);
        notificationIntent.setPackage(context.getPackageName());
        // SINGLE_TOP with CLEAR_TOP reuses an existing proxy activity and removes the activities
        // above it instead of stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one PendingIntent that
        // is updated in place rather than a new one per alarm.
        PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // The extras are expected to carry "channelId", "subtitle" and "ID"; a missing ID reads as
        // 0.
        String channelId = bundle.getString("channelId");
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(context.getResources().getString(getIdentifier(context, "string", "app_name")))
                .setContentText(bundle.getString("subtitle"))
                .setSmallIcon(getIdentifier(context, "drawable", "notification_icon_small"))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        int notificationID = bundle.getInt("ID");
        if(isForeground() == false) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an ID already in use replaces that notification rather than adding a
            // second one.
            notificationManager.notify(notificationID, notification);
        }
    }
}
