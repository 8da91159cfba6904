// Stand-in for Google Mobile Ads (AdListener), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
