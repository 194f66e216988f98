/*
 * Loads a playlist from a file, expands the in-memory playlist with tracks taken from string-array
 * resources, and saves it back, reporting each outcome as a local broadcast. Requests arrive as
 * intents that onHandleIntent handles one at a time on a worker thread, while ACTION_CANCEL takes
 * effect at once in onStartCommand by raising a flag and cancelling the active loader or expander.
 * The current playlist lives in a static field shared across service instances, so a load has to
 * come before an expand or a save for them to have a playlist to work on. Each phase's status is
 * kept in a field and also written to SharedPreferences, so other classes can query it through the
 * static readStatus helpers.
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

/**
 * As an IntentService, requests queue on a single background thread, so load, expand and save
 * requests never run at the same time.
 */
public class Audio369391_PlaylistManager extends IntentService {

    /**
     * Simple class name, passed to IntentService as the name of its worker thread.
     */
    private static final String CNAME = Audio369391_PlaylistManager.class.getSimpleName();

    public static final String ACTION_LOAD_PLAYLIST
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.ERROR";


    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS.
     */
    public static final String PREF_FILENAME
            = "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager";

    /**
     * Default age limit when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    private static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public static final String EXTRA_FILENAME
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives the service instance that loaded it; expand and save both
     * start from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker; nothing in this class resets
     * it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so cancellation from the main thread can reach the running loader or
     * expander; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers in this app process get
     * them.
     */
    private LocalBroadcastManager broadcaster;

    public Audio369391_PlaylistManager() {
        super(CNAME);
    }

    /**
     * Builds a load intent with max age 0, which loadPlaylist treats as no age limit, so the file
     * is accepted however old its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio369391_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key; a stored name that matches
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            retrievedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return retrievedStatus;
    }

    /**
     * Updates the field first, then persists it; broadcastError reads the field, so callers must
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, blocking the worker thread until the status is
                // stored.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Keeps the result only if the header timestamp is within maxAgeMillisecs of the start time,
     * or if the limit is zero or negative, and returns null otherwise. It sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING; if the loader ends cancelled or failed without throwing, the
     * status stays as the caller left it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;

        // Stored in the field before reading so onDestroy and ACTION_CANCEL can mark it cancelled
        // mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis;
                startMillis = System.currentTimeMillis();

                loader.readFile(this, playlistFilename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment loading began; a negative age, with the
                    // timestamp after startMillis, passes only when the limit is disabled.
                    long loadAge = startMillis - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a header written 90,000,000 ms
                    // before startMillis, loadAge exceeds the limit and the status becomes STALE.
                    if (maxAgeMillisecs <= 0 || loadAge >= 0 && loadAge <= maxAgeMillisecs) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the manager's
                        // own broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the saving loader from savePlaylist, so it
        // is left alone here and only an in-progress load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread so it takes effect while the worker is
            // busy, instead of waiting in the queue behind the current request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The intent still goes to super and is queued, including ACTION_CANCEL, for which
        // onHandleIntent has no branch.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Static method to query from other classes if playlist is being expanded.
     * <p>
     * Uses SharedPreferences for status value so that it can be queried from
     * other classes.
     *
     * @param context Context used for reading SharedPreferences values
     * @return True if the application is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method to query from other classes if playlist is being loaded or expanded.
     * <p>
     * Uses SharedPreferences for status value so that it can be queried from
     * other classes.
     *
     * @param context Context used for reading SharedPreferences values
     * @return True if the application is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method to query from other classes if playlist is being saved or expanded.
     * <p>
     * Uses SharedPreferences for status value so that it can be queried from
     * other classes.
     *
     * @param context Context used for reading SharedPreferences values
     * @return True if the application is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different prefix
     * and do not start with it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.";
    }

    /**
     * Static method to allow outside classes to get current playlist in memory.
     *
     * @return Currently loaded playlist or null if none is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the static playlist used by later expand and save requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each branch sets a working status first, then a final status, followed by a broadcast that
     * describes the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            Playlist playlist;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; intents from createLoadIntent carry 0,
                // meaning no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read; the expander is checked too,
                    // since the field keeps one left from an earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast goes out, so
                                // receivers can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells why nothing was loaded, e.g. STALE or NOT_FOUND
                            // from loadPlaylist, or LOADING if the loader stopped without an
                            // exception.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current static playlist; with none loaded it reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist header = currentPlaylist;
                if (header != null) {
                    String headerId = header.id;
                    // Missing resource extras default to 0 and are passed unchanged to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test and is then rejected in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    // A cancel received before expansion starts ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, header.id);
                        return;
                    } else if (header != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander gets the header's id and name, and below its
                            // description, artwork, author and category, so only the track list
                            // differs from the header.
                            expander = new Playlist.PlaylistExpander(header.id, header.name);
                            if (expander != null) {
                                String[] filenamesToAdd = resources.getStringArray(filesResId);
                                String[] titlesToAdd = resources.getStringArray(titlesResId);
                                String[] descriptionsToAdd = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypesToAdd = resources.getStringArray(trackTypesResId);
                                expander.description = header.description;
                                expander.artwork = header.artwork;
                                expander.author = header.author;
                                expander.category = header.category;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and build returns the expanded
                                // playlist.
                                playlist = expander.addTracks(filenamesToAdd, titlesToAdd, descriptionsToAdd,
                                        trackTypesToAdd).build();

                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist: a cancelled expander
                    // reports CANCELLED_EXPANDING and the result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, headerId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original header, not the expanded playlist,
                        // and is called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(header);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs in the same worker call after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, headerId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, savePlaylistFilename);
            }
        }
    }

    /**
     * Writes through a loader that wraps the playlist, broadcasting PLAYLIST_SAVED on success and
     * ERROR with the filename otherwise.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
        if (playlist == null || savePlaylistFilename == null
                || "".equals(savePlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field, which is why onDestroy skips cancelling the
            // loader while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, savePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(savePlaylistFilename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savePlaylistFilename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS carries the current status field, so it reflects the last setStatus call;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
