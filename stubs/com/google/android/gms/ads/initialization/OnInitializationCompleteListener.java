// Stand-in for Google Mobile Ads (OnInitializationCompleteListener), written for this app, with only the members the app calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
