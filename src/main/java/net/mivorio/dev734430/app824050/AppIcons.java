package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's icon and name, used where a screen names the app itself. */
final class AppIcons {
    private AppIcons() {
    }

    /** The resource id of the app's icon (0 when it has none). */
    static int getIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The name of the app whose icon id is given. */
    static String getAppName(Context context, int id) {
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel falls back to the package name when no label is set, so a name is
        // still returned.
        return context.getPackageManager().getApplicationLabel(info).toString();
    }
}
