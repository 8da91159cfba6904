/*
 * Shows a full-screen preview of the charging-screen choice stored in default shared preferences,
 * then lets the user save it and go home. onCreate sets up the window and layout, binds the views
 * and starts LoadPreviewTask with the set button disabled. The task reads the animation index, tab
 * position and stored photo off the main thread. onPostExecute then fills the preview, applies the
 * Lottie theme and enables the button. The tab position decides both what is shown and what the
 * set button writes: a GIF index on tab 0, a Base64 PNG on tab 1.
 */
package com.torvenia.chargingshowanimation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import com.bumptech.glide.Glide;
import app.fragments.FirstTabFragment;
import app.constants.PrefKeys;
import app.utils.AppPreferences;

import com.airbnb.lottie.LottieAnimationView;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;

import java.io.ByteArrayOutputStream;

public class PreviewActivity extends Activity {
    /**
     * doInBackground assigns the same default SharedPreferences to defaultPrefs, gifPrefs and
     * tabPrefs; they differ only in which keys are read through them.
     */
    public SharedPreferences defaultPrefs;
    public SharedPreferences gifPrefs;
    public SharedPreferences tabPrefs;
    public LottieAnimationView themeAnimView;
    public ImageView animationPreview;
    public ImageView imagePreview;
    public ImageView fullScreenButton;
    public ImageView setAnimOrPhotoButton;
    public ImageView backButton;
    public TextView touchShowIcon;
    /**
     * Photo decoded in the background task from the PrefKeys.imagePreferenceKey string; when it is
     * null, onPostExecute falls back to lastSetBitmap.
     */
    public Bitmap savedBitmap;
    /**
     * Decoded in onPostExecute from the "Image" key, and only when savedBitmap is null; the set
     * button consults it only in that same case.
     */
    public Bitmap lastSetBitmap;
    /**
     * Read from the "gif" key, default 0, and used as a position in FirstTabFragment.gifList, so
     * it must be a valid index into that list.
     */
    public int animIndex;
    // 0 = animation tab, 1 = photo tab
    public int tabPosition;
    /**
     * Assigned after the task is started, but onPostExecute runs on the main thread only after
     * onCreate returns, so it is set by the time the theme is read.
     */
    public AppPreferences themePrefsHelper;
    /**
     * Read from the "themehw" key; "wrap" selects FIT_CENTER, and any other value, including the
     * "" default, selects CENTER_CROP.
     */
    public String themeScaleMode;
    /**
     * Static, so it outlives this activity instance; it stays -1 until the set button runs on tab
     * 0 and copies animIndex into it.
     */
    public static int savedAnimIndex = -1;
    /**
     * Name of the Lottie asset from the "savetheme" key, defaulting to hearts_animated_bg.json.
     */
    public String animationFile = "";

