/*
 * Shows a looping four-image fade while Firebase Remote Config is fetched, then leaves for
 * HomeActivity after an interstitial ad or after a timeout. Each onResume starts a fetch. Its
 * completion records the outcome in the AdKeys flags, reads the timeout from remote config or a
 * cached copy, posts openHome on the shared handler and asks InterstitialAdManager to load and
 * show an ad. Ad dismissal, a failed show and the timeout each end in openHome, which does nothing
 * once the activity is finishing.
 */
package com.torvenia.chargingshowanimation.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import app.ads.AdKeys;
import app.ads.InterstitialAdManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.MyApplication;

public class SplashActivity extends AppCompatActivity {
    public ImageView imageView1;
    public ImageView imageView2;
    public ImageView imageView3;
    public ImageView imageView4;
    public Animation animation1;
    public Animation animation2;
    public Animation animation3;
    public Animation animation4;
    /**
     * Created in loadInterstitialAd on the main looper; it stays null until a fetch has completed,
     * hence the null check in onDestroy.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Below Marshmallow the window flag hides the status bar; from M on, hideSystemUi sets
        // immersive flags. requestWindowFeature must come before setContentView or it throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            hideSystemUi();
        }

        setContentView(R.layout.activity_splash);

        bindViews();

        // The fade loop runs independently of the fetch and the ad.
        startSplashAnimations();
    }

    @Override
    public void onDestroy() {
        // Drops any pending openHome timeout so it cannot run after the activity is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // System.gc is only a request to the runtime.
        System.gc();
        super.onDestroy();
    }

    public final void bindViews() {

        imageView1 = findViewById(R.id.ivImg1);
        imageView2 = findViewById(R.id.ivImg2);
        imageView3 = findViewById(R.id.ivImg3);
        imageView4 = findViewById(R.id.ivImg4);
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.i("CUSTAD", "Splashscreen onresume");

        // Runs on every resume, so returning to this screen starts another fetch and, once that
        // completes, another timeout and ad load.
        initRemoteConfig();
    }


    public final void initRemoteConfig() {

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        MyApplication.getInstance().remoteConfig = firebaseRemoteConfig;


        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(2L)
                .build();
        MyApplication.getInstance().remoteConfig.setConfigSettingsAsync(configSettings);
        // Set here and cleared in applyRemoteConfig whether the fetch succeeds or fails.
        AdKeys.fetchInProgress = true;
        // The listener is bound to this activity, so the Task API removes it at onStop. A fetch
        // finishing while the splash is stopped then never reaches applyRemoteConfig, and the next
        // onResume starts a new fetch.
        MyApplication.getInstance().remoteConfig.fetchAndActivate().addOnCompleteListener(this, this::applyRemoteConfig);

        // Fetch the FCM registration token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.i("CUSTAD", "Fetching FCM registration token failed", task.getException());
                return;
            }
            Log.i("CUSTAD", "Firebase token received");
        });
    }

    /**
     * Prefers the live remote value and caches it in the private "custom_ads" file. If the remote
     * value is null or empty, it returns the cached copy, or "" if nothing was ever cached.
     * Example: remote "5000" is stored and returned; a later call that gets nothing remotely
     * returns the cached "5000".
     */
    public final String fetchAdValue(String adKey) {
        String adValue;

        MyApplication application = MyApplication.getInstance();
        adValue = application.getRemoteValue(this, adKey);

        AdKeys.log(adKey + " interstitial from firebase value " + adValue);


        SharedPreferences pref = getSharedPreferences("custom_ads", MODE_PRIVATE);
        if (adValue == null || adValue.length() == 0) {
            adValue = pref.getString(adKey, "");
            AdKeys.log(adKey + " interstitial from pref  value " + adValue);
        } else {

            // apply() writes asynchronously; the value is returned without waiting for the write.
            pref.edit().putString(adKey, adValue).apply();
        }
        return adValue;
    }

    /**
     * Task listeners run on the main thread. Success and failure both go on to the ad load, so a
     * failed fetch still leaves the splash using cached values or defaults.
     */
    private void applyRemoteConfig(Task task) {
        Log.d("CUSTAD", "Config params updated: ");
        if (task.isSuccessful()) {
            AdKeys.remoteFetchSucceeded = true;
            Log.d("CUSTAD", "Config params updated: " + true);
            AdKeys.remoteFetchFailed = false;
        } else {
            AdKeys.remoteFetchSucceeded = false;
            AdKeys.remoteFetchFailed = true;
        }

        AdKeys.fetchInProgress = false;
        loadInterstitialAd();
        // Called after the AdKeys flags are final, so whatever it starts sees the fetch result.
        MyApplication.getInstance().onRemoteConfigFetched();
    }

