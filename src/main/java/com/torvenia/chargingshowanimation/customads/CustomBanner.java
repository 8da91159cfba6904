/*
 * A LinearLayout that fills itself with an AdMob banner or native ad, chosen by remotely
 * configured values. initialize stores the three config keys and then runs setupAndLoad, which
 * styles the view and picks the ad type. Every config read goes through loadConfigValue, which
 * prefers the remote value and falls back to the copy last saved in the "custom_ads" preferences.
 * Banner and native loads both draw from one static pair of AdRequests that every instance shares.
 * A failed native load in mode "3" falls back to loadBannerAd.
 */
package com.torvenia.chargingshowanimation.customads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ads.AdKeys;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.torvenia.chargingshowanimation.R;

import java.util.Objects;

public class CustomBanner extends LinearLayout {
    /**
     * Set from the constructor's context, so inflating this view with a non-Activity context
     * throws ClassCastException. initialize later overwrites it.
     */
    public Activity activity;
    /**
     * Screen width in dp, shared by all instances; 0 means it has not been measured yet. Once set,
     * it is never measured again, even after a rotation.
     */
    public static int cachedAdWidth;
    /**
     * Config key whose value selects the ad type: "1", "2" or "3".
     */
    public String modeKey;
    /**
     * Config key whose value is the banner ad unit id.
     */
    public String adUnitKey;
    /**
     * Config key whose value is passed to AdLoader.Builder as the native ad unit id.
     */
    public String layoutKey;
    /**
     * One half of the rotating request pair; see loadBannerAd for how the two alternate.
     */
    public static AdRequest preloadedRequest;
    public static AdRequest backupRequest;

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
    }

    private AdSize getAdSize() {
        if (cachedAdWidth == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            // The cast truncates the result. For example, 1080 px at density 2.625 is 411.43,
            // which becomes 411 dp.
            int adWidth = (int) (widthPixels / density);
            cachedAdWidth = adWidth;
        }
        // The SDK derives the banner height from this width and the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, cachedAdWidth);
    }

    private void inflateNativeAd(FrameLayout adContainer, NativeAd nativeAd) {
        // Inflated with no parent. The container is then cleared, so a later native ad replaces
        // the earlier one rather than stacking under it.
        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.native_ad_container_layout, null);
        bindNativeAdView(adView, nativeAd);
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    /**
     * Registers each asset view by id before filling it, so NativeAdView knows which child is
     * which. Missing optional assets are hidden: the icon becomes GONE and frees its space, while
     * the others become INVISIBLE and keep the layout fixed.
     */
    public final void bindNativeAdView(NativeAdView adView, NativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Throws NullPointerException when nativeAd.getMediaContent() is null. The video controller call below
        // reads getMediaContent() again without a check.
        adView.getMediaView().setMediaContent(Objects.requireNonNull(nativeAd.getMediaContent()));

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        VideoController videoController = nativeAd.getMediaContent().getVideoController();
        if (videoController.hasVideoContent()) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
        // Called last, after every asset view is registered and filled, so the ad is bound to a
        // complete view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * A non-empty remote value wins and is saved for later. A null or empty remote value, such as
     * the "" returned while a fetch is running, falls back to the saved string, or to "" if
     * nothing was saved. For example, remote "2" returns "2" and stores it; a later "" from remote
     * still returns "2".
     */
    public final String loadConfigValue(String key) {
        String value = MyApplication.getInstance().getRemoteValue(activity, key);
        Log.i("CUSTAD", key + " banner from firebase value " + value);
        SharedPreferences preferences = activity.getSharedPreferences("custom_ads", Context.MODE_PRIVATE);
        if (value == null || value.length() == 0) {
            value = preferences.getString(key, "");
            Log.i("CUSTAD", key + " banner from pref value " + value);
        } else {
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }

    /**
     * Styling comes first and the load comes after it, so the background and padding are in place
     * before an ad view is added.
     */
    public final void setupAndLoad() {
        if (isAdRemoved()) return;

        String enabled = loadConfigValue(AdKeys.bannerStyleKey);
        // The background and padding are applied only when the style value is neither "" nor "0".
        if (!(enabled + "").equals("") && !(enabled + "").equals("0")) {
            try {
                String bgColor = loadConfigValue(AdKeys.bannerColorKey);
                if (bgColor != null && bgColor.length() > 0) {
                    // Color.parseColor throws IllegalArgumentException on an unparseable string.
                    // That jumps to the catch, so the padding below is skipped as well.
                    setBackgroundColor(Color.parseColor(bgColor));
                } else {
                    setBackgroundColor(Color.WHITE);
                }

                String paddingForAds = loadConfigValue(AdKeys.bannerPaddingKey);
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
                // caught; the background set above stays and the padding is left unchanged.
                int padding = (paddingForAds == null || paddingForAds.length() <= 0)
                        ? AdKeys.dpToPx(activity, 2)
                        : AdKeys.dpToPx(activity, Integer.parseInt(paddingForAds));
                setPadding(padding, padding, padding, padding);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // "1" loads a banner, "2" a native ad, "3" a native ad that falls back to a banner when it
        // fails to load. Any other value, including "", loads nothing.
        String type = loadConfigValue(modeKey);
        // The value is "" when neither remote config nor preferences hold one, so no branch
        // matches.
        if (type.equals("1")) {
            loadBannerAd();
        } else if (type.equals("2") || type.equals("3")) {
            loadNativeAd();
        }
    }

    /**
     * Returns true, meaning no ad is shown, when the global value is blank or "0". Each loader
     * checks this first, and each check reads the config again.
     */
    public final boolean isAdRemoved() {
        String removeAd = loadConfigValue(AdKeys.globalAdKey) + "";
        Log.i("CUSTAD", "Remove ad global value " + removeAd);
        return removeAd.trim().length() == 0 || removeAd.equals("0");
    }

    /**
     * The fields must be assigned before setupAndLoad, because it reads modeKey, and the loaders
     * read adUnitKey and layoutKey.
     */
    public void initialize(Activity activity, String modeKey, String adUnitKey, String layoutKey) {
        this.activity = activity;
        this.modeKey = modeKey;
        this.adUnitKey = adUnitKey;
        this.layoutKey = layoutKey;
        setupAndLoad();
    }

    /**
     * Any existing child, including a native container, is removed before the new AdView is added.
     * The size and unit id are set before loadAd, as the SDK requires.
     */
    public final void loadBannerAd() {
        if (isAdRemoved()) return;
        String adUnitId = loadConfigValue(adUnitKey);

        BaseAdView adView = new AdView(activity);
        adView.setAdSize(getAdSize());
        removeAllViews();
        addView(adView);
        adView.setAdUnitId(adUnitId);

        // Two shared requests are rotated: one is served while the other is rebuilt
        if (preloadedRequest == null && backupRequest == null) {
            // First call on the shared pair: both requests are built, the first is served and
            // cleared, and the backup is held.
            preloadedRequest = new AdKeys().buildAdRequest();
            backupRequest = new AdKeys().buildAdRequest();
            adView.loadAd(preloadedRequest);
            preloadedRequest = null;
            Log.i("CUSTAD", "Serve request default 1");
        } else if (preloadedRequest != null) {
            // After any load exactly one request is held, so one of these two branches always
            // runs. Example: the second load serves the backup and rebuilds the preloaded request;
            // the third serves that and rebuilds the backup.
            adView.loadAd(preloadedRequest);
            preloadedRequest = null;
            backupRequest = new AdKeys().buildAdRequest();
            Log.i("CUSTAD", "Serve request 1");
        } else if (backupRequest != null) {
            adView.loadAd(backupRequest);
            backupRequest = null;
            preloadedRequest = new AdKeys().buildAdRequest();
            Log.i("CUSTAD", "Serve request 2");
        }
    }

    /**
     * The empty container is attached at once. The ad arrives later through forNativeAd, and
     * failures go to the listener.
     */
    public final void loadNativeAd() {
        if (isAdRemoved()) return;

        String nativeZone = loadConfigValue(layoutKey);
        FrameLayout adContainer = new FrameLayout(activity);
        adContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        removeAllViews();
        addView(adContainer);

        AdLoader.Builder adBuilder = new AdLoader.Builder(activity, nativeZone);
        adBuilder.forNativeAd(nativeAd -> inflateNativeAd(adContainer, nativeAd));
        adBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Mode "3" falls back to a banner when the native ad fails
                if (getModeKey(CustomBanner.this) != null && getModeKey(CustomBanner.this).length() > 0) {
                    if (loadConfigValueOf(CustomBanner.this, getModeKey(CustomBanner.this)).equals("3")) {
                        triggerBannerLoad(CustomBanner.this);
                    }
                }
            }
        });

        AdLoader adLoader = adBuilder.build();

        // The same rotation as in loadBannerAd, on the same static pair, so banner and native
        // loads alternate requests between them.
        if (preloadedRequest == null && backupRequest == null) {
            preloadedRequest = new AdKeys().buildAdRequest();
            backupRequest = new AdKeys().buildAdRequest();
            adLoader.loadAd(preloadedRequest);
            preloadedRequest = null;
            Log.i("CUSTAD", "Serve request default 1");
        } else if (preloadedRequest != null) {
            adLoader.loadAd(preloadedRequest);
            preloadedRequest = null;
            backupRequest = new AdKeys().buildAdRequest();
            Log.i("CUSTAD", "Serve request 1");
        } else if (backupRequest != null) {
            adLoader.loadAd(backupRequest);
            backupRequest = null;
            preloadedRequest = new AdKeys().buildAdRequest();
            Log.i("CUSTAD", "Serve request 2");
        }
    }

    // Static accessors used by the native ad load listener
    public static String getModeKey(CustomBanner self) {
        return self.modeKey;
    }

    public static String loadConfigValueOf(CustomBanner self, String key) {
        return self.loadConfigValue(key);
    }

    public static void triggerBannerLoad(CustomBanner self) {
        self.loadBannerAd();
    }
}