    /**
     * PNG ignores the quality value, so the 100 has no effect and the image is stored losslessly.
     * Base64.DEFAULT inserts line breaks. The whole string goes into one
     * preference value, and a null bitmap throws here.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The set button's handler is the only place this screen writes preferences; each commit()
     * writes synchronously, so every value is stored before onBackPressed leaves the screen.
     */
    public final void setClickListeners() {
        this.touchShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the hint brings back the three controls that the
                // full-screen button hid.
                PreviewActivity.this.setAnimOrPhotoButton.setVisibility(View.VISIBLE);
                PreviewActivity.this.backButton.setVisibility(View.VISIBLE);
                PreviewActivity.this.fullScreenButton.setVisibility(View.VISIBLE);
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewActivity.this.onBackPressed();
            }
        });

        this.fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // View.INVISIBLE keeps the layout space, so the preview does not shift
                // when the controls hide.
                PreviewActivity.this.setAnimOrPhotoButton.setVisibility(View.INVISIBLE);
                PreviewActivity.this.backButton.setVisibility(View.INVISIBLE);
                PreviewActivity.this.fullScreenButton.setVisibility(View.INVISIBLE);
            }
        });

        this.setAnimOrPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewActivity previewActivity = PreviewActivity.this;
                // tabPosition and animIndex are written by LoadPreviewTask in the background; this
                // button is enabled once that task has run.
                if (previewActivity.tabPosition == 0) {
                    // Example: on tab 0 with animIndex 3, savedAnimIndex becomes 3, "GIF" is
                    // stored as 3 and "position" as the home pager's current page, and a toast
                    // confirms it.
                    savedAnimIndex = previewActivity.animIndex;
                    Log.d("SampleCropActivity", "init: " + PreviewActivity.savedAnimIndex);
                    SharedPreferences defaultSharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putInt("position", HomeActivity.pager.getCurrentItem());
                    edit.commit();
                    Log.d("SampleCropActivity", "onClick: " + HomeActivity.pager.getCurrentItem());
                    SharedPreferences defaultSharedPreferences2 = PreferenceManager
                            .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                    SharedPreferences.Editor edit2 = defaultSharedPreferences2.edit();
                    edit2.putInt("GIF", PreviewActivity.this.animIndex);
                    edit2.commit();
                    Toast.makeText(PreviewActivity.this.getApplicationContext(), R.string.set_animation_successfully, Toast.LENGTH_SHORT)
                            .show();
                }
                if (previewActivity.tabPosition == 1) {
                    Bitmap bitmap = previewActivity.savedBitmap;
                    // savedBitmap takes priority. lastSetBitmap is only set in onPostExecute when
                    // savedBitmap was null, and it goes under its own key "Image1". If both are
                    // null, nothing is saved.
                    if (bitmap != null) {
                        Log.d("SampleCropActivity", "init: show " + PreviewActivity.this.savedBitmap);
                        // PNG compression and Base64 encoding run on the main thread at tap time,
                        // so a large bitmap delays the tap.
                        String encodedImage = PreviewActivity.encodeBitmap(PreviewActivity.this.savedBitmap);
                        SharedPreferences defaultSharedPreferences3 = PreferenceManager
                                .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                        SharedPreferences.Editor edit3 = defaultSharedPreferences3.edit();
                        edit3.putString("Image", encodedImage);
                        edit3.commit();
                        SharedPreferences defaultSharedPreferences4 = PreferenceManager
                                .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                        SharedPreferences.Editor edit4 = defaultSharedPreferences4.edit();
                        edit4.putInt("position", HomeActivity.pager.getCurrentItem());
                        edit4.commit();
                        Log.d("SampleCropActivity", "onClick: " + HomeActivity.pager.getCurrentItem());
                    } else {
                        Bitmap lastSetBitmap = previewActivity.lastSetBitmap;
                        if (lastSetBitmap != null) {
                            String encodedImage = PreviewActivity.encodeBitmap(lastSetBitmap);
                            SharedPreferences defaultSharedPreferences5 = PreferenceManager
                                    .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                            SharedPreferences.Editor edit5 = defaultSharedPreferences5.edit();
                            edit5.putString("Image1", encodedImage);
                            edit5.commit();
                            SharedPreferences defaultSharedPreferences6 = PreferenceManager
                                    .getDefaultSharedPreferences(PreviewActivity.this.getApplicationContext());
                            SharedPreferences.Editor edit6 = defaultSharedPreferences6.edit();
                            edit6.putInt("position", HomeActivity.pager.getCurrentItem());
                            edit6.commit();
                            Log.d("SampleCropActivity", "onClick: " + HomeActivity.pager.getCurrentItem());
                        }
                    }
                }
                // Reached for every tab value, so a tab position other than 0 or 1 saves nothing
                // and still leaves for home.
                PreviewActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout;
     * loadPreferences and setClickListeners both use these fields.
     */
    public final void bindViews() {
        this.animationPreview = findViewById(R.id.ivAnimationPreview);
        this.setAnimOrPhotoButton = findViewById(R.id.ivSetAnimOrPhoto);
        this.themeAnimView = findViewById(R.id.anim_theme_preview);
        this.imagePreview = findViewById(R.id.ivImagePreview);
        this.fullScreenButton = findViewById(R.id.ivFullScreenPreview);
        this.backButton = findViewById(R.id.ivBackPress);
        this.touchShowIcon = findViewById(R.id.tvTouchShowIcon);
    }

    public final void hideSystemUi() {
        // immersive full screen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Disabling first means the set handler cannot read tabPosition, animIndex or the bitmaps
     * before doInBackground has filled them in.
     */
    public final void loadPreferences() {
        this.setAnimOrPhotoButton.setEnabled(false);
        new LoadPreviewTask().execute(new Void[0]);
        this.themePrefsHelper = AppPreferences.getInstance(this);
    }

    public final void setupBottomBanner() {
        CustomBanner customBanner = findViewById(R.id.customBottomBanner);
        customBanner.initialize(this, "remote_preview_bottom_banner_type", "remote_preview_banner_id",
                "remote_preview_native_id");

    }

    /**
     * Replaces the default finish-only Back. The back icon and the set button also come here, so
     * each exit from this screen starts HomeActivity and removes this activity.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must come before
        // setContentView, or it throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // From Jelly Bean on, the decor view's system UI flags give immersive full screen
            // instead of the window flag.
            hideSystemUi();
        }
        setContentView(R.layout.activity_privew);
        // setupBottomBanner and bindViews look up views, so they follow setContentView.
        // loadPreferences needs the set button from bindViews, and setClickListeners needs every
        // bound control.
        setupBottomBanner();
        bindViews();
        loadPreferences();
        setClickListeners();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so all view
     * changes are kept in onPostExecute.
     */
    public class LoadPreviewTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            gifPrefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
            // A missing key falls back to 0, which means the first GIF and, for tabposition, the
            // animation tab.
            animIndex = gifPrefs.getInt("gif", 0);
            tabPrefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
            tabPosition = tabPrefs.getInt("tabposition", 0);
            Log.d("SampleCropActivity", "doInBackground: tab position" + tabPosition);
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
            String imageString = defaultPrefs.getString(PrefKeys.imagePreferenceKey, "");
            // Decoding happens here so the main thread does not wait on it; a null result is
            // handled in onPostExecute.
            savedBitmap = EditImgActivity.decodeBase64(imageString);
            Log.d("SampleCropActivity", "doInBackground: get String :- " + savedBitmap);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Enabled even when no bitmap was found; on tab 1 the handler then saves nothing.
            setAnimOrPhotoButton.setEnabled(true);
            if (tabPosition == 0) {
                themeAnimView.setVisibility(View.GONE);
                // Tab 0 hides the Lottie view and plays the selected GIF from
                // FirstTabFragment.gifList in animationPreview.
                Glide.with(PreviewActivity.this).asGif().load((FirstTabFragment.gifList.get(animIndex))).into(animationPreview);
            }
            if (tabPosition == 1) {
                animationPreview.setVisibility(View.GONE);
                // Tab 1 hides the GIF view and shows the Lottie theme along with the photo.
                themeAnimView.setVisibility(View.VISIBLE);
                if (savedBitmap != null) {
                    Log.d("SampleCropActivity", "init: show " + savedBitmap);
                    // Glide.with(Application) ties the load to the application lifecycle rather
                    // than to this activity's lifecycle.
                    Glide.with(getApplication()).load(savedBitmap).centerCrop().into(imagePreview);
                } else {
                    // The photo last set for the charging screen.
                    String lastSetImage = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this)
                            .getString("Image", "");
                    lastSetBitmap = EditImgActivity.decodeBase64(lastSetImage);
                    if (lastSetBitmap != null) {
                        // Loaded without centerCrop, unlike savedBitmap, so the view's own scale
                        // type decides the fit.
                        Glide.with(getApplication()).load(lastSetBitmap).into(imagePreview);
                    }
                }
            }
            // Runs for both tabs, so the Lottie view is configured even on tab 0, where it is
            // hidden. Any exception thrown in this block is printed and the rest of the preview
            // stays as set above.
            try {
                animationFile = themePrefsHelper.getString("savetheme", "hearts_animated_bg.json");
                themeScaleMode = themePrefsHelper.getString("themehw", "");
                if (animationFile != null) {
                    // Example: themehw "wrap" with savetheme "hearts_animated_bg.json" plays that
                    // asset scaled by FIT_CENTER.
                    if (themeScaleMode.equals("wrap")) {
                        themeAnimView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        themeAnimView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    themeAnimView.setAnimation(animationFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
}
