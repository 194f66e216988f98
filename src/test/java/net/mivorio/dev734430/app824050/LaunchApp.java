package net.mivorio.dev734430.app824050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Every source plays for a minute (D8): real decoding is not available here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // AudioService binds the cache service when it is created, so that one comes first.
            AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
            AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action.START", null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));

            String screen = System.getProperty("screen", "Audio369303");
            Class<? extends Activity> cls = Class.forName(P + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            // Runs what the screen started (playlist managers, services), then what they sent back.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (intent.getAction() != null) {
                        cacheService.onStartCommand(intent, 0, 1);
                    }
                } else {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Launched " + screen + " titled '" + activity.getTitle() + "'");
            dump(activity.findViewById(android.R.id.content), "  ");
        } finally {
            StubServer.stop();
        }
    }

    /** Prints the views that are shown, with their text or description. */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String label = "";
        if (view instanceof TextView) {
            label = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            label = " [" + view.getContentDescription() + "]";
        }
        String id = view.getId() != View.NO_ID && view.getId() > 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + label);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
