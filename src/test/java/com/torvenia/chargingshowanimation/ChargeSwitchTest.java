/*
 * Robolectric tests that drive the Home switch end to end. Each test starts a fresh process
 * through AppHost, reaches Home through the launcher and Splash, taps HomeActivity.enableSwitch
 * and answers the dialogs it shows. Grants are simulated by changing shadow settings and then
 * pausing and resuming Home, as when the user returns from a settings screen. Results are read
 * from the default preferences, from the service start queue that serviceStarts drains, and from a
 * ChargescreenService built from the last start intent and run by hand.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torvenia.chargingshowanimation.activity.CustomPermissionActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.services.ChargescreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.utils.AppPreferences;

/** Job 2: the Home switch, its permission flow, the service it runs, and the restored state. */
@RunWith(RobolectricTestRunner.class)
public class ChargeSwitchTest {
    private Application app;

    @Before
    public void start() throws Exception {
        // The static singleton would otherwise keep preferences from the previous test's
        // application, so it is cleared before anything reads it.
        AppPreferences.instance = null;
        AppHost.startProcess();
        app = (Application) AppHost.app();
        // NotificationManagerCompat keeps the last listener list it read: start from none.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    @Test
    public void switchAsksOverlayThenNotificationAccessThenRunsTheServiceInForeground() throws Exception {
        ActivityController<HomeActivity> home = launchHome();
        // Overlay and notification access are both missing, so the click shows the overlay dialog
        // first.
        HomeActivity.enableSwitch.performClick();
        press(home.get().overlayDialog, AlertDialog.BUTTON_POSITIVE);
        // Allow sends the user to the overlay settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home.get()).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming stands for coming back from settings; with overlay now granted,
        // Home moves on to notification access.
        home.pause().resume();
        assertTrue(home.get().notificationDialog.isShowing());
        press(home.get().notificationDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(home.get()).getNextStartedActivity().getAction());
        // Writes the service's component into the secure setting, which is how notification access
        // shows as granted.
        grantNotificationAccess();
        home.pause().resume();

        // Expected end state: the switch is on and "activekey" is "active", the value
        // OnBootReceiver checks on boot. A start intent carrying the start action is also
        // expected.
        assertTrue(HomeActivity.enableSwitch.isChecked());
        assertEquals("active", prefs().getString("activekey", null));
        Intent start = last(serviceStarts());
        assertEquals("startForeGroundService", start.getAction());
        // startCommand(0, 1) passes flags 0 and start id 1, running the service's start path by
        // hand from that intent.
        ChargescreenService service = Robolectric.buildService(ChargescreenService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Exactly one receiver is expected: the PowerConnectionReceiver the start command
        // registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).size());
    }

    @Test
    public void onAutoStartVendorGotItOpensItsScreenAndStoresThePermission() throws Exception {
        // The manufacturer is saved and written back in finally, because the reflective change
        // would otherwise outlive this test.
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            HomeActivity home = launchHome().get();
            HomeActivity.enableSwitch.performClick();
            // The vendor's pop-up permission is asked on Home, behind the auto-start guide.
            assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Please Allow Display pop-up window"));
            // The guide is the activity Home started after the click.
            CustomPermissionActivity guide = AppHost.next(home);
            guide.gotItButton.performClick();
            // Got it must open the vendor's auto-start settings screen, finish the guide and store
            // "HasAutoStartPermission", which isAutoStartGranted then reports.
            assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    shadowOf(guide).getNextStartedActivity().getComponent());
            assertTrue(guide.isFinishing());
            assertTrue(AppPreferences.getInstance(app).getBoolean("HasAutoStartPermission", false));
            assertTrue(home.isAutoStartGranted());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void onOppoWithoutItsFirstTwoStartupScreensGotItOpensTheColorosOne() throws Exception {
        ShadowBuild.setManufacturer("oppo");
        ShadowBuild.setBrand("oppo");
        // With checkActivities on, only activities the package manager knows can be started. Only
        // this one screen is added, so the guide has to fall through to it.
        shadowOf(app).checkActivities(true);
        ComponentName coloros = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(coloros);
        HomeActivity home = launchHome().get();
        HomeActivity.enableSwitch.performClick();
        CustomPermissionActivity guide = AppHost.next(home);
        guide.gotItButton.performClick();
        assertEquals(coloros, shadowOf(guide).getNextStartedActivity().getComponent());
    }

    @Test
    public void switchOffStopsTheServiceAndEachLaunchRestoresTheStoredState() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        grantNotificationAccess();
        // All granted: the switch turns the service on at once.
        ActivityController<HomeActivity> first = launchHome();
        // Drains the starts made during launch so the count below covers only the click.
        serviceStarts();
        HomeActivity.enableSwitch.performClick();
        assertEquals("active", prefs().getString("activekey", null));
        // The one click is expected to produce two ChargescreenService starts.
        assertEquals(2, serviceStarts().size());
        // Home is torn down fully so the next launch reads the stored state afresh, as a new visit
        // would.
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = launchHome();
        assertTrue(HomeActivity.enableSwitch.isChecked());
        // A service is built from the latest start so the stop below has a registered receiver to
        // remove.
        ChargescreenService service = Robolectric.buildService(ChargescreenService.class, last(serviceStarts()))
                .create().startCommand(0, 1).get();
        HomeActivity.enableSwitch.performClick();
        assertEquals("deactive", prefs().getString("activekey", null));
        // The stop request is itself sent as a service start carrying the stop action, and it is
        // the first one queued after the click.
        Intent stop = serviceStarts().get(0);
        assertEquals("stopForeGroundService", stop.getAction());
        // Delivered by hand: the service must leave the foreground, stop itself and unregister, so
        // that no receiver matches POWER_CONNECTED afterwards.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).isEmpty());
        second.pause().stop().destroy();

        launchHome();
        // With "deactive" stored, the third launch must leave the switch off, start nothing and
        // ask for the service to be stopped.
        assertFalse(HomeActivity.enableSwitch.isChecked());
        assertTrue(serviceStarts().isEmpty());
        assertEquals(ChargescreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingGrantsAreAskedAgainOnEachReturnAndCancelTurnsTheSwitchOff() throws Exception {
        // Overlay is granted up front, so the click skips the overlay dialog and goes straight to
        // notification access.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<HomeActivity> home = launchHome();
        HomeActivity.enableSwitch.performClick();
        assertNull(home.get().overlayDialog);
        AlertDialog access = home.get().notificationDialog;
        press(access, AlertDialog.BUTTON_POSITIVE);
        // Back without access: Home asks again, and Allow leads to the access dialog again.
        home.pause().resume();
        press(asked(), AlertDialog.BUTTON_POSITIVE);
        // Home builds a fresh access dialog each time rather than reshowing the old one.
        assertNotSame(access, home.get().notificationDialog);
        assertTrue(home.get().notificationDialog.isShowing());
        // Overlay withdrawn meanwhile: asked for that; Cancel turns the switch off.
        ShadowSettings.setCanDrawOverlays(false);
        home.pause().resume();
        press(asked(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(HomeActivity.enableSwitch.isChecked());
        // Cancel also stores "deactive", so a later launch restores the switch as off.
        assertEquals("deactive", prefs().getString("activekey", null));
    }

    /**
     * Returns the latest dialog after checking it is the "necessary" prompt. Home uses that prompt
     * for both a missing overlay grant and missing access.
     */
    private static AlertDialog asked() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This permission is necessary to show the charging screen.", message(dialog));
        return dialog;
    }

    /** Taps a dialog button; the dialog delivers the click through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle(1);
    }

    private void grantNotificationAccess() {
        // flattenToString gives the "package/class" form in which the setting lists components.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, ChargescreenService.class).flattenToString());
    }

    private static String message(android.app.Dialog dialog) {
        // android.R.id.message is the platform id AlertDialog uses for its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The ChargescreenService starts asked for since the last call. */
    private List<Intent> serviceStarts() {
        List<Intent> starts = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each entry as it reads it, so the next call sees only
        // newer starts. Starts of other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ChargescreenService.class.getName().equals(intent.getComponent().getClassName())) {
                starts.add(intent);
            }
        }
        return starts;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, which fails the test wherever a start was
     * expected.
     */
    private static Intent last(List<Intent> intents) { return intents.get(intents.size() - 1); }

    /**
     * The default preferences file, where "activekey" is kept, separate from the AppPreferences
     * file.
     */
    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }

    /** Launcher -> Splash -> the Home it opens, keeping Home's controller to pause and resume it. */
    private ActivityController<HomeActivity> launchHome() throws Exception {
        // The launch intent leads to the app's launcher activity, the splash screen.
        Activity splash = AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        AppHost.idle(1);
        return home;
    }
}
