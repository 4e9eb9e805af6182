/*
 * Keeps the app running as a foreground service with an ongoing notification. onCreate enters the
 * foreground at once, through a channel from Android O on and with a bare Notification before
 * that. onStartCommand stops the service on the stop action and returns START_STICKY. Clients in
 * the same process bind, take the service from LocalBinder and pass it a ServiceCommunication
 * through setCallbacks.
 */
package com.elsatec.bikekey;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elsatec.bikekey.activity.MainActivity;

/**
 * Service class for foreground
 * Foreground service will run always in background to make it alive in Memory
 */
public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    private final IBinder binder = new LocalBinder();
    private ServiceCommunication serviceCommunication;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O every notification must belong to a channel, so those versions build one
        // before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startMyOwnForeground();

        } else {

            // Before O no channel is needed, so an empty Notification under id 1 is enough to
            // enter the foreground.
            startForeground(1, new Notification());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String CHANNEL_ONE_ID = "com.elsatec.bikekey";
        String CHANNEL_ONE_NAME = "BikeKeyService";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is fixed, so creating it again on a later onCreate keeps the one existing
        // channel.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Bike is connected")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so action is then
        // null and neither branch runs.
        String action = intent == null ? null : intent.getAction();
        if ("com.truiton.foregroundservice.action.startforeground".equals(action)) {

            Log.i(LOG_TAG, "Received Start Foreground Intent ");

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("com.truiton.foregroundservice.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

        } else if ("com.truiton.foregroundservice.action.stopforeground".equals(action)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // stopForeground(true) also removes the ongoing notification before stopSelf ends the
            // service.
            stopForeground(true);
            stopSelf();

        }
        // START_STICKY asks the system to recreate the service after killing it, which leads to
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");


    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }


    public void setCallbacks(ServiceCommunication serviceCommunication) {
        // Passing null stops the service instead of clearing the stored callback.
        if(serviceCommunication==null){
            stopSelf();
        }
        else
            this.serviceCommunication = serviceCommunication;
    }

    public class LocalBinder extends Binder {
        public ForegroundService getService() {

            // Returns the running instance directly, which works only for clients in the same
            // process.
            return ForegroundService.this;
        }
    }

}
