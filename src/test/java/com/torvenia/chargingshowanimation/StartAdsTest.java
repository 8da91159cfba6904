package com.torvenia.chargingshowanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.torvenia.chargingshowanimation.activity.ExitActivity;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.activity.SplashActivity;
import com.torvenia.chargingshowanimation.customads.AppOpenManager;
import com.torvenia.chargingshowanimation.customads.CustomBanner;
import com.torvenia.chargingshowanimation.customads.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.ads.AdKeys;
import app.ads.InterstitialAdManager;

/** Issue 4, jobs 1, 2 and 5 (start, banners, app-open ads) and the ad rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartAdsTest {
    /**
     * Each remote call takes a fresh file from this folder, which JUnit deletes after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void cleanStart() throws Exception {
        // These fields are static, so without this reset a loaded interstitial, a fetch flag or a
        // preloaded banner request left by one test would be seen by the next.
        AdKeys.fetchInProgress = AdKeys.remoteFetchSucceeded = AdKeys.remoteFetchFailed = false;
        InterstitialAdManager.interstitialAd = null;
        CustomBanner.cachedAdWidth = 0;
        CustomBanner.preloadedRequest = CustomBanner.backupRequest = null;
        AppOpenManager.isShowingAd = false;
        // Runs after the resets, so whatever it starts reads the cleared state.
        AppHost.startProcess();
    }

    @After
    public void noRemoteFile() {
        // Without this, a test that never calls remote would still read the last file;
        // withoutRemoteConfigSplashGoesHomeAtOnce depends on there being none.
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void withoutRemoteConfigSplashGoesHomeAtOnce() throws Exception {
        Activity splash = AppHost.launch(launcher());
        assertTrue(AdKeys.remoteFetchFailed);
        assertTrue(splash.isFinishing());
        // getNextStartedActivity takes the first intent the splash started; here it must name
        // HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(adLog().contains("The ad was shown."));
    }

    @Test
    public void splashShowsInterstitialThenHome() throws Exception {
        remote("remote_ads_global=1", "remote_splash_interstitial_type=1", "remote_splash_interstitial_id=splash-unit");
        Activity splash = AppHost.launch(launcher());
        List<String> log = adLog();
        assertTrue(log.indexOf("The ad was shown.") >= 0);
        // Comparing positions in the ordered log proves that the dismissal came after the show,
        // not just that both happened.
        assertTrue(log.indexOf("The ad was dismissed.") > log.indexOf("The ad was shown."));
        assertTrue(log.contains("SplashActivity onAdDismissed"));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAdAnsweringAfterTheTimeoutOpensHomeOnce() throws Exception {
        // An interval of 0 lets the timeout win before the ad answers, so the ad still loads but
        // must not be shown, and Home must be started once rather than once by the timeout and
        // again by the late answer.
        remote("remote_ads_global=1", "remote_splash_interstitial_type=1", "remote_splash_interstitial_id=splash-unit",
                "remote_splash_interval=0");
        Activity splash = AppHost.launch(launcher());
        assertTrue(adLog().contains("SplashActivity onAdLoaded"));
        assertFalse(adLog().contains("The ad was shown.")); // not over Home from the finished splash
        int homes = 0;
        // Drains every intent the splash started and counts those for Home, so a duplicate start
        // would give 2.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(HomeActivity.class.getName())) homes++;
        }
        assertEquals(1, homes);
    }

    @Test
    public void aSecondResumeLeavesNoTimeoutPending() throws Exception {
        // Pausing and resuming runs onResume a second time; a second timeout scheduled there would
        // stay pending, which assertNoTimeout catches.
        splash().create().start().resume().pause().resume();
        AppHost.idle(1);
        assertTrue(adLog().contains("SplashActivity onAdDismissed"));
        assertNoTimeout();
    }

    @Test
    public void backBeforeTheAdAnswersShowsNoAdAndLeavesNoTimeout() throws Exception {
        // setup runs create, start, resume and visible, so the ad request is already out when back
        // is pressed.
        ActivityController<SplashActivity> splash = splash().setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        assertNoTimeout();
        // Idling long after destruction lets any late ad answer or leftover timeout run; neither
        // may show an ad or start an activity.
        AppHost.idle(9);
        assertFalse(adLog().contains("The ad was shown."));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /**
     * The 5000 ms interval puts any pending timeout far beyond assertNoTimeout's one-second
     * window, so the two cannot be confused.
     */
    private ActivityController<SplashActivity> splash() throws Exception {
        remote("remote_ads_global=1", "remote_splash_interstitial_type=1", "remote_splash_interstitial_id=splash-unit",
                "remote_splash_interval=5000");
        return Robolectric.buildActivity(SplashActivity.class, launcher());
    }

    private static void assertNoTimeout() {
        // The last task queued on the main looper must be due within a second; a 5000 ms timeout
        // queued at uptime 200 would sit at 5200, above the 1200 bound, and fail.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 1000);
    }

    @Test
    public void homeBannersFollowRemoteValuesThenTheCache() throws Exception {
        // Top banner type 1 gives a plain AdView and bottom type 2 a native ad, as the assertions
        // below check; style, colour and padding apply to the CustomBanner frame.
        remote("remote_ads_global=1", "remote_home_top_banner_type=1", "remote_home_bottom_banner_type=2",
                "remote_home_banner_id=home-banner", "remote_home_native_id=home-native",
                "remote_banner_style=1", "remote_banner_color=#FF0000", "remote_banner_padding=5");
        for (int launch = 0; launch < 2; launch++) {
            HomeActivity home = AppHost.next(AppHost.launch(launcher()));
            CustomBanner top = home.findViewById(R.id.customTopBanner);
            assertEquals("Ad: home-banner", ((TextView) ((AdView) top.getChildAt(0)).getChildAt(0)).getText().toString());
            // The remote value #FF0000 arrives as the opaque ARGB colour 0xFFFF0000.
            assertEquals(0xFFFF0000, ((ColorDrawable) top.getBackground()).getColor());
            assertEquals(10, top.getPaddingLeft()); // 5 dp at xhdpi
            NativeAdView nativeAd = (NativeAdView) ((ViewGroup) ((CustomBanner) home.findViewById(R.id.customBottomBanner)).getChildAt(0)).getChildAt(0);
            assertEquals("home-native", ((TextView) nativeAd.findViewById(R.id.ad_headline)).getText().toString());
            System.clearProperty("remoteconfig.file"); // the second launch reads the custom_ads cache
        }
        // This is true only after the second launch's fetch, which had no file, so that launch's
        // banners could only have come from stored values.
        assertTrue(AdKeys.remoteFetchFailed);
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBack() throws Exception {
        remote("remote_ads_global=1", "remote_appopen_type=1", "remote_appopen_id=open-unit");
        // The splash both loads the app-open ad and starts Home, and Home is then built from the
        // intent the splash actually started.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        AppHost.idle(1);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        AppHost.idle(1);
        AppOpenManager manager = MyApplication.getInstance().appOpenManager;
        // Kept so it can be compared by identity after the show, when a fresh ad should have
        // replaced it.
        Object loaded = manager.appOpenAd;
        assertTrue(loaded != null && !AppOpenManager.isShowingAd);

        // Stopping Home, the only live activity, puts the app in the background; starting it again
        // below is the return that should bring up the app-open ad.
        home.pause().stop();
        AppHost.idle(1); // ProcessLifecycleOwner reports ON_STOP 700 ms after the last stop
        home.start().resume();
        boolean shown = false;
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown |= AppOpenManager.isShowingAd;
        }
        AppHost.idle(1);
        assertTrue(shown);
        // The flag must be cleared again once the dismissal has been delivered.
        assertFalse(AppOpenManager.isShowingAd);
        assertTrue(manager.appOpenAd != null && manager.appOpenAd != loaded); // the next one is loaded
    }

    @Test
    public void remoteValueWinsAndIsCachedElseTheCacheIsUsed() throws Exception {
        // The remote type is 3 and the remote id is empty; the empty id is what lets the cached id
        // show through below.
        remote(AdKeys.homeInterstitialTypeKey + "=3", AdKeys.homeInterstitialIdKey + "=");
        Activity host = AppHost.launch(new Intent(AppHost.app(), ExitActivity.class));
        MyApplication.getInstance().fetchRemoteConfig(host);
        AppHost.idle(1);
        // Written after the successful fetch, so these are the competing stored values: 9 for the
        // type and cached-unit for the id.
        host.getSharedPreferences("custom_ads", 0).edit().putString(AdKeys.homeInterstitialTypeKey, "9")
                .putString(AdKeys.homeInterstitialIdKey, "cached-unit").commit();
        InterstitialAdManager manager = new InterstitialAdManager(host);
        // The remote "3" beats the stored "9".
        assertEquals("3", manager.getRemoteValue(AdKeys.homeInterstitialTypeKey));
        assertEquals("cached-unit", manager.getRemoteValue(AdKeys.homeInterstitialIdKey)); // empty remote value
        System.clearProperty("remoteconfig.file");
        // With the property cleared this fetch fails, so getRemoteValue must fall back to stored
        // values.
        MyApplication.getInstance().fetchRemoteConfig(host);
        AppHost.idle(1);
        assertEquals("3", manager.getRemoteValue(AdKeys.homeInterstitialTypeKey)); // failed fetch: the cached remote value
        assertEquals("", manager.getRemoteValue(AdKeys.homeTopBannerTypeKey)); // never cached
    }

    @Test
    public void switchValuesOfShowInterstitialAndShowBackInterstitial() throws Exception {
        Activity host = AppHost.launch(new Intent(AppHost.app(), ExitActivity.class));
        String shows = "", backShows = "";
        for (String value : new String[]{"0", "1", "2", "3", "4", ""}) {
            shows += value + ":" + show(host, "1", value, false) + ",";
            backShows += value + ":" + show(host, "1", value, true) + ",";
        }
        // showInterstitial shows for 1, 3 and 4, and reports notShown for 0, 2 and the empty
        // value.
        assertEquals("0:notShown,1:shown dismissed,2:notShown,3:shown dismissed,4:shown dismissed,:notShown,", shows);
        // showBackInterstitial shows only for 2 and 3, and every case ends with the close
        // listener.
        assertEquals("0:closed,1:closed,2:shown closed,3:shown closed,4:closed,:closed,", backShows);
        assertEquals("closed", show(host, "0", "2", true)); // global switch off
        show(host, "1", "1", false);
        // The field is static, so it outlives the manager; the dismissal in the call above must
        // have started the next load.
        assertNotNull(InterstitialAdManager.interstitialAd); // dismissal loaded the next one
    }

    @Test
    public void bannerTypeFallbackAndGlobalSwitch() throws Exception {
        // Each banner call below rebuilds this same bottom banner under new remote values.
        Activity exit = AppHost.launch(new Intent(AppHost.app(), ExitActivity.class));
        CustomBanner banner = exit.findViewById(R.id.customBottomBanner);
        assertEquals("AdView", banner(banner, "1", "3", ""));  // native fails: banner instead
        assertEquals("FrameLayout>NativeAdView", banner(banner, "1", "3", "exit-native"));
        assertEquals("FrameLayout>", banner(banner, "1", "2", "")); // no fallback for 2
        // Type 4 and a global switch of 0 both leave the banner empty, even with a usable native
        // id.
        assertEquals("", banner(banner, "1", "4", "exit-native"));
        assertEquals("", banner(banner, "0", "1", "exit-native"));
    }

    @Test
    public void splashTimeoutFollowsTheRemoteDelay() throws Exception {
        // A remote interval of 3000 must become a 3000 ms delay on the timeout post.
        remote("remote_ads_global=1", "remote_splash_interstitial_type=1", "remote_splash_interstitial_id=splash-unit",
                "remote_splash_interval=3000");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // Every ad answer comes at once, so the timeout is read where it is set, not waited for.
        for (int i = 0; i < 50 && splash.handler == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Measured right after handler appears, the latest queued task must be due 3000 ms from
        // now; the 50-step cap stops a splash that never sets handler from looping forever.
        assertEquals(3000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    /**
     * Sets the global switch and the home interstitial type, preloads and shows once, then returns
     * "shown " if the log has the shown message, followed by the callback events in order; for
     * example, value 1 gives "shown dismissed" and value 0 gives "notShown".
     */
    private String show(Activity host, String global, String value, boolean back) throws Exception {
        remote("remote_ads_global=" + global, AdKeys.homeInterstitialTypeKey + "=" + value, AdKeys.homeInterstitialIdKey + "=unit");
        MyApplication.getInstance().fetchRemoteConfig(host);
        AppHost.idle(1);
        host.getSharedPreferences("custom_ads", 0).edit().clear().commit(); // "" would read the last case's cache
        // The static ad is dropped so that each case loads under its own config instead of reusing
        // the previous case's ad.
        InterstitialAdManager.interstitialAd = null;
        InterstitialAdManager manager = new InterstitialAdManager(host);
        List<String> seen = new ArrayList<>();
        manager.setAdCallback(new InterstitialAdManager.AdCallback() {
            public void onAdDismissed() { seen.add("dismissed"); }
            public void onAdLoaded() { seen.add("loaded"); }
            public void onAdNotShown() { seen.add("notShown"); }
        });
        manager.setCloseListener(() -> seen.add("closed"));
        manager.preloadAd(AdKeys.homeInterstitialTypeKey, AdKeys.homeInterstitialIdKey);
        AppHost.idle(1);
        // Clears messages from earlier cases and from preloading, so only this show can add "The
        // ad was shown.".
        ShadowLog.clear();
        if (back) manager.showBackInterstitial(); else manager.showInterstitial();
        AppHost.idle(1);
        return (adLog().contains("The ad was shown.") ? "shown " : "") + String.join(" ", seen);
    }

    /**
     * Returns "" when the banner added nothing, "AdView" for a plain banner, and otherwise
     * "FrameLayout>" plus the simple class name of the wrapper's first child, or nothing after the
     * ">" when the wrapper is empty; "FrameLayout" is fixed text here, not the wrapper's real
     * class.
     */
    private String banner(CustomBanner banner, String global, String type, String nativeId) throws Exception {
        remote("remote_ads_global=" + global, AdKeys.bottomBannerTypeKey + "=" + type,
                AdKeys.bannerIdKey + "=exit-banner", AdKeys.nativeIdKey + "=" + nativeId);
        MyApplication.getInstance().fetchRemoteConfig(banner.activity);
        AppHost.idle(1);
        banner.activity.getSharedPreferences("custom_ads", 0).edit().clear().commit();
        // Removes the previous case's ad so that the child count reflects only this initialize.
        banner.removeAllViews();
        banner.initialize(banner.activity, AdKeys.bottomBannerTypeKey, AdKeys.bannerIdKey, AdKeys.nativeIdKey);
        AppHost.idle(1);
        if (banner.getChildCount() == 0) return "";
        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        return ad instanceof AdView ? "AdView"
                : "FrameLayout>" + (ad.getChildCount() == 0 ? "" : ad.getChildAt(0).getClass().getSimpleName());
    }

    /**
     * Joins the lines with newlines into a new UTF-8 file and points remoteconfig.file at it;
     * nothing reads it until the next launch or fetchRemoteConfig.
     */
    private void remote(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        System.setProperty("remoteconfig.file", file.getPath());
    }

    private static Intent launcher() {
        // Asks the package manager which activity the manifest marks MAIN/LAUNCHER and makes the
        // intent explicit, so tests start whatever a launcher would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
        return launch.setClassName(AppHost.app(), AppHost.app().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
    }

    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps messages in order until it is cleared, so the list holds every CUSTAD
        // line since the test began or since the last ShadowLog.clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CUSTAD")) messages.add(item.msg);
        return messages;
    }
}
