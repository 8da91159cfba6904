/*
 * Walks the Animation tab from launch to Set. Home's grid lists four animations, tapping the
 * second opens PreviewActivity, and Set stores the choice and returns to Home. The preview's GIF
 * loads on background threads, so the test alternates real sleeps with idling the main looper
 * until the drawable appears. It then compares the first frame's centre pixel with the centre of
 * each asset to tell which GIF is shown.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.activity.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.fragments.FirstTabFragment;
import app.utils.AppPreferences;

/** Job 3: the Animation tab's second GIF, its preview, and Set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseAnimationTest {

    @Test
    public void secondGifIsPreviewedAndSetThenHomeReturns() throws Exception {
        // The preferences singleton would otherwise keep the previous test's Application, so it is
        // cleared before the new process starts.
        AppPreferences.instance = null;
        // Glide's singleton outlives the test's Application: start it afresh.
        Glide.tearDown();
        AppHost.startProcess();
        Application app = (Application) AppHost.app();
        // AppHost.next takes the activity that the launched one started, which must be Home.
        HomeActivity home = AppHost.next(AppHost.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        RecyclerView grid = home.findViewById(R.id.rvAnimation);
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivSelectedAnim).performClick();

        PreviewActivity preview = AppHost.next(home);
        assertTrue(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivSelectedAnim).isSelected());
        // Refreshing the tab must not start another activity, as the next check shows.
        FirstTabFragment.refresh();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The preview's task and Glide decode on background threads.
        for (int i = 0; i < 100 && !(preview.animationPreview.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap shown = ((GifDrawable) preview.animationPreview.getDrawable()).getFirstFrame();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Grid position 1 must show anim_2; its centre must match that asset and differ from
        // anim_1's.
        assertEquals(centre(app, "gif/anim_2.gif"), centre);
        assertNotEquals(centre(app, "gif/anim_1.gif"), centre);

        preview.setAnimOrPhotoButton.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // GIF stores the grid index and position 0 means animation mode; the -1 defaults catch a
        // missing write.
        assertEquals(1, prefs.getInt("GIF", -1));
        assertEquals(0, prefs.getInt("position", -1));
        assertTrue(preview.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    private static int centre(Application app, String asset) throws Exception {
        // BitmapFactory reads a GIF's first frame, which is compared with the frame Glide shows.
        Bitmap frame = BitmapFactory.decodeStream(app.getAssets().open(asset));
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }
}
