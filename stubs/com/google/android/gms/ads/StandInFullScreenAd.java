// Stand-in for Google Mobile Ads, written for this app: a small base shared by the stand-in
// InterstitialAd and AppOpenAd, whose post and checkAdUnit helpers AdLoader uses too (the real
// library has no such class).
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class StandInFullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports shown, then dismissed, each in its own later main-looper message. The callback is
     * read at delivery, so one set right after show() is still told.
     */
    public void show(Activity activity) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdShowedFullScreenContent();
                // Dismissal follows on the very next message with no user action, whereas a real
                // full-screen ad stays up until the user closes it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onAdDismissedFullScreenContent();
                    }
                });
            }
        });
    }

    protected static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Null for a usable ad unit id; the load error for an empty or null one. */
    protected static LoadAdError checkAdUnit(String adUnitId) {
        if (adUnitId != null && adUnitId.length() > 0) return null;
        return new LoadAdError(1, "The ad unit id is empty.", "com.google.android.gms.ads");
    }
}
