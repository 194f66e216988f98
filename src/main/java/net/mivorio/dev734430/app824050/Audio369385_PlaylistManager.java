/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and mirrors progress into a PlaylistStatus stored
 * in private shared preferences, which readStatus and the is... helpers read back for other
 * components. A load reads a file through a PlaylistLoader, rejects it as STALE when it is older
 * than the requested age, and stores the result in the static currentPlaylist. An expand builds a
 * new playlist from that current one plus four resource string arrays and can chain a save. Cancel
 * requests are handled on the main thread in onStartCommand through the volatile fields, which the
 * worker checks after its long steps.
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

public class Audio369385_PlaylistManager extends IntentService {

    /**
     * Equals PACKAGE_PREFIX + "Audio369385"; request actions and broadcast actions both extend it
     * with ".PlaylistManager.".
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev734430.app824050.Audio369385";
    private static final String PACKAGE_PREFIX = "net.mivorio.dev734430.app824050.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

    // Parameters
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Results
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast messages
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

    // Preference keys
    private static final String KEY_STATUS = "STATUS";

    /**
     * Kept in step with the stored preference by setStatus; broadcastError reports this field, so
     * it must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; onDestroy leaves it running while the status is
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing clears it, so later loads and expands handled
     * by the same service instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance, which stops once its queue drains;
     * other classes reach it through the getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio369385_PlaylistManager() {
        super("Audio369385_PlaylistManager");
    }

    /**
     * Returns the shared prefix of every action and broadcast name here, e.g. receivers can match
     * "...Audio369385.PlaylistManager.broadcast.ERROR" against it.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + "Audio369385" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                PACKAGE_PREFIX + "Audio369385" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio369385_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies it when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit writes synchronously, so readStatus on another thread sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PACKAGE_PREFIX + "Audio369385" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefKey, status.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted; only a load in progress is marked cancelled, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)  {
            String action = intent.getAction();
            // Cancel is acted on here because onStartCommand runs at once on the main thread,
            // while onHandleIntent calls wait behind the request already running.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent matches none of its
        // branches for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86,400,000 ms) counts as
                // stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING before any loader is created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a playlist read before the cancel is discarded and
                // currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // loader reported failure without throwing.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String pid = playlist.id;
                    // A missing id defaults to 0, which names no resource, so callers must supply
                    // all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel request or onDestroy can reach it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks takes priority over a playlist that
                    // was still built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers of the EXPANDED broadcast see the
                            // expanded playlist as current.
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Runs in the same worker call, so the status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING, and any SAVED broadcast follows the EXPANDED one.
                        if (autoSave)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports its own success or failure.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; every other path leaves the status explaining why
     * and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                // The file is read before the age test, and loader.read builds the playlist only
                // after the test passes.
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp two days before the start, age is
                    // 172,800,000 and the file is STALE; a timestamp later than the start gives a
                    // negative age, which is also STALE.
                    long age = startMillis - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy sees this save loader and, with the
            // status SAVING, does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
