// Stand-in for Google Mobile Ads (AdRequest), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
