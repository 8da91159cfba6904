// Stand-in for Google Mobile Ads (AppOpenAd), written for this app, with only the members the app calls.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInFullScreenAd;

public class AppOpenAd extends StandInFullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    AppOpenAd() {
    }

    /** A non-empty ad unit id loads; an empty or null one fails. Told later on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, int orientation,
                            final AppOpenAdLoadCallback callback) {
        // Context, request and orientation are ignored; only an empty unit id fails, and nothing
        // is fetched.
        final LoadAdError error = checkAdUnit(adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) callback.onAdLoaded(new AppOpenAd());
                else callback.onAdFailedToLoad(error);
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
