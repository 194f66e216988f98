// Stand-in for the ad service the screens show banners from (not part of this app): it shows no
// ad, so loadAd leaves the container empty and hidden, and reset does nothing.
package net.mivorio.dev734430.app824050;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
