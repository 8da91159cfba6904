/*
 * Builds the absolute path of the app's folder inside the shared Pictures directory; it only forms
 * the string and never creates the folder.
 */
package app.util.storage;

import android.os.Environment;

import com.torvenia.chargingshowanimation.customads.MyApplication;

import java.io.File;

public class StoragePaths {

    /**
     * Pictures/<appFolderName>, where the crops are kept. The gallery leaves its images out.
     */
    public String getAppFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + MyApplication.appFolderName;
    }
}
