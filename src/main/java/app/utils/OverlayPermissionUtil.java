/*
 * Reports whether drawing over other apps is allowed. From Android M the system setting answers,
 * and on older releases HomeActivity.isOverlayOpAllowed decides.
 */
package app.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.torvenia.chargingshowanimation.activity.HomeActivity;

/**
 * Whether the app may draw over other apps, and the privacy policy page the drawer opens.
 */
public class OverlayPermissionUtil {

    public static String privacyPolicyUrl = "https://example.com/privacy-policy";

    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return HomeActivity.isOverlayOpAllowed(context);
    }
}
