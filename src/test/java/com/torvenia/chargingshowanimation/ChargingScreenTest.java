/*
 * Drives the charging screen end to end under Robolectric. Preferences and sticky battery
 * broadcasts set the scene, and broadcasts go through the app's real receivers. openScreen
 * launches OnChargeActivity and waits for its loading dialog to close before any check runs. Each
 * test starts a fresh process through AppHost after start clears the static singletons and Glide.
 * The GIF test follows boot, service start, power connected, battery update and power disconnected
 * in that order. The photo tests read the stored Base64 images and saved theme, and the receiver
 * test calls the receivers directly.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.activity.OnChargeActivity;
import com.torvenia.chargingshowanimation.services.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import app.utils.AppPreferences;

/** Job 4: the charging screen opened by the service's receiver, its two modes, and the receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargingScreenTest {
    /**
     * The Application of the process started in start; every helper sends broadcasts and reads
     * preferences through it, so start must run first.
     */
    private Application app;

    @Before
    public void start() throws Exception {
        // These static instances live across tests in the same JVM; clearing them makes each test
        // build its own preferences and see no screen left from an earlier test.
        AppPreferences.instance = null;
        OnChargeActivity.instance = null;
        Glide.tearDown(); // its singleton outlives each test's Application
        // The process starts only after the resets, so nothing it creates can reach the previous
        // test's singletons.
        AppHost.startProcess();
        app = (Application) AppHost.app();
    }

    @Test
    public void powerConnectedOpensTheScreenWithBatteryAndChosenGifAndDisconnectClosesIt() throws Exception {
        // activekey "active" lets the boot broadcast start the service, GIF 1 picks the second
        // animation, and position 0 selects animation mode rather than photo mode.
        prefs().edit().putString("activekey", "active").putInt("GIF", 1).putInt("position", 0).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot only queues the service start, so the queued intent is taken and the service is
        // created and started by hand, which puts its receiver in place for the power broadcast.
        Robolectric.buildService(ChargescreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The power-connected broadcast reaches the service's receiver, which starts
        // OnChargeActivity; openScreen launches that queued intent at 45 of 100.
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        OnChargeActivity screen = openScreen(shadowOf(app).getNextStartedActivity(), 45, 100);
        // The GIF decodes off the main thread, so the test polls until the drawable is a
        // GifDrawable.
        waitFor(() -> screen.animationImageView.getDrawable() instanceof GifDrawable);
        // 45 of 100 reads "45%"; in animation mode the text shows and the ring stays hidden.
        assertEquals("45%", screen.batteryCountText.getText().toString());
        assertEquals(View.VISIBLE, screen.batteryCountText.getVisibility());
        assertEquals(View.GONE, screen.levelProgressBar.getVisibility());
        // The centre pixel of the first frame proves the chosen GIF was loaded and not the first
        // one.
        Bitmap frame = ((GifDrawable) screen.animationImageView.getDrawable()).getFirstFrame();
        assertEquals(0xff03a9f4, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)); // anim_2's blue
        AppHost.screenshot(screen, "ChargingScreenTest_gif");
        // A new sticky intent, still plugged (2), must update the text after one idle pass: 60 of
        // 100 shows as "60%".
        battery(60, 100, 2);
        AppHost.idle(1);
        assertEquals("60%", screen.batteryCountText.getText().toString());

        // Unplugging reaches the open screen through a broadcast and finishes it.
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoModeShowsTheStoredImageTheRingAndTheSavedTheme() throws Exception {
        // position 1 is photo mode; Image holds a picture encoded with the editor's own encoder,
        // so the screen decodes it back.
        prefs().edit().putInt("position", 1).putString("Image", png(Color.RED)).commit();
        // The theme and its "wrap" scale go into AppPreferences, a different store from the
        // default preferences above.
        AppPreferences.getInstance(app).putString("savetheme", "stars_animated_bg.json");
        AppPreferences.getInstance(app).putString("themehw", "wrap");
        // 3 of 4 is a full quarter short, so the ring must read 75.
        OnChargeActivity screen = openScreen(new Intent(app, OnChargeActivity.class), 3, 4);
        // The image and the theme's composition both load asynchronously, so both are awaited
        // before any check.
        waitFor(() -> screen.imgmain.getDrawable() != null && screen.theme_View.getComposition() != null);
        assertEquals(Color.RED, centre(screen));
        assertEquals(View.VISIBLE, screen.levelProgressBar.getVisibility());
        assertEquals(75, screen.levelProgressBar.getProgress());
        assertEquals(View.VISIBLE, screen.theme_View.getVisibility());
        assertTrue(screen.theme_View.getComposition().toString().contains("stars_animated_bg"));
        assertEquals(ImageView.ScaleType.FIT_CENTER, screen.theme_View.getScaleType());
        // Photo mode leaves the GIF view empty.
        assertNull(screen.animationImageView.getDrawable());
        AppHost.screenshot(screen, "ChargingScreenTest_photo");
    }

    @Test
    public void anUndecodableImageFallsBackToTheEditorsImage() throws Exception {
        // An Image value that cannot be decoded as a bitmap makes the screen fall back to
        // imagePreferance; blue there shows which picture won.
        prefs().edit().putInt("position", 1).putString("Image", "AAAA").putString("imagePreferance", png(Color.BLUE)).commit();
        OnChargeActivity screen = openScreen(new Intent(app, OnChargeActivity.class), 1, 2);
        waitFor(() -> screen.imgmain.getDrawable() != null);
        assertEquals(Color.BLUE, centre(screen));
    }

    @Test
    public void receiversActOnTheirActions() throws Exception {
        // Boot starts the service only when the switch was left on; the app's own broadcast always.
        prefs().edit().putString("activekey", "deactive").commit();
        // With the switch off the boot broadcast starts nothing.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        // An explicit broadcast to OnBootReceiver carries no boot action and starts the service
        // whatever the switch says.
        broadcast(new Intent(app, OnBootReceiver.class));
        assertEquals(ChargescreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs().edit().putString("activekey", "active").commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(app).getNextStartedService());

        // Screen on opens the charging screen only while plugged in; disconnect with none open is harmless.
        PowerConnectionReceiver receiver = new PowerConnectionReceiver();
        // Plugged 0 means on battery: screen-on must not open the screen, and a disconnect with no
        // screen open must not throw.
        battery(50, 100, 0);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Plugged 2 counts as charging, so screen-on now opens the screen.
        battery(50, 100, 2);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OnChargeActivity.class.getName(), open.getComponent().getClassName());
        // The receiver starts the screen from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The (plugged) battery state is known first, as on a phone, then the screen is launched with
     * its window attached at once: Robolectric hands the sticky intent over on the registering thread.
     */
    private OnChargeActivity openScreen(Intent intent, int level, int scale) throws Exception {
        // Checks that the intent handed in, including the one the receiver started, targets the
        // charging screen.
        assertEquals(OnChargeActivity.class.getName(), intent.getComponent().getClassName());
        // Always plugged (2), whatever the caller, so the screen starts in the charging state.
        battery(level, scale, 2);
        OnChargeActivity screen = AppHost.launch(intent);
        // The loading dialog closes when the screen's background setup ends; waiting for it means
        // the view fields are filled before tests read them.
        waitFor(() -> screen.loadingDialog != null && !screen.loadingDialog.isShowing());
        return screen;
    }

    private void battery(int level, int scale, int plugged) {
        // Sticky, so a receiver registered later still gets the latest level, scale and plugged
        // values, as with the real battery broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("plugged", plugged));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // One idle pass lets receivers on the main looper run before the caller checks results.
        AppHost.idle(1);
    }

    private static String png(int color) {
        // A 90x160 bitmap of one colour, encoded with the app's own encoder so the screen's
        // decoder reads it as real data.
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return EditImgActivity.encodeTobase64(bitmap);
    }

    private static int centre(OnChargeActivity screen) {
        // Expects a BitmapDrawable; the centre pixel tells which stored image was shown.
        Bitmap shown = ((BitmapDrawable) screen.imgmain.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * The default preferences hold activekey, GIF, position and both images that the screen and
     * receivers read.
     */
    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }

    /** The screen's task and Glide work off the main thread: let both run. */
}
