/*
 * Checks that a push message delivered as a RECEIVE broadcast becomes a notification whose tap
 * opens the launcher activity, and that a data-only message posts nothing. The test links the
 * app's messaging service to the library's bind intent, then sends each message as an ordered
 * broadcast. It waits until a final receiver runs, which means the app's own receivers have
 * finished. Notifications are read from the shadow NotificationManager after each delivery.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torvenia.chargingshowanimation.customads.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 12: a push message, delivered as Google Play services would, becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void messageWithTitleAndBodyPostsNotificationThatOpensTheApp() throws Exception {
        AppHost.startProcess();
        Application app = (Application) AppHost.app();
        // The library hands the message to the app's messaging service by binding to it.
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Any bind to the messaging action inside the app's package now gets the service's own
        // binder, so the library's receiver reaches MyFirebaseMessagingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MyFirebaseMessagingService.class),
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onBind(bind));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with a title and body, which must be shown as a notification.
        deliver(app, message("m1").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Charging theme").putExtra("gcm.n.body", "New animations"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        Notification notification = posted.get(0);
        assertEquals("Charging theme", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New animations", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent imitates a tap on the notification. Idling lets the resulting
        // activity start be recorded.
        notification.contentIntent.send();
        AppHost.idle(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The opened activity must be the one the launcher would open.
        assertEquals(app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name, opened.getComponent().getClassName());

        manager.cancelAll();
        // Carries only a data key, with no title or body, so nothing should be posted.
        deliver(app, message("m2").putExtra("theme", "waves"));   // a data message
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private static Intent message(String id) {
        // Every message gets the RECEIVE action, a sender and a unique message id.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("google.message_id", id);
    }

    /** An ordered broadcast to the app's package; waits until its receiver has finished with it. */
    private static void deliver(Application app, Intent message) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The final receiver passed here runs after every other receiver of the ordered broadcast,
        // so done only turns true once the app has handled the message.
        app.sendOrderedBroadcast(message.setPackage(app.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(true);
            }
        }, null, 0, null, null);
        // Runs the looper until the final receiver has run.
        AppHost.waitFor(done::get);
    }
}
