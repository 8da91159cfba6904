/*
 * Loads and shows one interstitial ad at a time with Google Mobile Ads. Every step is gated by
 * string values from remote config, which are cached in the "custom_ads" shared preferences. A
 * global key turns all ads off when it is blank or "0". A per-placement switch key then picks the
 * show path: "1", "3" or "4" allow showInterstitial, and "2" or "3" allow showBackInterstitial.
 * The loaded ad is static, so all manager instances share it. preloadAd or loadAndShowAd must run
 * first, because they store the keys that the show methods and reloads read.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.torvenia.chargingshowanimation.customads.MyApplication;

public class InterstitialAdManager {

    /**
     * Null means no ad is ready. It is cleared as soon as an ad is shown or fails to show.
     */
    public static InterstitialAd interstitialAd;

    /**
     * showBackInterstitial sets this and the other show methods clear it. It decides whether a
     * dismissal or failure goes to closeListener or to adCallback.
     */
    public boolean backShowRequested = false;
    public AdCallback adCallback;
    public CloseListener closeListener;
    public String adSwitchKey;
    public String adUnitKey;
    public final Activity activity;

    public InterstitialAdManager(Activity activity) {

        this.activity = activity;
    }

    /**
     * A non-empty remote value wins and is saved. Otherwise the last saved value is returned, or
     * an empty string if none was saved.
     */
    public final String getRemoteValue(String key) {
        String val = MyApplication.getInstance().getRemoteValue(activity, key);
        AdKeys.log(key + " interstitial from firebase value " + val);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("custom_ads", Context.MODE_PRIVATE);
        if (val != null && val.length() != 0) {
            sharedPreferences.edit().putString(key, val).apply();
        } else {
            val = sharedPreferences.getString(key, "");
            AdKeys.log(key + " interstitial from pref  value " + val);
        }
        return val;
    }


    /**
     * With skipReload false, a dismissal or a failed show preloads a replacement using the stored
     * keys. With true, nothing is reloaded.
     */
    public final void attachFullScreenCallback(boolean skipReload) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AdKeys.log("The ad was dismissed.");
                if (!backShowRequested && adCallback != null) {
                    adCallback.onAdDismissed();
                } else if (backShowRequested && closeListener != null) {
                    closeListener.onClosed();
                }
                if (!skipReload) {
                    preloadAd(adSwitchKey, adUnitKey);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                AdKeys.log("The ad failed to show.");
                interstitialAd = null;
                if (!backShowRequested && adCallback != null) {
                    adCallback.onAdNotShown();
                } else if (backShowRequested && closeListener != null) {
                    closeListener.onClosed();
                }
                if (!skipReload) {
                    preloadAd(adSwitchKey, adUnitKey);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Clearing the ad once it shows keeps it from being shown twice and lets loadAd
                // request a new one.
                interstitialAd = null;
                AdKeys.log("The ad was shown.");
            }
        });
    }

    public final boolean isRemoteAdDisabled() {
        String globalValue = getRemoteValue(AdKeys.globalAdKey);
        AdKeys.log("Remote ad global value "+ globalValue);
        // For example, "  " or "0" disable all ads, while "1" leaves them enabled.
        return globalValue.trim().length() == 0 || globalValue.equals("0");
    }

    public void preloadAd(String adSwitchKey, String adUnitKey) {

        if (isRemoteAdDisabled()) return;

        String ad_on_off_value = getRemoteValue(adSwitchKey);
        // The keys are stored only after the global check passes, so while ads are globally off
        // the earlier keys remain.
        this.adSwitchKey = adSwitchKey;
        this.adUnitKey = adUnitKey;
        if (ad_on_off_value.equals("0")) return;

        // showOnLoad is false, so a successful preload never calls adCallback.onAdLoaded.
        loadAd(getRemoteValue(adUnitKey), false);
    }

    public void loadAndShowAd(String adSwitchKey, String adUnitKey) {

        if (isRemoteAdDisabled()) {
            if (adCallback != null) adCallback.onAdNotShown();
            return;
        }

        String ad_on_off_value = getRemoteValue(adSwitchKey);
        this.adSwitchKey = adSwitchKey;
        this.adUnitKey = adUnitKey;
        if (ad_on_off_value.equals("0")) {
            if (adCallback != null) adCallback.onAdNotShown();
            return;
        }

        String adUnit = getRemoteValue(adUnitKey);

        if (interstitialAd != null) {
            showInterstitial();
        }

        // A new request is made only if the static field is null at this point. On success it
        // calls adCallback.onAdLoaded and leaves showing the ad to the caller.
        loadAd(adUnit, true);
    }

    public final void loadAd(String adUnit, boolean showOnLoad) {
        if (interstitialAd == null) {
            AdRequest adRequest = new AdKeys().buildAdRequest();
            InterstitialAd.load(activity, adUnit,
                    adRequest, new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            AdKeys.log(loadAdError.getMessage());
                            interstitialAd = null;
                            if (showOnLoad && adCallback != null) {
                                adCallback.onAdNotShown();
                            }
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            interstitialAd = ad;
                            AdKeys.log("onAdLoaded");
                            if (showOnLoad && adCallback != null) {
                                adCallback.onAdLoaded();
                            }
                        }
                    });
        }
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }

    public void showBackInterstitial() {

        // This reads the switch key saved by the last preload or loadAndShowAd call, and it is
        // fetched before the global check.
        String ad_on_off_value = getRemoteValue(adSwitchKey);
        AdKeys.log("The interstitial showBackInterstitial ad_on_off_value " + ad_on_off_value);
        if (isRemoteAdDisabled() ) {
            if (closeListener != null) closeListener.onClosed();
            return;
        }

        if (ad_on_off_value.equals("2") || ad_on_off_value.equals("3")) {
            backShowRequested = true;
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                attachFullScreenCallback(false);
            } else {
                // When no ad is ready, the close listener runs at once so the caller can continue.
                if (closeListener != null) closeListener.onClosed();
                AdKeys.log("The interstitial ad wasn't ready yet.");
            }
        } else {
            if (closeListener != null) closeListener.onClosed();
        }
    }

    public void showInterstitial() {

        backShowRequested = false;
        String ad_on_off_value = getRemoteValue(adSwitchKey);

        if (ad_on_off_value.equals("0")) {
            if (adCallback != null) adCallback.onAdNotShown();
            return;
        }

        // "3" appears here and in the back path, so that placement shows on both.
        if (ad_on_off_value.equals("1") || ad_on_off_value.equals("4") || ad_on_off_value.equals("3")) {

            if (interstitialAd != null) {
                attachFullScreenCallback(false);
                interstitialAd.show(activity);
            } else {
                // With no adCallback set, the method returns before logging.
                if (adCallback != null) adCallback.onAdNotShown();
                else return;
                AdKeys.log("The interstitial ad wasn't ready yet.");
            }
        } else {
            if (adCallback != null) adCallback.onAdNotShown();
            AdKeys.log("The interstitial not show. tag not match ");
        }
    }

    /**
     * Works like showInterstitial, but passes true so nothing is preloaded after a dismissal or a
     * failed show.
     */
    public void showInterstitialWithoutReload() {

        backShowRequested = false;
        String ad_on_off_value = getRemoteValue(adSwitchKey);

        if (ad_on_off_value.equals("0")) {
            if (adCallback != null) adCallback.onAdNotShown();
            return;
        }

        if (ad_on_off_value.equals("1") || ad_on_off_value.equals("4") || ad_on_off_value.equals("3")) {

            if (interstitialAd != null) {
                attachFullScreenCallback(true);
                interstitialAd.show(activity);
            } else {
                if (adCallback != null) adCallback.onAdNotShown();
                else return;
                AdKeys.log("The interstitial ad wasn't ready yet.");
            }
        } else {
            if (adCallback != null) adCallback.onAdNotShown();
            AdKeys.log("The interstitial not show. tag not match ");
        }
    }

    /**
     * Used while backShowRequested is false. onAdLoaded fires only for loads started with showOnLoad.
     */
    public interface AdCallback {
        void onAdDismissed();

        void onAdLoaded();

        void onAdNotShown();
    }

    /**
     * Used on the back path. It is called on dismissal, on a failed show, and whenever no ad is
     * shown.
     */
    public interface CloseListener {
        public void onClosed();
    }

}
