// Stand-in for Google Mobile Ads (NativeAd), written for this app, with only the members the app calls.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

/** Only the headline (the ad unit id) and the media content are present; the rest is null. */
public class NativeAd {
    private final String headline;
    private final MediaContent mediaContent = new MediaContent();

    /** For the stand-in AdLoader. */
    public NativeAd(String headline) {
        // In this stub the constructor is public and takes the headline; the real NativeAd is
        // abstract and only the Mobile Ads SDK creates it.
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public String getPrice() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
