/*
 * Holds the remote config key names of each ad placement as mutable static strings, three static
 * flags for the state of the remote config fetch, and small helpers used by the ad code. Callers
 * read these keys to look up remote values. The flags are shared global state: this class only
 * declares them, all starting false, and never writes them. Everything is static except
 * buildAdRequest, which needs an AdKeys instance.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * Remote config key names of every ad placement, the state of the remote config fetch, and small
 * helpers shared by the ad code.
 */
public class AdKeys {

    /**
     * The global ad switch: blank or "0" turns every ad off.
     */
    public static String globalAdKey = "remote_ads_global";

    // Banner styling
    public static String bannerStyleKey = "remote_banner_style";
    public static String bannerColorKey = "remote_banner_color";
    public static String bannerPaddingKey = "remote_banner_padding";

    // Splash: timeout in milliseconds, then the interstitial's switch and unit
    public static String intervalKey = "remote_splash_interval";
    public static String adSwitchRemoteKey = "remote_splash_interstitial_type";
    public static String adUnitRemoteKey = "remote_splash_interstitial_id";

    // Home: the exit interstitial's switch and unit, the banner type keys, the shared banner and
    // native unit keys
    public static String homeInterstitialTypeKey = "remote_home_interstitial_type";
    public static String homeInterstitialIdKey = "remote_home_interstitial_id";
    public static String homeTopBannerTypeKey = "remote_home_top_banner_type";
    public static String homeBottomBannerTypeKey = "remote_home_bottom_banner_type";
    public static String homeBannerIdKey = "remote_home_banner_id";
    public static String homeNativeIdKey = "remote_home_native_id";

    // Exit screen
    public static String bottomBannerTypeKey = "remote_exit_bottom_banner_type";
    public static String bannerIdKey = "remote_exit_banner_id";
    public static String nativeIdKey = "remote_exit_native_id";

    // App-open ad: switch and unit
    public static String appOpenSwitchKey = "remote_appopen_type";
    public static String appOpenIdKey = "remote_appopen_id";

    /**
     * True while a fetch is in flight; the other two tell how the last fetch ended.
     */
    public static boolean fetchInProgress = false;
    /**
     * All three start false, so before any fetch has run none of them reports a result.
     */
    public static boolean remoteFetchSucceeded = false;
    public static boolean remoteFetchFailed = false;

    /**
     * All ad logging goes to Logcat at info level under the single tag CUSTAD, so filtering on
     * that tag shows it together.
     */
    public static void log(String message) {
        Log.i("CUSTAD", message);
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel: 16 dp at density 2.75
     * gives 44 px, and 3 dp at density 1.5 gives 4.5, which rounds to 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This is the only instance method, so a caller needs an AdKeys object for it. Each call
     * builds a new request with no extras.
     */
    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }
}
