// Stand-in for Firebase Remote Config (FirebaseRemoteConfigSettings), written for this app, with only the members the app calls.
package com.google.firebase.remoteconfig;

/** The stand-in fetches on every call, so the interval is only kept. */
public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    FirebaseRemoteConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        /**
         * This stub defaults to 0. The real Builder defaults to a 12-hour interval (43200
         * seconds).
         */
        private long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
