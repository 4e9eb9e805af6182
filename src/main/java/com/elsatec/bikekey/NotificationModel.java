/*
 * Builds and posts a high-priority notification whose title is the given text; tapping it reopens
 * MainActivity. Every notification uses NOTIFY_ID 1002, so each call replaces the one still
 * showing. From Android O the importance comes from a channel; before O it comes from the
 * builder's priority.
 */
package com.elsatec.bikekey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elsatec.bikekey.activity.MainActivity;

/**
 * This class is providing method to create and pop notifications
 * it requires context to create notification and title to show in notification
 */
public class NotificationModel {
    Context context;
    NotificationManager notifManager;
    PendingIntent pendingIntent;
    NotificationCompat.Builder builder;
    Intent intent;
    final int NOTIFY_ID;
    String name, id, description;

    public NotificationModel(Context context) {
        this.context = context;
        this.notifManager = null;
        NOTIFY_ID = 1002;
        name = "BikeChabi Security";
        id = "Elsatec";
        description = "elsatec_bikechabi_channel";
    }

    public void createNotification(String title) {
        // The manager is looked up only on the first call and is reused after that.
        if (notifManager == null) {
            notifManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists keeps that one channel, so repeat calls
            // still leave a single channel.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            // The values alternate off and on times in milliseconds, starting with a wait: 100
            // off, 200 on, 300 off, and so on.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notifManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(context, id);

            intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
            // stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // BigTextStyle shows the full title when the notification is expanded, and
            // setAutoCancel removes it once tapped.
            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_notify))
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        } else {

            // Below O the builder takes no channel id, and setPriority at the end of this chain
            // sets the importance.
            builder = new NotificationCompat.Builder(context);

            intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_notify))
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        Notification notification = builder.build();

        notifManager.notify(NOTIFY_ID, notification);


    }
}
