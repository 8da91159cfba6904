// Stand-in for Firebase Cloud Messaging (FirebaseMessagingService), written for this app, with only the members the app calls.
//
// Messages and tokens arrive as start intents (string extras):
//   "token"                      -> onNewToken(token)   (sent by the stand-in FirebaseMessaging)
//   "from", "title", "body"      -> onMessageReceived(RemoteMessage)
// A message with neither "title" nor "body" has no notification part. The action is not checked;
// the app declares the service for com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_FROM = "from";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token);
            } else {
                String title = intent.getStringExtra(EXTRA_TITLE);
                String body = intent.getStringExtra(EXTRA_BODY);
                RemoteMessage.Notification notification = null;
                if (title != null || body != null) notification = new RemoteMessage.Notification(title, body);
                onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_FROM), notification));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
