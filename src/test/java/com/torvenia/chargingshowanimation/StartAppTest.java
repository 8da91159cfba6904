/*
 * Boots the process through AppHost, resolves the manifest's launcher activity into an explicit
 * intent and launches it, then follows it to the next screen with AppHost.next and asserts that
 * this screen is HomeActivity. Both screens are printed and screenshotted. NATIVE graphics mode
 * makes Robolectric render real pixels, which the screenshots need.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the manifest's MAIN/LAUNCHER activity, then the screen it
 * opens, printing each screen's name and saving a picture of it under target/screens/.
 * README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherReachesHome() throws Exception {
        AppHost.startProcess();
        Context context = AppHost.app();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // The resolved class name makes the intent explicit, so the launch starts exactly the
        // manifest's launcher activity.
        launch.setClassName(context, info.activityInfo.name);

        Activity splash = AppHost.launch(launch);
        print(splash);
        Activity home = AppHost.next(splash);
        print(home);
        assertEquals("HomeActivity", home.getClass().getSimpleName());
    }

    public static void print(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name);
        AppHost.screenshot(activity, name);
    }
}
