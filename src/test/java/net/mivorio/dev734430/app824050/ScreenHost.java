package net.mivorio.dev734430.app824050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part for a screen under Robolectric: binds its services and runs what it starts. */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;

    ScreenHost() {
        // The cache registry is static, so an earlier test's map would still be in it; as in a new
        // process, it starts empty.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AudioService binds the cache service when it is created, so that one comes first.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev734430.app824050.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Delivers what the screen and the services started, then the broadcasts they sent. */
    @SuppressWarnings("unchecked")
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists bindService intents too; the bind intent has no action.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
