/*
 * Shows the device's image albums and a grid of their images, and sends the chosen image on to
 * SampleCropActivity for cropping. onCreate reads the intent extras, fixes the selection limit at
 * one image and starts LoadImagesTask. That task loads the images in the background through
 * MyApplication, then builds the adapters and wires the listeners, or returns to HomeActivity when
 * nothing is found. Tapping a grid image resets the shared selection and opens the crop screen
 * directly, while the Done button and the menu item go through confirmSelection. Selection state
 * is shared through static fields of MyApplication: allImages, folders, limit, counter and
 * imageSelectionActivity.
 */
package com.torvenia.chargingshowanimation.customgallery.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.charger.core.gallery.adapter.AlbumAdapter;
import app.charger.core.gallery.adapter.ImageAdapter;
import app.charger.core.gallery.adapter.OnItemClickListener;
import app.model.FolderItem;
import app.model.ImageItem;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.activity.HomeActivity;
import com.torvenia.chargingshowanimation.customads.CustomBanner;
import com.torvenia.chargingshowanimation.customads.MyApplication;
import com.torvenia.chargingshowanimation.customgallery.crop.SampleCropActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageSelectionActivity extends AppCompatActivity {

    public RecyclerView albumRecycler, imageRecycler;
    public ImageAdapter imageAdapter;
    public AlbumAdapter albumAdapter;
    public ArrayList<ImageItem> selectedImages = new ArrayList<>();
    public ArrayList<FolderItem> selectedFolders = new ArrayList<>();
    /**
     * height and width come from the "hight" and "width" extras and are passed on as the "hw"
     * array. cutMode comes from "isCut", and confirmSelection launches cropping only when it is 0
     * or 3.
     */
    public int height, width, cutMode;
    public ProgressDialog progressDialog;
    public ImageButton doneButton;
    /**
     * Both strings build up across the loop in confirmSelection, with entries joined by
     * MyApplication.placeholder. selectedPath is reset to null only after the crop screen is
     * launched.
     */
    public String selectedPath, seqNo;
    public MyApplication app;
    /**
     * paused lets onResume tell a return from the background apart from the first resume after
     * onCreate.
     */
    public boolean paused = false, fromStore = false;
    /**
     * This default is overwritten in onCreate, and it becomes null if the intent has no
     * "UniqueIDNo" extra.
     */
    public String uniqueId = "";

    /**
     * On API 12 to 18 the value View.GONE is passed as the visibility flags. On KitKat and later,
     * sticky immersive mode hides both the status bar and the navigation bar. Older versions are
     * left unchanged. onResume calls this again, so the flags are reapplied every time the
     * activity comes back.
     */
    public void setFullScreen() {
        int version = android.os.Build.VERSION.SDK_INT;
        View decorView;
        if (version > Build.VERSION_CODES.HONEYCOMB && version < Build.VERSION_CODES.KITKAT) {
            decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.GONE);
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Both adapters are dereferenced here, so this must run after setupAdapters, which
     * LoadImagesTask guarantees by calling the two in that order.
     */
    public final void setListeners() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getAllImages().size() <= 0) {
                    Toast.makeText(
                            ImageSelectionActivity.this,
                            getString(R.string.msg_atleast_one_img),
                            Toast.LENGTH_SHORT).show();
                } else {
                    confirmSelection();
                }
            }
        });

        // Clicking an album only tells the image grid to redraw. This listener changes no state
        // itself.
        albumAdapter.setOnItemClickListener(new OnItemClickListener<String>() {
            @Override
            public void onItemClick(View caller, String data) {
                imageAdapter.notifyDataSetChanged();
            }
        });

        imageAdapter.setOnItemClickListener(new OnItemClickListener<ImageItem>() {
            @Override
            public void onItemClick(View caller, ImageItem item) {
                // The shared lists are cleared before the tapped image is added, so the selection
                // holds exactly that one image. This matches the limit of 1 set in onCreate.
                MyApplication.allImages.clear();
                MyApplication.folders.clear();
                app.addImage(item);
                // This direct route passes only "path" and "hw", not the sequence, store flag or
                // id that confirmSelection sends, and this activity stays open behind the crop
                // screen.
                Intent i = new Intent(ImageSelectionActivity.this, SampleCropActivity.class);
                i.putExtra("path", item.imagePath);
                i.putExtra("hw", new int[]{height, width});
                startActivity(i);
            }
        });
    }

    /**
     * This must run before setupAdapters, because ImageAdapter is given doneButton.
     */
    public final void bindViews() {
        albumRecycler = findViewById(R.id.rvAlbum);
        imageRecycler = findViewById(R.id.rvImageAlbum);
        RelativeLayout root = findViewById(R.id.root_layout);
        doneButton = findViewById(R.id.btnDone);
    }

    /**
     * The loop joins the result paths of the folders in order, separated by "?". For example,
     * folders with result paths a and b give "a?b".
     */
    public final void finishWithSelection() {
        String results = null;

        if (MyApplication.folders.size() != 0) {
            for (int i = 0; i < MyApplication.folders.size(); i++) {

                if (i == 0)
                    results = MyApplication.folders.get(i).getResultPath();
                else
                    results = results + "?" + MyApplication.folders.get(i).getResultPath();
            }
            if (app.getAllImages().size() <= 1) {
                app.getAllImages().size();
            }

            // This finishes the activity registered in onCreate, which is normally this same
            // instance.
            MyApplication.imageSelectionActivity.finish();

        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.please_select_image),
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * As soon as a user confirms his selection, this method validates the status of applies appropriate logic to handle them.
     */
    public void confirmSelection() {
        // Rebuilds MyApplication.folders in the same order as app.getAllImages(). An existing
        // FolderItem whose source path matches the image path (ignoring case) is kept. Any other
        // image gets a new empty FolderItem.
        if (app.getAllImages().size() != 0) {
            // In the loop below, count advances once for every image, so each new image is
            // recorded under its position in the list. For example, if images A and C are new and
            // B already has a folder, seqNo becomes "0", then "0" + placeholder + "2", and
            // selectedPath lists A and C.
            if (app.getAllImages().size() <= MyApplication.limit) {
                boolean found;
                int count = 0;

                // A copy is taken before the shared list is cleared, so the existing FolderItems
                // can still be matched and reused.
                ArrayList<FolderItem> myCustomFolderList = new ArrayList<>(MyApplication.folders);
                MyApplication.folders.clear();
                for (ImageItem img : app.getAllImages()) {

                    found = false;
                    int position = -1;
                    for (int i = 0; i < myCustomFolderList.size(); i++) {
                        FolderItem folder = myCustomFolderList.get(i);

                        if (img.getImagePath().equalsIgnoreCase(folder.getSourcePath())) {
                            found = true;
                            position = i;
                            break;
                        }
                    }
                    if (!found) {
                        if (selectedPath == null) {
                            seqNo = "" + count;
                            selectedPath = img.getImagePath();
                        } else {
                            seqNo = seqNo + MyApplication.placeholder + count;
                            selectedPath = selectedPath +
                                    MyApplication.placeholder + img.getImagePath();
                        }
                        MyApplication.folders.add(new FolderItem());
                    } else {
                        MyApplication.folders.add(myCustomFolderList.get(position));
                    }
                    if (true) {
                        count++;
                    }
                }

                // For any other cutMode, the shared folder list is rebuilt but nothing else
                // happens.
                if (cutMode == 0 || cutMode == 3) {
                    // selectedPath stays null when every image matched an existing FolderItem. In
                    // that case the selection is finished without cropping.
                    if (selectedPath != null && !selectedPath.equals("")) {

                        Intent i = new Intent(this, SampleCropActivity.class);
                        i.putExtra("path", selectedPath);
                        i.putExtra("seq", seqNo);
                        i.putExtra("hw", new int[]{height, width});
                        i.putExtra("isFromStore", fromStore);
                        i.putExtra("UniqueIDNo", uniqueId);
                        this.startActivity(i);
                        // finish() does not return from this method, so the reset below still
                        // runs. The reset stops the next confirmation from appending to the old
                        // path.
                        finish();

                        selectedPath = null;
                    } else {
                        finishWithSelection();
                    }
                }
            } else if (app.getAllImages().size() > MyApplication.limit) {
                // For example, three selected images with a limit of 1 produce "Please Remove 2
                // Images".
                String t =
                        "Please Remove " + (app.getAllImages().size() -
                                MyApplication.limit) +
                                " Images";
                Toast.makeText(ImageSelectionActivity.this, t, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        ImageSelectionActivity.this,
                        getString(R.string.selected) + MyApplication.limit + getString(R.string.img),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    ImageSelectionActivity.this, getString(
                            R.string.please_select_image),
                    Toast.LENGTH_SHORT).show();

        }
    }

    @SuppressLint("NewApi")
    public final void setupAdapters() {
        //          ALBUMS ADAPTER
        albumAdapter = new AlbumAdapter(this);
        //          /ALBUMS ADAPTER

        //         IMAGES ADAPTER
        imageAdapter = new ImageAdapter(this, doneButton);
        //         /IMAGES ADAPTER

        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(ImageSelectionActivity.this);
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalLayoutManagaer.setReverseLayout(true);
        LinearLayoutManager horizontalLayout = new LinearLayoutManager(
                getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        albumRecycler.setLayoutManager(horizontalLayout);
        albumRecycler.setItemAnimator(new DefaultItemAnimator());
        albumRecycler.setAdapter(albumAdapter);
        GridLayoutManager gmanager = new GridLayoutManager(getApplicationContext(), 3);
        imageRecycler.setLayoutManager(gmanager);
        imageRecycler.setItemAnimator(new DefaultItemAnimator());
        imageRecycler.setAdapter(imageAdapter);

        // When MyApplication.counter is 1, the activity keeps its own copies of the shared image
        // and folder lists, so later clears of the shared lists do not empty these.
        if (MyApplication.counter == 1) {
            selectedImages = new ArrayList<>();
            if (MyApplication.allImages.size() > 0) {
                selectedImages.addAll(MyApplication.allImages);
            }
            selectedFolders = new ArrayList<>();
            if (MyApplication.folders != null && MyApplication.folders.size() > 0)
                selectedFolders.addAll(MyApplication.folders);
        }
    }

    public final void loadBottomBanner() {
        CustomBanner customBanner = findViewById(R.id.customBottomBanner);
        // The banners are configured by key names. The top and bottom banners share the banner and
        // native id keys and differ only in the key for the ad type.
        customBanner.initialize(
                ImageSelectionActivity.this,
                "remote_gallery_bottom_banner_type",
                "remote_gallery_banner_id",
                "remote_gallery_native_id"
        );
    }

    public final void loadTopBanner() {
        CustomBanner customBanner = findViewById(R.id.customTopBanner);
        customBanner.initialize(
                ImageSelectionActivity.this,
                "remote_gallery_top_banner_type",
                "remote_gallery_banner_id",
                "remote_gallery_native_id"
        );
    }

    @Override
    public void onBackPressed() {
        // Back always returns to HomeActivity, whatever opened this screen. LoadImagesTask also
        // uses this path when no images are found.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate and before the content view is inflated.
        setFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_activity);

        loadTopBanner();
        loadBottomBanner();

        // A static reference is kept so that finishWithSelection can close this screen through
        // MyApplication.
        MyApplication.imageSelectionActivity = this;

        app = MyApplication.getInstance();

        try {
            // Both branches read isFromStore and UniqueIDNo. So a missing or non-numeric
            // "NoOfImages", which makes parseInt throw, still lets those two extras be read.
            Integer.parseInt(getIntent().getStringExtra("NoOfImages"));
            fromStore = getIntent().getBooleanExtra("isFromStore", false);
            uniqueId = getIntent().getStringExtra("UniqueIDNo");
        } catch (Exception ignore) {
            getIntent().getIntExtra("NoOfImages", 1);
            fromStore = getIntent().getBooleanExtra("isFromStore", false);
            uniqueId = getIntent().getStringExtra("UniqueIDNo");

        }
        // The limit is forced to one image here, whatever count the intent carried.
        MyApplication.limit = 1;
        getIntent().hasExtra("extra_from_preview");
        // The defaults of 1280 and 720 apply when the caller sends no size.
        height = getIntent().getIntExtra("hight", 1280);
        width = getIntent().getIntExtra("width", 720);
        cutMode = getIntent().getIntExtra("isCut", 0);
        bindViews();

        // The adapters are created only when this task finishes. Until then, albumAdapter and
        // imageAdapter are null, and so is every listener that uses them.
        new LoadImagesTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selection, menu);

        // The cast assumes that the action view of menu_done is a Button. Any other view type
        // throws ClassCastException here.
        Button itemView = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
        itemView.setGravity(Gravity.CENTER);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The progress dialog is dismissed if it is still up, so it is not left attached to a
        // window that is being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next onResume uses this flag to reload the albums. The first resume after onCreate
        // skips that, because LoadImagesTask is already running.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setFullScreen();
        if (paused) {
            paused = false;
            new LoadAlbumsTask().execute();
        }
    }

    /**
     * This reloads the images after the activity returns from the background, then re-sorts the
     * album ids and refreshes both adapters. The shared progress dialog is shown while it runs.
     */
    public class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            app.loadImages();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (albumAdapter != null) {
                    // The album ids are the keys of the bucket map, sorted case-insensitively. A
                    // null id compares as equal to anything, so it stays where the sort leaves it.
                    albumAdapter.bucketIds = new ArrayList<>(app.getImagesByBucket().keySet());
                    Collections.sort(albumAdapter.bucketIds,
                            new Comparator<String>() {
                                @Override
                                public int compare(String lhs, String rhs) {

                                    if (lhs == null || rhs == null)
                                        return 0;

                                    try {
                                        return lhs.compareToIgnoreCase(rhs);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return 0;
                                    }
                                }
                            });
                    albumAdapter.refreshAlbums();
                    // If the current label is no longer among the albums, the first album is
                    // selected instead. With no albums, get(0) throws and the error is only
                    // printed.
                    if (!albumAdapter.bucketIds.contains(app.getLabel())) try {
                        app.setLabel(albumAdapter.bucketIds.get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    albumAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                } else {
                    imageAdapter = new ImageAdapter(ImageSelectionActivity.this, doneButton);
                    imageAdapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // onPreExecute always creates the dialog first, so it is non-null here.
            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // A single dialog is created on first use and reused by both tasks.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ImageSelectionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(
                        ImageSelectionActivity.this.getString(R.string.please_wait));
            }
            progressDialog.show();
        }
    }

    public class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            app.loadImages();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // A null or empty bucket map, or any exception while building the adapters, shows
                // a toast and returns to HomeActivity.
                if (app.getImagesByBucket() != null && app.getImagesByBucket().size() > 0) {
                    setupAdapters();
                    setListeners();
                } else {
                    Toast.makeText(ImageSelectionActivity.this,
                            "No Images Found!", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            } catch (Exception e) {
                Toast.makeText(ImageSelectionActivity.this,
                        "No Images Found!", Toast.LENGTH_SHORT).show();
                onBackPressed();
                e.printStackTrace();
            }

            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ImageSelectionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(ImageSelectionActivity.this.getString(R.string.please_wait));
            }
            progressDialog.show();
        }
    }
}
