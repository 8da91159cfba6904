// Stand-in for Google Mobile Ads (InterstitialAd), written for this app, with only the members the app calls.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {

    InterstitialAd() {
    }

    /** A non-empty ad unit id loads; an empty or null one fails. Told later on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback callback) {
        // Context and request are ignored; only an empty unit id fails, and nothing is fetched.
        final LoadAdError error = checkAdUnit(adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) callback.onAdLoaded(new InterstitialAd());
                else callback.onAdFailedToLoad(error);
            }
        });
    }
}
