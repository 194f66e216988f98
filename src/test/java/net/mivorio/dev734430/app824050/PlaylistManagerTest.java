/*
 * Drives the playlist manager intent service under Robolectric with LOAD, EXPAND and CANCEL
 * intents built the way a screen builds them, and checks the local broadcasts it sends back. setUp
 * registers one receiver for every reply action. handle clears the collected list, runs one intent
 * to completion, idles the main looper so queued local broadcasts arrive, and returns the last
 * one. saveList writes a one-track playlist to the file the manager reads, and can backdate its
 * stored timestamp. The manager's current playlist is static state: tests set it before an expand
 * and read it back afterwards.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio369313_PlaylistManager, driven as its screen drives it; the other managers share its shape. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * ACTION and BROADCAST include the Audio369313 segment but EXTRA does not, so every key must
     * be built from these constants exactly as written.
     */
    private static final String ACTION = "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.";
    private static final String BROADCAST = "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.";
    private static final String EXTRA = "net.mivorio.dev734430.app824050.PlaylistManager.extra.";
    /**
     * FILE travels in every request's FILENAME extra and is also the file saveList writes; ID is
     * the playlist id that is saved and then expected back.
     */
    private static final String FILE = "Audio369313_playlist.json";
    private static final String ID = "Audio369313/playlist_0";

    /**
     * Broadcasts in arrival order; handle clears the list before each intent, while the cancel
     * test clears and reads it directly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter category only matters for sent intents that carry categories, and all of those
        // categories must then appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);  // as the screens register
        // The five reply actions; a reply not listed here never reaches broadcasts, so handle
        // would return an older entry or throw on an empty list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Each request names the manager class explicitly and carries the FILENAME extra, so all
        // requests in a test read and write the same file.
        return new Intent(ACTION + action, null, app, Audio369313_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        // Points at the four parallel Audio369313 track arrays and asks for a save afterwards,
        // which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio369313_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio369313_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio369313_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio369313_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles one intent and returns the broadcast it ended with. */
    private Intent handle(Intent intent) {
        // Cleared first so that the element returned below belongs to this intent only.
        broadcasts.clear();
        // handleIntent runs onHandleIntent synchronously on the test thread, without the service's
        // worker queue.
        Robolectric.buildIntentService(Audio369313_PlaylistManager.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so nothing reaches
        // broadcasts until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the intent ended without any registered broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // Strips the prefix, so BROADCAST + "ERROR" gives "ERROR".
        return broadcast.getAction().substring(BROADCAST.length());
    }

    /**
     * A timestamp of 0 keeps what save wrote; any other value replaces only the JSON "timestamp"
     * field.
     */
    private void saveList(long timestamp) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(ID, "Quiet")
                .addTracks(new String[] {"silence.wav"}, new String[] {"Quiet Start"}, new String[] {""},
                        new String[] {"asset"})
                .build();
        new Playlist.PlaylistLoader(list).save(app, FILE);
        if (timestamp != 0) {
            File file = new File(app.getFilesDir(), FILE);
            // Reads the saved file back as UTF-8 JSON and rewrites it, leaving every other field
            // as save produced it.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadTellsFreshFromStaleAndMissing() throws Exception {
        // A fresh save makes LOAD succeed, report the id in PLAYLIST_ID and install the list as
        // the manager's current playlist.
        saveList(0);
        Intent loaded = handle(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(ID, Audio369313_PlaylistManager.getCurrentPlaylist().id);

        // 2 × 86,400,000 ms puts the timestamp two days back, and the manager must answer
        // NOT_LOADED with STATUS STALE instead of loading.
        saveList(System.currentTimeMillis() - 2 * 86400000L);  // older than the default day
        Intent stale = handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // deleteFile returning true shows the file existed, so the NOT_FOUND that follows comes
        // from its absence.
        assertTrue(app.deleteFile(FILE));
        Intent missing = handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFillsTheShellAndSavesIt() throws Exception {
        // An empty shell with the same id and a null title, which EXPAND is expected to fill.
        Audio369313_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
        // The track arrays hold remote entries, so the server must be up; finally stops it even if
        // handle throws.
        StubServer.start();
        try {
            handle(expand());
        } finally {
            StubServer.stop();
        }
        // handle only returns the last broadcast, so the order is checked on the list itself:
        // expanded first, then saved.
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", action(broadcasts.get(1)));
        Playlist expanded = Audio369313_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());  // the asset, the remote file and the two entries of the .m3u

        // LOAD reads the file that SAVE_AFTER_EXPANDING wrote, so four tracks must survive the
        // round trip through it.
        Intent loaded = handle(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals(4, Audio369313_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelEndsLoadAndExpandCancelled() throws Exception {
        saveList(0);
        // The service is created but not run, so CANCEL and LOAD can reach one instance in an
        // order handle cannot produce.
        Audio369313_PlaylistManager manager =
                Robolectric.buildIntentService(Audio369313_PlaylistManager.class, intent("LOAD")).create().get();
        // CANCEL arrives through onStartCommand, as a queued start would, and the LOAD handled
        // afterwards must end in ERROR with CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("ERROR", action(error));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // an expand queued behind the cancel is reported once, as cancelled
        Audio369313_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
        // Cleared by hand because handle is not used here; exactly one broadcast means the
        // cancelled expand sends neither EXPANDED nor SAVED.
        broadcasts.clear();
        manager.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled state is also persisted, and readStatus needs only a context to read it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio369313_PlaylistManager.readStatus(app));
    }
}
