// Stand-in for Google Mobile Ads (MediaContent), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

/** Media without video. */
public class MediaContent {
    private final VideoController videoController = new VideoController();

    public VideoController getVideoController() {
        return videoController;
    }
}
