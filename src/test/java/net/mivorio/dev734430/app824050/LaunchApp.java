package net.mivorio.dev734430.app824050;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * "Starts" the app under its host: launches the screen named by -Dscreen (default Audio369303)
 * with Robolectric, with the stand-in web server running and the services bound, and prints its
 * title and the rows and controls it shows. Not matched by surefire's default includes:
 * mvn -q test -Dtest=LaunchApp -Dscreen=Audio369303
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final String P = "net.mivorio.dev734430.app824050.";

    @Test
    public void launch() throws Exception {
        // Every source plays for a minute (D8): real decoding is not available here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        StubServer.start();
        try {
            ScreenHost host = new ScreenHost();
            String screen = System.getProperty("screen", "Audio369303");
            // An unknown -Dscreen fails with ClassNotFoundException, and a class that is not an
            // Activity with ClassCastException.
            Class<? extends Activity> cls = Class.forName(P + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            // Runs what the screen started (playlist managers, services), then what they sent back.
            host.idle();

            System.out.println("Launched " + screen + " titled '" + activity.getTitle() + "'");
            dump(activity.findViewById(android.R.id.content), "  ");
        } finally {
            // Stopped in finally so the server does not keep running after a failed launch.
            StubServer.stop();
        }
    }

    /** Prints the views that are shown, with their text or description. */
    private static void dump(View view, String indent) {
        // Hidden or gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String label = "";
        if (view instanceof TextView) {
            label = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            label = " [" + view.getContentDescription() + "]";
        }
        // Only ids above zero are looked up by name; NO_ID is -1.
        String id = view.getId() != View.NO_ID && view.getId() > 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + label);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level down is indented two more spaces.
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
