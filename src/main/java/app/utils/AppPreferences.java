/*
 * Keeps one process-wide wrapper around the private "app_preferences" file, with typed getters and
 * setters over it. init or getInstance must run before instance is read directly. The first
 * context passed wins, and later ones are ignored.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings (theme, permission flags) in one SharedPreferences file.
 */
public class AppPreferences {

    public static AppPreferences instance;
    public final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // The application context is used so the wrapper, held in a static field, never keeps an
        // activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
    }

    public static AppPreferences getInstance(Context context) {
        init(context);
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
