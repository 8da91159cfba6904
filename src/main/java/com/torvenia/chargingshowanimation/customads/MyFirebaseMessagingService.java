/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message has its sender logged, and a
 * message with a notification payload is shown as a system notification that opens SplashActivity
 * when tapped. A refreshed token is logged and handed to sendRegistrationToServer.
 */
package com.torvenia.chargingshowanimation.customads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.ads.AdKeys;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AdKeys.log("From: " + remoteMessage.getFrom());
        // Only messages where getNotification() is non-null produce a notification. Others are just
        // logged. getTitle() becomes the title and getBody() the body.
        if (remoteMessage.getNotification() != null) {
            AdKeys.log("Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        AdKeys.log("Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    public final void sendRegistrationToServer(String token) {
    }

    public final void sendNotification(String title, String body) {
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are cleared and that
        // instance is brought forward instead of a second one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT make the pending intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id given here must match the id of the channel created below, or the
        // notification has no channel to post to on Oreo and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                "default_channel")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("" + title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so it is
            // safe to repeat this on every message.
            NotificationChannel channel = new NotificationChannel("default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Every notification uses id 0, so each new message replaces the one still showing instead
        // of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
