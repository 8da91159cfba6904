package com.torvenia.chargingshowanimation.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adapters.GalleryAdapter;
import app.constants.PrefKeys;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ViewPager activity for displaying images inside Creation Folder
 */



@SuppressLint("InflateParams")
public class CreationViewerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each field below is shared state read by the pager, the share buttons, the Set button and
     * the delete dialog.
     */
    public File currentFile;
    public int currentPosition = 0;
    public ImageViewTouch currentPhotoView;
    /**
     * This is this screen's own copy of MyCreationActivity.imagePaths, so deleting here only
     * removes from this list.
     */
    public ArrayList<String> creationPaths;
    public boolean isFromMain;
    public SharedPreferences.Editor prefsEditor;
    public ImageView moreShareView, instaShareView, fbShareView, whatsAppShareView;
    public ViewPager pager;
    public Toolbar toolbar;
    public Button setButton;
    public ProgressDialog progressDialog;
    /**
     * Set true in onPause. SaveImageTask only opens the editor if this is still false when it
     * finishes.
     */
    public Boolean isPaused = false;
    /**
     * Filled by the Set button before SaveImageTask runs, which starts only when the image was
     * read.
     */
    public Bitmap bitmap = null;

    public PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // The page count is the number of paths, so it changes after a delete.
            return creationPaths.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View view = LayoutInflater.from(CreationViewerActivity.this).inflate(R.layout.photo, null);
            // Each page is tagged with its file path.
            view.setTag(creationPaths.get(position));
            ((ViewPager) collection).addView(view);

            // This is overwritten for every page created. With the offscreen limit, it can point
            // at a neighbour of the visible page.
            currentPhotoView = view.findViewById(R.id.photo);


            RequestBuilder<Drawable> requestBuilder = Glide.with(CreationViewerActivity.this).load(
                    creationPaths.get(position));

            requestBuilder.thumbnail(Glide.with(CreationViewerActivity.this).load(
                    R.drawable.loading));
            requestBuilder.into(currentPhotoView);

            // The view itself is returned as the page key, which is why isViewFromObject compares view == object.
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            View view = (View) object;
            ((ViewPager) collection).removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager);
        loadTopBanner();
        loadBottomBanner();
        findViews();
        setupViewPager();
        setListeners();
        progressDialog = new ProgressDialog(this);


    }

    public final void findViews() {
        toolbar = findViewById(R.id.toolbar_viewPager);
        GalleryAdapter adapter = new GalleryAdapter(this, MyCreationActivity.imagePaths);
        pager =  findViewById(R.id.pager);
        fbShareView =  findViewById(R.id.imgFbShare);
        whatsAppShareView =  findViewById(R.id.imgWhatsAppShare);
        instaShareView =  findViewById(R.id.imgInstashare);
        moreShareView =  findViewById(R.id.imgMoreShare);
        setButton =  findViewById(R.id.btnSet);
    }

    public final void setupViewPager() {
        // The "id" extra is the starting index into the path list. The intent must carry extras,
        // or getExtras() returns null here.
        currentPosition = getIntent().getExtras().getInt("id");
        isFromMain = getIntent().getBooleanExtra("isFromMain", false);
        loadCreations();
        // Keeps two pages on each side alive, so near pages are not rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);
        // The adapter must be set before setCurrentItem, which needs a page count.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPosition);
        toolbar.setTitle("Set Image");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        setSupportActionBar(toolbar);
    }

    /**
     * Both branches make the same copy. Each path is copied into a new list, so removals here do
     * not change MyCreationActivity.imagePaths.
     */
    public final void loadCreations() {
        creationPaths = new ArrayList<String>();
        if (isFromMain) {
            for (int i = 0; i < MyCreationActivity.imagePaths.size(); i++) {
                creationPaths.add(MyCreationActivity.imagePaths.get(i));
            }

        } else {
            for (int i = 0; i < MyCreationActivity.imagePaths.size(); i++) {
                creationPaths.add(MyCreationActivity.imagePaths.get(i));
            }
        }
    }

    public final void setListeners() {
        fbShareView.setOnClickListener(this);
        instaShareView.setOnClickListener(this);
        moreShareView.setOnClickListener(this);
        whatsAppShareView.setOnClickListener(this);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int selectedPage) {
                // currentPosition follows the shown page. Set, share and delete all read it.
                currentPosition = selectedPage;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri screenShotUri;
                // After deleting the last page, currentPosition can equal size. Stepping back one
                // keeps get() in range, for example 3 paths with position 3 becomes 2.
                if (creationPaths.size() == currentPosition) {
                    currentPosition = currentPosition - 1;
                }

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    screenShotUri = Uri.fromFile(new File(
                            creationPaths.get(currentPosition)));
                } else {
                    // The authority is the package name, so it must match the FileProvider
                    // authority this app declares.
                    screenShotUri = FileProvider.getUriForFile(
                            CreationViewerActivity.this,
                            getApplicationContext().getPackageName()
                            , new File(
                                    creationPaths
                                            .get(currentPosition)));
                }
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), screenShotUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                // A picture that cannot be read is not handed on; the user stays here.
                if (bitmap == null) {
                    Toast.makeText(CreationViewerActivity.this, "This image can't be read", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("PATH", "Creation Viewer Path :: " + MyCreationActivity.imagePaths.get(currentPosition));
                // Encoding and the preference commits run off the main thread. The task then opens
                // EditImgActivity.
                new SaveImageTask().execute();
            }
        });
    }


    public final void loadBottomBanner() {
        CustomBanner customBanner = findViewById(R.id.customBottomBanner);
        customBanner.initialize(this,
                "remote_creationviewer_bottom_banner_type",
                "remote_creationviewer_banner_id",
                "remote_creationviewer_native_id");
    }

    public final void loadTopBanner() {
        CustomBanner customBanner = findViewById(R.id.customTopBanner);
        customBanner.initialize(this,
                "remote_creationviewer_top_banner_type",
                "remote_creationviewer_banner_id",
                "remote_creationviewer_native_id");
    }


    @Override
    public void onClick(View v) {
        String packageName = "";
        String app = "";

        // The "More" button skips the installed-app check and shares through any app.
        switch (v.getId()) {
            case R.id.imgMoreShare:
                shareGeneric();
                return;

            case R.id.imgFbShare:
                packageName = "com.facebook.katana";
                app = "Facebook";
                break;

            case R.id.imgInstashare:
                packageName = "com.instagram.android";
                app = "Instagram";
                break;

            case R.id.imgWhatsAppShare:
                packageName = "com.whatsapp";
                app = "Whatsapp";
                break;

            default:
                return;
        }
        shareToApp(packageName, app);
    }

    /**
     * Reports whether the package is installed: getPackageInfo throws NameNotFoundException when
     * it is not.
     */
    public final boolean isPackageInstalled(String packagename, Context context) {

        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToApp(String packagename, String applicationName) {

        String app_name = getResources().getString(R.string.app_name);

        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_SUBJECT, app_name);

        String shareBody = getString(R.string.app_name) + " " + "Try it NOW!"


                + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        waIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        Uri screenShotUri;

        // Same clamp as the Set button, in case the last page was just deleted.
        if (creationPaths.size() == currentPosition) {

            currentPosition = currentPosition - 1;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            screenShotUri = Uri.fromFile(new File(
                    creationPaths.get(currentPosition)));

        } else {

            screenShotUri = FileProvider.getUriForFile(
                    CreationViewerActivity.this,
                    getApplicationContext().getPackageName()
                    , new File(
                            creationPaths
                                    .get(currentPosition)));
        }
        waIntent.setType("image/jpg");
        waIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
        // setPackage limits the chooser to that one app. A missing app only gets a toast.
        if (isPackageInstalled(packagename, this)) {

            waIntent.setPackage(packagename);
            startActivity(Intent.createChooser(waIntent, "Share Image"));
        } else
            Toast.makeText(getApplicationContext(), "Please Install " + applicationName,
                    Toast.LENGTH_LONG).show();
    }

    public final void shareGeneric() {
        Uri screenShotUri;

        if (creationPaths.size() == currentPosition) {

            currentPosition = currentPosition - 1;
        }
        String app_name = getResources().getString(R.string.app_name);

        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_SUBJECT, app_name);

        String shareBody = getString(R.string.app_name) + " " + "Try it NOW!"


                + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        waIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            screenShotUri = Uri.fromFile(new File(
                    creationPaths.get(currentPosition)));
        } else {

            screenShotUri = FileProvider.getUriForFile(
                    CreationViewerActivity.this,
                    getApplicationContext().getPackageName()
                    , new File(creationPaths.get(currentPosition)));
        }
        waIntent.setType("image/jpg");
        waIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);

        // No target package is set, so the chooser lists every app that accepts image/jpg.
        startActivity(Intent.createChooser(waIntent, "Share Image"));
    }

    @Override
    public void onBackPressed() {
        Intent intent;

        // Both branches go back by starting MyCreationActivity and finishing this activity, rather
        // than popping the back stack.
        if (isFromMain) {
            intent = new Intent(CreationViewerActivity.this,
                    MyCreationActivity.class);
        } else {
            intent = new Intent(CreationViewerActivity.this,
                    MyCreationActivity.class);
        }
        startActivity(intent);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_delete:

                showDeleteDialog();
                break;

            case R.id.action_share:

                shareGeneric();
                break;

            default:
                break;
        }
        // Returns true for every item, so no item is passed on.
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT adds line breaks to the
     * output. The bitmap must be non-null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encoded;
    }

    public final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppAlertDialog);
        builder.setTitle("Delete");
        builder.setMessage("Are you sure you want to Delete this Photo?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (creationPaths.size() == currentPosition) {
                    currentPosition = currentPosition - 1;
                }
                // The file is kept in currentFile so the media scan below can use its path after
                // the list entry is removed.
                currentFile = new File(creationPaths.get(currentPosition));
                currentFile.delete();
                creationPaths.remove(currentPosition);
                // Setting the adapter again rebuilds every page from the shortened list.
                pager.setAdapter(pagerAdapter);
                // With no paths left, the screen returns to MyCreationActivity and finishes.
                if (currentPosition == 0 && creationPaths.size() < 1) {
                    dialog.dismiss();
                    try {
                        Thread.sleep(50);
                        Intent newActivity = new Intent(
                                CreationViewerActivity.this,
                                MyCreationActivity.class);
                        startActivity(newActivity);
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pager.setCurrentItem(currentPosition);

                dialog.dismiss();
                // Rescanning the deleted path lets the media store drop its entry.
                MediaScannerConnection.scanFile(
                        CreationViewerActivity.this,
                        new String[]{currentFile.getPath()},
                        new String[]{"image/jpeg"}, null);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows a dialog that cannot be cancelled during the save. isPaused is reset so a
            // finished save can go on to the editor.
            if (progressDialog != null) {
                progressDialog.setMessage("\tPlease Wait...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                isPaused = false;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            prefsEditor.putString(PrefKeys.imagePreferenceKey, bitmapToBase64(bitmap));
            // commit() writes at once. Running it here keeps the disk write off the main thread.
            prefsEditor.commit();

            SharedPreferences.Editor tabEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Reads HomeActivity's static pager, so HomeActivity must have set it up first.
            tabEditor.putInt("tabposition", HomeActivity.pager.getCurrentItem());
            tabEditor.commit();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // If the user left while the save ran, the editor is not started.
            if (!isPaused) {
                Intent i = new Intent(CreationViewerActivity.this, EditImgActivity.class);
                // The editor gets the path of the page shown, the file its save replaces; after a
                // delete here MyCreationActivity.imagePaths no longer lines up with the pages.
                i.putExtra("isFromMyCreationPosition", creationPaths.get(currentPosition));
                i.putExtra("isFromMyCreation", true);
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }
}
