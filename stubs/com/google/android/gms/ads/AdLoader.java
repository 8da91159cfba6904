// Stand-in for Google Mobile Ads (AdLoader), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads a native ad whose headline is the ad unit id; an empty or null id fails. */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    /** The result is told later on the main looper. */
    public void loadAd(AdRequest adRequest) {
        // The request is ignored and nothing is fetched: the outcome depends only on the unit id,
        // and any non-empty id always loads a native ad.
        final LoadAdError error = StandInFullScreenAd.checkAdUnit(adUnitId);
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    if (nativeListener != null) nativeListener.onNativeAdLoaded(new NativeAd(adUnitId));
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
