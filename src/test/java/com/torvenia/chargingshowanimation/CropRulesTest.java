/*
 * Covers rules and error paths of the gallery picker and the crop screen. It checks how albums are
 * sorted and which album label survives a resume, and which selected images confirmSelection sends
 * on to crop. It also checks how buildOutputFileName names crops, how resizeBitmap fits an image
 * into a 720x1280 frame, and how crop errors are reported. Setup and images come from
 * PickPhotoTest. MyApplication's static selection, folders and label carry state between picker
 * and crop screen. picker and loaded wait on the progress dialog, since albums load off the main
 * thread.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.PickPhotoTest.image;
import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.torvenia.chargingshowanimation.customads.MyApplication;
import com.torvenia.chargingshowanimation.customgallery.activity.ImageSelectionActivity;
import com.torvenia.chargingshowanimation.customgallery.crop.SampleCropActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment.UCropResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.model.FolderItem;
import app.model.ImageItem;
import app.util.storage.StoragePaths;

/** The picker's and the crop screen's rules and error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropRulesTest {

    @Before
    public void setUp() throws Exception {
        // Same process, storage and static resets as PickPhotoTest.
        new PickPhotoTest().setUp();
    }

    /** The picker once its albums are loaded (on create, and again on each resume). */
    static ActivityController<ImageSelectionActivity> loaded(ActivityController<ImageSelectionActivity> controller) throws Exception {
        // The progress dialog closes when the album scan finishes; albums are read only after
        // that.
        waitFor(() -> !controller.get().progressDialog.isShowing());
        return controller;
    }

    static ActivityController<ImageSelectionActivity> picker() throws Exception {
        // setup runs create through resume, so one album load happens here.
        return loaded(Robolectric.buildActivity(ImageSelectionActivity.class).setup());
    }

    static SampleCropActivity crop() throws Exception {
        // A 400x600 red photo in the camera folder; the crop screen receives its path under
        // "path".
        File photo = image("DCIM/Camera/photo.jpg", 400, 600, Color.RED);
        return AppHost.launch(new Intent(AppHost.app(), SampleCropActivity.class).putExtra("path", photo.getPath()));
    }

    @Test
    public void albumsAreSortedAndTheCurrentLabelFallsBackOnResume() throws Exception {
        File[] files = {image("DCIM/Camera/a.jpg", 8, 8, 0), image("Download/b.jpg", 8, 8, 0),
                image("Pictures/Screens/c.jpg", 8, 8, 0), image("WhatsApp/Media/.Statuses/d.jpg", 8, 8, 0)};
        ActivityController<ImageSelectionActivity> controller = picker();
        MyApplication app = MyApplication.getInstance();
        // The label is a bucket id, the hash of the lower-cased parent folder, here the Download
        // folder's.
        app.setLabel(String.valueOf(files[1].getParent().toLowerCase().hashCode()));

        files[1].delete(); // the current album is gone when the picker returns
        // With the current album gone, the resume falls back to the first album in
        // case-insensitive order.
        loaded(controller.pause().resume());
        List<String> sorted = new ArrayList<>(app.getImagesByBucket().keySet());
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(3, sorted.size());
        // Three albums remain once b's folder is emptied, listed in the same case-insensitive
        // order.
        assertEquals(sorted, controller.get().albumAdapter.bucketIds);
        assertEquals(sorted.get(0), app.getLabel());

        app.setLabel(sorted.get(2)); // a label that still names an album stays
        loaded(controller.pause().resume());
        assertEquals(sorted.get(2), app.getLabel());

        // With no albums the list empties but the label keeps its last value instead of falling
        // back.
        for (File f : files) f.delete(); // no albums left: the label stays as it was
        loaded(controller.pause().resume());
        assertTrue(controller.get().albumAdapter.bucketIds.isEmpty());
        assertEquals(sorted.get(2), app.getLabel());
    }

    @Test
    public void confirmSelectionQueuesOnlyUncroppedImages() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) image("DCIM/Camera/" + name + ".jpg", 8, 8, 0);
        ImageSelectionActivity picker = picker().get();
        MyApplication app = MyApplication.getInstance();
        List<ImageItem> images = app.getImagesForBucket(app.getLabel()); // c, b, a
        // A limit of 3 lets all three images be added to the selection.
        MyApplication.limit = 3;
        for (ImageItem image : images) app.addImage(image);
        FolderItem cropped = new FolderItem();
        // Upper-casing b's path shows that the cropped-source match ignores case.
        cropped.setSourcePath(images.get(1).imagePath.toUpperCase());
        cropped.setResultPath("/crops/b.jpg");
        MyApplication.folders.add(cropped);

        picker.confirmSelection();
        Intent next = shadowOf(picker).getNextStartedActivity();
        // images.get(0) is c and images.get(2) is a: the two uncropped images are joined with "?",
        // their selection indexes 0 and 2 go into seq, and hw is the 1280x720 target.
        assertEquals(images.get(0).imagePath + "?" + images.get(2).imagePath, next.getStringExtra("path"));
        assertEquals("0?2", next.getStringExtra("seq"));
        assertArrayEquals(new int[]{1280, 720}, next.getIntArrayExtra("hw"));
        // folders keeps one slot per selected image: the cropped entry stays at index 1 and the
        // other slots are new entries with no source path yet.
        assertEquals(3, MyApplication.folders.size());
        assertSame(cropped, MyApplication.folders.get(1));
        assertNull(MyApplication.folders.get(0).getSourcePath());
        assertTrue(picker.isFinishing());

        // Every image already cropped: nothing to crop, the picker closes.
        ImageSelectionActivity again = picker().get();
        // Selection and folders are static, so they are reset by hand before the second run.
        MyApplication.allImages.clear();
        app.addImage(images.get(1));
        MyApplication.folders.clear();
        MyApplication.folders.add(cropped);
        again.confirmSelection();
        // With every selected image already cropped nothing is started, yet the picker still
        // finishes.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void buildOutputFileNameStampsTheTimeAndIndex() throws Exception {
        SampleCropActivity crop = crop();
        // Crops go to CropTempImg under the app folder, which the crop screen creates.
        String tempDir = new StoragePaths().getAppFolderPath() + "/CropTempImg/";
        assertEquals(tempDir, crop.tempDir);
        assertTrue(new File(tempDir).isDirectory());
        // The name is tempDir, an 8-digit date, "_", a 6-digit time, "_2_" for index 2, then the
        // file's extension; the dot in "x.y" must not be mistaken for it.
        String name = crop.buildOutputFileName("/storage/x.y/photo.jpeg", 2);
        assertTrue(name, Pattern.matches(Pattern.quote(tempDir) + "\\d{8}_\\d{6}_2_\\.jpeg", name));
        // A file name with no extension makes the method throw.
        assertThrows(StringIndexOutOfBoundsException.class, () -> crop.buildOutputFileName("/storage/x.y/photo", 1));
    }

    @Test
    public void resizeBitmapFillsTheFrameAndCentresTheImage() throws Exception {
        SampleCropActivity crop = crop();
        // Portrait: the whole image pillarboxed over a centre crop of itself (rows trimmed).
        Bitmap out = crop.resizeBitmap(bands(360, 800, true), 720, 1280);
        assertEquals(720, out.getWidth());
        assertEquals(1280, out.getHeight());
        assertEquals(Color.RED, out.getPixel(360, 2));
        assertEquals(Color.BLUE, out.getPixel(360, 1277));
        assertEquals(Color.GREEN, out.getPixel(5, 2));

        // Landscape: the whole image letterboxed over a centre crop of itself (columns trimmed).
        out = crop.resizeBitmap(bands(800, 360, false), 720, 1280);
        assertEquals(Color.RED, out.getPixel(5, 640));
        assertEquals(Color.GREEN, out.getPixel(5, 470));
        assertEquals(Color.GREEN, out.getPixel(5, 100));
    }

    /** Green with a red band first (top rows or left columns) and a blue band last, 70 px each. */
    static Bitmap bands(int w, int h, boolean rows) {
        // The bands are 70 px whatever the bitmap's size.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int i = rows ? y : x, length = rows ? h : w;
                b.setPixel(x, y, i < 70 ? Color.RED : i >= length - 70 ? Color.BLUE : Color.GREEN);
            }
        }
        return b;
    }

    @Test
    public void cropErrorsShowAToastAndStayOnTheCropScreen() throws Exception {
        SampleCropActivity crop = crop();
        // An error result shows its exception's message; with no exception attached, a generic
        // message.
        crop.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new IOException("No space left"))));
        assertEquals("No space left", ShadowToast.getTextOfLatestToast());
        crop.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, new Intent()));
        assertEquals("Unexpected error", ShadowToast.getTextOfLatestToast());
        // OK with no output URI reports that the cropped image cannot be retrieved.
        crop.onCropFinish(new UCropResult(Activity.RESULT_OK, new Intent()));
        assertEquals("Cannot retrieve the cropped image", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A URI with nothing behind it shows the generic error, starts nothing and records no
        // crop.
        crop.saveCroppedImage(Uri.parse("content://media/external/images/media/7"));
        assertEquals("Unexpected error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(crop).getNextStartedActivity());
        assertTrue(MyApplication.folders.isEmpty());
        new File(crop.sourcePath).delete(); // a crop that fails: Back works again
        // The crop button is the menu item's action view, so it is clicked directly.
        crop.toolbar.getMenu().findItem(R.id.menu_crop).getActionView().performClick();
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
    }
}
