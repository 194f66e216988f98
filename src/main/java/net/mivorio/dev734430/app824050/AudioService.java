/*
 * Owns one MediaPlayer at a time and works only on the main thread. Start intents carry PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT into onStartCommand, which moves the playlist's index and calls
 * play, playItem or stop. Every state change goes through setState, which mirrors the state into
 * the playlist and broadcasts it. A PLAY for a playlist it does not hold is parked until a manager
 * thread reports it through onPlaylistLoaded. Remote items play from AudioCacheService's file once
 * that service is bound and reports them cached.
 */
package net.mivorio.dev734430.app824050;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist. The screens bind to it for its state
 * and start it with the actions its getters return; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "net.mivorio.dev734430.app824050.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev734430.app824050.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev734430.app824050.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev734430.app824050.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "net.mivorio.dev734430.app824050.audio.action.NEXT";

    static final String BC_STATE_CHANGED = "net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED";
    static final String BC_POSITION_CHANGED = "net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED";
    static final String BC_NOW_PLAYING_TEXT_CHANGED =
            "net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BC_TRACK_CHANGED = "net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED";
    static final String BC_ERROR = "net.mivorio.dev734430.app824050.broadcast.ERROR";

    static final String EXTRA_STATE = "net.mivorio.dev734430.app824050.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev734430.app824050.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "net.mivorio.dev734430.app824050.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev734430.app824050.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev734430.app824050.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT";

    /** The running instance, for the managers' worker-thread hooks. */
    private static volatile AudioService instance;

    /**
     * Taken from each PLAY (0 when absent) and sent with every state broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem loadedItem;
    /**
     * True only between onPrepared and releasePlayer, so it stays false while Preparing.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;

    /**
     * A PLAY for a playlist the service does not hold waits for that playlist to be loaded; the
     * screens clear it with setAutoResume(false) when the user starts something else.
     */
    private boolean autoResume;
    private String pendingPlaylistId;
    /**
     * -1 asks play for the current or first item.
     */
    private int pendingTrackIndex = -1;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** The audio cache, bound so that a downloaded remote item plays from its file. */
    private AudioCacheManager cacheManager;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheManager stays null until this runs, so items started earlier stream from their
            // URI.
            cacheManager = (AudioCacheManager) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts from worker threads land on the main thread, where all other fields are touched.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a playlist load that finishes later posts nothing to a dead service.
        instance = null;
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Also waits when the held playlist's id is null, since equals(null) is false.
            // Example: holding "A", a PLAY for "B" at index 3 parks until "B" loads.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // moveTo runs only when previous or next actually moved the index.
            if (playlist != null && playlist.previous()) {
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Keeps the very object handed over, and moves its current index and playerState. */
    public void setPlaylist(Playlist playlist) {
        // A null playlist is allowed. play then stops, and the getters fall back to defaults.
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist shows the current state at once, before any further change.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int ms) {
        // Ignored, with no broadcast, before onPrepared or after release.
        if (prepared) {
            mediaPlayer.seekTo(ms);
            broadcastManager.sendBroadcast(new Intent(BC_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** A track is loaded, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a bundled asset or a cached file. */
    public boolean isStreaming() {
        // Also guarded by state, though releasePlayer already clears the flag.
        return streaming && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Called on a manager's worker thread. Plays the track a PLAY was waiting for once its
     * playlist is loaded; the work is handed to the main thread, where all other state lives.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile is read once so onDestroy clearing it cannot cause a null dereference after
        // the check.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the playlist as it was before expansion; the
     * expanded list reaches the service through the screen's setPlaylist, so nothing is done here.
     */
    static void onPlaylistExpanded(Playlist shell) {
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // A newer PLAY replaces any earlier pending request; only the latest waits.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoResume = true;
        if (loadIntent != null) {
            try {
                // With no intent, the service waits for a load started elsewhere. A cancelled
                // intent clears autoResume, so a later load does not start playback.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoResume = false;
            }
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Playback starts only if setAutoResume(false) has not been called since and the ids
        // match. Clearing autoResume first makes a second load of the same playlist a no-op.
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoResume = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /** -1 (or any index outside the list) plays the current item, or the first one. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays 2. If the current index is also
            // invalid, it plays 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same item, already prepared: resume if paused, or only re-broadcast Playing. A PLAY
        // while Preparing fails this test and restarts preparation.
        if (prepared && index == playlist.getCurrentIndex()
                && AudioItem.areSame(loadedItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
            }
            setState(PlaybackState.Playing);
            return;
        }
        playItem(index);
    }

    private void pause() {
        // Ignored while Preparing or Stopped.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops and releases the player; the playlist and its current index stay. */
    private void stop() {
        releasePlayer();
        nowPlayingText = getString(R.string.no_track);
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    /** After PREVIOUS or NEXT: a loaded track is replaced by the new one, otherwise only the index moves. */
    private void moveTo(int index) {
        // Stopped: the index has already moved, so the broadcast lets screens show the new current
        // item. Paused or Preparing also play the new track.
        if (state == PlaybackState.Stopped) {
            broadcastManager.sendBroadcast(new Intent(BC_TRACK_CHANGED));
        } else {
            playItem(index);
        }
    }

    private void playItem(int index) {
        // The old player is released first, so its late callbacks fail the mp != mediaPlayer
        // checks below.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        loadedItem = item;
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BC_TRACK_CHANGED));
        broadcastNowPlayingText();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                // folder opens the uri as is.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Every non-asset kind checks the cache, live and m3u included. Only a miss marks
                // the item as streaming.
                final String cachedPath = cachedPathOf(item);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The path of the item's file in the audio cache, or null when it is not cached. */
    private String cachedPathOf(AudioItem item) {
        // Needs both a bound cache and the cached flag. A path alone is not enough.
        return cacheManager != null && cacheManager.isItemCached(item.uri) ? cacheManager.getItemPath(item.uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player released by a newer playItem or stop.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist advances by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // next returning false, such as at the end with repeat off, ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail();
        }
        // Returning true stops MediaPlayer from also calling onCompletion, which would advance the
        // playlist.
        return true;
    }

    private void fail() {
        // Taken before releasePlayer clears loadedItem, so the message can name the track.
        final AudioItem item = loadedItem;
        releasePlayer();
        nowPlayingText = getString(R.string.no_track);
        setState(PlaybackState.Stopped);
        // After Stopped, which clears the screens' title, so that the message stays in view.
        broadcastError(getString(R.string.unable_to_play, item != null ? item.title : ""));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Resets these so the getters report no track: -1 duration and position, and not
        // streaming.
        prepared = false;
        streaming = false;
        loadedItem = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so screens reading the playlist see the same state as the broadcast.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BC_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BC_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BC_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
