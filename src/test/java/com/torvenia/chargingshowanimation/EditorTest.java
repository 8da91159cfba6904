/*
 * Drives the photo editor as a user would, through Home, and checks each result by drawing views
 * into bitmaps and reading their pixels. Every test clears app-wide static state first, opens the
 * editor with openEditor, taps its bottom-bar tools, and lets AppHost idle the looper so
 * background loading can settle. render turns a view into a bitmap. count, near and themeColour
 * turn those pixels into colour checks. drag and touch build single-finger motion events that
 * share a down time, so the gesture code sees one gesture per sequence.
 */
package com.torvenia.chargingshowanimation;

import static com.torvenia.chargingshowanimation.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.adapters.ThemeAdapter;
import app.stickers.StickerOverlay;
import app.stickers.TextStickerView;
import app.utils.AppPreferences;

/** The photo editor, opened from Home as the crop screen or the creation viewer opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * PHOTO fills the test picture. STARS and BUBBLES are the first opaque colours the two theme
     * animations paint. Each is compared through near, because JPEG compression and rendering
     * shift the channels slightly.
     */
    static final int PHOTO = Color.rgb(30, 120, 200), STARS = 0xFFFFC208, BUBBLES = 0xFF03A8F5;

    @Before
    public void reset() {
        // Runs before every test, so selections, fonts or colours left by an earlier test in the
        // same sandbox cannot leak into this one.
        resetStatics();
    }

    @Test
    public void editorShowsPhotoAndSavedThemeAndLaysAnEffect() throws Exception {
        // Both preferences are written before the editor opens, so the editor must read them at
        // start. The "wrap" mode is then expected to show as FIT_CENTER.
        AppPreferences.getInstance(AppHost.app()).putString("savetheme", "stars_animated_bg.json");
        AppPreferences.getInstance(AppHost.app()).putString("themehw", "wrap");
        EditImgActivity editor = openEditor(true);
        // themeColour returns 0 until the composition loads, so this polls until the stars
        // animation is actually painting.
        waitFor(() -> near(STARS, themeColour(EditImgActivity.themeAnimationView)));
        // The point (360, 100) lies inside the photo. JPEG loss is why the colour is matched
        // within a tolerance and not exactly.
        assertTrue(near(PHOTO, render(editor.ivGalleryImg).getPixel(360, 100)));
        assertEquals(ImageView.ScaleType.FIT_CENTER, EditImgActivity.themeAnimationView.getScaleType());

        editor.findViewById(R.id.leffect).performClick();
        AppHost.idle(1);
        // The effect tool fills the shared list with 14 items, and no effect is laid until one is
        // tapped.
        assertEquals(14, editor.rvEffectSticker.getAdapter().getItemCount());
        assertNull(editor.effectImage.getDrawable());
        // A viewId of 0 taps the whole row. Row 3 must lay the g3 drawable, compared pixel for
        // pixel with sameAs.
        tapRow(editor.rvEffectSticker, 3, 0);
        assertTrue(((BitmapDrawable) editor.effectImage.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(editor.getResources(), R.drawable.g3)));
    }

    @Test
    public void stickersAreAddedSelectedMovedScaledRotatedAndDeleted() throws Exception {
        EditImgActivity editor = openEditor(true);
        editor.findViewById(R.id.lsticker).performClick();
        AppHost.idle(1);
        // The same list now holds the 29 stickers.
        assertEquals(29, editor.rvEffectSticker.getAdapter().getItemCount());
        tapRow(editor.rvEffectSticker, 0, 0);       // sticker_1, a disc
        tapRow(editor.rvEffectSticker, 1, 0);       // sticker_2, a square, on top
        ViewGroup layer = editor.rlForStickerView;
        assertEquals(2, layer.getChildCount());
        View disc = layer.getChildAt(0), square = layer.getChildAt(1);
        assertTrue(inEdit(square) && !inEdit(disc));
        // Events go to this common parent, so they are routed through the view tree as a real
        // finger's would be.
        View frame = (View) editor.layoutAll.getParent();   // touches pass the theme that lies over the stickers
        // Both start centred at (360, 448), 288 px wide. The square is dragged to (360, 150), then
        // its bottom-right handle (504, 294) is pulled to (360, 404.6): x1.25, turned 45 degrees.
        drag(frame, 360, 448, 360, 150);
        // The handle starts at the centre plus half the width (144) on both axes. The vector (144,
        // 144) is about 203.6 long at 45 degrees. The vector (0, 254.6) is 254.6 long at 90
        // degrees, which gives 254.6 / 203.6 = 1.25 and a turn of 45 degrees.
        drag(frame, 504, 294, 360, 404.6f);
        // The turned square now reaches down only to 150 + 254.6 = 404.6. A tap at y 500 therefore
        // hits only the disc, which is still at (360, 448).
        drag(frame, 360, 500, 360, 500);            // a tap selects the disc: in edit, brought to front
        // Selecting reorders stickerViews, with the selected sticker at the end, to match the
        // drawing order.
        assertEquals(Arrays.asList(square, disc), editor.stickerViews);
        assertSame(disc, layer.getChildAt(1));
        assertTrue(inEdit(disc) && !inEdit(square));
        // The disc was never moved or scaled, so its delete handle sits at its top-left corner:
        // (360 − 144, 448 − 144) = (216, 304).
        drag(frame, 216, 304, 216, 304);            // its delete handle removes it
        assertEquals(Arrays.asList(square), editor.stickerViews);
        assertEquals(1, layer.getChildCount());
        // Builds the expected image of the square on its own. It is centred at (360, 150), turned
        // 45 degrees, and scaled by its base 288 / 256 = 1.125 times the drag's 1.25. The offset
        // of −128 centres the 256 px drawable.
        Bitmap expected = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.translate(360, 150);
        canvas.rotate(45);
        canvas.scale(1.125f * 1.25f, 1.125f * 1.25f);
        canvas.drawBitmap(BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_2), -128, -128,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The square is out of edit now, so it draws no frame or handles. Only its bitmap should
        // appear.
        Bitmap actual = render(square);
        int differing = 0;
        for (int x = 0; x < actual.getWidth(); x++) {
            for (int y = 0; y < actual.getHeight(); y++) {
                // Only alpha is compared, with a slack of 64 per pixel. Fewer than 50 differing
                // pixels absorbs differences in anti-aliasing along the edges.
                if (Math.abs(Color.alpha(expected.getPixel(x, y)) - Color.alpha(actual.getPixel(x, y))) > 64) differing++;
            }
        }
        assertTrue(differing < 50);
    }

    @Test
    public void textStickerIsTypedColouredAndEditedAgain() throws Exception {
        EditImgActivity editor = openEditor(true);
        editor.findViewById(R.id.ltext).performClick();
        AppHost.idle(1);
        // The text tool opens a StickerOverlay dialog and adds an empty sticker behind it.
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof StickerOverlay && overlay.isShowing());
        TextStickerView sticker = (TextStickerView) editor.rlForStickerView.getChildAt(0);
        assertEquals("", sticker.getText());                     // a new sticker: empty, out of edit
        assertFalse(inEdit(sticker));
        long t = SystemClock.uptimeMillis();
        // The layer refuses a down event at its middle, because the empty sticker does not take
        // it.
        assertFalse(touch(editor.rlForStickerView, MotionEvent.ACTION_DOWN, 360, 528, t, t)); // and takes no touch
        ViewGroup root = (ViewGroup) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
        StickerOverlay.editText.setText("Hello");
        ((ViewGroup) ((HorizontalScrollView) root.getChildAt(2)).getChildAt(0)).getChildAt(4).performClick();
        // Child 3 is the font list, and its first entry is the OpenSans file.
        ListView fonts = (ListView) root.getChildAt(3);
        assertEquals("OpenSans_Regular.ttf", fonts.getItemAtPosition(0));
        fonts.performItemClick(fonts.getChildAt(0), 0, 0);
        // The typeface is kept so the reopened editor can be checked to restore the same object.
        Typeface font = StickerOverlay.editText.getTypeface();
        root.getChildAt(0).performClick();          // Done
        AppHost.idle(1);
        assertFalse(overlay.isShowing());
        assertEquals("Hello", sticker.getText());
        // More than 500 exact yellow pixels shows the text was drawn in the chosen colour.
        assertTrue(count(render(sticker), Color.YELLOW) > 500);
        assertTrue(inEdit(sticker));                              // with text it is in edit

        // A double tap on the text opens the editor again on the sticker's text, colour and font.
        StickerOverlay.editText.setText("");
        ViewGroup layer = editor.rlForStickerView;
        float x = layer.getWidth() / 2f, y = layer.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        // These are two down–up pairs, 150 ms apart, each with its own down time, so the second
        // tap falls within the platform's double-tap timeout.
        touch(layer, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(layer, MotionEvent.ACTION_UP, x, y, t, t + 50);
        touch(layer, MotionEvent.ACTION_DOWN, x, y, t + 150, t + 150);
        touch(layer, MotionEvent.ACTION_UP, x, y, t + 150, t + 200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Hello", StickerOverlay.editText.getText().toString());
        assertEquals(Color.YELLOW, StickerOverlay.editText.getCurrentTextColor());
        assertSame(font, StickerOverlay.editText.getTypeface());
    }

    @Test
    public void themeListPlaysTheTappedThemeWithItsScaleMode() throws Exception {
        // Opened as the creation viewer does: no extra, the picture stored in the preferences.
        Bitmap stored = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // The picture is stored the way the viewer path expects: base64 text under
        // "imagePreferance". commit writes it synchronously, before launch.
        stored.eraseColor(PHOTO);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("imagePreferance", EditImgActivity.encodeTobase64(stored)).commit();
        EditImgActivity editor = openEditor(false);
        assertTrue(near(PHOTO, render(editor.ivGalleryImg).getPixel(360, 100)));
        editor.findViewById(R.id.ltheme).performClick();
        AppHost.idle(1);
        RecyclerView list = editor.rvEffectSticker;
        // The theme tool lists 4 themes.
        assertEquals(4, list.getAdapter().getItemCount());
        LottieAnimationView theme = EditImgActivity.themeAnimationView;
        tapRow(list, 2, R.id.ivThmePreviewimg);          // stars, "wrap"
        waitFor(() -> near(STARS, themeColour(theme)) && theme.isAnimating());
        assertEquals(ImageView.ScaleType.FIT_CENTER, theme.getScaleType());
        tapRow(list, 1, R.id.ivThmePreviewimg);          // bubbles, "fill"
        waitFor(() -> near(BUBBLES, themeColour(theme)) && theme.isAnimating());
        assertEquals(ImageView.ScaleType.CENTER_CROP, theme.getScaleType());
        // The holder is bound to row 2 and then rebound to row 1. A click must therefore use its
        // latest binding and pick bubbles, not the file it was first bound to.
        ThemeAdapter themes = (ThemeAdapter) list.getAdapter();   // a stars holder recycled for the highlighted row
        ThemeAdapter.ThemeViewHolder row = themes.onCreateViewHolder(list, 0);
        themes.onBindViewHolder(row, 2);
        themes.onBindViewHolder(row, 1);
        row.previewImage.performClick();
        assertEquals("bubbles_animated_bg.json", ThemeAdapter.currentAnimationFile);
        // Opening the tool again must rebuild the list, so it still has 4 entries rather than 8.
        editor.findViewById(R.id.ltheme).performClick(); // read again, not doubled
        AppHost.idle(1);
        assertEquals(4, editor.rvEffectSticker.getAdapter().getItemCount());
    }

    /** Static state of the app survives between tests in one sandbox. */
    static void resetStatics() {
        // Dropping the singleton makes getInstance build a new one for the next application
        // object.
        AppPreferences.instance = null;
        ThemeAdapter.currentAnimationFile = null;
        ThemeAdapter.currentScaleMode = null;
        EditImgActivity.currentImageView = null;
        EditImgActivity.currentTextView = null;
        EditImgActivity.textColor = 0;
    }

    /** Starts the process and Home, then the editor as the crop screen (a JPEG under Pictures) or the viewer (no extra) does. */
    static EditImgActivity openEditor(boolean withPhoto) throws Exception {
        // The process is started before storage is granted and before Home is launched. The editor
        // is opened from Home, so it has a real parent screen.
        AppHost.startProcess();
        AppHost.grantStorage();
        HomeActivity home = AppHost.launch(new Intent(AppHost.app(), HomeActivity.class));
        Intent intent = new Intent(home, EditImgActivity.class);
        // The crop path passes a file path. With no extra, the editor reads the picture from the
        // preferences.
        if (withPhoto) intent.putExtra("galleryImgUri", writePhoto());
        EditImgActivity editor = AppHost.launch(intent);
        // The image loads in the background, so callers get an editor only once its photo is
        // shown.
        waitFor(() -> editor.ivGalleryImg.getDrawable() != null);
        return editor;
    }

    /**
     * Writes a 720 × 1280 picture filled with PHOTO, as a quality-90 JPEG, under the public
     * Pictures folder, and returns its absolute path as the extra.
     */
    static String writePhoto() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result is ignored, because mkdirs returns false when the folder already exists.
        pictures.mkdirs();
        File photo = new File(pictures, "cropped.jpg");
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo.getAbsolutePath();
    }

    static void tapRow(RecyclerView list, int position, int viewId) {
        // The row must already be laid out. Otherwise findViewHolderForAdapterPosition returns
        // null, and this throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        AppHost.idle(1);
    }

    /** A finger put down at one point, moved to another and lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Every event shares down time t, so the handlers see one gesture. When start equals end,
        // the gesture acts as a tap.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x0, y0, t, t);
        // A midway step lets move-based code see a gradual change, not a single jump.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, t, t + 20);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1, t, t + 40);
        touch(view, MotionEvent.ACTION_UP, x1, y1, t, t + 60);
        AppHost.idle(1);
    }

    private static boolean touch(View view, int action, float x, float y, long down, long time) {
        // This makes a single-pointer event with no meta state. It is recycled after dispatch, and
        // the return value tells whether any view consumed it.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    /** A sticker in edit draws its frame and handles; the delete handle is pure red. */
    private static boolean inEdit(View sticker) {
        // Over 100 exact red pixels separates a sticker in edit from its plain drawing.
        return count(render(sticker), Color.RED) > 100;
    }

    static Bitmap render(View view) {
        // The view must be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The match is exact ARGB, so blended edge pixels never count.
                if (bitmap.getPixel(x, y) == colour) n++;
            }
        }
        return n;
    }

    /** The colour a theme animation paints, or 0 while it paints nothing. */
    static int themeColour(LottieAnimationView theme) {
        if (theme.getComposition() == null) return 0;
        Bitmap bitmap = render(theme);
        // Scans every fourth pixel, row by row, and takes the first whose alpha is over 100. Its
        // alpha is forced opaque, so near compares only the channels.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 100) return bitmap.getPixel(x, y) | 0xFF000000;
            }
        }
        return 0;
    }

    static boolean near(int expected, int actual) {
        // Each channel must differ by at most 11, and alpha is ignored. For example, (38, 115,
        // 205) is near PHOTO (30, 120, 200).
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    /** Lets background work (AsyncTask, Glide, Lottie) finish; frames, and what waits behind them, run only as the clock moves. */
}
