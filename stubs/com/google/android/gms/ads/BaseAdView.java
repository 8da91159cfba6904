// Stand-in for Google Mobile Ads (BaseAdView), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Instead of an ad, loadAd shows a grey placeholder naming the ad unit. */
public class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Setting the size first is required. An empty or null unit id shows nothing. */
    public void loadAd(AdRequest adRequest) {
        removeAllViews();
        // The placeholder appears before loadAd returns, whereas the library's ad view fills in
        // later after a network request.
        if (adUnitId == null || adUnitId.length() == 0) return;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad: " + adUnitId);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(0xFFE0E0E0);
        int height = Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}
