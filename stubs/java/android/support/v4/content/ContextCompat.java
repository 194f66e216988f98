// Stand-in for the support library's ContextCompat (not served by the registries reached here):
// only the members the project calls, handing on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Needs API 26, unlike the support version, which calls startService below 26.
        context.startForegroundService(intent);
    }
}
