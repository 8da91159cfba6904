// Stand-in for uCrop, written for this app with only the members the app calls.
package com.yalantis.ucrop;

/** Implemented by the activity hosting a UCropFragment. */
public interface UCropFragmentCallback {
    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
