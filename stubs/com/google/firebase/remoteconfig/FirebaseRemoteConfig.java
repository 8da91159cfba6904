// Stand-in for Firebase Remote Config (FirebaseRemoteConfig), written for this app, with only the members the app calls.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * The "server" is a Java properties file named by the system property remoteconfig.file. Each
 * fetchAndActivate reads it and, when it can be read, makes its values current.
 */
public class FirebaseRemoteConfig {
    private static final String FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;
    private volatile Properties values = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Nothing to apply; the task succeeds. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Reads the file now. Succeeds with true, or fails naming why the file could not be read. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            source.setException(new Exception("Remote config fetch failed: system property "
                    + FILE_PROPERTY + " is not set"));
            return source.getTask();
        }
        Properties fetched = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            fetched.load(reader);
        } catch (Exception e) {
            source.setException(new Exception("Remote config fetch failed: cannot read " + path
                    + ": " + e.getMessage(), e));
            return source.getTask();
        }
        values = fetched;
        // This stub always gives true. The real fetchAndActivate gives false when the fetched
        // values had already been activated.
        source.setResult(true);
        return source.getTask();
    }

    /** "" for a key the current values do not hold, null included. */
    public String getString(String key) {
        return key == null ? "" : values.getProperty(key, "");
    }
}
