/*
 * Owns one ongoing notification. The constructor registers the channel, createFirstNotification
 * builds the first notification and keeps its builder, and updateNotification changes only the
 * text and posts it again. createFirstNotification must run before updateNotification, because the
 * builder is null until then.
 */
package gr.ixnonia.android.brevetgps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class ServiceNotification {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Context context;

    public ServiceNotification(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(Various.CHANNEL_ID, Various.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
        this.context = context;
    }

    public Notification createFirstNotification() {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; recent Android versions require a
        // mutability flag such as FLAG_IMMUTABLE on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // The notification is ongoing and not auto-cancelled, so the user cannot dismiss it; only
        // the first post alerts, and later updates change the text silently.
        notificationBuilder = new NotificationCompat.Builder(context, Various.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_started))
                .setSmallIcon(R.mipmap.ic_launcher_foreground_big)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        return notificationBuilder.build();
    }

    public void updateNotification(String message) {
        notificationBuilder.setContentText(message);
        // Posting under the same NOTIFICATION_ID replaces the notification already shown instead
        // of adding another.
        notificationManager.notify(Various.NOTIFICATION_ID, notificationBuilder.build());
    }


}
