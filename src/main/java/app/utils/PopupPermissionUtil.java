/*
 * Reads one app op through AppOpsManager to tell whether background pop-up windows are allowed. It
 * calls checkOpNoThrow by reflection with the op number, this process's uid and its package name.
 */
package app.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * MIUI's "display pop-up windows while running in the background" permission, app op 10021.
 */
public class PopupPermissionUtil {

    public static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * A device without that op (any other vendor) counts as granted.
     */
    public static boolean hasPermission(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // MODE_ALLOWED gives true and any other mode, such as MODE_IGNORED, gives false. A
            // missing method or a failed call lands in the catch instead.
            int mode = (Integer) checkOp.invoke(appOpsManager, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }
}
