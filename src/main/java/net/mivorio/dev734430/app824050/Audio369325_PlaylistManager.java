/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes the latest status to private
 * SharedPreferences, where other components read it through the static readStatus helpers. The
 * loaded or expanded playlist is kept in a static field; expand and save both work from that
 * field, so a load, an expand or setCurrentPlaylist must have filled it first. Cancel requests
 * arrive through onStartCommand on the main thread, which flags the in-flight loader and expander
 * that the worker thread checks after each step.
 */
package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369325_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process. The loaded and expanded broadcasts and
     * setCurrentPlaylist write it; the expand and save actions read it, and a null value makes
     * them fail with an error status.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Preferences file and key under which setStatus stores the status enum name; readStatus turns
     * it back into an enum with valueOf.
     */
    private final static String PREFS_NAME = "net.mivorio.dev734430.app824050.Audio369325.PlaylistManager";
    private final static String STATUS_PREFS_KEY = "STATUS";

    private final static String ACTION_PREFIX = "net.mivorio.dev734430.app824050.Audio369325.PlaylistManager.";

    private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL_PLAYLIST_PROCESSING = ACTION_PREFIX + "action.CANCEL";

    private final static String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio369325 segment that action names have, so receivers
     * must read the extras with exactly these keys.
     */
    private final static String EXTRA_PREFIX = "net.mivorio.dev734430.app824050.PlaylistManager.";

    private final static String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * The loader and expander of the request in progress are kept in fields so that onStartCommand
     * and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;

    public Audio369325_PlaylistManager() {
        super("Audio369325_PlaylistManager");
    }

    /**
     * A max age of 0 tells loadPlaylist to skip the age check. Without this extra, onHandleIntent
     * would apply its 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio369325_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only if the file reads without cancel or failure and is new enough.
     * Example: max age 86,400,000 and a file stamped 7,200,000 ms before the request gives an age
     * of 7,200,000, so the result is FRESH. On a cancel or failure the status stays LOADING and
     * null is returned; a stale, missing or unreadable file also returns null, with the status
     * saying which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before readFile, so the age is measured from the start of the
                // request and not from the end of the read.
                long time = System.currentTimeMillis();
                playlistStore.readFile(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    //nothing to do: one of these statuses signals a cancellation
                } else {
                    long age = time - playlistStore.timestamp;
                    // A max age of zero or less accepts any age. A negative age, meaning the
                    // timestamp is later than the request time, is treated as STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        //Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Also makes this playlist the current one for later expand and save requests. A null playlist
     * sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, such as STALE or NOT_FOUND, so receivers can tell why
        // no playlist came back.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must expect either to be missing.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a later save action writes the
            // expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING without touching
     * storage. Otherwise the new loader is kept in playlistStore, where onDestroy leaves it alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves checks inside this instance; the stored copy is what the static helpers
     * read from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREFS_KEY, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //DON'T CANCEL any current saving op using playlistStore
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default when the extra is absent is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
                // day.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks the service-wide flag and both stored workers, so a cancel that
                    // arrived during the read is reported as CANCELLED_LOADING even if a playlist
                    // was returned.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename is reported without any read being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String id = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    id = playlist.id;
                    // These ids are passed straight to getStringArray below, so the caller must
                    // give all four as string-array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes the empty-string test; if saving is requested,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Covers a cancel that arrived before this request began expanding.
                    if (cancelled) {
                        //we could already have been cancelled before playlist is set
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Copies the source playlist's metadata so that the built playlist
                                // keeps it.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        types).build();
                            }
                        }
                    }

                    // A cancel that lands during addTracks shows on the expander this request
                    // made; build() has then returned null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist the expansion started from, while the
                        // broadcast and currentPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends at SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { //an error occurred!!
                        // Reached when resources or the expander are unavailable, or build
                        // returned null without a cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored before any checks, so isSavingOrExpanding is true even for a
                // request that savePlaylist then rejects.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_PROCESSING.equals(action)) {
                //do nothing here as the work is done in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
     * reach work that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST_PROCESSING.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent still goes to super.onStartCommand and is queued; onHandleIntent
            // then does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
