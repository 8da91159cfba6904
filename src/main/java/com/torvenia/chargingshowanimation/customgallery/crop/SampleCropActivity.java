/*
 * Runs a one-image crop screen and hands the result to the editor. onCreate builds a UCrop request
 * from the incoming path, adds its fragment and sets up the toolbar. The toolbar's Done button
 * asks the fragment to crop. The fragment replies through onCropFinish, which goes through
 * handleCropResult, saveCroppedImage and copyCroppedFile, then openEditor. State is shared with
 * the rest of the app through the static MyApplication.folders, cropActivity and
 * imageSelectionActivity fields, and the menu follows the loading flag that the fragment drives
 * through loadingProgress.
 */
package com.torvenia.chargingshowanimation.customgallery.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.constants.PrefKeys;
import app.model.FolderItem;
import com.photopicker.core.utils.bitmap.BitmapDecoder;
import com.photopicker.core.utils.bitmap.BitmapScaler;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.EditImgActivity;
import com.torvenia.chargingshowanimation.customads.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hosts a UCropFragment for the single image named by the "path" extra. The crop is written to the
 * cache folder, copied into a temp folder under Pictures, put into MyApplication.folders (at the
 * "seq" position, else appended) and then handed to EditImgActivity.
 */
public class SampleCropActivity extends AppCompatActivity implements UCropFragmentCallback {
    public String title;
    public int cancelIconRes;
    public int iconColor;
    public TextView titleView;
    public Toolbar toolbar;
    /**
     * Incremented once per copied result; no other shown code reads it.
     */
    public int cropCount = 0;
    /**
     * Set by loadingProgress; onPrepareOptionsMenu uses it to swap the Done button for the
     * animated loader.
     */
    public boolean loading;
    /**
     * Threshold for resizeBitmap's crop direction, compared against the scaled bitmap's
     * width/height ratio.
     */
    public float aspectRatio = 1;
    public String sourcePath = null;
    public MyApplication app;
    public UCropFragment cropFragment;
    /**
     * Filled in onCreate by createTempDir, and used as the prefix of every output file name, so it
     * must be set before any crop result arrives.
     */
    public String tempDir;
    /**
     * True from the Done tap until onCropFinish, and it stops onBackPressed from closing the
     * screen.
     */
    public boolean cropping = false;

