/*
 * Tests the Image tab's photo flow, from the launcher through the storage permission request, the
 * picker's albums, the crop screen and the editor. A content provider registered under the media
 * store authority answers the app's image queries by scanning real files under external storage.
 * It sorts rows by path and fills only the requested columns. Helpers write solid-colour JPEG or
 * PNG files, open the picker and wait for its loading dialog to close, tap grid items, and press
 * the crop action. Results are checked by the colour at the centre of each written file. Static
 * state in MyApplication is reset before each test, because the picker keeps its folders and
 * images there.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.customads.MyApplication;
import com.torvenia.chargingshowanimation.customgallery.activity.ImageSelectionActivity;
import com.torvenia.chargingshowanimation.customgallery.crop.SampleCropActivity;
import com.yalantis.ucrop.UCropFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.util.storage.StoragePaths;

/** Image tab -> picker -> crop -> editor, from the launcher, over a media store of real files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoTest {

    /**
     * The phone's media store: the image files under external storage, hidden folders skipped;
     * bucket = parent folder. Columns the app does not read are left null.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The cursor from the most recent query, kept so a test can check that the app closed it.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<File> files = new ArrayList<>();
            scan(Environment.getExternalStorageDirectory(), files);
            // Orders by full path: descending when the sort clause ends in DESC, otherwise
            // ascending. For DCIM/Camera/a_blue.jpg and b_red.jpg, DESC puts b_red.jpg first.
            files.sort((a, b) -> sort != null && sort.endsWith("DESC") ? b.compareTo(a) : a.compareTo(b));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                Map<String, Object> row = new HashMap<>();
                row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
                // The id is the hash of the lower-cased parent path, so every file in one folder
                // gets the same bucket id.
                row.put(MediaStore.Images.Media.BUCKET_ID, f.getParent().toLowerCase().hashCode());
                // Values follow the projection's order. Columns not in the row map come out null.
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return last = cursor;
        }

        /**
         * Recursive walk from the storage root. Any entry whose name starts with a dot is skipped,
         * along with everything under it.
         */
        static void scan(File dir, List<File> out) {
            for (File f : dir.listFiles()) {
                // Files under WhatsApp/Media/.Statuses never reach the cursor, so the Whatsapp
                // Status album expected later is not built from these rows.
                if (f.getName().startsWith(".")) continue;
                if (f.isDirectory()) scan(f, out);
                else if (f.getName().matches("(?i).*\\.(jpe?g|png|gif)")) out.add(f);
            }
        }

        /**
         * Only query is used by the app. The write methods do nothing and report no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.startProcess();
        AppHost.grantStorage();
        // Registers the provider under the media store authority, so the app's queries on
        // EXTERNAL_CONTENT_URI reach it.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority());
        // These static lists and the picker reference survive between tests in the same process,
        // so they are emptied before each one.
        MyApplication.folders.clear();
        MyApplication.allImages.clear();
        MyApplication.imageSelectionActivity = null;
    }

    /** A solid-colour image file at the given path under external storage. */
    static File image(String path, int w, int h, int color) throws Exception {
        // The path is relative to the external storage root, for example DCIM/Camera/x.jpg.
        return image(new File(Environment.getExternalStorageDirectory(), path), w, h, color);
    }

    static File image(File f, int w, int h, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The format follows the extension: PNG for .png, JPEG otherwise. JPEG is lossy, which
            // is why colour checks use thresholds like red > 200 rather than exact values.
            b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /**
     * Runs the main looper until the condition holds (the picker loads on a background thread).
     * The clock moves too: a pending frame's barrier holds back the task's result until it is drawn.
     */

    static Activity home() throws Exception {
        // Resolves the launcher activity's class so the intent is explicit. The activity after it,
        // past the splash, is Home.
        Context context = AppHost.app();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        launch.setClassName(context, context.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        return AppHost.next(AppHost.launch(launch));
    }

    /** Image tab, "Pick a Photo", and the picker once it has loaded. */
    static ImageSelectionActivity pick(Activity home) throws Exception {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        // Lets the tab switch settle before the button on the Image page is clicked.
        AppHost.idle(1);
        home.findViewById(R.id.btnPickPhoto).performClick();
        ImageSelectionActivity picker = AppHost.next(home);
        // The picker loads on a background thread and hides its progress dialog when done. Polling
        // for that avoids reading an empty grid.
        waitFor(() -> !picker.progressDialog.isShowing());
        // One more pass so the image grid lays out its items before they are looked up.
        AppHost.idle(1);
        return picker;
    }

    static View item(RecyclerView list, int position) {
        // Returns null for a position that is not laid out yet. The callers first wait for the
        // picker to load.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static SampleCropActivity openCrop(ImageSelectionActivity picker, int position) throws Exception {
        // Tapping an image in the picker opens the crop screen for it.
        item(picker.imageRecycler, position).performClick();
        return AppHost.next(picker);
    }

    /** The crop button (menu_crop's action view); returns what the crop screen started. */
    static Intent pressCrop(SampleCropActivity crop) {
        ((Toolbar) crop.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_crop).getActionView().performClick();
        AppHost.idle(1);
        // A successful crop finishes the crop screen, so the started intent is its result.
        assertTrue(crop.isFinishing());
        return shadowOf(crop).getNextStartedActivity();
    }

    static int centre(String path) {
        // Reads the centre pixel, which is away from any edge artefacts that JPEG encoding may
        // add.
        Bitmap b = BitmapFactory.decodeFile(path);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void pickAPhotoAsksForStorageAndOpensThePickerOnlyWhenAllowed() throws Exception {
        // The extra that carries the permission names on the request intent and on the answer sent
        // back.
        final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions start denied, so clicking the button must ask for them.
        shadowOf((Application) AppHost.app()).denyPermissions(storage);
        File mine = image("DCIM/Camera/mine.jpg", 40, 60, Color.RED);
        Activity home = home();
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        AppHost.idle(1);
        // The first round answers Deny and the second Allow. Each click must send a fresh request
        // for the same two permissions.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            home.findViewById(R.id.btnPickPhoto).performClick();
            Intent ask = shadowOf(home).getNextStartedActivity();      // answered as the system's dialog does
            assertArrayEquals(storage, ask.getStringArrayExtra(NAMES));
            shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(NAMES, storage)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer}));
            AppHost.idle(1);
        }
        ImageSelectionActivity picker = AppHost.next(home);   // opened by Allow only
        // Nothing besides the picker was started, so the denied round opened nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        waitFor(() -> !picker.progressDialog.isShowing());
        AppHost.idle(1);
        item(picker.imageRecycler, 0).performClick();
        // mine.jpg is the only image on storage, so it is the first grid item.
        assertEquals(mine.getPath(), shadowOf(picker).getNextStartedActivity().getStringExtra("path"));
        // The app must close the media store cursor after reading it.
        assertTrue(MediaStoreStandIn.last.isClosed());
        picker.doneButton.performClick(); // done keeps the selection
        // Done leads to the crop screen. The cropped file must still be mostly red, so it came
        // from mine.jpg.
        assertTrue(Color.red(centre(pressCrop(AppHost.next(picker)).getStringExtra("galleryImgUri"))) > 200);
    }

    @Test
    public void imageTabListsMediaStoreAndStatusAlbums() throws Exception {
        Activity home = home();
        // With no images on storage, the picker shows a toast, finishes, and sends the user back
        // to Home.
        ImageSelectionActivity empty = pick(home);
        assertEquals("No Images Found!", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        File camera = image("DCIM/Camera/IMG_1.jpg", 40, 60, Color.RED);
        File download = image("Download/pic.png", 40, 60, Color.GREEN);
        File status = image("WhatsApp/Media/.Statuses/status.jpg", 40, 60, Color.BLUE);
        // A picture in the app's own folder must not appear as an album, as the album set checked
        // below shows.
        image(new File(new StoragePaths().getAppFolderPath(), "saved.jpg"), 40, 60, Color.BLACK);

        ImageSelectionActivity picker = pick(home);
        Map<String, View> albums = new HashMap<>();
        // Maps each album's shown name to its view, so albums can be clicked by name whatever
        // order the adapter uses.
        for (int i = 0; i < picker.albumAdapter.getItemCount(); i++) {
            View v = item(picker.albumRecycler, i);
            albums.put(((TextView) v.findViewById(R.id.tvAlbumName)).getText().toString(), v);
        }
        // Albums are named after parent folders, plus the status album. The app's own folder adds
        // none.
        assertEquals(new HashSet<>(Arrays.asList("Camera", "Download", "Whatsapp Status")), albums.keySet());

        String[][] expected = {{"Download", download.getPath()}, {"Whatsapp Status", status.getPath()}, {"Camera", camera.getPath()}};
        // Each album holds one file, so after clicking an album the grid shows one item whose path
        // must be that file.
        for (String[] album : expected) {
            albums.get(album[0]).performClick();
            AppHost.idle(1);
            assertEquals(1, picker.imageRecycler.getChildCount());
            item(picker.imageRecycler, 0).performClick();
            assertEquals(album[1], shadowOf(picker).getNextStartedActivity().getStringExtra("path"));
        }
    }

    @Test
    public void tappedImageIsCroppedInA9by16FrameAndOpensInTheEditor() throws Exception {
        image("DCIM/Camera/photo.jpg", 400, 600, Color.RED);
        ImageSelectionActivity picker = pick(home());
        SampleCropActivity crop = openCrop(picker, 0);
        AppHost.screenshot(crop, "SampleCropActivity");
        // 400x600 is wider than 9:16, so the frame is limited by the height.
        UCropFragment.CropView view = crop.cropFragment.cropView;
        // The ratio 9/16 = 0.5625 must hold within 0.01.
        assertEquals(9 / 16f, view.frame.width() / view.frame.height(), 0.01f);

        // A two-finger turn rotates the photo after "Rotate", and no longer after "Scale".
        Toolbar toolbar = crop.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_rotate, 0);
        turn(view);
        // Read from the crop view's matrix. The check needs only more than 10 degrees, not the
        // full 30 the gesture turns.
        float turned = angle(view);
        assertTrue("rotated " + turned, Math.abs(turned) > 10);
        toolbar.getMenu().performIdentifierAction(R.id.menu_scale, 0);
        turn(view);
        // In scale mode the same gesture must leave the angle within half a degree of its previous
        // value.
        assertEquals(turned, angle(view), 0.5f);

        // Back is ignored while a crop runs.
        crop.cropping = true;
        crop.onBackPressed();
        assertFalse(crop.isFinishing());
        crop.cropping = false;

        Intent edit = pressCrop(crop);
        // Pressing crop also finishes the picker, so back from the editor skips it.
        assertTrue(picker.isFinishing());
        String cropped = edit.getStringExtra("galleryImgUri");
        // Cropped files are written to CropTempImg under the app folder.
        assertTrue(cropped, cropped.startsWith(new StoragePaths().getAppFolderPath() + "/CropTempImg/"));
        Bitmap result = BitmapFactory.decodeFile(cropped); // 338x600 from the stand-in, re-saved
        assertEquals(720, result.getWidth());
        // 720x1280 keeps the 9:16 ratio of the frame.
        assertEquals(1280, result.getHeight());
        EditImgActivity editor = AppHost.launch(edit);
        // The editor takes the cropped path from the intent's galleryImgUri extra.
        assertEquals(cropped, editor.imageUrl);
    }

    /** Two fingers 200 px apart on the centre turn by 30 degrees. */
    static void turn(View view) {
        // The gesture is centred on the view, so the picture turns about its middle.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        // The second finger goes down with pointer index 1 in the action's index bits. At 0
        // degrees, the fingers sit at cx-100 and cx+100 on the centre line.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 0));
        // Moving to 30 degrees puts the fingers at about (cx-86.6, cy-50) and (cx+86.6, cy+50).
        // Since y grows downwards, that is a 30 degree clockwise turn on screen.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy, 30));
        // Lifting pointer index 1 first leaves a normal one-finger UP to end the gesture.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 30));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    /**
     * Builds a two-pointer event with ids 0 and 1, placed 100 px on either side of the centre
     * along the given angle.
     */
    static MotionEvent fingers(int action, float cx, float cy, double degrees) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // For 0 degrees dx=100 and dy=0. For 30 degrees dx is about 86.6 and dy is 50.
        float dx = (float) (100 * Math.cos(Math.toRadians(degrees))), dy = (float) (100 * Math.sin(Math.toRadians(degrees)));
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = cx + (i == 0 ? -dx : dx);
            coords[i].y = cy + (i == 0 ? -dy : dy);
        }
        // The arguments after the coordinates are zero meta state and buttons, precision 1 on both
        // axes, and zero device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float angle(UCropFragment.CropView view) {
        float[] v = new float[9];
        view.matrix.getValues(v);
        // In a matrix that scales by s and rotates by t, MSCALE_X is s·cos t and MSKEW_Y is s·sin
        // t, so atan2 gives t whatever the scale. For example, 1.732 and 1 give 30 degrees.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    @Test
    public void secondPickOpensTheEditorWithTheSecondImage() throws Exception {
        image("DCIM/Camera/b_red.jpg", 400, 600, Color.RED);
        // The app's query sorts in DESC order, so the descending path order puts b_red.jpg at
        // position 0 and a_blue.jpg at 1.
        image("DCIM/Camera/a_blue.jpg", 400, 600, Color.BLUE);
        Activity home = home();
        Intent first = pressCrop(openCrop(pick(home), 0));
        assertTrue(Color.red(centre(first.getStringExtra("galleryImgUri"))) > 200);
        // Back from the editor returns straight to Home, because the crop and picker screens have
        // finished.
        AppHost.launch(first).onBackPressed(); // back to Home

        // Crop names carry the second; a new second keeps the first crop's file apart.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
        // Opens the second grid item, the blue picture, through a fresh picker.
        Intent next = pressCrop(openCrop(pick(home), 1));
        int pixel = centre(next.getStringExtra("galleryImgUri"));
        // The second crop must be blue and not red, so it did not reuse the first crop's file.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
