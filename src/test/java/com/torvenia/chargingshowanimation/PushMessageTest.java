package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torvenia.chargingshowanimation.customads.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 4, job 4: a push message started at MyFirebaseMessagingService becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void messageWithTitleAndBodyPostsNotificationThatOpensTheApp() throws Exception {
        AppHost.startProcess();
        Application app = (Application) AppHost.app();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "sender").putExtra("title", "Charging theme").putExtra("body", "New animations"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Charging theme", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New animations", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        AppHost.idle(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name, opened.getComponent().getClassName());

        manager.cancelAll();
        deliver(new Intent(app, MyFirebaseMessagingService.class).putExtra("from", "sender"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private static void deliver(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
