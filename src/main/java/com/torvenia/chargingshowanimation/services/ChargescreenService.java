/*
 * Runs as a foreground service that owns the power receiver. Each start command either posts the
 * ongoing notification and registers a PowerConnectionReceiver for plug and unplug, or, for the
 * stop action, tears both down and stops. powerReceiver is the state shared by start, stop and
 * onDestroy, and at most one receiver is registered at a time.
 */
package com.torvenia.chargingshowanimation.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationCompat;

import com.torvenia.chargingshowanimation.R;

/**
 * Keeps the charging screen ready: runs in the foreground and listens for the charger. It is the
 * app's notification listener, the access Home's switch asks for, so the system keeps it bound.
 */
public class ChargescreenService extends NotificationListenerService {
    /**
     * The same id is used to create the channel and to build the notification; on Android O and
     * later the two must match.
     */
    public static final String CHANNEL_ID = "charging_screen";
    public PowerConnectionReceiver powerReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which this check treats as a normal start.
        if (intent != null && "stopForeGroundService".equals(intent.getAction())) {
            // true also removes the notification. stopSelf ends the service, and START_NOT_STICKY
            // keeps the system from recreating it afterwards.
            stopForeground(true);
            unregisterPowerReceiver();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called on every start, since a service started with startForegroundService must enter
        // the foreground soon after. Id 1 makes each call replace the same notification.
        startForeground(1, buildNotification());
        // The null check keeps repeated start commands from registering a second receiver.
        if (powerReceiver == null) {
            powerReceiver = new PowerConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, filter);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public final Notification buildNotification() {
        // Channels exist only from Android O; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Charging screen is on")
                .setOngoing(true)
                .build();
    }

    public final void unregisterPowerReceiver() {
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
            // Clearing the field makes a second call do nothing instead of unregistering twice,
            // which would throw IllegalArgumentException. One such second call is onDestroy after
            // the stop action.
            powerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterPowerReceiver();
        super.onDestroy();
    }
}
