/*
 * Application subclass holding process-wide state. onCreate sets the singleton and initializes
 * AdMob. fetchRemoteConfig and getRemoteValue form the remote config read path that CustomBanner
 * uses, with the fetch status kept in static AdKeys flags. onRemoteConfigFetched creates the app
 * open manager once. loadImages builds a gallery index from MediaStore and the WhatsApp status
 * folder, grouped by bucket id.
 */
package com.torvenia.chargingshowanimation.customads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.ads.AdKeys;
import app.model.FolderItem;
import app.model.ImageItem;
import app.util.storage.StoragePaths;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.torvenia.chargingshowanimation.customgallery.activity.ImageSelectionActivity;
import com.torvenia.chargingshowanimation.customgallery.crop.SampleCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyApplication extends MultiDexApplication {

    /**
     * Static and shared across the process. addImage appends without checking for duplicates, so
     * adding the same item twice adds it twice and increments its selectedCount twice.
     */
    public static final ArrayList<ImageItem> allImages = new ArrayList<>();
    /**
     * Assigned in onCreate; getInstance and getAppContext depend on it, and it is null before
     * then.
     */
    public static MyApplication instance;

    public String label;
    public static ImageSelectionActivity imageSelectionActivity;
    public static SampleCropActivity cropActivity;

    /**
     * Bucket ids in the order first seen during loadImages, with the WhatsApp status pseudo-bucket
     * "-1" last. Null until loadImages runs.
     */
    public ArrayList<String> bucketIds;
    /**
     * Images grouped by bucket id. loadImages replaces this map wholesale on each run.
     */
    public HashMap<String, ArrayList<ImageItem>> imagesByBucket;
    public FirebaseRemoteConfig remoteConfig;
    public AppOpenManager appOpenManager;

    public static File mainDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    public static String folder = "Charging Photo";
    /**
     * The folder under Pictures that the crop screen copies its results into.
     */
    public static String appFolderName = folder;

    static {
        new ArrayList<>();
        new File(mainDirectory, folder);
        String appFolderPath = Environment.getExternalStorageDirectory() + File.separator + folder;
    }

    public static int counter = 0;
    public static String placeholder = "?";
    public static int limit = 50;
    public static ArrayList<FolderItem> folders = new ArrayList<>();

    /**
     * Set by loadImages to the bucket of a matching image; each later match overwrites it. Stays
     * null when no image matches.
     */
    public static String cameraBucketId = null;
    public static String whatsappBucketId = null;
    public static String xenderBucketId = null;
    public static String screenshotBucketId = null;

    public MyApplication() {
        new ArrayList<>();
        label = "";
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * fetchInProgress stays true while a fetch is in flight. The callback clears it in both outcomes. On
     * failure remoteFetchFailed becomes true so the next getRemoteValue retries.
     */
    public void fetchRemoteConfig(Activity activity) {
        // The completion listener is registered against the activity, so it runs on the main
        // thread.
        FirebaseApp.initializeApp(activity);
        getInstance().remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // A 2-second minimum interval, so a retry soon after a failure still reaches the server.
        configSettings.setMinimumFetchIntervalInSeconds(2L);
        FirebaseRemoteConfigSettings myConfig = configSettings.build();
        getInstance().remoteConfig.setConfigSettingsAsync(myConfig);
        // Set before the fetch starts, so getRemoteValue returns "" instead of stale or partial
        // values until the callback clears it.
        AdKeys.fetchInProgress = true;

        getInstance().remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    AdKeys.remoteFetchSucceeded = true;
                    AdKeys.remoteFetchFailed = false;
                } else {
                    AdKeys.remoteFetchSucceeded = false;
                    AdKeys.remoteFetchFailed = true;
                }
                AdKeys.fetchInProgress = false;
            }
        });
    }

    /**
     * Returns "" while a fetch is running, and also when remoteConfig is unset. After a failed
     * fetch, it starts a new fetch and returns "" this time. Otherwise it returns the stored
     * value, and remote config gives "" for an unknown key. CustomBanner.loadConfigValue treats ""
     * as a cue to use its saved preference.
     */
    public String getRemoteValue(Activity activity, String key) {
        if (AdKeys.fetchInProgress) return "";
        if (AdKeys.remoteFetchFailed) {
            fetchRemoteConfig(activity);
            return "";
        }
        if (remoteConfig != null) {
            return remoteConfig.getString(key);
        }
        return "";
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files so that classes stored in them can be found.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because getAppContext on the next line goes through getInstance.
        instance = this;
        LayoutInflater inflater = (LayoutInflater) getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The completion callback is empty, so nothing here waits for AdMob to finish
        // initializing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        String gid = String.valueOf(System.currentTimeMillis());
        new Date(Long.parseLong(gid));

        new HashMap<>();
        new HashMap<>();
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getAppContext() {
        return MyApplication.getInstance().getApplicationContext();
    }

    public void initAppOpenAds() {
        appOpenManager = new AppOpenManager(MyApplication.getInstance());
    }

    /**
     * Called by SplashActivity once the remote values are known; starts what waits for them.
     */
    public void onRemoteConfigFetched() {
        // The null check makes repeated calls create only one AppOpenManager.
        if (appOpenManager == null) {
            initAppOpenAds();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<ImageItem> getAllImages() {
        return allImages;
    }

    public void addImage(ImageItem ii) {
        allImages.add(ii);
        ii.selectedCount++;
    }

    public HashMap<String, ArrayList<ImageItem>> getImagesByBucket() {
        // Before loadImages runs, this returns a new empty map each call, so anything put into it
        // is lost.
        return imagesByBucket != null ? imagesByBucket : new HashMap<>();
    }

    public ArrayList<ImageItem> getImagesForBucket(String bucketId) {
        ArrayList<ImageItem> list = getImagesByBucket().get(bucketId);
        // An unknown bucket gets a new empty list, which is not stored in the map.
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Rebuilds bucketIds and imagesByBucket from scratch. It first reads MediaStore rows, then
     * scans the WhatsApp status folder into bucket "-1". A failed query leaves the cursor null, so
     * only the status scan runs.
     */
    public void loadImages() {
        Cursor cursor = null;
        try {
            bucketIds = new ArrayList<>();
            imagesByBucket = new HashMap<>();

            String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.Media.DATA};
            // Leaves out any image whose path contains /CropTempImg/; rows come sorted by path,
            // descending.
            String whereClause = MediaStore.Images.Media.DATA + " not like '%/CropTempImg/%'";
            String order = MediaStore.Images.Media.DATA + " DESC";

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, whereClause, null, order);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int bucketN = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int BuckId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);

                // Images under the app's own folder are left out of the gallery
                String fi = new StoragePaths().getAppFolderPath();

                // The if-else chain below checks these paths with contains, in this order: camera,
                // WhatsApp, Xender, screenshot. The first match wins, so a camera image named
                // "Screenshot" only sets cameraBucketId.
                String cameraFi = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera";
                String whatsAppFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Images";
                String xenderFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Xender" + File.separator + "image";

                do {
                    ImageItem ii = new ImageItem();
                    ii.imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    String absoluteFile = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // GIFs, rows with a null path and images under the app folder never enter any
                    // bucket.
                    if (ii.imagePath != null && !ii.imagePath.endsWith(".gif")) {
                        if (!ii.imagePath.startsWith(fi)) {
                            String bucketname = cursor.getString(bucketN);
                            String buckid = cursor.getString(BuckId);
                            // A linear search that keeps each bucket id once, in the order first
                            // seen.
                            if (!bucketIds.contains(buckid)) {
                                bucketIds.add(buckid);
                            }

                            // An existing list is updated in place; a new list reaches the map
                            // only through the put below.
                            ArrayList<ImageItem> imgList = imagesByBucket.get(buckid);
                            if (imgList == null) {
                                imgList = new ArrayList<>();
                            }

                            ii.folderName = bucketname;
                            imgList.add(ii);

                            if (ii.imagePath.contains(cameraFi)) {
                                cameraBucketId = buckid;
                            } else if (ii.imagePath.contains(whatsAppFile)) {
                                whatsappBucketId = buckid;
                            } else if (ii.imagePath.contains(xenderFile)) {
                                xenderBucketId = buckid;
                            } else if (ii.imagePath.contains("Screenshot")) {
                                screenshotBucketId = buckid;
                            }

                            if (imgList.size() > 0) {
                                imagesByBucket.put(buckid, imgList);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor on every path, including after an exception in the loop.
            if (cursor != null) cursor.close();
        }

        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
        // listFiles returns null when the folder is missing or unreadable, and then the scan is
        // skipped.
        File[] files = directory.listFiles();

        if (files != null) {
            for (File f : files) {
                // The match is case-sensitive, so "IMG.JPG" is skipped.
                if (f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg") || f.getName().endsWith(".png")) {
                    ImageItem ii = new ImageItem();
                    ii.imagePath = f.getAbsolutePath();
                    String absoluteFile = f.getAbsolutePath();

                    // The pseudo-bucket id "-1" is added only once, after all MediaStore buckets,
                    // so it always comes last in bucketIds.
                    if (!bucketIds.contains("-1")) {
                        bucketIds.add("-1");
                    }

                    ArrayList<ImageItem> imgList = imagesByBucket.get("-1");
                    if (imgList == null) {
                        imgList = new ArrayList<>();
                    }

                    ii.folderName = "Whatsapp Status";
                    imgList.add(ii);

                    if (imgList.size() > 0) {
                        imagesByBucket.put("-1", imgList);
                    }
                }
            }
        }
    }
}
