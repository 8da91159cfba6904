/*
 * Checks what Back on Home's first page does, with the ad setup read from a properties file named
 * by a system property. backOnHome writes that file, starts the process, follows the launcher
 * screen to Home and presses Back. The tests then read the "CUSTAD" log and the started intents to
 * learn whether an ad ran and where control went. Each test starts from cleared fetch flags and no
 * cached interstitial, and the property is removed afterwards.
 */
package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvenia.chargingshowanimation.activity.ExitActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.ads.AdKeys;
import app.ads.InterstitialAdManager;

/** Job 10: Back on Home's first page -> back interstitial, unless ads are off -> ExitActivity (Yes exits, No and Back return). */
@RunWith(RobolectricTestRunner.class)
public class ExitFlowTest {
    /**
     * Gives each test a fresh folder for the config file, deleted once the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void cleanStart() {
        // The chained assignment sets all three fetch flags to false, so every test fetches again.
        AdKeys.fetchInProgress = AdKeys.remoteFetchSucceeded = AdKeys.remoteFetchFailed = false;
        InterstitialAdManager.interstitialAd = null;
    }

    @After
    public void noRemoteFile() {
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void backShowsTheInterstitialThenExitScreenWhoseButtonsExitOrReturn() throws Exception {
        HomeActivity home = backOnHome("1");
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CUSTAD")) log.add(item.msg);
        // indexOf returns −1 when an entry is absent, so the next line is needed to prove the ad
        // was shown at all.
        assertTrue(log.indexOf("The ad was dismissed.") > log.indexOf("The ad was shown."));
        assertTrue(log.indexOf("The ad was shown.") >= 0);
        assertTrue(home.isFinishing());
        Intent toExit = shadowOf(home).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), toExit.getComponent().getClassName());

        // The same intent is launched three times, each a new ExitActivity, to try each way out.
        Activity no = AppHost.launch(toExit);
        no.findViewById(R.id.btnNo).performClick();
        assertTrue(no.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(no).getNextStartedActivity().getComponent().getClassName());

        Activity back = AppHost.launch(toExit);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());

        Activity yes = AppHost.launch(toExit);
        yes.findViewById(R.id.btnYes).performClick();
        assertTrue(yes.isFinishing());
        // Yes finishes the screen without starting anything, which leaves the app.
        assertNull(shadowOf(yes).getNextStartedActivity());
    }

    @Test
    public void backWithAdsOffGloballyOpensTheExitScreenWithoutAnAd() throws Exception {
        HomeActivity home = backOnHome("0");
        // With the global switch set to "0", the ad must never be shown.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CUSTAD")) assertNotEquals("The ad was shown.", item.msg);
        assertTrue(home.isFinishing());
        assertEquals(ExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Launcher -> Home with the back interstitial configured and the global ad switch given, then Back. */
    private HomeActivity backOnHome(String global) throws Exception {
        File remote = tmp.newFile();
        Files.write(remote.toPath(), ("remote_ads_global=" + global + "\nremote_home_interstitial_type=2\n"
                + "remote_home_interstitial_id=exit-unit\n").getBytes("UTF-8"));
        // This is set before the process starts, so the config is in place when ads are set up.
        System.setProperty("remoteconfig.file", remote.getPath());
        AppHost.startProcess();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
        // The launcher screen's class is resolved from the manifest instead of being named.
        // AppHost.next then follows it on to Home.
        launch.setClassName(AppHost.app(), AppHost.app().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        HomeActivity home = AppHost.next(AppHost.launch(launch));
        // Back shows the exit flow only from the first page, so this is a precondition.
        assertEquals(0, HomeActivity.pager.getCurrentItem());
        // Clearing the log leaves only the entries that Back produces.
        ShadowLog.clear();
        home.onBackPressed();
        AppHost.idle(1);
        return home;
    }
}
