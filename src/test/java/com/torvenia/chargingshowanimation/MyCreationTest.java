/*
 * Drives the My Creation screen under Robolectric, using real PNG files written into the app's
 * Pictures folder under a temporary external storage root. setUp points the storage root and the
 * public directory base at one temp folder and clears FileProvider's static root cache and the
 * activity's static selection. Only then does it start the app and grant storage. Helpers save
 * solid-colour pictures with strictly increasing timestamps, open the screen through the launcher
 * or directly, and wait until every grid cell has a drawable before comparing cell colours with
 * file colours. The tests read the activity's static imagePaths and selectedPositions directly, so
 * they copy imagePaths before anything deletes from it.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.activity.MyCreationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.*;

/** Issue 8, jobs 1-2: My creations' grid, multi-select share and delete; loadImageFiles, deleteSelectedFiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationTest {

    /**
     * Opaque ARGB colours, one per saved picture, so each grid cell can be matched to its file by
     * colour alone.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    @Before
    public void setUp() throws Exception {
        startWithStorage();
    }

    static void startWithStorage() throws Exception {
        // As on a phone, Pictures lies under the external storage root (the FileProvider's
        // external-path); Robolectric keeps the two apart by default.
        Path root = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(root);
        // The public directory base is the same root, so
        // getExternalStoragePublicDirectory(DIRECTORY_PICTURES) resolves to root/Pictures, inside
        // the FileProvider's external-path.
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        // FileProvider caches its roots statically; a new process resolves them again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The selection is static, so positions left from an earlier test would otherwise carry
        // into this one.
        MyCreationActivity.selectedPositions.clear();
        AppHost.startProcess();
        // Storage is granted after the process starts, so the app can list the folder without a
        // permission prompt.
        AppHost.grantStorage();
    }

    static File folder() {
        // Rebuilt on every call, so it always follows the storage root set in setUp.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Charging Show Animation");
    }

    static void save(String name, int color) throws Exception {
        folder().mkdirs();
        // An 8x8 bitmap filled with one colour, so any pixel of the file or of a scaled copy shows
        // that colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each save is stamped one second after the previous one, so newest-first order follows
        // save order, not write speed or timestamp resolution.
        file.setLastModified(savedAt += 1000);
    }

    static long savedAt = 1_600_000_000_000L;

    static void saveThree() throws Exception {
        // Writes 1000.png red, 1001.png green and 1002.png blue. 1002.png is saved last, so it is
        // the newest.
        for (int i = 0; i < 3; i++) save((1000 + i) + ".png", new int[]{RED, GREEN, BLUE}[i]);
    }

    static int colorOf(String path) {
        // The top-left pixel is enough because every saved picture is one solid colour.
        return BitmapFactory.decodeFile(path).getPixel(0, 0);
    }

    /** The folder's files, newest first. */
    static List<String> newestFirst() {
        // listFiles gives null when the folder is missing, so callers must have saved at least
        // once first.
        List<File> files = new ArrayList<>(Arrays.asList(folder().listFiles()));
        // Sorts by lastModified in descending order. This is the order the tests expect in
        // MyCreationActivity.imagePaths.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getAbsolutePath());
        return paths;
    }

    /** Launcher -> Splash -> Home -> Image tab -> My Creation, with its pictures drawn. */
    static MyCreationActivity openMyCreations() throws Exception {
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        // next returns the activity started after the launch target, here the Home screen reached
        // through the splash.
        HomeActivity home = AppHost.next(AppHost.launch(launch));
        // Page 1 of the static pager is the Image tab, which holds the My Creation button.
        HomeActivity.pager.setCurrentItem(1);
        AppHost.idle(1);
        return openFrom(home);
    }

    static MyCreationActivity openFrom(HomeActivity home) throws Exception {
        home.findViewById(R.id.btnMyCreation).performClick();
        MyCreationActivity my = AppHost.next(home);
        // Accepts either outcome, so one helper serves both an empty folder (placeholder shown)
        // and a filled one (every cell drawn).
        waitFor(() -> my.noImageLayout.getVisibility() == View.VISIBLE || cellsDrawn(my));
        return my;
    }

    static boolean cellsDrawn(MyCreationActivity my) {
        RecyclerView grid = my.recyclerView;
        // Returns false until the adapter is set and every item has a laid-out child, so cell()
        // below never looks up a missing holder.
        if (grid.getAdapter() == null || grid.getChildCount() != grid.getAdapter().getItemCount()) return false;
        // A cell without a drawable has not received its picture yet, so waitFor keeps polling.
        for (int i = 0; i < grid.getChildCount(); i++) if (cell(my, i).getDrawable() == null) return false;
        return true;
    }

    static ImageView cell(MyCreationActivity my, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out;
        // callers only use this after cellsDrawn holds.
        return my.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gallery_image_preview_item);
    }

    static int color(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the centre because the cell's bitmap may be scaled. A solid source gives the
        // same colour throughout.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void confirmLatestDialog(String message) {
        // The delete confirmation is the newest dialog shown. Its message is checked before the
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click, such as deleting files and refreshing the
        // grid, run before the caller asserts.
        AppHost.idle(1);
    }

    /** A content:// URI that the app's FileProvider resolves to the saved file. */
    static void assertSharedFile(Uri uri, String path) {
        assertEquals("content", uri.getScheme());
        try (Cursor c = AppHost.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Name and size come from the provider's OpenableColumns row. Matching them with the
            // file on disk shows the URI maps to that exact file.
            assertEquals(new File(path).getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(path).length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void gridShowsSavedPicturesNewestFirstOrThePlaceholder() throws Exception {
        saveThree();
        MyCreationActivity my = openMyCreations();
        // The activity lists the folder in descending lastModified order, as newestFirst does.
        assertEquals(newestFirst(), MyCreationActivity.imagePaths);
        assertTrue(MyCreationActivity.imagePaths.get(0).endsWith("1002.png"));
        assertEquals(View.VISIBLE, my.recyclerView.getVisibility());
        assertEquals(View.GONE, my.noImageLayout.getVisibility());
        // Cell i must show the picture at imagePaths[i]: blue, then green, then red.
        for (int i = 0; i < 3; i++) assertEquals(colorOf(MyCreationActivity.imagePaths.get(i)), color(cell(my, i)));

        // Empties the folder, then reopens the screen from Home, so the placeholder case is
        // checked with a fresh activity.
        for (File f : folder().listFiles()) f.delete();
        my.onBackPressed();
        // After back, the next activity is the Home screen underneath, which opens My Creation
        // again.
        MyCreationActivity empty = openFrom((HomeActivity) AppHost.next(my));
        assertEquals(View.VISIBLE, empty.noImageLayout.getVisibility());
        assertEquals(View.GONE, empty.recyclerView.getVisibility());
    }

    @Test
    public void longPressSelectsPicturesToShareOrDelete() throws Exception {
        saveThree();
        MyCreationActivity my = openMyCreations();
        Menu menu = my.toolbar.getMenu();
        // Share and delete stay hidden until a long press starts a selection.
        assertFalse(menu.findItem(R.id.action_Share).isVisible());
        // Copied because deleting rewrites the static list that is asserted on later.
        List<String> paths = new ArrayList<>(MyCreationActivity.imagePaths);

        cell(my, 0).performLongClick();
        // A second long press while selecting adds another picture, so cells 0 and 1 are both
        // selected.
        cell(my, 1).performLongClick();
        assertTrue(menu.findItem(R.id.action_Detele).isVisible() && menu.findItem(R.id.action_Share).isVisible());
        menu.performIdentifierAction(R.id.action_Share, 0);
        Intent chooser = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The stream URIs come in selection order, which is why URI i is matched with paths[i].
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) assertSharedFile(uris.get(i), paths.get(i));
        assertFalse("sharing ends the selection", menu.findItem(R.id.action_Share).isVisible());
        // Lets the share's follow-up UI work finish before the selection is rebuilt.
        AppHost.idle(1);

        cell(my, 0).performLongClick();
        cell(my, 1).performLongClick();
        menu.performIdentifierAction(R.id.action_Detele, 0);
        confirmLatestDialog("Are you sure you want to Delete?");
        // Both selected pictures (the newest two) are gone from disk. Only paths[2], the red
        // 1000.png, remains.
        assertFalse(new File(paths.get(0)).exists() || new File(paths.get(1)).exists());
        assertEquals(Arrays.asList(paths.get(2)), MyCreationActivity.imagePaths);
        // The adapter rebinds after deletion, so the remaining cell needs time to get its drawable
        // again.
        waitFor(() -> cellsDrawn(my));
        assertEquals(1, my.recyclerView.getChildCount());
        assertEquals(colorOf(paths.get(2)), color(cell(my, 0)));
        assertFalse(menu.findItem(R.id.action_Detele).isVisible());

        cell(my, 0).performLongClick();
        // Back during a selection ends the selection instead of closing the screen, as the next
        // three assertions show.
        my.onBackPressed();
        assertFalse(my.isFinishing());
        assertFalse(menu.findItem(R.id.action_Detele).isVisible());
        assertTrue(MyCreationActivity.selectedPositions.isEmpty());
    }

    @Test
    public void loadImageFilesTakesJpgJpegPngNewestFirst() throws Exception {
        // Opened directly with no pictures saved. loadImageFiles must then cope with a folder that
        // does not exist yet.
        MyCreationActivity my = AppHost.launch(new Intent(AppHost.app(), MyCreationActivity.class));
        waitFor(() -> my.noImageLayout.getVisibility() == View.VISIBLE);
        assertFalse(folder().exists());
        // Cleared first, so an empty result proves loadImageFiles added nothing rather than kept
        // old entries.
        MyCreationActivity.imagePaths.clear();
        my.loadImageFiles();
        assertTrue(MyCreationActivity.imagePaths.isEmpty());

        // Only a.jpg, b.jpeg and c.png are kept. d.JPG shows the extension match is
        // case-sensitive, and gif and txt files are left out.
        for (String name : new String[]{"a.jpg", "b.jpeg", "c.png", "d.JPG", "e.gif", "f.txt"}) save(name, RED);
        // A directory named like a picture must be skipped, so loadImageFiles checks for files,
        // not just names.
        new File(folder(), "g.png").mkdir();
        my.loadImageFiles();
        List<String> expected = newestFirst();
        // Filters the newest-first listing down to the three accepted files, keeping their order.
        expected.removeIf(path -> !path.matches(".*/[abc]\\.(jpg|jpeg|png)"));
        assertEquals(3, expected.size());
        assertEquals(expected, MyCreationActivity.imagePaths);
    }

    @Test
    public void deleteSelectedFilesDeletesThemAndShowsWhatIsLeft() throws Exception {
        saveThree();
        MyCreationActivity my = AppHost.launch(new Intent(AppHost.app(), MyCreationActivity.class));
        waitFor(() -> cellsDrawn(my));
        List<String> paths = new ArrayList<>(MyCreationActivity.imagePaths);
        // A tap and a long press on the same picture select it twice.
        MyCreationActivity.selectedPositions.addAll(Arrays.asList(2, 0, 2));
        my.deleteSelectedFiles();
        assertEquals(Arrays.asList(paths.get(1)), MyCreationActivity.imagePaths);
        // Only 1001.png is left on disk, so the duplicate position did not delete an extra file.
        assertArrayEquals(new String[]{new File(paths.get(1)).getName()}, folder().list());
        assertTrue(MyCreationActivity.selectedPositions.isEmpty());
        // deleteSelectedFiles also leaves selection mode and clears the selection, not just the
        // files.
        assertEquals(0, my.selectionMode);
        assertEquals(1, my.recyclerView.getAdapter().getItemCount());

        MyCreationActivity.selectedPositions.add(0);
        my.deleteSelectedFiles();
        // Deleting the last picture empties the folder and swaps the grid for the placeholder.
        assertEquals(0, folder().listFiles().length);
        assertEquals(View.VISIBLE, my.noImageLayout.getVisibility());
        assertEquals(View.GONE, my.recyclerView.getVisibility());
    }
}
