/*
 * Shows one playlist in a RecyclerView and drives playback by starting and binding AudioService,
 * binding AudioCacheService, and sending load, save and expand intents to
 * Audio369313_PlaylistManager. onCreate either builds the list straight from array resources or
 * asks the manager for it; the manager answers with local broadcasts, and PlaylistManagerReceiver
 * swaps the result in and hands it to the playback service. onStart binds the services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * are only live between those calls. Shuffle and repeat modes persist in shared preferences, and
 * row context menus lead to track info dialogs, cache downloads and a permission chain for system
 * sounds.
 */
package net.mivorio.dev734430.app824050;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance receives every UI event on this screen: control-button clicks through
 * View.OnClickListener, and row taps and row context menus through the two PlaylistAdapter
 * callbacks, which pass the row position that the handlers then use as a playlist index.
 */
public class Audio369313 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Preference key under which setShuffleMode stores a ShuffleMode name; the stored text differs
     * from the constant's name, so any reader or migration must use this exact key string.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Merged into the cache service's selected file each time cacheConnection connects, so items
     * cached by this screen are folded into the shared cache data.
     */
    private static final String CACHE_FILE_NAME = "Audio369313_cache.dat";
    /**
     * Bundle key for statusText, which onCreate reads back and pushes into the title view before
     * any service broadcast arrives.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog; DIALOG_GET_INFO is the progress
     * dialog whose preparation starts the fetch, DIALOG_TRACK_INFO is the result dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    /**
     * Mirrors the last text given to setTrackTitle; several branches compare it with the no_track
     * string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * onStop unregisters it and sets it back to null, so the null check doubles as the
     * registration flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart only binds
     * the cache service again while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task; onStop cancels it with interruption and drops the reference
     * so it cannot touch this screen after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheManager cacheListener;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread; track-info results use it to reach the dialogs from other threads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * State saved by onSaveInstanceState is read back in onCreate rather than here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info dialog fields, refresh-animation flags and title text under the keys
     * onCreate reads back; the pending item is written only when non-null, so getParcelable later
     * returns null when no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACKINFO_ITEM_KEY, this.pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        // The scroll offset is only captured while the info dialog is open and its view has been
        // inflated; otherwise the previously stored trackInfoScrollY is left out of the bundle and
        // onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        // refreshAnimating is true when an animation was requested before the menu item existed,
        // so restoring it lets onCreateOptionsMenu start the animation after the restart.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Latest background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * A backgroundColor of -1 means no swatch colour, so only the icon colours change;
     * applyThemeColors in turn treats an actionIconColor of -1 as a request to read the colour
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionIconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionIconColor);
    }

    /**
     * Permission request codes that also serve as pendingPermissionType values;
     * checkStoragePermissionThenSet and onRequestPermissionsResult map each back to the matching
     * RingtoneManager sound type.
     */
    static final int RINGTONE_PERMISSION_REQUEST = 1;
    static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound assignment.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Pending sound assignment carried across permission prompts: the type is one of the three
     * request codes and the track is a playlist index, and -1 in either means nothing is pending.
     * Every outcome path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PENDING_TRACKINFO_ITEM_KEY = "GettingTrackInfo";
    /**
     * Refreshed from PodcastPreferences at the start of onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused Toast created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * Starting icon tint until applyThemeColors replaces it with a theme or swatch colour.
     */
    private int activeIconColor = -536870913;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback-service broadcasts onto the controls. Every action is dropped unless the
     * service is playing this screen's playlist, so playback started from another screen never
     * changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.STATE");
                intent.getIntExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // any other string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is being prepared, so the pause button shows and the elapsed
                    // time restarts at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked on stop unless it already shows the no_track text,
                    // which is kept.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // While paused the elapsed time blinks; every other state stops the blinking
                    // and leaves the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev734430.app824050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev734430.app824050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's outcome broadcasts; loaded and expanded results both replace
     * the playlist field with the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would run against the new list; it is also true when the service holds no
                // playlist at all.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the playlist field's modes when preferences are unavailable, and the
                // loaded list would otherwise supply its own.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager hands its result over through this static slot rather than through
                // the broadcast intent.
                Playlist currentPlaylist = Audio369313_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writing the list straight back also republishes it as the manager's current
                    // playlist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBarAndControls();
                    // Restarts the blinking time if the service was paused on this list when the
                    // new list arrived.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio369313_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until both the service and a loaded list exist. When the service has no
        // list yet, the loaded list is handed over without any index reconciliation.
        if (audioService != null && loadedPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Reconciliation runs only when the service's list differs, by equalsPlaylist,
                // from the list this screen held before the swap; a service list that is a
                // different playlist, by isSamePlaylist, is left in place and the method returns
                // without handing anything over.
                if (!activePlaylist.equalsPlaylist(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the current item is searched in the loaded list, first as an
                    // item and then by uri; for example an item at index 3 in the old order but
                    // index 5 in the loaded one yields 5.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            trackIndex = loadedPlaylist.indexOf(activeItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list inherits the service's playback state so saved and displayed
                // state match what is actually playing.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    // Asks the playlist manager service to load the saved playlist.
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.LOAD", null,
                this, Audio369313_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369313_playlist.json");
        loadIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Reconciles the cache service's per-item flags and states with the files on disk and with the
     * playback service, off the main thread, and returns whether anything changed. The activity
     * field must be assigned before execute, since doInBackground dereferences it right away.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369313 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.canUseCache();
                boolean downloadingEnabled = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    // When the service plays some other list, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A cached flag is dropped when storage is unusable or the file is
                            // gone; a DOWNLOADED item without the flag gets it back when the file
                            // exists, or is reset to NONE when it does not. Either DOWNLOADED
                            // outcome counts as a change.
                            if (cacheItem.cached) {
                                if (!(storageReady && activity.isCachedFileAvailable(itemUri))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFileAvailable(itemUri)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Try to download queued items
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream.
                            if (downloadingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    // No longer playing
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's state is rewritten on every pass while the service
                        // plays or pauses, and the change flag is set even when the state was
                        // already correct, so the list redraws after each run during playback.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // Make sure play/pause state is in sync.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // We are not playing this playlist; update cache states that need it.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // Same cancellation check as the playback branch.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                if (!(storageReady && activity.isCachedFileAvailable(itemUri))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFileAvailable(itemUri)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground; the list is redrawn only
         * if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object objectResult) {
            Boolean changed = (Boolean) objectResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes an item uri, resolves it to a file path through the cache service and checks the file
     * exists; a null or empty uri, or no bound cache service, gives false without touching the
     * disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets a space and its uri appended. With no
     * title the uri alone is used; a null item gives an empty string. The result is always
     * formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioText = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && artist.length() > 0;
                boolean haveAlbum = (album != null) && album.length() > 0;
                boolean haveYear = (year != null) && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    audioText = name + " (";
                    if (haveArtist) {
                        audioText += artist;
                        if (haveAlbum) {
                            audioText += ", " + album;
                        }
                        if (haveYear) {
                            audioText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        audioText += album;
                        if (haveYear) {
                            audioText += ", " + year;
                        }
                    } else if (haveYear) {
                        audioText += year;
                    }
                    audioText += ")";
                } else {
                    audioText = name;
                }
                if (item.isRemote()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    audioText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioText);
    }

    /**
     * The runtime write-settings grant only exists from API 23 (M), so earlier releases always
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only the fully mounted state counts; a read-only or absent volume makes setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate fills it from AppIcons.getIconId; the share fallbacks pass it to
     * AppIcons.getAppName.
     */
    int appColor = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when needRefreshAction
     * is false; the animation helpers check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means an animation was requested while no menu item existed; onCreateOptionsMenu starts
     * it once the item is available.
     */
    private boolean refreshAnimating;
    /**
     * Set when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onSaveInstanceState persists it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile so a write from a task thread is seen by the main thread; isNewBadHtml
     * compares stream uris against it.
     */
    volatile String lastBadHtml;

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, so
     * callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then commits it to
     * preferences synchronously so getRepeatMode reads it back at once. Menu selections pass null
     * and get no toast; indicator taps pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The screen's list reshuffles whenever SHUFFLE is chosen; switching to SEQUENTIAL only
     * changes the mode and restores no earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order does not already match this
            // screen's list, so a list that was just shuffled above keeps that order rather than
            // being reshuffled into a different one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null)
                        || !audioServicePlaylist.hasSameOrder(this.playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is reused, so rapid mode changes replace the message instead of
                // queuing toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field. Without a service
     * playing this list the controls reset to zero and no_track; otherwise they are filled from
     * the service and, while playing, progressUpdater is scheduled one second ahead.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // recyclerView is used without a null check here, so this must only run after
                // onCreate has set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text only replaces a missing title or the no_track
                    // placeholder, so an error message or a deliberately blanked title stays
                    // visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update display from service
                    int seekPosition = audioService.getPosition();
                    String positionText;
                    // A position of -1 is treated as unknown and shown as zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags act, and they seek the
                // service only while it plays this list, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only while the service is actually playing, not merely
                // prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeros progress and elapsed time without touching the duration or the title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rereads both modes through the preference-first getters and repaints the indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Preferences normally decide: loadSavedRepeatMode already defaults to OFF when the key is
     * missing, so the playlist, service and OFF fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences first with SEQUENTIAL as their default, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named private preferences file for the modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev734430.app824050.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns null if the preferences are unavailable.
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            // A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode constant
            // name makes valueOf throw.
            String modeString = preferences.getString(SHUFFLE_MODE_KEY, defaultMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    // Returns null if the preferences are unavailable.
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            // A missing key yields OFF; a stored string that is not a RepeatMode constant name
            // makes valueOf throw.
            String modeString = preferences.getString(REPEAT_MODE_KEY, defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * Updates statusText even when the view cannot be found, so later no_track comparisons reflect
     * what was requested.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; the playing flag is forced false unless the
     * service is playing this list, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts equal to the active tint; applyThemeColors derives the dimmed tint from the toolbar
     * theme when one is set.
     */
    private int inactiveIconColor = -536870913;

    /**
     * Picks the repeat icon for the mode (the repeat-one icon for ONE_TRACK) and tints it: OFF
     * uses the inactive colour, ONE_TRACK and ALL_TRACKS the active one. The default branch
     * returns early with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The list is published as the manager's current playlist before the service starts, because
     * the SAVE action takes its data from that static slot; the result arrives as PLAYLIST_SAVED
     * or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.SAVE", null,
                this, Audio369313_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369313_playlist.json");
        Audio369313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Publishes a list built from this screen's id, modes and class name as the manager's current
     * playlist, then passes the four track resource arrays by id and asks for a save afterwards.
     * The manager replies with PLAYLIST_EXPANDED or ERROR, which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369313_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio369313/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandingList = expander.build();
        Audio369313_PlaylistManager.setCurrentPlaylist(expandingList);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369313_track_files);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369313_track_titles);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369313_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369313_track_types);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369313_playlist.json");
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the animation is started in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // If we don't have an options menu, we won't have animated it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It returns early while onCreate has not set up the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369313));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // If we already have the service, the new playlist may need to start playing.
        if (playlist != null && audioService != null) {
            // An AutoPlayTrack index from the launch intent plays once and is then cleared; it
            // plays only when the service is stopped, or paused on a different list. Example:
            // AutoPlayTrack 2 with the service stopped calls playTrack(2).
            if (autoPlayTrackIndex >= 0) {
                boolean managerPlaylistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !managerPlaylistIsServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // Without an explicit index a pending auto-play starts track 0 under the same
                // stopped-or-paused-elsewhere rule.
                boolean managerPlaylistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !managerPlaylistIsServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Whether the list comes from the manager's expand and save cycle; it drives the refresh
     * action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the list and the service are ready; refreshList and
     * onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set in onCreate; many handlers dereference it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Scrolls to the row saved under listIndex in the activity's own preferences, or to row 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (the layout manager
     * returns -1), plus the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list shown on screen; onServiceConnected may replace it with the service's own object,
     * after which both share one instance and its index and state.
     */
    private Playlist playlist;
    /**
     * playbackBound turns true when the connection arrives, bindRequested as soon as bindService
     * is called; together they stop onStart and playTrack from binding twice before the
     * asynchronous connection arrives, and onStop unbinds when either is set.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and their
     * handlers; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;

    /**
     * On connect, the screen either adopts the service's list object when it is the same playlist
     * and non-empty, or hands its own list to the service when the service has none or an empty
     * one. A different non-empty list in the service is left alone. Auto-play then runs once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            playbackBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps index changes made by the service
                        // visible to this screen and its adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over the generic pending flag, and both are
                // cleared so playback starts only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playbackBound = false;
        }
    };

    /**
     * The shared cache file is selected before this screen's own cache file is merged into it, so
     * the merge lands in the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps the -1 progress to its minimum, and the text reads
                        // zero.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while playing, so a pause or stop ends the chain
                    // without explicit cancellation.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * broadcastManager is set in onCreate, which always runs before onStart. The closing
     * updateSeekBarAndControls shows the disabled state until the playback connection arrives and
     * refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.playbackBound && !this.bindRequested) {
            // The flag is set before bindService because the connection arrives later and a second
            // onStart or a playTrack call must not bind again meanwhile.
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev734430.app824050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on every start while unbound; onStop always unbinds it.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is only created and registered when its field is null, so registration
        // cannot double up; onStop unregisters all three and nulls the fields.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev734430.app824050.Audio369313.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBarAndControls();
    }

    /**
     * Order matters: the playlist is saved before the services are unbound, receivers are removed
     * so no broadcast reaches a stopped screen, and the cached view fields are cleared so setters
     * look them up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        timeBlinker.stop();

        // If we started to expand or save the playlist, let it finish.
        if (playlistExpandable && !Audio369313_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, which also covers a binding whose connection
        // has not yet arrived.
        if (playbackBound || bindRequested) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and updateSeekBarAndControls find the
        // views afresh on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Toggled on each blink tick; the tick shows the elapsed time when it is true and hides it
     * when it is false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Blinks the elapsed-time text by toggling it between visible and invisible on each tick.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    /**
     * Started only for the Paused state by the receivers and the connection callback.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Leaves the elapsed time visible after stopping, so the text cannot stay hidden if a blink
     * tick had just hidden it; nothing happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For expandable lists, the manager's last status decides what to redo: EXPANDED expands again
     * from resources, SAVED reloads the file with a 86400000 ms (one day) maximum age; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio369313_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onSaveInstanceState reads the dialog's
     * scroll position from it.
     */
    View trackInfoView;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Sets up the views and listeners, restores saved dialog and title state, then chooses how the
     * playlist is obtained; nothing is played here, since binding and auto-play wait for onStart
     * and the playback connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369313_activity_title);

        // Inflates the controls layout into the stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout, as it is used unguarded right away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; -1 marks it as not yet fetched.
        if (appColor == -1) {
            appColor = AppIcons.getIconId(this);
        }

        // True while track info is shown or still being fetched.
        boolean trackInfoPending;

        // A restored pending item means a fetch was running when the state was saved, which counts
        // as track info pending even if the dialog itself was closed.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(PENDING_TRACKINFO_ITEM_KEY);
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; a valid index is consumed by refreshList or
            // onServiceConnected.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The generic auto-play flag always starts cleared here.
        autoPlayPending = false;

        // A manager already loading or expanding for this screen is not asked again; the result
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio369313_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369313_track_types, R.array.Audio369313_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh menu action.
                needRefreshAction = true;
                // A max age of 0 makes the manager accept a saved file of any age; it is used while
                // track info is open or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio369313/playlist_2";
                // addTracks returns the expander the rest of the setup uses.
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio369313_track_files,
                        R.array.Audio369313_track_titles, R.array.Audio369313_track_descriptions,
                        R.array.Audio369313_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // The resource-built list is shown immediately without a round trip through the
                // manager.
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // After a restore the expandable flags already came from the bundle; only a fresh
            // start computes them here, and the chained assignment sets both to the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369313_track_types,
                        R.array.Audio369313_track_files);
            }
            if (Audio369313_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation(); // keep the progress indicator going, if possible.
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to read the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * An actionIconColor of -1 is replaced by the toolbar theme's primary colour when the theme
     * attribute resolves, and otherwise leaves activeIconColor unchanged. The inactive tint equals
     * the active one unless the theme supplies a dimmed colour. Both indicators are tinted
     * inactive here; updateRepeatIndicator and updateShuffleIndicator later apply the active tint
     * for the current modes.
     */
    private void applyThemeColors(int actionIconColor) {
        if (actionIconColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                actionIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeAttr));
                this.activeIconColor = actionIconColor;
            }
        } else {
            this.activeIconColor = actionIconColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, theme), this.activeIconColor);
        }

        // Tint the player controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return Audio369313.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The layout must contain the ids looked up in onCreate, including the controls stub and the
     * RecyclerView.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the pending assignment first so the asynchronous paths can finish it. Without the
     * storage permission it either explains through a confirm dialog, whose OK button requests the
     * permission and whose other outcomes clear the pending state, or requests directly; the
     * answer arrives in onRequestPermissionsResult. With the permission it assigns the sound at
     * once and clears the pending state.
     */
    private void checkStoragePermissionThenSet(int requestCode, int itemPosition) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = itemPosition;
        int grantResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            boolean canShowDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (canShowDialog) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio369313.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes outside the three sound codes assign nothing.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending assignment, then asks for confirmation before opening the system
     * write-settings screen for this package; onActivityResult resumes from there with the storage
     * check. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemPosition) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev734430.app824050"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which must tell them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present for ringtones; each failure shows a long toast naming the
     * problem. On success SetRingtoneService gets the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the first grant result is checked, since exactly one permission is requested. The
     * pending state is cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning from the settings screen gives no reliable result code, so the grant is rechecked
     * directly. When granted, the chain continues with the storage check only if both pending
     * values survived; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                        checkStoragePermissionThenSet(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created once per id and cached by the framework until removeDialog. Closing the info dialog
     * with OK or cancel clears showingTrackInfo; cancelling the progress dialog cancels the
     * running fetch and removes the dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only dismisses the dialog, leaving the
                        // pending item in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog each of the five optional sections shows its
     * heading, divider line and text only when its field is non-empty. For the progress dialog,
     * preparing it is what starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out, so the scroll is not clamped against the
                            // old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_INFO: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A stream whose uri equals lastBadHtml gets the empty info at once instead of
                    // another metadata fetch.
                    if (item.type.isLiveStream()) {
                        // A live stream; fetch its stream metadata unless its page was already found unusable.
                        if (isNewBadHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            Audio369313_StreamStatusListener callback = new Audio369313_StreamStatusListener(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        Audio369313_TrackInfoCallback callback = new Audio369313_TrackInfoCallback(this, item);
                        // Assets are opened through the asset manager, with the playlist folder
                        // prefixed when set; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3", and an empty folder uses the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                task.execute(descriptor);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                Audio369313_NoTrackInfoRunnable errorHandler;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    errorHandler = new Audio369313_NoTrackInfoRunnable(this, item);
                                    uiHandler.post(errorHandler);
                                }
                            }
                        } else {
                            // Every other item has its uri fetched by a TrackInfoTask reporting to
                            // the same callback.
                            TrackInfoTask task = new TrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    Audio369313_TrackInfoErrorRunnable handler = new Audio369313_TrackInfoErrorRunnable(this);
                    uiHandler.post(handler);
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                menuItem = shuffleModeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept, shown as an action, only when shareMenuShown is set. The refresh
     * item survives only with needRefreshAction, and an animation requested before the menu
     * existed is started as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            int itemId = R.id.share;
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns true for handled items; both shuffle items apply their mode but still report false,
     * so the superclass also receives them, and repeat items only count as handled while a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dealtWithIt;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dealtWithIt = true;
                break;
            // The list position is saved before refreshing so restoreListPosition can return to it
            // once the expanded list arrives.
            case R.id.refresh:
                // Save the current list position, then refresh the playlist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                dealtWithIt = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dealtWithIt = true;
                    break;
                }
                dealtWithIt = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dealtWithIt = true;
                    break;
                }
                dealtWithIt = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dealtWithIt = true;
                    break;
                }
                dealtWithIt = false;
                break;
            case R.id.share: {
                String audioText = "";
                // Share text prefers the service's now-playing text when a track is prepared,
                // skipping the no_track placeholder, and appends the current item's uri for remote
                // items. Without a prepared track it describes the playlist's current item, and as
                // a last resort names the app.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += current.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    audioText = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AppIcons.getAppName(this, this.appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(shareIntent);
                dealtWithIt = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                dealtWithIt = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dealtWithIt = false;
                break;
            // The stop action is sent only when the service is connected, yet the item always
            // counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                dealtWithIt = true;
                break;
            default:
                dealtWithIt = false;
                break;
        }

        return dealtWithIt || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every pause, so the list position survives even if the activity is then destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this list to the service each time and asks for its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this list; otherwise they
     * only move the local selection and redraw the rows. The shuffle indicator toggles, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index, then uses the adapter's item only to check the row exists before handing
     * the list to the service and starting playback there. When not yet bound, it binds with the
     * same play intent and returns; onServiceConnected refreshes the controls once the connection
     * arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!this.playbackBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndControls();
        }
    }

    /**
     * Each menu item's id carries the row index and its group id carries the action, which
     * onContextItemSelected switches on. Track info is offered only for a non-null item; the sound
     * and share entries need their allowed flags, and ringtones also need telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        int itemIndex = position;
        if ((this.playlist != null) && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes straight to the superclass; each handled group
     * returns true even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Showing the progress dialog is what starts the fetch, through onPrepareDialog.
                case 6: // track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                case 1: // ringtone
                    // The write-settings grant is requested first when missing, and the storage
                    // permission check follows in onActivityResult.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsThenSet(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 4: // share
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String audioText = buildNowPlayingText(audioItem);
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to, AppIcons.getAppName(this, appColor));
                                }
                                // Create the share Intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11: // download and play when ready
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(itemId);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                            // Fresh request codes keep both PendingIntents distinct, since
                            // PendingIntents that differ only in extras would otherwise match the
                            // same one. The play intent carries the row index, playlist id,
                            // manager prefix, title and a nested reload intent for the saved list,
                            // and is handed to the cache service to fire when the download
                            // completes.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = playlistItem.title;
                            Intent viewIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.PLAY", null, this, AudioService.class);
                            viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", itemId);
                            viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369313_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio369313_PlaylistManager.createLoadIntent(this, "Audio369313_playlist.json");
                            viewIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent viewPendingIntent = PendingIntent.getService(this, requestCode, viewIntent, 0);
                            if (viewPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(playlistItem.uri, false, true, viewPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT", viewPendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(itemId);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                            // Cacheable non-stream items download either through the bound service
                            // or, when unbound, through a started DOWNLOAD intent without
                            // autoplay.
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(playlistItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem playlistItem = this.playlist.getItem(itemId);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14: // falls through
                case 15: // play
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current index of the list the
                // service is playing.
                case 16: // pause
                    if (this.audioService != null && (this.playlist != null)
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (this.audioService != null && (this.playlist != null)
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // The current track is also sought to zero in the service; any row's stored order
                // in the cache service is reset to 0 when it is bound, and the rows redraw only if
                // something changed.
                case 18: // rewind to the start
                    if (this.audioService != null && (this.playlist != null)) {
                        boolean itemChanged = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemOrder(this.playlist.getItemUri(itemId), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemOrder(this.playlist.getItemUri(itemId), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or through a started DELETE
                // intent when it is not bound.
                case 19: // delete from cache
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(playlistItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * TrackInfo2.empty() is compared by identity. With real info the title becomes the item title,
     * two line separators and the song title when that is non-empty (for example "Radio", a blank
     * line, then "Tune"), and the stream text lists status, listeners, peak, maximum and bitrate
     * on five lines. Artist, album and year are blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the in-flight fetch fields without touching any dialog.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Only resets the saved scroll offset, so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing the dialog makes the next showDialog run onCreateDialog again and inflate a fresh
     * view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * May be called off the main thread; the fetch fields are cleared right away and the dialog
     * work is posted to uiHandler. The posted steps remove the progress dialog, fill the fields,
     * reset the scroll and set showingTrackInfo before showDialog, because onPrepareDialog only
     * fills the views while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from the last unusable one; while lastBadHtml is null
     * every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Central guard for whether service broadcasts and controls apply here: the service must be
     * connected and hold a list that isSamePlaylist reports as this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