    public void editFirstImage() {
        // The first entry of the shared list is opened, not the one just added. The list must be
        // empty (or hold only Done's queued entry) before a crop for the new result to be the one
        // edited; onBackPressed clears it.
        if (MyApplication.folders.size() != 0) {
            startEditActivity(MyApplication.folders.get(0).getResultPath());
        }
        else {
            Toast.makeText(SampleCropActivity.this, getString(R.string.please_select_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chosen by API level: versions strictly between Honeycomb and KitKat get View.GONE as the
     * visibility value, while KitKat and later get sticky immersive mode with the status and
     * navigation bars hidden. onResume calls this again so the flags are restored on return.
     */
    public void setFullScreen() {
        int version = Build.VERSION.SDK_INT;
        if (version > Build.VERSION_CODES.HONEYCOMB && version < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Any existing file is deleted first and then rewritten as JPEG at quality 90. Exceptions are
     * printed and not rethrown, so the caller sees no failure.
     */
    public final void saveBitmap(Bitmap theBitmap, File file) {
        String imagePath = file.getAbsolutePath();
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(imagePath);
            theBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces JPEG output at quality 100, hides UCrop's bottom controls and turns off free-style
     * cropping, so the crop box keeps the ratio set in setMaxSize.
     */
    public final UCrop applyOptions(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        uCrop = uCrop.withOptions(options);
        return uCrop;
    }

    /**
     * Locks the crop box to a 720:1280 ratio and caps the result at 720x1280 pixels.
     * copyCroppedFile and resizeBitmap use the same two numbers.
     */
    public final UCrop setMaxSize(UCrop uCrop) {
        try {
            Float w = Float.valueOf(720);
            Float h = Float.valueOf(1280);
            if (w > 0.0f && h > 0.0f) {
                uCrop = uCrop.withAspectRatio(w, h);
            }
        } catch (NumberFormatException e) {
        }
        int x;
        int y;
        try {
            x = Integer.valueOf(720);
            y = Integer.valueOf(1280);
            if (x > 10 && y > 10) {
                uCrop = uCrop.withMaxResultSize(x, y);
            }
        } catch (NumberFormatException e) {
        }
        return uCrop;
    }

    /**
     * The cropped cache file is copied into tempDir under a name from buildOutputFileName. A
     * non-numeric "seq" makes parseInt throw, and an index outside the list makes set throw.
     * saveCroppedImage catches both and shows the message as a toast.
     */
    public final void copyCroppedFile(Uri croppedFileUri) throws IOException {
        FileChannel sourceChannel;
        FileChannel destChannel;
        File f = new File(buildOutputFileName(sourcePath, 1));

        FolderItem folderItem = new FolderItem();
        folderItem.setSourcePath(sourcePath);
        folderItem.setResultPath(f.getAbsolutePath());
        // The picker's Done queues an empty entry at the "seq" position; the result takes its place.
        String seq = getIntent().getStringExtra("seq");
        if (seq != null) MyApplication.folders.set(Integer.parseInt(seq), folderItem);
        else MyApplication.folders.add(folderItem);

        Log.d("SampleCropActivity", "copyFileToDownloads: " + croppedFileUri.getPath());
        try (FileInputStream fis = new FileInputStream(croppedFileUri.getPath());
             FileOutputStream fos = new FileOutputStream(f)) {
            sourceChannel = fis.getChannel();
            destChannel = fos.getChannel();
            // The copy is one transferTo call for the source's full size, starting at offset 0.
            long pos = sourceChannel.size();
            sourceChannel.transferTo(0, pos, destChannel);
        }
        cropCount++;
        // finish() inside startEditActivity only schedules the close, so the decode and resize
        // below still run and overwrite f in place.
        openEditor();
        Bitmap bitmap = BitmapDecoder.decode(f.getAbsolutePath());
        // Only results smaller than 720x1280 in either dimension are rebuilt. For example, a
        // 540x960 crop gives ratioX = ratioY = 1.333, an overlay of 720x1280 and zero padding.
        if (bitmap.getHeight() < 1280 || bitmap.getWidth() < 720) {
            saveBitmap(resizeBitmap(bitmap, 720, 1280), f);
        }
    }

    public final void openEditor() {
        editFirstImage();
    }

    /**
     * The path goes to EditImgActivity under PrefKeys.galleryImgUriKey. This screen and
     * MyApplication.imageSelectionActivity are both finished, so the static must be non-null when
     * this runs.
     */
    public void startEditActivity(String filePath) {
        Intent intent = new Intent(this, EditImgActivity.class);
        intent.putExtra(PrefKeys.galleryImgUriKey, filePath);
        startActivity(intent);
        this.finish();

        MyApplication.imageSelectionActivity.finish();
    }

    public final String getAppFolderName() {
        return MyApplication.appFolderName;
    }

    /**
     * Returns the "CropTempImg" folder under getPicturesDir, with a trailing separator, and
     * creates it if it is missing.
     */
    public final String createTempDir() {
        String tempDir = getPicturesDir() + "CropTempImg" + File.separator;
        File tempFile = new File(tempDir);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        return tempDir;
    }

    /**
     * The name is tempDir, then a second-resolution timestamp, then "_", the index, "_" and the
     * input's extension. For example, input photo.png at index 1 ends in "_1_.png". An input name
     * with no dot makes substring(-1) throw StringIndexOutOfBoundsException, and two calls in the
     * same second with the same index give the same name.
     */
    public String buildOutputFileName(String inputFileName, int index) {
        File f = new File(inputFileName);
        String newFileName = tempDir + new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date()) +
                "_" +
                index +
                "_" +
                f.getName()
                        .substring(f.getName()
                                .lastIndexOf("."));

        return newFileName;
    }

    /**
     * Builds the public Pictures directory plus MyApplication.appFolderName with a trailing
     * separator, and creates the folder first if needed.
     */
    public final String getPicturesDir() {
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                File.separator +
                getAppFolderName() +
                File.separator;

        File createFile = new File(basePath);

        if (!createFile.exists()) {
            createFile.mkdirs();
        }

        return basePath;
    }

    /**
     * Draws the scaled bitmap centre-cropped to fill neededWidth x neededHeight, then draws the
     * original image centred on top, scaled by the smaller of ratioX and ratioY so it fits. Example:
     * 360x640 to 720x1280 gives ratio 2, an overlay of 720x1280 and zero padding.
     */
    public Bitmap resizeBitmap(Bitmap backgroundImage, float neededWidth, float neededHeight) {
        float ratioX = neededWidth / backgroundImage.getWidth();
        float ratioY = neededHeight / backgroundImage.getHeight();
        float finalOverlayWidth = 0.0f;
        float finalOverlayHeight = 0.0f;
        // Example: 720x720 into 720x1280 gives ratioX 1 and ratioY about 1.78, so the first branch
        // gives a 720x720 overlay that paddingY later puts 280 pixels from the top.
        if (ratioX < ratioY) {
            finalOverlayWidth = backgroundImage.getWidth() * ratioX;
            finalOverlayHeight = backgroundImage.getHeight() * ratioX;
        } else if (ratioY < neededHeight) {
            finalOverlayWidth = backgroundImage.getWidth() * ratioY;
            finalOverlayHeight = backgroundImage.getHeight() * ratioY;
        }
        int targetWidth = (int) neededWidth;
        int targetHeight = (int) neededHeight;
        Bitmap scaledBitmap = BitmapScaler.scale(backgroundImage, targetWidth, targetHeight);
        float scaleWidth = (float) backgroundImage.getWidth() / backgroundImage.getHeight();
        float scaleHeight = 1.0f;
        if (scaledBitmap != null) {
            scaleHeight = (float) scaledBitmap.getWidth() / scaledBitmap.getHeight();
        }
        Bitmap finalBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // Fill the canvas with a centred crop of the scaled bitmap
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            int top;
            int left;
            int right = scaledBitmap.getWidth();
            int bottom = scaledBitmap.getHeight();
            // Below the field aspectRatio (1), the scaled bitmap is taller than wide, so full
            // width is kept and a band of height width/720*1280 is taken from the middle.
            // Otherwise full height is kept and a band of width height/1280*720 is taken.
            if (scaleHeight < aspectRatio) {
                left = 0;
                float cropHeight = (float) scaledBitmap.getWidth() / targetWidth * neededHeight;
                top = ((int) (bottom - cropHeight)) / 2;
                bottom = ((int) cropHeight) + top;
            } else {
                top = 0;
                float cropWidth = scaledBitmap.getHeight() / neededHeight * targetWidth;
                left = ((int) (right - cropWidth)) / 2;
                right = ((int) cropWidth) + left;
            }
            canvas.drawBitmap(scaledBitmap, new Rect(left, top, right, bottom), new RectF(0.0f, 0.0f, targetWidth, neededHeight), null);
        }
        // Draw the original image centred on top
        if (backgroundImage != null) {
            float paddingX = (targetWidth - finalOverlayWidth) / 2.0f;
            float paddingY = (neededHeight - finalOverlayHeight) / 2.0f;
            canvas.drawBitmap(backgroundImage, new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight()), new RectF(paddingX, paddingY, finalOverlayWidth + paddingX, finalOverlayHeight + paddingY), null);
        }
        return finalBitmap;
    }

    /**
     * Shows the UCrop error's message in a long toast, or a generic short toast when the intent
     * carries no error.
     */
    public final void showCropError(Intent intent) {
        Throwable cropError = UCrop.getError(intent);
        (cropError != null
                ? Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG)
                : Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT)).show();
    }

    public final void handleCropResult(Intent intent) {
        Uri resultUri = UCrop.getOutput(intent);
        Log.d("SampleCropActivity", "handleCropResult: " + resultUri);
        if (resultUri != null) {
            saveCroppedImage(resultUri);
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only "file" URIs are copied, because copyCroppedFile opens the URI's path as a plain file.
     * Any other scheme gets the generic error toast.
     */
    public final void saveCroppedImage(Uri resultUri) {
        if (resultUri != null && resultUri.getScheme().equals("file")) {
            try {
                copyCroppedFile(resultUri);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("SampleCropActivity", "saveCroppedImage: " + e.getMessage());
            }
        } else {
            Toast.makeText(this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restyles only the first toolbar child TextView whose text equals the toolbar title, at 18sp
     * with the asset font. If nothing matches, the toolbar is left unchanged.
     */
    public void applyTitleFont() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                if (tv.getText().equals(toolbar.getTitle())) {
                    tv.setTextSize(18);
                    setFont(this, tv);
                    return;
                }
            }
        }
    }

    public void setFont(Context ctx, TextView textView) {
        textView.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans_Regular.ttf"));
    }

    public final void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        this.titleView = toolbar.findViewById(R.id.toolbar_title);

        this.titleView.setText(this.title);

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable cancelIcon = ContextCompat.getDrawable(getBaseContext(), this.cancelIconRes);
        if (cancelIcon != null) {
            cancelIcon.mutate();
            cancelIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_ATOP);
            this.toolbar.setNavigationIcon(cancelIcon);
        }
        setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * The fragment takes its arguments from the UCrop intent's extras. The same extras are then
     * read for the toolbar cancel icon and title, and setupToolbar needs the layout that onCreate
     * set first.
     */
    public void setupCropFragment(UCrop uCrop) {
        this.cropFragment = uCrop.getFragment(uCrop.getIntent(this).getExtras());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, this.cropFragment, "UCropFragment");
        fragmentTransaction.commit();
        readArguments(uCrop.getIntent(this).getExtras());
    }

    public void readArguments(Bundle args) {
        // When these extras are absent, the back drawable and the ucrop_label_edit_photo string
        // are used.
        this.cancelIconRes = args.getInt("com.torvenia.chargingshowanimation.UcropToolbarCancelDrawable", R.drawable.back);
        this.title = args.getString("com.torvenia.chargingshowanimation.UcropToolbarTitleText");
        this.title = this.title == null ? getResources().getString(R.string.ucrop_label_edit_photo) : this.title;
        setupToolbar();
        applyTitleFont();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            showCropError(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!this.cropping) {
            super.onBackPressed();
        }
        // The shared list is cleared even while a crop is running and back is ignored, so an entry
        // queued for this crop can be lost.
        MyApplication.folders.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_sample_crop);
        try{
            // These two extras are read but their values are not kept.
            getIntent().getBooleanExtra("isFromStore", false);
            getIntent().getStringExtra("UniqueIDNo");

        }catch (Exception e){
            e.printStackTrace();
        }
        app = MyApplication.getInstance();
        // Registers this instance statically, and onDestroy clears the registration only if it
        // still points here, so a newer instance is not unset.
        MyApplication.cropActivity = this;
        tempDir = createTempDir();
        // The "path" extra is required, since new File(null) throws NullPointerException.
        sourcePath = getIntent().getStringExtra("path");
        startCrop(Uri.fromFile(new File(sourcePath)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity_, menu);
        MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoaderIcon = menuItemLoader.getIcon();
        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            } catch (IllegalStateException e) {
            }
            ((Animatable) menuItemLoader.getIcon()).start();
        }
        // Done is the menu item's action view, so taps reach this listener. onOptionsItemSelected
        // just returns true for menu_crop.
        Button doneBtn = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.menu_crop));

        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop runs only when the fragment exists and is added. Setting
                // cropping blocks back until the result comes through onCropFinish.
                if (getCropFragment(SampleCropActivity.this) == null || !getCropFragment(SampleCropActivity.this).isAdded()) {
                    return;
                }
                cropping = true;
                getCropFragment(SampleCropActivity.this).cropAndSaveImage();
            }
        });

        return true;
    }

    public static UCropFragment getCropFragment(SampleCropActivity sampleCropActivity) {
        return sampleCropActivity.cropFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.cropActivity == this) MyApplication.cropActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_crop) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_rotate) {
            if (cropFragment != null && cropFragment.isAdded()) {
                // The rotate and scale items pass 1 and 0 to the fragment's gesture setting, and
                // only once the fragment is attached.
                cropFragment.setAllowedGestures(1);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_scale) {
            if (cropFragment != null && cropFragment.isAdded()) {
                cropFragment.setAllowedGestures(0);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of Done and the loader is visible at a time. loadingProgress calls
        // supportInvalidateOptionsMenu to rerun this.
        menu.findItem(R.id.menu_crop).setVisible(!this.loading);
        menu.findItem(R.id.menu_loader).setVisible(this.loading);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setFullScreen();
    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        // Cleared before the result is checked, so back works again after errors too. Result codes
        // other than OK and RESULT_ERROR are dropped without a message.
        cropping = false;
        int resultCode = result.mResultCode;
        if (resultCode != RESULT_OK) {
            if (resultCode == UCrop.RESULT_ERROR) {
                showCropError(result.mResultData);
            }
        } else {
            handleCropResult(result.mResultData);
        }
    }

    public final void startCrop(Uri filePath) {
        String theName = "SampleCropImage" + ".jpg";
        // Every crop writes the same cache file, SampleCropImage.jpg. copyCroppedFile copies it
        // out before another crop can overwrite it.
        UCrop uCrop = UCrop.of(filePath, Uri.fromFile(new File(getCacheDir(), theName)));
        // setMaxSize runs before applyOptions, so the ratio and size limits are set before the
        // options are attached.
        uCrop = setMaxSize(uCrop);
        uCrop = applyOptions(uCrop);
        setupCropFragment(uCrop);
    }

    @Override
    public void loadingProgress(boolean showLoader) {
        this.loading = showLoader;
        supportInvalidateOptionsMenu();
    }
}
