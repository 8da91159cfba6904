// Stand-in for Google Mobile Ads (AdView), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