    /**
     * Clears FLAG_TRANSLUCENT_STATUS, then hides the navigation bar in sticky immersive mode.
     * Without SYSTEM_UI_FLAG_FULLSCREEN the status bar stays visible, with the content laid out
     * beneath it.
     */
    public void hideSystemUi(){
        final Window win = this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        win.setAttributes(winParams);
        View decorView = win.getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
    }


    public final void loadInterstitialAd() {

        // Timeout in milliseconds. A missing, empty or non-numeric value keeps 8000, because a
        // failed parse throws before interval is assigned. Example: "5000" gives a 5 s timeout.
        int interval = 8000;
        try {
            // delay before leaving the splash screen if no ad shows up
            String splashDelay = fetchAdValue(AdKeys.intervalKey);
            if (splashDelay != null && splashDelay.length() > 0) {
                interval = Integer.parseInt(splashDelay);
            }
            Log.i("CUSTAD", "Splash interval " + splashDelay);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // One handler, kept across resumes, carries only the timeout runnables, so
        // removeCallbacksAndMessages(null) in each callback cancels every pending timeout; an ad
        // answering after one has run finds openHome already done.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openHome();
            }

        }, interval);

        Log.i("CUSTAD", "SplashActivity loadInterstitial");
        // Load the interstitial and show it once loaded
        final InterstitialAdManager adManager = new InterstitialAdManager(this);
        adManager.setAdCallback(new InterstitialAdManager.AdCallback() {
            @Override
            public void onAdDismissed() {
                handler.removeCallbacksAndMessages(null);
                Log.i("CUSTAD", "SplashActivity onAdDismissed");
                openHome();
            }

            @Override
            public void onAdLoaded() {
                // The timeout is gone from here on, so leaving the splash depends on onAdDismissed
                // or onAdNotShown. A splash already left shows nothing; the ad stays held.
                handler.removeCallbacksAndMessages(null);
                Log.i("CUSTAD", "SplashActivity onAdLoaded");
                if (!isFinishing()) adManager.showInterstitialWithoutReload();
            }

            @Override
            public void onAdNotShown() {
                handler.removeCallbacksAndMessages(null);
                Log.i("CUSTAD", "SplashActivity onAdFailedToShow");
                openHome();
            }
        });
        adManager.loadAndShowAd(AdKeys.adSwitchRemoteKey, AdKeys.adUnitRemoteKey);
    }


    /**
     * finish() keeps Back in HomeActivity from returning to the splash. Once finishing, a late ad
     * callback after the timeout opens nothing more.
     */
    public final void openHome() {
        if (isFinishing()) return;
        Intent it = new Intent(SplashActivity.this,HomeActivity.class);
        startActivity(it);
        finish();
    }

    public final void startSplashAnimations() {
        animation1 = AnimationUtils.loadAnimation(this, R.anim.alpha_1);
        animation2 = AnimationUtils.loadAnimation(this, R.anim.alpha_2);
        animation3 = AnimationUtils.loadAnimation(this, R.anim.alpha_3);
        animation4 = AnimationUtils.loadAnimation(this, R.anim.alpha_4);

        imageView1.setVisibility(View.VISIBLE);
        imageView1.startAnimation(animation1);
        // Attaching the listener just after startAnimation is enough, because onAnimationEnd is
        // delivered later on the main thread.
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each end listener reveals and starts the next image, so images 1 to 4 fade in
                // one after another.
                imageView2.setVisibility(View.VISIBLE);
                imageView2.startAnimation(animation2);
            }
        });


        animation2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation)
            {
                imageView3.setVisibility(View.VISIBLE);
                imageView3.startAnimation(animation3);

            }
            public void onAnimationRepeat(Animation animation)
            {
            }
            public void onAnimationStart(Animation animation)
            {
            }
        });

        animation3.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation)
            {
                imageView4.setVisibility(View.VISIBLE);
                imageView4.startAnimation(animation4);        }
            public void onAnimationRepeat(Animation animation)
            {
            }
            public void onAnimationStart(Animation animation)
            {
            }
        });


        animation4.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation)
            {
                // Restarting animation1 reuses its listener, so the chain starts again and loops
                // for as long as the screen is shown; images 2 to 4 are hidden so each pass starts
                // from one image.
                imageView1.startAnimation(animation1);
                imageView1.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.INVISIBLE);
                imageView3.setVisibility(View.INVISIBLE);
                imageView4.setVisibility(View.INVISIBLE);

            }
            public void onAnimationRepeat(Animation animation)
            {
            }
            public void onAnimationStart(Animation animation)
            {
            }
        });

    }


    /**
     * Only calls super; this is where the Task API removes the activity-bound fetch listener.
     */
    @Override
    public void onStop() {
        super.onStop();
    }


}
