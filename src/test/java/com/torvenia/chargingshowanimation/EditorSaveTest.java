/*
 * Exercises Save in the photo editor and the preview's Set that hands the picture to the charging
 * screen. It checks the snapshot written to Pictures and to preferences, the theme choice, the
 * permission dialogs that come first and a manufacturer-specific detour. reset clears shared
 * statics and revokes overlay and notification-listener access before each test. openEditor builds
 * a fresh process and opens Home on its Image tab so Home's switch exists, then starts the editor
 * on EditorTest's photo. Permission flows are driven by pressing dialog buttons and by pausing and
 * resuming the editor, as a return from a settings screen does.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.EditorTest.PHOTO;
import static com.torvenia.chargingshowanimation.EditorTest.STARS;
import static com.torvenia.chargingshowanimation.EditorTest.count;
import static com.torvenia.chargingshowanimation.EditorTest.near;
import static com.torvenia.chargingshowanimation.EditorTest.render;
import static com.torvenia.chargingshowanimation.EditorTest.tapRow;
import static com.torvenia.chargingshowanimation.EditorTest.themeColour;
import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.torvenia.chargingshowanimation.activity.CustomPermissionActivity;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.activity.PreviewActivity;
import com.torvenia.chargingshowanimation.services.ChargescreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;

import app.adapters.ThemeAdapter;
import app.utils.AppPreferences;

/** Save in the photo editor, the permissions it needs, and the preview's Set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {
    /**
     * Button ids for press: positive confirms a dialog, negative refuses it.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE;

    @Before
    public void reset() {
        // Uses EditorTest's reset of the static state both test classes share.
        EditorTest.resetStatics();
        // No permission yet (NotificationManagerCompat keeps the last list it read in a static).
        ShadowSettings.setCanDrawOverlays(false);
        // An empty listener list means notification access is off.
        Settings.Secure.putString(AppHost.app().getContentResolver(), "enabled_notification_listeners", "");
    }

    @Test
    public void saveWithPermissionsStoresSnapshotAndThemeAndPreviewSetsIt() throws Exception {
        grantPermissions();
        EditImgActivity editor = openEditor().get();
        editor.findViewById(R.id.lsticker).performClick();
        AppHost.idle(1);
        tapRow(editor.rvEffectSticker, 0, 0);                      // a disc in the middle, in edit
        editor.findViewById(R.id.ltheme).performClick();
        AppHost.idle(1);
        tapRow(editor.rvEffectSticker, 2, R.id.ivThmePreviewimg);  // stars, "wrap"
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) { }  // Home's own start
        // The switch is still off here, so the save's own service start can be told apart below.
        assertFalse(HomeActivity.enableSwitch.isChecked());

        editor.findViewById(R.id.lsave).performClick();
        // Save runs off the main thread and ends by finishing the editor.
        waitFor(editor::isFinishing);
        // The file lands in Pictures under a folder named after the app; exactly one is expected.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                editor.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        Bitmap stored = EditImgActivity.decodeBase64(PreferenceManager.getDefaultSharedPreferences(editor).getString("imagePreferance", ""));
        // The file and the stored copy are both the size of layoutAll, the view captured.
        assertTrue(file.getWidth() == editor.layoutAll.getWidth() && stored.getHeight() == editor.layoutAll.getHeight());
        int centre = file.getPixel(file.getWidth() / 2, file.getHeight() / 2);
        // The centre matches the sticker's own centre pixel, since the row tap placed it
        // mid-photo.
        assertTrue(near(BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_1).getPixel(128, 128), centre));
        // Near the top right, clear of the sticker, the photo shows through.
        assertTrue(near(PHOTO, stored.getPixel(700, 20)));
        assertEquals(0, count(stored, Color.RED));                 // no sticker frame or handles
        int themed = 0, tint = Color.rgb(165, 164, 85);             // stars at 60% over the photo
        // Every second pixel in each direction is sampled, a quarter of the image.
        for (int x = 0; x < stored.getWidth(); x += 2) {
            for (int y = 0; y < stored.getHeight(); y += 2) if (near(tint, stored.getPixel(x, y))) themed++;
        }
        assertEquals(0, themed);                                   // the theme plays over the picture, not in it
        assertEquals("stars_animated_bg.json", AppPreferences.getInstance(editor).getString("savetheme", null));
        assertEquals("wrap", AppPreferences.getInstance(editor).getString("themehw", null));
        // Save starts ChargescreenService and turns Home's switch on.
        assertEquals(new ComponentName(app, ChargescreenService.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(HomeActivity.enableSwitch.isChecked());

        PreviewActivity preview = AppHost.next(editor);
        // The preview shows the saved picture with the stars theme over it; "wrap" maps to
        // FIT_CENTER.
        waitFor(() -> preview.imagePreview.getDrawable() != null && near(STARS, themeColour(preview.themeAnimView)));
        assertEquals(ImageView.ScaleType.FIT_CENTER, preview.themeAnimView.getScaleType());
        // The preview's rendered centre at (360,640) matches the saved file's centre.
        assertTrue(near(centre, render(preview.imagePreview).getPixel(360, 640)));
        preview.findViewById(R.id.ivSetAnimOrPhoto).performClick();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(preview);
        // Set stores the same bitmap under Image, selects photo mode with position 1 and returns
        // to Home.
        assertTrue(EditImgActivity.decodeBase64(defaults.getString("Image", "")).sameAs(stored));
        assertEquals(1, defaults.getInt("position", -1));
        assertEquals(HomeActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithoutPermissionsAsksForOverlayThenNotificationAccessThenSaves() throws Exception {
        AppPreferences.getInstance(AppHost.app()).putString("savetheme", "stars_animated_bg.json");
        AppPreferences.getInstance(AppHost.app()).putString("themehw", "wrap");
        ThemeAdapter.currentScaleMode = "fill";                    // left by an earlier editor
        ActivityController<EditImgActivity> controller = openEditor();
        EditImgActivity editor = controller.get();
        editor.findViewById(R.id.lsave).performClick();
        AppHost.idle(1);
        // Without overlay permission, Save shows the overlay dialog first and saves nothing yet.
        assertSame(editor.overlayDialog, ShadowDialog.getLatestDialog());
        press(editor.overlayDialog, OK);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(editor).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();                              // back from the overlay settings
        AppHost.idle(1);
        // The resume after the overlay grant leads on to the notification-access dialog.
        press(editor.notificationDialog, OK);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(editor).getNextStartedActivity().getAction());
        // Access is still missing, so the editor stays open.
        assertFalse(editor.isFinishing());
        grantPermissions();
        controller.pause().resume();                              // back from the listener settings
        // The resume with both permissions completes the pending save without another tap.
        waitFor(editor::isFinishing);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(editor).getString("imagePreferance", null));
        assertEquals("stars_animated_bg.json", AppPreferences.getInstance(editor).getString("savetheme", null));
        assertEquals("wrap", AppPreferences.getInstance(editor).getString("themehw", null));  // no theme tapped: kept
        assertTrue(HomeActivity.enableSwitch.isChecked());
        assertEquals(PreviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedNotificationAccessTurnsHomeSwitchOffAndSavesNothing() throws Exception {
        // Overlay is granted and the switch is on from the start, so Save asks only for
        // notification access.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("activekey", "active").commit();
        ActivityController<EditImgActivity> controller = openEditor();
        EditImgActivity editor = controller.get();
        assertTrue(HomeActivity.enableSwitch.isChecked());
        editor.findViewById(R.id.lsave).performClick();           // overlay granted: straight to notification access
        AppHost.idle(1);
        assertNull(editor.overlayDialog);
        press(editor.notificationDialog, OK);
        controller.pause().resume();                              // back without granting it
        AppHost.idle(1);
        // A return without access shows a second dialog, not the first one again.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && ask != editor.notificationDialog);
        // Refusing it turns the feature off, both in Home's switch and in activekey, and saves
        // nothing.
        press(ask, CANCEL);
        assertFalse(HomeActivity.enableSwitch.isChecked());
        assertEquals("deactive", PreferenceManager.getDefaultSharedPreferences(editor).getString("activekey", null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(editor).getString("imagePreferance", null));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void saveOnXiaomiOpensAutoStartAndPopUpPermissionFirst() throws Exception {
        // This manufacturer string makes Save take an extra vendor-specific step first.
        ShadowBuild.setManufacturer("Xiaomi");
        grantPermissions();
        EditImgActivity editor = openEditor().get();
        editor.findViewById(R.id.lsave).performClick();
        AppHost.idle(1);
        // Save first opens CustomPermissionActivity and then waits on the pop-up window dialog.
        assertEquals(CustomPermissionActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertFalse(editor.isFinishing());
        press((AlertDialog) ShadowDialog.getLatestDialog(), OK);   // the pop-up window dialog
        waitFor(editor::isFinishing);
        // The newest start comes first: Preview, after the vendor editor the dialog opened.
        assertEquals(PreviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(editor).getNextStartedActivity().getAction());
        // The flag in AppPreferences records that the pop-up permission was asked.
        assertTrue(AppPreferences.getInstance(editor).getBoolean("PopupWindowMIUI", false));
    }

    @Test
    public void captureViewFillsWhiteWithoutBackgroundAndKeepsABackground() throws Exception {
        EditImgActivity editor = openEditor().get();
        // rlForStickerView has no background, so the capture is filled white.
        Bitmap plain = editor.captureView(editor.rlForStickerView);       // no background, nothing on it
        assertEquals(Color.WHITE, plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2));
        // The save button's parent has the primary-colour background, which the capture keeps
        // instead of white.
        Bitmap bar = editor.captureView((View) editor.findViewById(R.id.lsave).getParent()); // the coloured tool bar
        assertEquals(editor.getResources().getColor(R.color.colorPrimary), bar.getPixel(2, 2));
    }

    /** Home on its Image tab (where a photo is picked), then the editor as the crop screen opens it. */
    private static ActivityController<EditImgActivity> openEditor() throws Exception {
        AppHost.startProcess();
        // Storage is granted so the photo can be written and read.
        AppHost.grantStorage();
        HomeActivity home = AppHost.launch(new Intent(AppHost.app(), HomeActivity.class));
        // Tab index 1 is the Image tab.
        home.tabLayout.getTabAt(1).select();
        AppHost.idle(1);
        // writePhoto supplies the gallery URI that the crop screen would pass.
        Intent intent = new Intent(home, EditImgActivity.class).putExtra("galleryImgUri", EditorTest.writePhoto());
        ActivityController<EditImgActivity> controller = Robolectric.buildActivity(EditImgActivity.class, intent).setup();
        // The gallery image loads asynchronously; the controller is returned once it shows.
        waitFor(() -> controller.get().ivGalleryImg.getDrawable() != null);
        return controller;
    }

    private static void grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        // Notification access is granted by listing the service's component in the secure setting
        // that holds enabled listeners.
        Settings.Secure.putString(AppHost.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(AppHost.app(), ChargescreenService.class).flattenToString());
    }

    private static void press(AlertDialog dialog, int button) {
        // The dialog must be showing; one idle pass after the click lets its work run.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        AppHost.idle(1);
    }
}
