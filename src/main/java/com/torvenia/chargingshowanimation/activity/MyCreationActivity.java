/*
 * Shows the images saved in the app-named folder under the public Pictures directory as a
 * two-column grid, and lets several be deleted or shared. During onCreate, setupToolbar starts
 * LoadImagesTask. That task fills the static imagePaths list on a worker thread, then builds the
 * GalleryAdapter and switches between the grid and the empty-state layout. Selection lives in the
 * static selectedPositions list and the selectionMode flag, and entering or leaving the mode shows
 * or hides the delete and share menu items. Deleting removes the files, rescans them, clears both
 * lists, reloads from disk and rebuilds the adapter.
 */
package com.torvenia.chargingshowanimation.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.GalleryAdapter;

import com.torvenia.chargingshowanimation.R;
import com.torvenia.chargingshowanimation.customads.CustomBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MyCreationActivity extends AppCompatActivity {
    /**
     * Absolute paths of the listed images, newest first after a load. Being static, it is replaced
     * by setupToolbar each time a screen is created, and it is read by the background load, the
     * delete code and the share code.
     */
    public static ArrayList<String> imagePaths;

    public GalleryAdapter galleryAdapter;
    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public RelativeLayout noImageLayout;
    /**
     * 0 means normal browsing and 1 means selection mode; these are the only values set in this
     * class.
     */
    public int selectionMode = 0;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, and updateMenuItems dereferences
     * them.
     */
    public MenuItem deleteMenuItem;
    public MenuItem shareMenuItem;

    /**
     * Shows a blocking progress dialog, loads the paths off the main thread, then binds the grid
     * on the main thread.
     */
    public class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;

        @Override
        public void onPostExecute(Void result) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.cancel();
            }
            // The adapter is built in every case, but it is attached only when at least one image
            // was found.
            galleryAdapter = new GalleryAdapter(MyCreationActivity.this, imagePaths);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(MyCreationActivity.this, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setVisibility(View.VISIBLE);
            // With zero paths and the empty-state layout hidden, the empty-state layout is shown
            // and the grid is hidden.
            if (imagePaths.size() == 0 && noImageLayout.getVisibility() == View.GONE) {
                noImageLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            if (imagePaths.size() > 0) {
                if (noImageLayout.getVisibility() == View.VISIBLE) {
                    noImageLayout.setVisibility(View.GONE);
                }
                recyclerView.setAdapter(galleryAdapter);
            }
            super.onPostExecute(result);
        }

        @Override
        @SuppressLint("InlinedApi")
        public void onPreExecute() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // cancels it.
            this.progressDialog = new ProgressDialog(MyCreationActivity.this);
            this.progressDialog.setTitle("Please wait");
            this.progressDialog.setMessage("Preparing for Images");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the worker thread and appends into imagePaths, which setupToolbar has just
            // replaced with an empty list.
            MyCreationActivity.this.loadImageFiles();
            return null;
        }
    }

    /**
     * Static helpers that forward to the given instance; the delete dialog's Yes button uses
     * callDeleteSelected.
     */
    public static void callLoadImageFiles(MyCreationActivity myCreationActivity) {
        myCreationActivity.loadImageFiles();
    }

    public static void callDeleteSelected(MyCreationActivity myCreationActivity) {
        myCreationActivity.deleteSelectedFiles();
    }

    public static GalleryAdapter setAdapter(MyCreationActivity myCreationActivity, GalleryAdapter galleryAdapter) {
        myCreationActivity.galleryAdapter = galleryAdapter;
        return galleryAdapter;
    }

    public static GalleryAdapter getAdapter(MyCreationActivity myCreationActivity) {
        return myCreationActivity.galleryAdapter;
    }

    public static RecyclerView getRecyclerView(MyCreationActivity myCreationActivity) {
        return myCreationActivity.recyclerView;
    }


    /**
     * Indices into imagePaths for the current selection. It is static, and it is cleared after a
     * delete, after a share and on back in selection mode.
     */
    public static ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Must run after setContentView and before setupToolbar, which uses the toolbar field.
     */
    public final void findViews() {
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_myCreation);
        this.noImageLayout = (RelativeLayout) findViewById(R.id.rlNoImage);
    }


    /**
     * Appends to the list and never clears it, so each caller empties imagePaths first. If the
     * folder is missing or unreadable, listFiles returns null and the list is left as it was. The
     * extension match is case-sensitive, so a name ending in ".JPG" is skipped.
     */
    public final void loadImageFiles() {
        // The list of this screen; a newer screen gives the static field a new one.
        ArrayList<String> paths = imagePaths;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getString(R.string.app_name) + "/");
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            // The listing has no set order: oldest first, so that the reverse below shows the newest first.
            Arrays.sort(listFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File imageFile : listFiles) {
                if (imageFile.isFile() && (imageFile.getName().endsWith(".jpg") || imageFile.getName().endsWith(".jpeg") || imageFile.getName().endsWith(".png"))) {
                    paths.add(imageFile.getAbsolutePath());
                }
            }
            // Example: a (modified at 1), b (at 3) and c (at 2) sort to a, c, b, and reversing
            // gives b, c, a, the newest first.
            Collections.reverse(paths);
        }
    }

    public void exitSelectionMode() {
        selectionMode = 0;
        updateMenuItems(selectionMode);
    }

    /**
     * Only the first call switches the menu. Later calls while already in mode 1 do nothing.
     */
    public void enterSelectionMode(int position) {
        if (this.selectionMode != 1) {
            this.selectionMode = 1;
            updateMenuItems(this.selectionMode);
        }
    }

    /**
     * Mode 0 hides both items, and any other value shows them.
     */
    public final void updateMenuItems(int mode) {
        boolean isOn;
        if (mode == 0) {
            isOn = false;
        } else {
            isOn = true;  // selection mode is active
        }
        deleteMenuItem.setVisible(isOn);
        shareMenuItem.setVisible(isOn);
    }

    public final void deleteSelectedFiles() {
        // selectedPositions holds indices of the selected images
        for (int i = 0; i < selectedPositions.size(); i++) {
            // Each stored index is resolved against imagePaths to find the file to remove.
            File file = new File(imagePaths.get(selectedPositions.get(i)));
            if (file.exists()) {
                file.delete();
                imagePaths.remove(selectedPositions.get(i));
            }
            // Runs whether or not the file existed, so the media store re-reads that path either
            // way.
            scanMediaFile(file.getAbsolutePath());
        }

        // After deleting, clear selected positions and update adapter
        selectedPositions.clear();
        // Rather than trusting the in-memory removals, the list is rebuilt from what is now on
        // disk. Here loadImageFiles runs synchronously on the main thread.
        imagePaths.clear();
        loadImageFiles();  // Reload images


        // Update adapter with the new image paths
        galleryAdapter = null;
        // A fresh adapter over the reloaded list, which is attached below only if images remain.
        galleryAdapter = new GalleryAdapter(MyCreationActivity.this, imagePaths);

        recyclerView.setVisibility(View.VISIBLE);

        // Handle case where no images are left
        if (imagePaths.size() == 0 && noImageLayout.getVisibility() == View.GONE) {
            noImageLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // Mirrors the empty and non-empty handling in LoadImagesTask.onPostExecute.
        if (imagePaths.size() > 0) {
            if (noImageLayout.getVisibility() == View.VISIBLE) {
                noImageLayout.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(galleryAdapter);
        }

        // Exit selection mode after deletion
        exitSelectionMode();
    }

    public final void scanMediaFile(String filePath) {
        // Passing null MIME types lets the scanner infer the type from each path's extension.
        MediaScannerConnection.scanFile(this, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        new StringBuilder().append("Finished scanning ").append(path);
                    }
                });
    }

    /**
     * Sends every selected image in one ACTION_SEND_MULTIPLE intent, with a promotional text that
     * names this package's store page.
     */
    public final void shareSelectedImages() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, (getString(R.string.app_name) + " Try it NOW! " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
        ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < selectedPositions.size(); i++) {
            File file = new File(imagePaths.get(selectedPositions.get(i)));
            Uri uri;
            // KitKat and older get plain file URIs. Newer versions get a FileProvider content URI
            // whose authority is the package name.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), file);
            }
            uris.add(uri);

        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Wrapping the intent in a chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));

    }

    /**
     * Only Yes deletes. No just dismisses the dialog, and the selection is kept.
     */
    public final void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialog);
        builder.setTitle("Delete");
        builder.setMessage("Are you sure you want to Delete?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                callDeleteSelected(MyCreationActivity.this);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back clears the selection and redraws the grid instead of leaving the
        // screen.
        if (selectionMode == 1) {
            selectedPositions.clear();
            exitSelectionMode();
            if (galleryAdapter != null) {
                galleryAdapter.notifyDataSetChanged();
            }
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP brings back an existing HomeActivity in the task instead of stacking a new
            // one, and this screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be set before the banners and views are looked up, and
        // findViews must run before setupToolbar.
        setContentView(R.layout.activity_my_creation);
        loadTopBanner();
        loadBottomBanner();
        findViews();
        setupToolbar();
        setupToolbarNavigation();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void setupToolbar() {
        this.toolbar.setTitle("My Creation");
        this.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        setSupportActionBar(this.toolbar);
        // Each new screen gets its own empty list before the background load appends to it.
        imagePaths = new ArrayList<>();
        imagePaths.clear();
        new LoadImagesTask().execute(new Void[0]);
    }

    public final void setupToolbarNavigation() {
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the delete and share items so that updateMenuItems can toggle their
        // visibility later.
        getMenuInflater().inflate(R.menu.multi_select_option, menu);

        // Get references to menu items
        deleteMenuItem = menu.findItem(R.id.action_Detele);
        shareMenuItem = menu.findItem(R.id.action_Share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_Detele) {
            showDeleteConfirmation(); // Delete selected images
            return true;
        } else if (id == R.id.action_Share) {
            shareSelectedImages();
            // The selection is cleared right after the chooser starts, which is safe because the
            // URIs were already built.
            if (selectionMode == 1) {
                selectedPositions.clear();
                exitSelectionMode();
                if (galleryAdapter != null) {
                    galleryAdapter.notifyDataSetChanged();
                }

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the bottom CustomBanner with three string keys; the top banner shares the last two
     * keys.
     */
    public final void loadBottomBanner() {
        CustomBanner bottomBanner = findViewById(R.id.customBottomBanner);
        bottomBanner.initialize(this,
                "remote_mycreation_bottom_banner_type",
                "remote_mycreation_banner_id",
                "remote_mycreation_native_id"
        );
    }



    public final void loadTopBanner() {
        CustomBanner topBanner = findViewById(R.id.customTopBanner);

        topBanner.initialize(
                this,
                "remote_mycreation_top_banner_type",
                "remote_mycreation_banner_id",
                "remote_mycreation_native_id"
        );

    }
}
