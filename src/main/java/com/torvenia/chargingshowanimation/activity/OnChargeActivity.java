/*
 * Full-screen charging screen, shown over the lock screen, that displays the battery percentage.
 * The background is either a GIF, or a saved image together with a Lottie theme animation.
 * onCreate sets the window flags and starts LoadThemeTask. The task's worker step reads the saved
 * GIF index and starts ChargescreenService. Its main-thread step looks up the views, applies the
 * saved animation and scale, and registers batteryReceiver. Each battery broadcast recomputes the
 * percentage and redraws the chosen background from the default shared preferences. A
 * PowerConnectionReceiver is registered in each onResume and unregistered in onPause.
 */
package com.torvenia.chargingshowanimation.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torvenia.chargingshowanimation.R;
import app.constants.PrefKeys;
import app.fragments.FirstTabFragment;
import app.utils.AppPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.airbnb.lottie.LottieAnimationView;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.torvenia.chargingshowanimation.services.ChargescreenService;
import com.torvenia.chargingshowanimation.services.PowerConnectionReceiver;

public class OnChargeActivity extends AppCompatActivity {
    /**
     * Set to the newest instance in onCreate.
     */
    public static OnChargeActivity instance = null;
    /**
     * Percentage from 0 to 100 as a float, truncated to an int for display.
     */
    public float batteryLevel;
    public SharedPreferences defaultPrefs;
    public SharedPreferences gifPrefs;
    /**
     * Index into FirstTabFragment.gifList, read from the "GIF" preference on the worker thread
     * before batteryReceiver is registered.
     */
    public int gifIndex;
    public ImageView imgmain;
    public LottieAnimationView theme_View;
    public CircleProgressBar levelProgressBar;
    public ImageView animationImageView;
    /**
     * Name of the Lottie animation asset to play; it is replaced from the "savetheme" setting once
     * the theme task finishes.
     */
    public String animationFile = "";
    public ProgressDialog loadingDialog;
    public AppPreferences themeSettings;
    /**
     * Non-null only when the starting intent carries the waveSettingKey extra. In that case back
     * opens HomeActivity instead of simply closing.
     */
    public String launchedFrom;
    public TextView tap_txt, batteryCountText;
    public Bitmap savedBitmap;
    public PowerConnectionReceiver powerReceiver;
    /**
     * 0 selects GIF mode; any other value shows the progress ring, the theme animation and the
     * saved image.
     */
    public int position;
    public SharedPreferences positionPrefs;
    public String scaleMode;
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering with a null receiver returns the latest sticky battery intent, and level
            // and scale are read from it.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            intent.getIntExtra("status", -1);
            intent.getIntExtra("plugged", -1);
            int level = -1;
            int scale = -1;
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra("level", -1);
                scale = batteryStatus.getIntExtra("scale", -1);
                // Example: level 45 with scale 100 gives 45.0, shown as "45%". Level 135 with
                // scale 200 gives 67.5, which the int cast truncates to 67.
                batteryLevel = (float) (level * 100) / scale;
                levelProgressBar.setProgress((int) batteryLevel);
                batteryCountText.setText(String.valueOf((int) batteryLevel) + "%");
            }
            FirstTabFragment.refresh();
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(OnChargeActivity.this);
            // The Base64 image under "Image" is tried first. If it does not decode, the one under
            // PrefKeys.imagePreferenceKey is tried.
            String encodedImage = defaultPrefs.getString("Image", "");
            savedBitmap = decodeBase64Bitmap(encodedImage);
            Log.d("TAG", "onReceive: " + savedBitmap);
            positionPrefs = PreferenceManager.getDefaultSharedPreferences(OnChargeActivity.this);
            position = positionPrefs.getInt("position", 0);
            try {
                if (OnChargeActivity.this.position == 0)  {
                    batteryCountText.setVisibility(View.VISIBLE);
                    RequestBuilder gifRequest = Glide.with(OnChargeActivity.this).asGif();
                    // An index outside gifList throws, and the catch below turns that into a
                    // toast.
                    gifRequest.load(FirstTabFragment.gifList.get(gifIndex));
                    gifRequest.into(animationImageView);
                }
                else {
                    levelProgressBar.setVisibility(View.VISIBLE);
                    theme_View.setVisibility(View.VISIBLE);
                    imgmain.setVisibility(View.VISIBLE);
                    if (savedBitmap != null) {
                        Glide.with(getApplication()).load(savedBitmap).centerCrop().into(imgmain);
                    } else {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OnChargeActivity.this);
                        String pickedImage = sharedPrefs.getString(PrefKeys.imagePreferenceKey, "");
                        Bitmap bitmap = decodeBase64Bitmap(pickedImage);
                        if (bitmap == null) {
                            // If neither preference decodes to an image, the broadcast ends with
                            // no background image set.
                            return;
                        }
                        Glide.with(getApplication()).load(bitmap).into(imgmain);
                    }

                }
            }catch (Exception e) {
                // Any failure while drawing shows a toast that includes the exception and the GIF
                // index.
                Toast.makeText(getApplication(),"Error" + e + "Gif no " + gifIndex, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * BitmapFactory returns null when the decoded bytes are not an image, and Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Clears the translucent-status flag, then hides the navigation bar with sticky immersive
     * mode, so swiped-in bars hide again on their own.
     */
    public void setImmersiveMode() {
        Window window = getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(params);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public final void findViews() {
        imgmain = findViewById(R.id.ivImgMain);
        levelProgressBar = findViewById(R.id.cpbChargingLevel);
        theme_View = findViewById(R.id.anim_theme);
        tap_txt = findViewById(R.id.tvTap);
        animationImageView = findViewById(R.id.ivAnimation);
        batteryCountText = findViewById(R.id.tvButteryCount);
        // Tapping the hint text behaves like the back button.
        tap_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public final void startChargeService() {
        // From Android O on, a service started while in the background must be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), ChargescreenService.class));
        } else {
            startService(new Intent(this, ChargescreenService.class));
        }
    }

    @Override
    public void onBackPressed() {
        if (this.launchedFrom != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView. Versions below M use the
        // fullscreen flag, and newer ones use immersive mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setImmersiveMode();
        }
        setContentView(R.layout.activity_oncharge);
        // Keeps the screen on, shows over the lock screen, wakes the display and dismisses the
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        instance = this;
        this.themeSettings = AppPreferences.getInstance(this);
        this.launchedFrom = getIntent().getStringExtra(PrefKeys.waveSettingKey);
        // Views are looked up when this task finishes, so nothing here may touch view fields
        // before then.
        new LoadThemeTask().execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after unregistering so that a repeat onDestroy does not unregister it twice.
        if (this.batteryReceiver != null) {
            unregisterReceiver(this.batteryReceiver);
            this.batteryReceiver = null;
        }
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; a new receiver is created on every resume.
        if (this.powerReceiver != null) {
            unregisterReceiver(this.powerReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("dana>", "onResume");
        this.powerReceiver = new PowerConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(this.powerReceiver, intentFilter);
    }

    public class LoadThemeTask extends AsyncTask<Void, Void, Void> {


        @Override
        public Void doInBackground(Void... params) {
            // Runs on the worker thread. Only preferences are read and the service is started
            // here, with no view access.
            OnChargeActivity.this.gifPrefs = PreferenceManager.getDefaultSharedPreferences(OnChargeActivity.this);
            OnChargeActivity.this.gifIndex = OnChargeActivity.this.gifPrefs.getInt("GIF", 0);
            OnChargeActivity.this.startChargeService();

            return null;
        }


        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The views are looked up and set up here, on the main thread.
            OnChargeActivity.this.findViews();
            try {
                // Falls back to "hearts_animated_bg.json" when no theme is saved. A "themehw"
                // value of "wrap" fits the animation inside the view, and anything else crops it
                // to fill.
                OnChargeActivity.this.animationFile = OnChargeActivity.this.themeSettings.getString("savetheme", "hearts_animated_bg.json");
                OnChargeActivity.this.scaleMode = OnChargeActivity.this.themeSettings.getString("themehw", "");
                if (OnChargeActivity.this.animationFile != null) {
                    if (OnChargeActivity.this.scaleMode.equals("wrap")) {
                        OnChargeActivity.this.theme_View.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        OnChargeActivity.this.theme_View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    OnChargeActivity.this.theme_View.setAnimation(OnChargeActivity.this.animationFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Registered only after findViews, because the receiver writes to the views.
            // Registering for the sticky battery broadcast delivers the current state right away.
            OnChargeActivity.this.registerReceiver(OnChargeActivity.getBatteryReceiver(OnChargeActivity.this), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                if (OnChargeActivity.getLoadingDialog(OnChargeActivity.this) != null) {
                    OnChargeActivity.getLoadingDialog(OnChargeActivity.this).dismiss();
                }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reuses an existing dialog and creates a non-cancelable one only on first use.
            if (OnChargeActivity.getLoadingDialog(OnChargeActivity.this) == null) {
                OnChargeActivity.setLoadingDialog(OnChargeActivity.this, new ProgressDialog(OnChargeActivity.this));
                OnChargeActivity.getLoadingDialog(OnChargeActivity.this).setCancelable(false);
                OnChargeActivity.getLoadingDialog(OnChargeActivity.this).setMessage(OnChargeActivity.this.getString(R.string.please_wait));
            }
            OnChargeActivity.getLoadingDialog(OnChargeActivity.this).show();
        }
    }

    /**
     * Static accessors used by LoadThemeTask to reach the dialog and receiver fields through the
     * outer instance.
     */
    public static ProgressDialog getLoadingDialog(OnChargeActivity onChargeActivity) {
        return onChargeActivity.loadingDialog;
    }

    public static ProgressDialog setLoadingDialog(OnChargeActivity onChargeActivity, ProgressDialog progressDialog) {
        onChargeActivity.loadingDialog = progressDialog;
        return progressDialog;
    }

    public static void callFindViews(OnChargeActivity onChargeActivity) {
        onChargeActivity.findViews();
    }

    public static BroadcastReceiver getBatteryReceiver(OnChargeActivity onChargeActivity) {
        return onChargeActivity.batteryReceiver;
    }

    public static void callStartChargeService(OnChargeActivity onChargeActivity) {
        onChargeActivity.startChargeService();
    }

}
