package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /** The application context, set by AudioCacheService when it is created. */
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isOnline() {
        // appContext is null until init runs, so calling this earlier throws NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts only a network that is connected, not one that is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Cached files may be used. */
    static boolean canUseCache() {
        return true;
    }

    /** Queued downloads may start. */
    static boolean canDownload() {
        return true;
    }
}
