/*
 * Tests the creation viewer over pictures saved with MyCreationTest's helpers. The viewer opens
 * from My creations at a tapped cell, pages with a synthetic swipe, shares through a chooser or
 * through one app, deletes after a confirm dialog and hands the shown picture to the editor on
 * Set. The static helpers here are reused elsewhere. They check state through the viewer's fields
 * (creationPaths, pager, currentPosition) and through the intents Robolectric recorded. The last
 * test checks that after a delete, share and Set follow the page now shown.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static com.torvenia.chargingshowanimation.MyCreationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvenia.chargingshowanimation.activity.CreationViewerActivity;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.activity.MyCreationActivity;
import com.torvenia.chargingshowanimation.activity.PreviewActivity;
import com.torvenia.chargingshowanimation.services.ChargescreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

/** Issue 8, jobs 3-4: the creation viewer (swipe, share, delete, Set -> editor) and its position after a delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationViewerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with the same process and storage setup as MyCreationTest.
        startWithStorage();
    }

    /** Home -> My creations, then a tap on the picture at {@code position}. */
    static CreationViewerActivity openViewer(int position) throws Exception {
        MyCreationActivity my = openMyCreations();
        cell(my, position).performClick();
        // Tapping a cell closes My creations before the viewer opens, so the viewer is taken from
        // the activity that my started.
        assertTrue(my.isFinishing());
        return AppHost.next(my);
    }

    /** The visible page is the picture at path, drawn in its colour. */
    static void assertShows(CreationViewerActivity viewer, String path) throws Exception {
        // The current page must map to path through creationPaths; its photo view, found by the
        // path tag, is then awaited until it is drawn in the file's colour.
        assertEquals(path, viewer.creationPaths.get(viewer.pager.getCurrentItem()));
        ImageView photo = viewer.pager.findViewWithTag(path).findViewById(R.id.photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && color(photo) == colorOf(path));
    }

    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // A drag from 90% to 10% of the width: events 10 ms apart, x falling 8% a step, DOWN at
        // i=0, UP at i=11 with x held at its step-10 value.
        float y = view.getHeight() / 2f, w = view.getWidth();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, w * (0.9f - 0.08f * Math.min(i, 10)), y, 0));
        }
        // One idle pass lets the pager settle on the next page.
        AppHost.idle(1);
    }

    /** The share intent inside the chooser the viewer started, streaming the file at path. */
    static Intent sharedFile(CreationViewerActivity viewer, String path) throws Exception {
        // getNextStartedActivity removes the intent, so each call checks a new share.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSharedFile(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), path);
        return send;
    }

    static void deleteShownPicture(CreationViewerActivity viewer) {
        // Delete goes through the toolbar item, and the file goes only after the confirm dialog's
        // positive button is pressed.
        viewer.toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirmLatestDialog("Are you sure you want to Delete this Photo?");
    }

    static EditImgActivity pressSet(CreationViewerActivity viewer) throws Exception {
        viewer.setButton.performClick();
        // The editor starts after background work, so the test waits for a queued start; peek
        // leaves it in place for AppHost.next.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        return AppHost.next(viewer);
    }

    @Test
    public void viewerSwipesSharesAndDeletesUntilBackToMyCreations() throws Exception {
        saveThree();
        CreationViewerActivity viewer = openViewer(1);
        // A copy, so later checks still index the paths as they were before any delete.
        List<String> paths = new ArrayList<>(MyCreationActivity.imagePaths);
        assertShows(viewer, paths.get(1));
        AppHost.screenshot(viewer, "CreationViewer");

        swipeLeft(viewer.pager);
        // Swiping left from page 1 moves to page 2, the last of three.
        assertEquals(2, viewer.currentPosition);
        assertShows(viewer, paths.get(2));

        // Each row: the button id, the package the share must target, and the name in the install
        // prompt.
        Object[][] apps = {{R.id.imgFbShare, "com.facebook.katana", "Facebook"},
                {R.id.imgInstashare, "com.instagram.android", "Instagram"},
                {R.id.imgWhatsAppShare, "com.whatsapp", "Whatsapp"}};
        for (Object[] app : apps) {
            viewer.findViewById((Integer) app[0]).performClick();
            // Without the package the button shows a toast and starts nothing; once it is
            // installed, the same click sends the share to that package.
            assertEquals("Please Install " + app[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(viewer).getNextStartedActivity());
            PackageInfo info = new PackageInfo();
            info.packageName = (String) app[1];
            shadowOf(viewer.getPackageManager()).installPackage(info);
            viewer.findViewById((Integer) app[0]).performClick();
            assertEquals(app[1], sharedFile(viewer, paths.get(2)).getPackage());
        }
        viewer.findViewById(R.id.imgMoreShare).performClick();
        // The generic share sets no package, so every target can receive it.
        assertNull(sharedFile(viewer, paths.get(2)).getPackage());

        deleteShownPicture(viewer);
        assertFalse(new File(paths.get(2)).exists());
        // Deleting the last page leaves two and shows the page before it.
        assertEquals(2, viewer.pager.getAdapter().getCount());
        assertShows(viewer, paths.get(1));
        deleteShownPicture(viewer);
        deleteShownPicture(viewer);
        // Two more deletes empty the folder; with nothing left the viewer closes and reopens My
        // creations.
        assertEquals(0, folder().listFiles().length);
        assertTrue(viewer.isFinishing());
        assertEquals(MyCreationActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setOpensTheEditorWhoseSaveReplacesThePicture() throws Exception {
        saveThree();
        CreationViewerActivity viewer = openViewer(1);
        String path = MyCreationActivity.imagePaths.get(1);
        EditImgActivity editor = pressSet(viewer);
        // Set passes the shown picture's path, not its index, under isFromMyCreationPosition.
        assertEquals(path, editor.getIntent().getStringExtra("isFromMyCreationPosition"));
        // (Robolectric's ImageDecoder reads a blank 100x100 bitmap here, so only the path is checked.)

        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(editor.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(editor, ChargescreenService.class).flattenToString());
        editor.findViewById(R.id.lsave).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null
                && PreviewActivity.class.getName().equals(shadowOf(editor).peekNextStartedActivity().getComponent().getClassName()));
        // Saving over a creation deletes the old file and writes one named by a 13-digit timestamp
        // in .jpg, keeping the count at three.
        assertFalse(new File(path).exists());
        List<String> names = new ArrayList<>(Arrays.asList(folder().list()));
        names.removeAll(Arrays.asList("1000.png", "1001.png", "1002.png"));
        assertEquals(3, folder().list().length);
        assertTrue(names.get(0).matches("\\d{13}\\.jpg"));
    }

    @Test
    public void afterADeleteShareAndSetUseThePictureShown() throws Exception {
        // Two pictures opened at the first; deleting it makes the second one position 0.
        save("1000.png", RED);
        save("1001.png", GREEN);
        CreationViewerActivity viewer = openViewer(0);
        List<String> paths = new ArrayList<>(MyCreationActivity.imagePaths);
        deleteShownPicture(viewer);
        assertEquals(0, viewer.currentPosition);
        assertShows(viewer, paths.get(1));
        viewer.findViewById(R.id.imgMoreShare).performClick();
        // Share and Set must use the picture shown after the delete, not the one deleted.
        sharedFile(viewer, paths.get(1));
        assertEquals(paths.get(1), pressSet(viewer).getIntent().getStringExtra("isFromMyCreationPosition"));
    }
}
