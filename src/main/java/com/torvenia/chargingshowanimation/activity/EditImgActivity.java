/*
 * Lets the user decorate a picture with a gradient effect layer, image and text stickers and an
 * animated Lottie theme, and saves the result as the charging-screen image. The picture comes from
 * a URI extra, or else from a base64 bitmap kept in default preferences. The effect, sticker and
 * theme tabs all fill one shared horizontal RecyclerView with their own adapter, and the stickers
 * in edit mode are held in the static fields currentImageView and currentTextView. Saving first
 * walks through overlay, notification-listener and vendor auto-start checks using dialogs and
 * settings screens, and onResume re-checks when the user comes back with ispermission set. Once
 * everything is granted, finishSaveAndStart starts ChargescreenService, and SaveImageTask
 * snapshots the layout on the main thread, writes a JPEG, stores the image and theme in
 * preferences and opens PreviewActivity.
 */
package com.torvenia.chargingshowanimation.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import app.adapters.ThemeAdapter;
import app.models.ThemeItem;
import app.utils.AppPreferences;
import app.utils.OverlayPermissionUtil;
import app.utils.PopupPermissionUtil;
import app.utils.ServiceUtils;
import app.constants.PrefKeys;
import app.stickers.ImageStickerView;
import app.stickers.StickerOverlay;
import app.stickers.TextStickerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;
import com.torvenia.chargingshowanimation.services.ChargescreenService;
import com.torvenia.chargingshowanimation.services.OnBootReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields outlive one instance of this screen, so onDestroy clears the view references held
 * in them.
 */
public class EditImgActivity extends AppCompatActivity {

