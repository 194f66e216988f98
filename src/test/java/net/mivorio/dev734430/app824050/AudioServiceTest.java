/*
 * Drives AudioService through onStartCommand with play, pause, stop, next and previous intents on
 * a two-track playlist, one bundled asset and one remote URL. Robolectric's ShadowMediaPlayer
 * plays every source instead of the real decoder. The tests check the STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts gathered in a shared list, and the playlist's
 * index and player state. An AudioCacheService instance is handed to bindService so the player can
 * find cached files.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev734430.app824050.";
    private static final String SONG = "http://localhost:8765/song1.wav";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioCacheService cacheService;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source "plays" for one second (D8).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);  // as the screens register
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service binds the audio cache, as the system would hand it over.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for AudioCacheService gets this binder. It is set before
        // AudioService is built so that the service's bind request finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs posted main-looper tasks, such as delivering the service connection, before a
        // playlist is set.
        shadowOf(Looper.getMainLooper()).idle();
        playlist = twoTracks("AudioServiceTest/playlist_0");
        service.setPlaylist(playlist);
    }

    /**
     * Track 0 is "silence.wav" from the assets and track 1 is the remote SONG; the id tells one
     * playlist from another in the load test.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Test")
                .addTracks(new String[] {"silence.wav", SONG}, new String[] {"Silence", "Song 1"},
                        new String[] {"", ""}, new String[] {"asset", "remote"})
                .build();
    }

    /**
     * The test thread calls onStartCommand directly and then idles the main looper so the
     * broadcasts arrive; callers pass -1 where no track is chosen.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    /**
     * Reads the extra from the latest broadcast with this action; null if there is none.
     */
    private String last(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                value = intent.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    private String lastState() {
        return last("STATE_CHANGED", "STATE");
    }

    private void playFor(long millis) {
        // idleFor moves the main looper's clock forward; 1500 ms passes the 1000 ms end of a track
        // and so fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPlaysTheChosenItem() {
        play(1);
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Song 1", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // The remote track plays from its URL because nothing is cached for it.
        assertTrue(service.isStreaming());
    }

    @Test
    public void aCachedItemPlaysFromItsFile() {
        // A cache map that marks SONG as stored at its generated path. Once it is registered and
        // selected, track 1 plays from the file instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cache.setPath(SONG, cache.generatePath(SONG));
        cache.setFlag(SONG, true);
        AudioCacheService.registerCache("AudioServiceTest_cache.dat", cache);
        cacheService.selectFile("AudioServiceTest_cache.dat");
        play(1);
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumesAndStopKeepsThePlaylist() {
        play(-1);  // the first item, a bundled asset
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        broadcasts.clear();
        play(-1);
        assertEquals("Playing", lastState());
        // Exactly one broadcast, "Playing", shows the pause was resumed without a new Preparing
        // step.
        assertEquals(1, broadcasts.size());  // resumed, not prepared again

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertSame(playlist, service.getPlaylist());
        // Stop keeps the same playlist object and its index, but clears the now-playing text.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("No track", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextAndPreviousMoveTheIndex() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aCompletedTrackAdvancesByTheRepeatMode() {
        // With the default repeat mode, finishing track 0 moves on to track 1, and finishing the
        // last track stops playback.
        play(0);
        playFor(1500);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        playFor(1500);  // the end of the list under OFF
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        broadcasts.clear();
        // Under ONE_TRACK the finished track 1 is prepared again at the same index, so the first
        // state sent after it ends is Preparing.
        playFor(1500);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Preparing", broadcasts.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());
    }

    @Test
    public void aSourceThatFailsSendsError() {
        // Setting SONG as the source throws, so the service sends an error naming the track's
        // title and ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("unreachable"));
        play(1);
        assertEquals("Unable to play Song 1", last("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        Intent load = new Intent("load", null, app, Audio369313_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "AudioServiceTest/playlist_1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The playlist id differs from the current one, so the service fires the load
        // PendingIntent (the last started service has action "load") instead of playing.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("load", started.get(started.size() - 1).getAction());

        Playlist other = twoTracks("AudioServiceTest/playlist_1");
        // A loaded list whose id is not the awaited one is ignored; the matching one replaces the
        // playlist and plays the requested index 1.
        AudioService.onPlaylistLoaded(playlist);  // not the awaited list
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals("Playing", lastState());
    }
}
