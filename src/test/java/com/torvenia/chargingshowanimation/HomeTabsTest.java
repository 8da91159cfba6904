/*
 * Walks Home's tabs and drawer with one launched HomeActivity. A fake drag and a tab tap must keep
 * the pager and the tabs in step. The drawer menu is then exercised twice: once with activity
 * checking on, so a missing store app raises toasts, and once with it off, so the started intents
 * can be read. frames advances the main looper in frame-sized steps and draws each frame, so
 * scrolling and drawer animations finish before the asserts.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.torvenia.chargingshowanimation.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.utils.AppPreferences;

/** Job 1: Home's Animation / Image tabs and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabsTest {

    @Test
    public void tabsFollowThePagerAndDrawerItemsOpenTheirPages() throws Exception {
        // Clears the preferences singleton, so this test's application gets a fresh one.
        AppPreferences.instance = null;
        AppHost.startProcess();
        Application app = (Application) AppHost.app();
        // The package's launch intent opens the first screen, and AppHost.next follows it to Home.
        HomeActivity home = AppHost.next(AppHost.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));

        assertEquals(2, home.tabLayout.getTabCount());
        assertEquals("Animation", home.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Image", home.tabLayout.getTabAt(1).getText().toString());
        // A swipe to the left brings the Image page and its tab.
        HomeActivity.pager.beginFakeDrag();
        // A 500 px drag to the left passes the page threshold, so the pager settles on page 1.
        HomeActivity.pager.fakeDragBy(-500);
        HomeActivity.pager.endFakeDrag();
        frames(home);
        assertEquals(1, HomeActivity.pager.getCurrentItem());
        assertEquals(1, home.tabLayout.getSelectedTabPosition());
        // A tap on the Animation tab brings its page back.
        home.tabLayout.getTabAt(0).view.performClick();
        frames(home);
        assertEquals(0, HomeActivity.pager.getCurrentItem());
        // A scroll offset of 0 shows the return animation fully settled, not just that the page
        // index changed.
        assertEquals(0, HomeActivity.pager.getScrollX());

        home.drawerIcon.performClick();
        frames(home);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        AppHost.screenshot(home, "HomeTabsTest_drawer");

        // No store app: more apps and rate us each show a toast.
        Menu menu = home.navigationView.getMenu();
        // With checking on, startActivity throws when nothing resolves. The app answers that with
        // a toast.
        shadowOf(app).checkActivities(true);
        menu.performIdentifierAction(R.id.nav_moreapps, 0);
        menu.performIdentifierAction(R.id.nav_rateus, 0);
        // There are two toasts, one per item, and no activity was recorded as started.
        assertEquals(2, shadowOf(app).getShownToasts().size());
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        frames(home);
        // Choosing an item also closes the drawer.
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));

        // With checking off, every start is recorded, so the target intents can be read.
        shadowOf(app).checkActivities(false);
        menu.performIdentifierAction(R.id.nav_moreapps, 0);
        // More apps opens a store search for the publisher.
        assertEquals("market://search?q=pub:Example Studio", shadowOf(app).getNextStartedActivity().getData().toString());
        menu.performIdentifierAction(R.id.nav_rateus, 0);
        assertEquals("market://details?id=com.torvenia.chargingshowanimation", shadowOf(app).getNextStartedActivity().getData().toString());
        // The privacy item opens a plain VIEW intent on the policy page.
        menu.performIdentifierAction(R.id.nav_pp, 0);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/privacy-policy", page.getData().toString());
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text keeps its double space and appends the store page address.
        assertEquals("Get free  Charging Show Animation at here : "
                + "https://play.google.com/store/apps/details?id=com.torvenia.chargingshowanimation",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Lets a second of frames pass, drawing each one, so scrolls and the drawer settle. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A single bitmap is reused for every frame.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            // 17 ms is about one 60 Hz frame, so 60 steps cover roughly one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(new Canvas(bitmap));
        }
    }
}