    // Checks the system alert window app op (24) through reflection
    @SuppressLint("NewApi")
    public static boolean isPopupWindowAllowed(Context context) {
        // Stays false when the reflective call fails for any reason, so an error reads as not
        // allowed.
        boolean allowed = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            // checkOp is reached by reflection and its Integer result is compared with 0, which is
            // the platform's MODE_ALLOWED value. Outside a binder call, Binder.getCallingUid
            // returns this process's own uid.
            if ((Integer) AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsManager, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName()}) == 0) {
                allowed = true;
            }
        } catch (Exception e) {

        }
        return allowed;

    }

    /**
     * Starts at 0 and becomes the colour of every new text sticker. After each text edit it is
     * reset from the overlay's edit field.
     */
    public static int textColor;
    /**
     * Image sticker now in edit mode, or null before the first one is added. onSelected in
     * addStickerView dereferences it without a check.
     */
    public static ImageStickerView currentImageView;
    /**
     * Set in bindView and cleared in onDestroy. onCreate reads it inside its try block, so a
     * missing view only logs the error.
     */
    public static LottieAnimationView themeAnimationView;

    public static TextStickerView currentTextView;
    public ImageView ivBack;
    public ImageView effectImage;
    public ImageView ivGalleryImg;
    public LinearLayout layout_effect, layout_sticker, layout_text, layout_theme, layout_save;
    public RecyclerView rvEffectSticker;
    public SharedPreferences.Editor editor;
    public RelativeLayout rlForStickerView;
    /**
     * Image and text stickers in one list. onBringToFront moves an entry to the end, so the last
     * entry counts as the front-most.
     */
    public ArrayList<View> stickerViews;
    public StickerOverlay overlappingOverlay;
    public AppPreferences appPreferences;
    /**
     * Last text accepted from the overlay. The edit-mode check in the text listener reads it right
     * after it is set.
     */
    public String str_lastText = "";
    public ProgressDialog progressDialog;
    public AlertDialog overlayDialog, notificationDialog;
    /**
     * savedTheme is an asset name for the Lottie view. themehw holds the scale mode, where "wrap"
     * means fit and any other value means crop.
     */
    public String savedTheme = "", themehw;
    public ConstraintLayout layoutAll;
    /**
     * ispermission is set whenever the user is sent to a settings screen, and onResume only acts
     * while it is true. permissionPrompted records that notification access was asked for, which
     * keeps startBootReceiver from being called again from onResume and checkOverlayPermission.
     */
    public boolean ispermission = false, permissionPrompted = false;
    public String imageUrl;
    public Intent intent;
    /**
     * Cleared and refilled each time the theme tab is opened, so entries never pile up across
     * taps.
     */
    public ArrayList<ThemeItem> gifthememodel_list = null;
    public ThemeAdapter themeAdapter;
    /**
     * Keeps the last vendor component chosen in openAutoStartSettings, or null if no manufacturer
     * has matched yet.
     */
    public ComponentName componentName = null;
    /**
     * File path of an earlier creation. saveBitmapToGallery deletes it when isFromMyCreation is
     * true, so it must be present whenever that flag is.
     */
    public String prePositionpath;
    /**
     * isFromMyCreation is unboxed in saveBitmapToGallery. isPause is set in onPause and reset in
     * onPreExecute, and a pause during the save stops the move to the preview.
     */
    public Boolean isFromMyCreation, isPause = false;
    /**
     * The effect tab shows these 14 drawables in this order. Position 0 is shown with the "none"
     * marker instead of its thumbnail, but tapping it still applies its drawable.
     */
    public int[] gradientColors = {R.drawable.g0, R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4, R.drawable.g5, R.drawable.g6, R.drawable.g8, R.drawable.g10, R.drawable.g11, R.drawable.g12, R.drawable.g14, R.drawable.g15, R.drawable.g16};

    public static Bitmap decodeBase64(String encoded) {
        // Base64.DEFAULT is the same flag encodeTobase64 uses, so the line breaks it
        // inserts decode cleanly. Malformed input throws; bytes that are not an image give null.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // An image that cannot be decoded comes back as null. onCreate then leaves the gallery
        // view untouched.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Produces the string that onCreate later reads back through decodeBase64. PNG is lossless, so
     * the quality argument has no effect and any transparency is kept.
     */
    public static String encodeTobase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Case-insensitive exact match on Build.MANUFACTURER against one vendor string. It gates the
     * popup dialog on the save path and the vendor permission editor.
     */
    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (!manufacturer.equalsIgnoreCase("Xiaomi")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_img);

        // The banners are set up right after the layout is inflated, because both look up their
        // views by id.
        loadTopBanner();

        loadBottomBanner();

        appPreferences = AppPreferences.getInstance(this);

        // Must run before the try block and the listeners below, since all of them use the bound
        // views.
        bindView();
        if (gifthememodel_list == null) {
            gifthememodel_list = new ArrayList<ThemeItem>();
        }
        try {
            intent = getIntent();

            // A URI extra takes priority. The stored base64 image is used only when this extra is
            // absent.
            imageUrl = intent.getStringExtra(PrefKeys.galleryImgUriKey);
            prePositionpath = getIntent().getStringExtra("isFromMyCreationPosition");
            isFromMyCreation = getIntent().getBooleanExtra("isFromMyCreation", false);
            intent.getStringExtra("changetheme");
            if (imageUrl != null) {
                Glide.with(this).load(imageUrl).into(ivGalleryImg);

            } else {

                // The fallback image is the PNG that SaveImageTask stored on an earlier save.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                String image = defaultSharedPreferences.getString(PrefKeys.imagePreferenceKey, "");

                Bitmap bitmap = decodeBase64(image);
                if (bitmap != null) {
                    Glide.with(this).load(bitmap).into(ivGalleryImg);
                }

            }

            //theme
            savedTheme = appPreferences.getString("savetheme", "hearts_animated_bg.json");
            if (savedTheme != null) {
                themehw = appPreferences.getString("themehw", "");
                // "wrap" fits the whole animation inside the view, and any other value, including
                // the empty default, crops it to fill.
                if (themehw.equalsIgnoreCase("wrap")) {
                    themeAnimationView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    themeAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                themeAnimationView.setAnimation(savedTheme);
            }


        } catch (Exception e) {
            // Any failure while loading the image or theme is only printed, and setup carries on,
            // so the listeners below are still attached.
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        // Created before any tab can add a sticker, because every add and delete works on this
        // list.
        this.stickerViews = new ArrayList();
        this.overlappingOverlay = new StickerOverlay(this);
        // The overlay calls back with the entered text for the text sticker it was showing.
        this.overlappingOverlay.setTextEditListener(new StickerOverlay.TextEditListener() {
            @Override
            public void onTextEdited(View currentView, String inputText) {
                TextStickerView textStickerView = (TextStickerView) currentView;
                textStickerView.setText(inputText);
                str_lastText = inputText;
                if (textColor == 0 && textColor == -1) {
                    textColor = -1;
                } else {
                    // The colour is taken from the overlay's static edit field, so it follows
                    // whatever colour that field shows at the time.
                    textColor = StickerOverlay.editText.getCurrentTextColor();
                }
                // The text and colour are applied again together, so the sticker picks up the
                // colour read above.
                textStickerView.setTextWithColor(inputText, textColor);
                // Only real text puts the sticker in edit mode. An empty string or the placeholder
                // leaves it as it is.
                if (!str_lastText.equals("") && !str_lastText.equals("Double tap to edit")) {
                    currentTextView.setInEdit(true);
                }
                Toast.makeText(EditImgActivity.this, "Double tap to edit text", Toast.LENGTH_SHORT).show();
            }
        });
        this.effectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the effect layer clears edit mode on both current stickers.
                EditImgActivity.this.disableEditMode();
            }
        });
        // This one list is shared by effects, stickers and themes,
        // and each tab swaps in its own adapter.
        this.rvEffectSticker.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.layout_effect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditImgActivity.this.rvEffectSticker.setVisibility(View.VISIBLE);
                EditImgActivity.this.loadEffectList("g", 17);
            }
        });
        this.layout_sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditImgActivity.this.rvEffectSticker.setVisibility(View.VISIBLE);
                // Builds drawable names sticker_1 through sticker_29.
                loadStickerList("sticker_", 29);
            }
        });
        this.layout_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditImgActivity.this.addTextView();
            }
        });
        this.layout_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditImgActivity.this.rvEffectSticker.setVisibility(View.VISIBLE);
                // Rebuilds the theme list from the bundled JSON asset on every tap.
                EditImgActivity.this.parseThemesJson();
            }
        });
        this.layout_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode is cleared first, so the snapshot taken later in onPreExecute draws
                // the stickers out of edit mode.
                EditImgActivity.this.disableEditMode();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditImgActivity.this.getApplicationContext()).edit();
                // Reads the static pager of HomeActivity, so that screen must already have set it
                // up.
                editor.putInt("tabposition", HomeActivity.pager.getCurrentItem());
                editor.commit();

                // Below API 23 the save goes straight through. Otherwise all three checks must
                // pass; for example, a listed vendor with overlay and notification access but no
                // stored auto-start flag falls into the else branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (EditImgActivity.this.hasNotificationAccess() && EditImgActivity.this.hasOverlayPermission() && EditImgActivity.this.hasAutoStartPermission())) {
                    finishSaveAndStart();
                } else {
                    // Opens the auto-start screen only for a listed vendor that lacks the flag.
                    // Then at most one further prompt runs: the popup dialog on first use for that
                    // manufacturer, else the overlay request, else the notification-access path.
                    ensureAutoStartPermission();
                    if (EditImgActivity.isXiaomiDevice() && !AppPreferences.getInstance(EditImgActivity.this).getBoolean("PopupWindowMIUI", false)) {
                        showPopupWindowDialog();
                    } else if (!EditImgActivity.this.hasOverlayPermission()) {
                        checkOverlayPermission();
                    } else if (!EditImgActivity.this.hasNotificationAccess()) {
                        startBootReceiver();
                    }

                }
            }
        });
        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Binds every view that onCreate and the listeners use, so it has to run before them.
     */
    public final void bindView() {
        rlForStickerView = findViewById(R.id.rlForStickerView);
        layoutAll = findViewById(R.id.layoutAll);
        ivGalleryImg = findViewById(R.id.ivGalleryImg);
        ivBack = findViewById(R.id.ivback);
        effectImage = findViewById(R.id.ivEffectImg);
        themeAnimationView = findViewById(R.id.lvSelectedThme);
        rvEffectSticker = findViewById(R.id.rvEffectSticker);
        layout_effect = findViewById(R.id.leffect);
        layout_sticker = findViewById(R.id.lsticker);
        layout_text = findViewById(R.id.ltext);
        layout_theme = findViewById(R.id.ltheme);
        layout_save = findViewById(R.id.lsave);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read by SaveImageTask.onPostExecute to skip opening the preview if the user left while
        // the save was running.
        isPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing it means a theme picked here is not saved by a later visit to this screen.
        ThemeAdapter.currentAnimationFile = null;
        // The views of this screen are let go with it.
        currentImageView = null;
        currentTextView = null;
        themeAnimationView = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Acts only after a trip to a settings screen. While ispermission stays true, every resume
        // checks again.
        if (ispermission) {
            if (hasOverlayPermission() && hasNotificationAccess()) {
                finishSaveAndStart();
                // Cleared only once the save has started. Every other branch leaves it set, so the
                // check repeats on the next resume.
                ispermission = false;
            } else if (hasOverlayPermission() && !permissionPrompted) {
                // Overlay is granted but notification access was never asked for.
                // startBootReceiver shows that request.
                startBootReceiver();

            } else if (!hasOverlayPermission()) {
                // Overlay is still missing after returning, so the reason is shown again with a
                // way back to the request.
                showPermissionDialog("overlay");
            } else if (!hasNotificationAccess()) {
                showPermissionDialog("Notification");
            }
        }
    }

    /**
     * The service is started and marked "active" before the snapshot task runs. The home switch is
     * flipped too, so HomeActivity must already have set enableSwitch.
     */
    public final void finishSaveAndStart() {
        // Steps run in this order: start the service, mark it active, turn on the home switch, ask
        // for foreground mode, then snapshot and save.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        startService(new Intent(EditImgActivity.this, ChargescreenService.class));
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("activekey", "active");
        edit.commit();
        HomeActivity.enableSwitch.setChecked(true);
        Toast.makeText(EditImgActivity.this, "image saved to gallery ", Toast.LENGTH_SHORT).show();

        // Does nothing below API 26.
        startForegroundService();
        // A new task is needed for each save, because one AsyncTask instance runs only once.
        new SaveImageTask().execute();
    }

    /**
     * From API 23 the platform overlay check decides. Below that, the reflective app-op check is
     * used.
     */
    public final boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                return true;
            }
        } else if (isPopupWindowAllowed(this)) {
            return true;
        }
        return false;
    }

    public final boolean hasNotificationAccess() {
        // Access counts only when this package appears in the enabled listener packages. This is
        // always false below API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName());
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, with doInBackground between them on a
     * worker thread.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in onPreExecute and read in doInBackground. It is the only hand-off between the
         * two.
         */
        public Bitmap screenshot;

        public SaveImageTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The screenshot was drawn in onPreExecute, on the main thread.
            try {

                // Writes the JPEG copy to the gallery folder before the preferences are updated.
                EditImgActivity.this.saveBitmapToGallery(screenshot);

                EditImgActivity editImgActivity = EditImgActivity.this;
                // Replaces the activity's editor field with a fresh editor on every save.
                editImgActivity.editor = PreferenceManager.getDefaultSharedPreferences(editImgActivity.getApplicationContext()).edit();

                // The composed image is stored, so a later open without a URI extra shows the
                // edited result and not the original picture.
                String imgToString = encodeTobase64(screenshot);
                editor.putString(PrefKeys.imagePreferenceKey, imgToString);
                editor.commit();
                // The theme and its scale mode are overwritten only when one was picked while this
                // screen was open. Otherwise the stored theme and scale mode stay.
                if (ThemeAdapter.currentAnimationFile != null) {

                    appPreferences.putString("savetheme", ThemeAdapter.currentAnimationFile);
                    // The scale mode is stored with the file so onCreate restores both together.
                    appPreferences.putString("themehw", ThemeAdapter.currentScaleMode);

                }


            } catch (Exception e) {
                // A failure skips the steps after it, but onPostExecute still runs and opens the
                // preview.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Views are drawn on the main thread only, before the running theme moves on.
            screenshot = EditImgActivity.this.captureView(layoutAll);
            // isPause is reset here, so a pause that happened before the save began does not block
            // the preview.
            if (progressDialog != null) {
                progressDialog.setMessage("\tPlease Wait...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                isPause = false;

            }
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // When the user left during the save, this screen is not finished and the chosen theme
            // is kept.
            if (!isPause) {
                Intent preview = new Intent(EditImgActivity.this, PreviewActivity.class);
                preview.putExtra(PrefKeys.waveSettingKey, "setchargingscreen");
                startActivity(preview);
                finish();
                // Cleared after finish so the next visit starts with no picked theme.
                ThemeAdapter.currentAnimationFile = null;
            }
        }

    }

    public Bitmap captureView(View view) {

        // The bitmap matches the view's laid-out size. A view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable background = view.getBackground();
        if (background != null) {
            // The background is drawn first, and white is used when there is none, so uncovered
            // areas come out opaque.
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // Draws the view and all its children, including sticker views and the current animation
        // frame, on top of the background.
        view.draw(canvas);
        return bitmap;
    }

    public Bitmap saveBitmapToGallery(Bitmap snapshot) {

        Bitmap bitmap = null;


        new Canvas(snapshot).drawBitmap(snapshot, new Matrix(), null);

        // Output folder is Pictures/<app name> in shared external storage, created below if it is
        // missing.
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File file = new File(externalStoragePublicDirectory.getAbsolutePath() + File.separator + getString(R.string.app_name));

        scanMediaFile(externalStoragePublicDirectory.getAbsolutePath());

        if (!file.exists()) {
            file.mkdirs();
        }

        if (file.canWrite()) {
            file.getPath();
        }
        // Re-editing an earlier creation replaces it: the old file is deleted and rescanned so the
        // gallery drops it.
        if (isFromMyCreation) {
            File oldFile = new File(prePositionpath);
            oldFile.delete();
            scanMediaFile(oldFile.getAbsolutePath());
        }


        // The file name is the current time in milliseconds plus ".jpg", so each save makes a new
        // file.
        File newFile = new File(file, String.format("%d.jpg", System.currentTimeMillis()));
        Log.i("PATH", "new name : " + newFile);
        scanMediaFile(newFile.getAbsolutePath());
        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(snapshot, snapshot.getWidth(), snapshot.getHeight(), false);
            bitmap = scaledBitmap;
            // JPEG keeps no alpha, and the snapshot is already opaque because captureView filled
            // its background.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();

            // On API 19 and later only the new file is announced to the media scanner. Older
            // versions get a media-mounted broadcast for the whole external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(newFile));
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the stream could not be opened, because the assignment happens inside the try
        // block.
        return bitmap;
    }

    public final void scanMediaFile(String path) {
        // Scanning is asynchronous, so this returns before the scan finishes.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                new StringBuilder().append("Finished scanning ").append(path);
            }
        });
    }

    public void setEffectImage(int resId) {
        // Decodes the full resource every time and replaces whatever effect was shown before.
        effectImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Each tap adds a new sticker that fills the sticker layer. It goes to the end of stickerViews
     * and is selected at once.
     */
    public void addStickerView(int resId) {

        final ImageStickerView imageStickerView = new ImageStickerView(this);
        imageStickerView.setImageResource(resId);
        imageStickerView.setOperationListener(new ImageStickerView.ImageStickerListener() {
            @Override
            public void onDelete() {
                // Removes the sticker from both the list and the layout, so the two stay in step.
                stickerViews.remove(imageStickerView);
                rlForStickerView.removeView(imageStickerView);
            }

            @Override
            public void onBringToFront(ImageStickerView stickerView) {
                // Moves the sticker to the end of the list. When it is already last, nothing
                // changes.
                int index = stickerViews.indexOf(stickerView);
                if (index == stickerViews.size() - 1) {
                    return;
                }
                ImageStickerView imageStickerView = (ImageStickerView) EditImgActivity.this.stickerViews.remove(index);
                ArrayList<View> arrayList = EditImgActivity.this.stickerViews;
                arrayList.add(arrayList.size(), imageStickerView);
            }

            @Override
            public void onSelected(ImageStickerView stickerView) {
                // Takes edit mode from the previous image sticker. A text sticker in edit mode
                // keeps it.
                EditImgActivity.currentImageView.setInEdit(false);
                EditImgActivity.currentImageView = stickerView;
                EditImgActivity.currentImageView.setInEdit(true);
            }
        });
        // Adding it to rlForStickerView draws it above the earlier stickers.
        rlForStickerView.addView(imageStickerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickerViews.add(imageStickerView);
        selectImageView(imageStickerView);
    }

    public final void selectTextView(TextStickerView textStickerView) {
        // Clears edit mode on both kinds of sticker, so only the new text sticker is left in edit
        // mode.
        ImageStickerView imageStickerView = currentImageView;
        if (imageStickerView != null) {
            imageStickerView.setInEdit(false);
        }
        TextStickerView previousTextView = currentTextView;
        if (previousTextView != null) {
            previousTextView.setInEdit(false);
        }
        currentTextView = textStickerView;
        currentTextView.setInEdit(true);
    }

    public final void selectImageView(ImageStickerView imageStickerView) {
        // Only image stickers are affected here. The current text sticker keeps its state.
        ImageStickerView previousImageView = currentImageView;
        if (previousImageView != null) {
            previousImageView.setInEdit(false);
        }
        currentImageView = imageStickerView;
        currentImageView.setInEdit(true);
    }

    public void addTextView() {
        // Created with the current shared textColor, so it matches the last colour chosen in the
        // overlay.
        final TextStickerView textStickerView = new TextStickerView(this, textColor, 0L);
        textStickerView.setImageResource(R.mipmap.trans1);
        overlappingOverlay.addOverlayView(textStickerView);
        // The overlay opens at once so text can be entered for the new sticker.
        overlappingOverlay.show();
        textStickerView.setOperationListener(new TextStickerView.TextStickerListener() {
            @Override 
            public void onDelete() {

                stickerViews.remove(textStickerView);
                rlForStickerView.removeView(textStickerView);
            }

            @Override
            public void onBringToFront(TextStickerView stickerView) {
                int index = stickerViews.indexOf(stickerView);
                if (index == stickerViews.size() - 1) {
                    return;
                }
                TextStickerView textStickerView = (TextStickerView) EditImgActivity.this.stickerViews.remove(index);
                ArrayList<View> arrayList = EditImgActivity.this.stickerViews;
                arrayList.add(arrayList.size(), textStickerView);

            }

            @Override
            public void onEdit(TextStickerView stickerView) {

                // Double tap opens the same overlay again for this sticker, and the overlay's
                // listener writes the text back.
                overlappingOverlay.addOverlayView(stickerView);
                overlappingOverlay.show();

            }

            @Override
            public void onSelected(TextStickerView stickerView) {

                ImageStickerView imageStickerView = currentImageView;
                if (imageStickerView != null) {
                    imageStickerView.setInEdit(false);
                }
                // currentTextView is not null here, because selectTextView set it when the first
                // text sticker was added.
                currentTextView.setInEdit(false);
                currentTextView = stickerView;
                currentTextView.setInEdit(true);

            }
        });
        rlForStickerView.addView(textStickerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickerViews.add(textStickerView);
        // Selection comes after adding to the list and layout, so the check below reads the new
        // sticker.
        selectTextView(textStickerView);
        // An empty or placeholder text turns edit mode off, so a blank sticker does not stay
        // selected.
        if (currentTextView.getText().equals("") || currentTextView.getText().equals("Double tap to edit")) {
            currentTextView.setText("");
            currentTextView.setInEdit(false);
            textStickerView.setInEdit(false);
        }
    }

    /**
     * Either field may be null before any sticker of that kind exists, so each one is checked.
     */
    public void disableEditMode() {
        if (currentImageView != null) {
            currentImageView.setInEdit(false);
        }
        if (currentTextView != null) {
            currentTextView.setInEdit(false);
        }
    }


    public ArrayList loadStickerList(String prefix, int count) {
        // The list holds resource ids. A missing name becomes 0, and selectSticker ignores 0.
        ArrayList arrayList = new ArrayList();
        // Bounds are inclusive: count 29 gives prefix+1 through prefix+29. getIdentifier returns 0
        // for a name that is not found.
        for (int number = 1; number <= count; number++) {
            // For example, prefix "sticker_" with number 3 resolves the drawable named sticker_3.
            arrayList.add(Integer.valueOf(getResources().getIdentifier(prefix + number, "drawable", getPackageName())));
        }
        // A new adapter each time resets the highlighted item.
        this.rvEffectSticker.setAdapter(new StickerAdapter(this, arrayList, this));
        return arrayList;
    }

    public ArrayList loadEffectList(String prefix, int count) {
        // Only gradientColors fills this list, one entry per drawable.
        ArrayList arrayList = new ArrayList();


        for (int resId : gradientColors) {

            arrayList.add(Integer.valueOf(resId));
        }

        this.rvEffectSticker.setAdapter(new EffectAdapter(this, arrayList, this));
        return arrayList;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without saving anything.
        finish();
    }

    /**
     * Shows sticker thumbnails, highlights the last tapped one and adds a sticker on each tap.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        public final Context context;
        public final LayoutInflater inflater;
        public final List<Integer> items;
        /**
         * -1 means nothing is highlighted until the first tap.
         */
        public int selectedPosition = -1;

        public StickerAdapter(Context context, List<Integer> list, Activity activity) {
            items = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new StickerViewHolder(inflater.inflate(R.layout.rowlayout_sticker, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder stickerViewHolder, int i) {
            Glide.with(context).load(getStickerAt(i)).into(stickerViewHolder.stickerImage);
            // Only the tapped row gets the highlight drawable. Every other row is reset to white
            // because rows are recycled.
            if (selectedPosition == i) {
                stickerViewHolder.stickerImage.setBackground(EditImgActivity.this.getResources().getDrawable(R.drawable.highlight_st));
            } else {
                stickerViewHolder.stickerImage.setBackgroundColor(Color.WHITE);
            }
        }


        public int getStickerAt(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {

            public ImageView stickerImage;

            public StickerViewHolder(View view) {
                super(view);
                stickerImage = view.findViewById(R.id.imgsticker);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override 
                    public void onClick(View view2) {
                        // Negative when the holder is no longer bound to an item, and such taps
                        // are ignored.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition >= 0) {
                            selectSticker(getStickerAt(adapterPosition));
                            selectedPosition = adapterPosition;
                            // Rebinding everything moves the highlight from the old row to the new
                            // one.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        public void selectSticker(int i) {
            // 0 is the id that getIdentifier gives for a missing drawable, so such rows add
            // nothing.
            if (i != 0) {
                EditImgActivity.this.addStickerView(i);
            }
        }
    }

    /**
     * Shows the gradient thumbnails and applies the tapped one as the effect layer.
     */
    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        public final Context context;
        public final LayoutInflater inflater;
        public final List<Integer> items;
        /**
         * Starts at 0, so the "none" row is highlighted before any tap.
         */
        public int selectedPosition = 0;

        public EffectAdapter(Context context, List<Integer> list, Activity activity) {
            items = list;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder {
            public ImageView effectImage;
            public ImageView imgNone;

            public EffectViewHolder(View view) {
                super(view);
                effectImage = view.findViewById(R.id.imgeffect);
                imgNone = view.findViewById(R.id.imgnone);
                view.setOnClickListener(new View.OnClickListener() {
                    /*effect adapter onclick put effect image*/
                    @Override 
                    public void onClick(View view2) {
                        int adapterPosition = getAdapterPosition();

                        if (adapterPosition >= 0) {
                            // Applies the effect and then records the position, so the rebind
                            // below moves the highlight.
                            selectEffect(getEffectAt(adapterPosition));
                            selectedPosition = adapterPosition;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new EffectViewHolder(inflater.inflate(R.layout.rowlayout_effect, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            /*effect adapter set the effect list image*/
            holder.imgNone.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Position 0 shows only its marker and loads no thumbnail.
            if (position != 0) {
                Glide.with(context).load(getEffectAt(position)).into(holder.effectImage);
            }
            // A null background removes the highlight from recycled rows.
            holder.effectImage.setBackground(selectedPosition == position ? EditImgActivity.this.getResources().getDrawable(R.drawable.highlight) : null);
        }

        public int getEffectAt(int i) {
            return items.get(i).intValue();
        }

        @Override 
        public int getItemCount() {
            return items.size();
        }

        public void selectEffect(int i) {
            // The ids come from gradientColors, so this check only matters for a list built some
            // other way.
            if (i != 0) {
                EditImgActivity.this.setEffectImage(i);
            }
        }
    }

    /**
     * Reads the themes.json asset into one string in a single read sized by available(). Returns
     * null on any error.
     */
    public final String readThemesFile() {
        try {
            InputStream input = getAssets().open("themes.json");
            // The buffer size comes from available(), which for an asset gives the bytes still
            // unread.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void parseThemesJson() {

        try {
            // Expects an object whose "animated_bg" array holds entries with thumb, hw and
            // theme_name. A null string from readThemesFile throws and is caught below.
            JSONArray jSONArray = new JSONObject(readThemesFile()).getJSONArray("animated_bg");
            ArrayList arrayList = new ArrayList();
            Resources resources = getResources();
            // Cleared before parsing, so if an entry fails midway, only the entries read before it
            // stay in the list.
            gifthememodel_list.clear();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String thumb = jSONObject.getString("thumb");
                String scaleMode = jSONObject.getString("hw");
                String animationName = jSONObject.getString("theme_name");
                // The thumb name is resolved to a drawable id, which is 0 when there is no such
                // drawable.
                int identifier = resources.getIdentifier(thumb, "drawable", getPackageName());
                HashMap hashMap = new HashMap();
                hashMap.put("thumb", Integer.toString(identifier));


                // hw holds the scale mode string that onCreate checks for "wrap".
                gifthememodel_list.add(new ThemeItem(identifier, scaleMode, animationName));
                arrayList.add(hashMap);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is built even after a parse failure, and then shows whatever entries were
        // read.
        themeAdapter = new ThemeAdapter(this, gifthememodel_list);
        rvEffectSticker.setAdapter(themeAdapter);

        Log.d("TAG", "loadJsonData: " + themeAdapter.getItemCount());
        themeAdapter.notifyDataSetChanged();


    }

    /**
     * type is matched case-insensitively against "overlay" and "Notification". Any other value
     * makes Allow do nothing.
     */
    public final void showPermissionDialog(String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getResources().getString(R.string.permission));
        builder.setMessage(this.getResources().getString(R.string.necessary_permission_message));
        builder.setPositiveButton(this.getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (type.equalsIgnoreCase("overlay")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        EditImgActivity.this.checkOverlayPermission();
                    }

                } else if (type.equalsIgnoreCase("Notification")) {
                    EditImgActivity.this.startBootReceiver();

                }
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel also turns the home switch off, so it reads as inactive.
                HomeActivity.enableSwitch.setChecked(false);
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK sets both flags so onResume
     * checks again on return.
     */
    public void showNotificationAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.allow_notification_access);
        builder.setCancelable(false);
        builder.setMessage(R.string.please_allow_display_notification_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                permissionPrompted = true;
                ispermission = true;
                // Opens the platform screen for notification listener access.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                EditImgActivity.this.startActivity(intent);
            }
        });
        builder.setCancelable(false);
        notificationDialog = builder.create();
        notificationDialog.setCanceledOnTouchOutside(false);
        notificationDialog.show();
    }

    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Once overlay is granted, the next step is the notification path, unless it was
            // already asked for.
            if (Settings.canDrawOverlays(this)) {
                if (!permissionPrompted) startBootReceiver();
                return;
            }
        } else if (isPopupWindowAllowed(this.getApplicationContext())) {
            if (!permissionPrompted) {
                startBootReceiver();

            }
            return;
        }
        // Reached only while overlay is still missing. checkPermissions decides which dialog to
        // show.
        checkPermissions();
    }

    public final void checkPermissions() {
        // The helper's answer is checked first, and the overlay dialog opens only if the platform
        // check also fails.
        if (!OverlayPermissionUtil.hasPermission(this)) {
            if (!this.hasOverlayPermission()) {
                this.showOverlayPermissionDialog();
            }
        } else if (isXiaomiDevice()) {
            if (!PopupPermissionUtil.hasPermission(this)) {
                this.showPopupWindowDialog();
            }
        }
    }

    public final void ensureAutoStartPermission() {
        // Skips the settings trip for vendors that are not listed and for devices that already
        // have the stored flag.
        if (isAutoStartVendor() && !hasAutoStartPermission()) {
            openAutoStartSettings();
        }
    }

    /**
     * Cancel stores nothing, so the next save shows this dialog again.
     */
    public final void showPopupWindowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please Allow Display pop-up window while running in the background and Display pop-up window Permission");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (hasOverlayPermission() && hasNotificationAccess()) {
                    finishSaveAndStart();
                    ispermission = false;
                }
                // Storing the flag means the save path shows this dialog only once for that
                // device.
                AppPreferences.getInstance(EditImgActivity.this).putBoolean("PopupWindowMIUI", true);
                openPermissionEditorMiui();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Once the editor is launched, the overlay check continues the chain.
                    checkOverlayPermission();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public final void openPermissionEditorMiui() {
        if (!isXiaomiDevice()) {
            return;
        }
        // Tries two editor activities in turn, then falls back to the app details screen. A failed
        // startActivity throws, which moves on to the next try.
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            } catch (Exception e2) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }
    }

    public final void startBootReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Needs this package among the enabled listener packages. Otherwise it asks for notification access
            // first.
            if (NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
                // The receiver is sent an explicit broadcast only when ChargescreenService is not
                // already running.
                if (!ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {

                    new Intent(this, OnBootReceiver.class);
                    if (!ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {

                        sendBroadcast(new Intent(this, OnBootReceiver.class));
                    }
                }
            } else {
                showNotificationAccessDialog();

            }
        } else if (!ServiceUtils.isServiceRunning(this, ChargescreenService.class)) {
            // Below API 23 notification access is not needed. Only the running-service check
            // decides.
            sendBroadcast(new Intent(this, OnBootReceiver.class));
        }
    }


    public final void startForegroundService() {
        // The action string tells ChargescreenService to enter foreground mode. Below API 26
        // nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, ChargescreenService.class);
            intent.setAction("startForeGroundService");
            startService(intent);
        }
    }

    public boolean hasAutoStartPermission() {
        if (isAutoStartVendor()) {
            // For listed vendors, access depends on a stored flag that nothing shown here writes.
            // Other devices always pass.
            return appPreferences.getBoolean("HasAutoStartPermission", false);
        }
        return true;
    }


    public boolean isAutoStartVendor() {
        // The first check uses the manufacturer, and the later ones use the brand.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Letv")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("vivo")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("oppo")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Honor")) {
            return true;
        }
        return false;
    }

    public final void openAutoStartSettings() {

        // On the other vendors, with overlay and notification already granted, returning from this
        // screen lets onResume finish the save.
        if (!isXiaomiDevice() && hasNotificationAccess() && hasOverlayPermission()) {
            ispermission = true;
        }
        String manufacturer = Build.MANUFACTURER;
        String packageName = "com.miui.securitycenter";
        String className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        // Matching here uses Build.MANUFACTURER, while isAutoStartVendor mostly uses Build.BRAND.
        // A device that passes only by brand gets a component only if its manufacturer also
        // matches, otherwise componentName keeps its old value or null.
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            packageName = "com.miui.securitycenter";
            className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            componentName = new ComponentName(packageName, className);
        } else if (manufacturer.equalsIgnoreCase("asus")) {
            packageName = "com.asus.mobilemanager";
            className = "com.asus.mobilemanager.autostart.AutoStartActivity";
            componentName = new ComponentName(packageName, className);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            packageName = "com.vivo.permissionmanager";
            className = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
            componentName = new ComponentName(packageName, className);
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            packageName = "com.oppo.safe";
            className = "com.oppo.safe.permission.floatwindow.FloatWindowListActivity";
            componentName = new ComponentName(packageName, className);
        } else if (manufacturer.equalsIgnoreCase("Honor")) {
            packageName = "com.huawei.systemmanager";
            className = "com.huawei.systemmanager.optimize.process.ProtectActivity";
            componentName = new ComponentName(packageName, className);
        }
        // CustomPermissionActivity gets the component and the manufacturer, and opens the settings
        // screen from there.
        Intent intent = new Intent(this, CustomPermissionActivity.class);
        intent.putExtra("PACKAGE", componentName);
        intent.putExtra("ManuFacture", manufacturer);
        startActivity(intent);
    }

    public void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.allow_overlay_permission);
        builder.setCancelable(false);
        builder.setMessage(R.string.please_allow_display_overplapping_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Flagged first, so onResume checks the permission again when the user returns
                // from settings.
                ispermission = true;
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + EditImgActivity.this.getPackageName()));
                // Opens the overlay settings page for this package, with request code 101.
                EditImgActivity.this.startActivityForResult(intent, 101);
            }
        });
        builder.setCancelable(false);
        overlayDialog = builder.create();
        overlayDialog.setCanceledOnTouchOutside(false);
        overlayDialog.show();
    }

    /**
     * Passes CustomBanner the three key names for the top slot. The bottom slot below shares the
     * last two.
     */
    public final void loadTopBanner() {

        ((CustomBanner) findViewById(R.id.customTopBanner))
                .initialize(EditImgActivity.this, "remote_editimage_top_banner_type", "remote_editimage_banner_id", "remote_editimage_native_id");
    }

    public final void loadBottomBanner() {

        ((CustomBanner) findViewById(R.id.customBottomBanner))
                .initialize(EditImgActivity.this, "remote_editimage_bottom_banner_type", "remote_editimage_banner_id", "remote_editimage_native_id");
    }
}
