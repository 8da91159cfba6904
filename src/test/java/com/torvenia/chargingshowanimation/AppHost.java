/*
 * Test helpers that stand in for process start-up and activity starts, driving the main looper's
 * clock by hand. startProcess must run first in each test: it pauses frame callbacks, resets the
 * ProcessLifecycleOwner singleton and then creates the manifest's providers. launch and next build
 * activities from intents the app sent. idle and waitFor advance time, and screenshot writes the
 * current window to a PNG file.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does for the app: creates the manifest's content providers when
 * the process starts, starts the activities the app asks for, and lets time pass.
 */
public class AppHost {

    /**
     * The Robolectric application for the current test; each test gets a fresh one.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startProcess() throws Exception {
        // Frames are drawn only as the test's clock moves, so looping animations cannot stall it.
        ShadowChoreographer.setPaused(true);
        // The reset comes before the providers run, so any observer they add goes to the new
        // registry rather than to one left over from an earlier test.
        freshProcessLifecycleOwner();
        Context context = app();
        // GET_PROVIDERS fills providers from the manifest. Each entry is loaded by class name, so
        // a listed provider missing from the classpath fails here with ClassNotFoundException.
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // create(provider) hands over the manifest's ProviderInfo, so the provider sees its
            // declared authority.
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
    }

    /** Storage access, as a user who allowed it when the Image tab asked. */
    public static void grantStorage() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Lets the app's background tasks run and the clock move until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of at most 1500 rounds sleeps 10 ms of real time, letting worker threads progress,
        // then moves the looper clock 20 ms. That caps the wait near 15 s real time and 30 s of
        // app time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The last check reports "timed out" when the loop ended by count rather than by the
        // condition.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Creates, starts and resumes the activity the intent names, then lets a second pass.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        // The component must be set, as it is for explicit intents; an intent with only an action
        // cannot be launched here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start and resume and makes the window visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1);
        return activity;
    }

    /**
     * The next activity the given one started, launched.
     */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity also removes the intent from the queue, so each started activity
        // can be taken once. With none started, the null intent makes launch fail.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is relative to the working directory, and a file with the same name is
        // overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * ProcessLifecycleOwner is a static object that outlives a test; a new process starts with
     * no started activity.
     */
    public static void freshProcessLifecycleOwner() throws Exception {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // Zero counters with pause and stop marked as sent match a process with no visible
        // activity, and the new registry drops earlier observers and state. These are the
        // library's private field names, so a renamed field fails here with NoSuchFieldException.
        Object[][] fields = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true},
                {"mStopSent", true}, {"mRegistry", new LifecycleRegistry(owner)}};
        for (Object[] field : fields) {
            Field f = ProcessLifecycleOwner.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(owner, field[1]);
        }
    }
}
