// Stand-in for Google Mobile Ads (VideoController), written for this app, with only the members the app calls.
package com.google.android.gms.ads;

/** The stand-in has no video, so the callbacks are kept but never called. */
public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
