/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so other components can poll
 * it through the static readStatus helpers. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE later read. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can flag and cancel the running loader or
 * expander while onHandleIntent is still busy.
 */
package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist asynchronously.
 */
public class Audio369313_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
                    "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
                    "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.SAVE";
    /**
     * Package-visible so callers can send it; it is acted on in onStartCommand rather than as
     * queued work.
     */
    static final String ACTION_CANCEL =
                                "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent by this service; each sender decides which of EXTRA_STATUS,
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID it carries.
     */
    static final String BC_PLAYLIST_LOADED =
            "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED =
                    "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED =
            "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED =
                    "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BC_ERROR =
            "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
                            "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                    "net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                    "net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                            "net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev734430.app824050.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status name is stored in the PREFS file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Name of the private preferences file shared by writeStatus and the static readStatus, which
     * lets code without a service instance see the current status.
     */
    static final String PREFS = "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager";

    /**
     * In-memory copy of the last status set here; broadcast extras take the status name from this
     * field rather than re-reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for the latest load, but savePlaylist also stores its saver here, so cancel
     * and onDestroy logic reaches whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced when a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent on the main thread and read on the worker; nothing in this class
     * sets it back to false, so later LOAD and EXPAND requests in the same service instance are
     * reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Calls the super IntentService(String) constructor with a name for the worker thread.
     */
    public Audio369313_PlaylistManager() {
        super("Audio369313_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ and BC_ string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * @return the current playlist instance, or <code>null</code> if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences rather than the field, so the answer reflects the last status written by
     * any instance of this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                                                PREFS,
                                                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            final String statusStr = sharedPreferences.getString(PREF_STATUS,
                                                                 PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Updates the field and persists the same value, keeping the two in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the new status is stored before
     * the broadcast that usually follows.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor e = sharedPreferences.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service's base context is only
        // attached by the time onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist p = null;

                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because onStartCommand may flag a cancel while the file
                // was being read; a cancel beats a successful load, so no LOADED broadcast is
                // sent. Since && binds tighter than ||, each task is tested only when it exists.
                if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {

                    broadcastPlaylistLoaded(filename, p);

                } else {
                    // Reached when loadPlaylist returned null; the status extra carries whatever
                    // it recorded, such as STALE or NOT_FOUND, so receivers can tell why.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once so a concurrent setCurrentPlaylist cannot swap the playlist between
                // the null check and its use.
                final Playlist playlistCopy = currentPlaylist;
                if (playlistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                final String playlistId = playlistCopy.id;

                // A missing extra gives 0, which names no resource, so all four array ids must be
                // supplied for expansion to build a playlist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;
                // Saving is allowed only for a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    // reported once here; the checks below would report it a second time
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCopy.id);
                    return;
                } else if (playlistCopy != null) {

                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so a CANCEL arriving
                        // during the work can reach it.
                        expandTask = new Playlist.PlaylistExpander(playlistCopy.id,
                                                                   playlistCopy.name);

                        if (expandTask != null) {
                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] =
                                                    resources.getStringArray(descriptionsResId);
                            final String trackTypes[] =
                                                    resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = expandTask;
                            // The new playlist keeps the source playlist's id, name and metadata;
                            // only the tracks come from the resource arrays.
                            expander.description = playlistCopy.description;
                            expander.artwork = playlistCopy.artwork;
                            expander.author = playlistCopy.author;
                            expander.category = playlistCopy.category;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build wins over a built playlist, so neither
                // EXPANDED nor the save happens.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // Status first, then AudioService, then the broadcast that installs
                    // newPlaylist as current, and only then the optional save, so a receiver sees
                    // EXPANDED before SAVED or an error.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistCopy);

                    broadcastPlaylistExpanded(newPlaylist);
                    if (doSave) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING carrying the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist sees
     * the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BC_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BC_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers reading getCurrentPlaylist get the playlist this
        // broadcast announces.
        currentPlaylist = p;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(loadedIntent);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369313_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file loaded this way
        // is used whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its saver in loadTask, so it is left running; only loaders and
        // expanders still pending or running are cancelled.
        if (status != PlaylistStatus.SAVING
                    && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // the worker may still be inside onHandleIntent; the intent still goes to super and later
        // reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf without a start id stops the service regardless of queued intents, which
            // leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING report at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist p = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // Time is taken before reading so the read itself does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                loadTask.readFile(this, filename);

                // A cancelled or failed read leaves the status at LOADING and returns null.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long age = currentTimeMillis - loadTask.timestamp;
                    // Runs only when the max age is positive. With the one-day default of
                    // 86,400,000 ms, a file stamped two days ago has age 172,800,000, which
                    // exceeds it, so the status becomes STALE and null is returned without
                    // parsing; a future timestamp gives a negative age and is also stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Parsed only after the age check passes; AudioService is told before
                        // onHandleIntent broadcasts LOADED.
                        p = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void broadcastPlaylistSaved(String filename) {
       Intent savedIntent = new Intent();
       savedIntent.setAction(BC_PLAYLIST_SAVED);
       savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       savedIntent.putExtra(EXTRA_FILENAME, filename);
       broadcaster.sendBroadcast(savedIntent);
   }

   /**
    * status.name() is whatever setStatus last recorded, so receivers learn the failure kind, for
    * example CANCELLED_LOADING; filename and id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio369313_PlaylistManager.BC_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio369313_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio369313_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio369313_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
