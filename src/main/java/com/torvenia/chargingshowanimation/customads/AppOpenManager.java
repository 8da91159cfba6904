/*
 * Loads and shows a full-screen app-open ad whenever the process returns to the foreground. The
 * constructor registers the object for every activity's callbacks, which keep currentActivity
 * pointing at the front activity. It also registers for the process lifecycle, whose start event
 * either shows the held ad or fetches one. fetchAd fills appOpenAd, guarded by isLoadingAd; showAd
 * spends it, and once the ad is dismissed or fails it clears the ad and fetches the next. Switches
 * and the ad unit id come from getRemoteValue, which also keeps the last non-empty values in the
 * "custom_ads" preferences.
 */
package com.torvenia.chargingshowanimation.customads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.torvenia.chargingshowanimation.activity.SplashActivity;

import app.ads.AdKeys;

/**
 * Shows an app-open ad when the app comes back to the foreground. ProcessLifecycleOwner reaches
 * onStart through AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    public final MyApplication myApplication;
    /**
     * Null means no ad is held. It is set only by a successful load and cleared when a shown ad is
     * dismissed or fails to show.
     */
    public AppOpenAd appOpenAd = null;
    /**
     * Set before a load starts and reset in both load callbacks, so a second fetchAd during a load
     * returns at once.
     */
    public boolean isLoadingAd = false;
    /**
     * Static, so its value is shared by every instance and readable without one.
     */
    public static boolean isShowingAd = false;
    public Activity currentActivity;

    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Remote value first, then the value cached in "custom_ads", as the other ad classes read them.
     * Before any activity is known a failed fetch cannot be retried, so the cache is used.
     */
    public final String getRemoteValue(String key) {
        // Trace: a remote "1" is written to the cache and returned. A remote "" or null falls back
        // to the cached string, or to "" when nothing was ever cached.
        String value = currentActivity != null || !AdKeys.remoteFetchFailed
                ? MyApplication.getInstance().getRemoteValue(currentActivity, key) : "";
        SharedPreferences preferences = myApplication.getSharedPreferences("custom_ads", Context.MODE_PRIVATE);
        if (value == null || value.length() == 0) {
            value = preferences.getString(key, "");
        } else {
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }

    /**
     * Loads only when no ad is held or loading, ads are on globally and the app-open switch is on.
     */
    public void fetchAd() {
        if (appOpenAd != null || isLoadingAd) return;
        String global = getRemoteValue(AdKeys.globalAdKey);
        String enabled = getRemoteValue(AdKeys.appOpenSwitchKey);
        // A blank or exactly "0" value for either switch stops the load; for example global "1"
        // with app-open "0" loads nothing. Any other value, such as "1", counts as on.
        if (global.trim().length() == 0 || global.equals("0") || enabled.trim().length() == 0 || enabled.equals("0")) {
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(myApplication, getRemoteValue(AdKeys.appOpenIdKey), new AdKeys().buildAdRequest(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        AdKeys.log("App open ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // appOpenAd stays null here, so the next foreground start reaches fetchAd
                        // and tries again.
                        isLoadingAd = false;
                        AdKeys.log("App open ad failed: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Precondition: appOpenAd and currentActivity are non-null, which onStart checks before
     * calling. The callbacks are attached before show so their state changes apply to this
     * showing.
     */
    public void showAd() {
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // isShowingAd keeps onStart from starting a second show while this one is on
                // screen.
                isShowingAd = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                isShowingAd = false;
                // The ad is cleared before fetchAd on purpose: with appOpenAd still set, fetchAd
                // would return at its first guard and nothing would load.
                fetchAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                isShowingAd = false;
                // A failed show is handled like a dismissal, so the unusable ad is dropped and a
                // new one requested.
                fetchAd();
            }
        });
        appOpenAd.show(currentActivity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Never shows over SplashActivity. When an ad is held but cannot be shown now, the else
        // branch still calls fetchAd, which returns at its first guard, so the ad is kept for a
        // later start.
        if (appOpenAd != null && !isShowingAd && currentActivity != null && !(currentActivity instanceof SplashActivity)) {
            showAd();
        } else {
            fetchAd();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Started and resumed both record the activity, so currentActivity follows whichever
        // activity is in front.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The check keeps the reference when a different, background activity is destroyed; only
        // destroying the recorded one clears it.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
