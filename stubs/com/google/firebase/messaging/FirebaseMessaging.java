// Stand-in for Firebase Cloud Messaging (FirebaseMessaging), written for this app, with only the members the app calls.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

/**
 * The token is a random UUID made once per install and kept in the FirebaseApp context's
 * preferences "firebase_messaging", key "token". FirebaseApp must be initialized.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** A newly made token is also sent to the app's messaging service, whose onNewToken runs. */
    public Task<String> getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token;
        synchronized (this) {
            token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
                sendNewToken(context, token);
            }
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    /** Starts the service the app declares for com.google.firebase.MESSAGING_EVENT, if any. */
    private static void sendNewToken(Context context, String token) {
        Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) return;
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        context.startService(intent);
    }
}
