/*
 * Drives an audio player screen: a RecyclerView lists the tracks of a Playlist, and play, pause,
 * previous, next, shuffle, repeat and a seek bar control a bound AudioService. onStart binds the
 * player and cache services and registers local receivers for player state, ringtone and
 * playlist-manager broadcasts, and onStop saves the list, unbinds and unregisters them, so
 * audioService and the receivers are only live between those two calls. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio369307_PlaylistManager, which hands it back through its static current-playlist slot plus a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes persist in shared
 * preferences. Setting a ringtone runs a write-settings step and then a storage-permission step,
 * carrying the request between callbacks in pendingRequestCode and pendingTrackIndex.
 */
package net.mivorio.dev734430.app824050;

import android.Manifest;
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

public class Audio369307 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * caller here and passes the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppIcons.getIconId once, and both share
     * paths later pass it to AppIcons.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Self-rescheduling seek bar refresher started by refreshPlaybackUi: each run reads the
     * service position, updates the bar and the elapsed-time text, and posts itself again one
     * second later only while the service reports playing, so the loop ends on its own after a
     * pause or stop without explicit cancellation.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The service can be dropped in onDestroy while a run is still queued on the seek bar,
            // so a null service simply ends the loop.
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has no position yet; the text falls back to
                // 0:00 rather than formatting -1.
                if (seekPosition == -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                // Rescheduling is tied to the playing state so a paused or stopped player does not
                // keep a one-second timer alive; a later Playing broadcast restarts it through
                // refreshPlaybackUi.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Views are looked up lazily by the setters below and cleared in onStop, so each setter
     * re-finds its view after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows; after the player connects it may become the same object the
     * service holds, so index and order changes are then shared with the service.
     */
    private Playlist playlist;
    /**
     * Set only by playerConnection when the bind completes and nulled in onDestroy; every use is
     * guarded because clicks and broadcasts can arrive before the bind finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound separately from the player through cacheConnection; when it is null, the context-menu
     * cache actions fall back to sending intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private AudioCacheManager cacheInfo;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private MenuItem refreshItem;
    /**
     * Set when showRefreshButton is asked to animate before the options menu exists;
     * onCreateOptionsMenu replays the request once refreshItem is found. Saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Request to start track 0 once both the service and the list are ready; consumed and cleared
     * by onServiceConnected or updateTrackList.
     */
    private boolean pendingPlay;
    private boolean retainingInstance;
    /**
     * True when the track arrays need expanding by the playlist manager; this switches onCreate,
     * onRestart and onStop onto the load, expand and save paths.
     */
    private boolean playlistExpandable;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected or updateTrackList runs with both list and service present
     * plays it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Each capability flag gates one context-menu entry in onCreateContextMenu and the matching
     * handler; canShareFromMenu decides whether the options menu keeps its share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean canShareFromMenu = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF, so controls start as slightly translucent white until
     * applyThemeColors replaces normalColor with the theme colour and tintColor with its inactive
     * variant.
     */
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Background applied to the control bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only inside onServiceConnected, while bindRequested marks a
     * bindService call still waiting for it; onStart checks both to avoid binding twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean blinkVisible = false;
    private boolean bindRequested = false;
    // Toggles the current time view to make it blink while paused
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick of the blinker flips blinkVisible, so the elapsed-time text is visible
                // on every other tick while paused; stopBlinking forces it back to visible.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * posts from task callbacks run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track-info dialog state: these fields hold the text for dialog 2 and the item being fetched
     * for dialog 3, and all of them are written to the instance state so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    private View infoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    int infoScrollY;
    InfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewBadHtml; volatile so a value written from another
     * thread is visible to the UI thread without locking.
     */
    volatile String lastBadHtml;

    /**
     * Last text put in the title view; kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    /**
     * Handles local broadcasts from the player service about state, position, now-playing text and
     * errors, updating the controls, title and list highlighting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts describing another playlist would otherwise overwrite this screen's title
            // and seek bar, so everything is ignored unless the service holds this screen's list.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.STATE");
                intent.getIntExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra is not a PlaybackState
                // constant name, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // Preparing shows the new track's title and the pause button right away and
                    // resets the bar and elapsed time to zero before the duration is known.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // Stopping resets the bar to zero; the title is blanked unless it already
                        // shows the no_track message, so an error text or the last track name does
                        // not linger.
                        setCurrentTimeResetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi reloads duration and position and restarts
                        // progressUpdater, which stops rescheduling itself after a pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // A paused player makes the elapsed time blink until the next state change
                        // calls stopBlinking.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are refreshed after every state change so the adapter can redraw the
                // playing or paused marker on the current track.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text falls back to the no_track message.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    // When the player is stopped and the title is not the no_track message, the
                    // new text is replaced with an empty string, so a stopped player shows a blank
                    // title instead of naming a track.
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // Error messages reuse the title slot; a broadcast without a message leaves the title
            // unchanged.
            if ("net.mivorio.dev734430.app824050.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Receives the playlist manager's results; the list itself is not in the intent but is read
     * from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // matchAudio is computed before the playlist field is replaced because it compares
                // the service list with the old list; a service with no list counts as a match, so
                // it receives the new one.
                boolean matchAudio;
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    matchAudio = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                else
                {
                    matchAudio = false;
                }
                // Modes are read before the swap so the loaded list takes the current preference
                // (or, failing that, the old list's mode) instead of whatever was stored in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newList = Audio369307_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // adoptPlaylist moves the service's current-track position onto the new list
                    // before it is handed over, so playback keeps pointing at the same track.
                    adoptPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, refreshing its
                    // saved copy.
                    savePlaylist();

                    // Only a service that was playing this screen's list, or had none, is switched
                    // to the new instance.
                    if (matchAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            // After a reload the paused state is shown again by blinking, as
                            // onServiceConnected does.
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list was found, so the track arrays are expanded from scratch;
                // its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, without savePlaylist here because
                // expandPlaylist asks the manager to save after expanding.
                boolean matchAudio;
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    matchAudio = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                else
                {
                    matchAudio = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newList = Audio369307_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    adoptPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh animation stops whether or not a list was obtained.
                hideRefreshButton();
            }
            else if ("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev734430.app824050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Connection to AudioService: once bound it refreshes the controls, restores the paused blink,
     * reconciles the service list with this screen's list and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // The controls are refreshed before any autoplay so the seek bar and title reflect the
            // service's current state first.
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service list is replaced without autoplay (setAutoResume(false)).
                // Playback starts only through playTrack.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
                // An autoplay index from the launching intent takes priority over pendingPlay;
                // both are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // Indicators are redrawn here because getPlaylistMode and getRepeatMode can fall back
            // to the service's modes once it is bound.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old value, and onStart checks the
            // flag to decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache file is selected before this screen's own cache file is merged into it.
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio369307_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping cacheInfo with the connection means nothing keeps cache data from a service
            // that is gone.
            cacheInfo = null;
        }
    };
    private boolean cacheBound;

    /**
     * Second stage of setting a sound: the request is stored in the pending fields first so the
     * dialog and onRequestPermissionsResult can finish it later. With storage permission already
     * granted, setRingtone runs at once and the pending state is cleared; otherwise a rationale
     * dialog or the system prompt follows. Example: code 2 with permission granted calls
     * setRingtone(index, TYPE_NOTIFICATION) and resets both pending fields to -1.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The listener reads pendingRequestCode when clicked rather than
                                // the parameter, so the stored request is what gets asked for.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio369307.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any button other than OK, abandons the request by
                                    // resetting both pending fields.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The action code doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was being set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case SET_RINGTONE:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list; maxAgeMilliSecs limits how
     * old a saved list may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent playlistIntent = new Intent("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.action.LOAD", null,
                this, Audio369307_PlaylistManager.class);

        playlistIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369307_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or touching outside reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    void resetTrackInfoState()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        infoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build a fresh info view through
     * onCreateDialog.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Fills the info-dialog fields from an item and optional stream metadata. A null info or the
     * TrackInfo2.empty() instance (compared by identity) gives just the item title; otherwise the
     * song title follows the item title after a blank line, and the stream section gets five
     * lines: status, current and unique listeners, peak, maximum and bitrate. Example: title
     * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String sep = System.getProperty("line.separator");
        String shoutcast;
        if (info == null || info == TrackInfo2.empty())
        {
            shoutcast = "";
            trackInfoTitle = item.title;
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A non-zero streamStatus is reported as online, zero as offline.
            builder.append(getString((info.streamStatus != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(sep);
            builder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(sep);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = builder.toString();
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Called when a fetch ends: the task references are cleared first, then the work is posted to
     * the handler so it runs on the UI thread, removing progress dialog 3 before info dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE draws the icon in normalColor to mark it active; SEQUENTIAL and any other mode reset
     * the icon and use the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        switch (mode)
        {
            case SEQUENTIAL:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
            {
                indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, then redraws the
     * indicator, persists the mode name under "PLAYLIST_MODE" and toasts a non-empty message. The
     * options menu passes null, so no toast appears there.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when its order differs from the just-shuffled
                // local list; when both are the same object, hasSameOrder is true and the list is
                // not shuffled a second time.
                boolean differs = (playlist == null) ? true : !audioPlaylist.hasSameOrder(playlist);
                if (differs)
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        switch (mode)
        {
            case OFF:
            {
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:
            {
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local list, redraws the indicator, persists the
     * name under "REPEAT_MODE" and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The argument means playing; the pause button is shown only when that holds and the service
     * holds this screen's list, otherwise the play button is shown, so exactly one of the two is
     * visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean enable)
    {
        boolean isActive = enable && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Builds the "listening to" share text. Title, artist, album and year become "title (artist,
     * album, year)" with only the present parts; a remote item appends its URI after a space; an
     * item with no title uses its URI alone. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A null item still yields the formatted string with an empty
     * name.
     */
    private String describeTrack(AudioItem item)
    {
        String trackName = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String metadata = title + " (";
                    if (hasArtist)
                    {
                        metadata += artist;
                        metadata += hasAlbum ? (", " + album) : "";
                        metadata += hasYear ? (", " + year) : "";
                    }
                    else if (hasAlbum)
                    {
                        metadata += album;
                        metadata += hasYear ? (", " + year) : "";
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                trackName = title;
                if (item.isRemote())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Validates in order (mounted external storage, a playlist, a valid index, not a live stream,
     * and for ringtones a cellular radio), toasting and returning at the first failure, then
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, final int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a cellular radio may still set notification and alarm sounds; only the
        // ringtone type is refused.
        boolean onWifi = !hasCellularRadio();
        if (onWifi && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

        setRingtoneIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * One Toast is created and reused, so repeated messages replace the visible text instead of
     * queueing a new toast for each.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the path it reports for
     * the key exists as a file; CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String cacheKey)
    {
        if (cacheService == null || cacheKey == null || cacheKey.length() <= 0)
            return false;

        String path = cacheService.getItemPath(cacheKey);
        File file = new File(path);
        if (!file.exists())
            return false;

        return true;
    }

    /**
     * First stage of setting a sound when the app may not write system settings: it stores the
     * request, then on OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult uses to continue with handleRingtonePermission.
     */
    private void showWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev734430.app824050"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newList to the service while keeping the playing track selected. If the service list
     * equals the old local list, it is replaced directly; if it is a different playlist, nothing
     * is handed over; otherwise the current index is carried across. The service's index is reused
     * when it still points at the playing item; if not, the item is searched in newList by
     * identity and then by URI. Example: index -1, playing item found at 5 in newList by URI gives
     * current index 5.
     */
    private void adoptPlaylist(Playlist newList)
    {
        if (audioService == null || newList == null)
            return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            Playlist.prepare();
            if (audioPlaylist.equalsPlaylist(playlist))
            {
            }
            else if (!audioPlaylist.isSamePlaylist(newList))
            {
                return;
            }
            else
            {
                int currentIndex = audioPlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = (currentItem != null) ? newList.indexOf(currentItem) : -1;
                    if (currentIndex == -1 && currentItem != null)
                        currentIndex = newList.indexOfUri(currentItem.uri);
                }
                if (newList.isValidIndex(currentIndex))
                    newList.setCurrentIndex(currentIndex);
            }
            // The player state is copied so the new list reports the same playing or paused state.
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 0;
    }

    private void setCurrentTimeResetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * -1 asks for the colour from the toolbar theme; if no such theme attribute resolves,
     * normalColor keeps its previous value. tintColor is then derived as the inactive variant, and
     * both are applied: normalColor to the transport buttons and time and title texts, tintColor
     * to the shuffle and repeat indicators, which the indicator updaters recolour by mode.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                normalColor = newColor;
            }
        }
        else
        {
            normalColor = newColor;
        }
        tintColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), normalColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * Codes 1 to 3 serve as permission request codes and match the context-menu group ids that
     * start each sound type.
     */
    private final int SET_RINGTONE = 1;
    private final int SET_NOTIFICATION_SOUND = 2;
    private final int SET_ALARM_SOUND = 3;
    /**
     * -1 in either pending field means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorPrimaryDark) {
        // A background of -1 leaves the control bar as it is; the primary-dark colour goes to
        // applyThemeColors, where -1 again means use the theme.
        if (colorBackground != -1)
        {
            toolbarColor = colorBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(colorPrimaryDark);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Starts one track: the local cursor moves first, the item is fetched through the adapter, and
     * if both the item and the service exist, the service gets this list and a play intent
     * carrying the index. startService keeps playback running beyond the binding; if the binding
     * is not up yet, a bind is issued so onServiceConnected refreshes the UI, otherwise it is
     * refreshed directly.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                String action = audioService.getPlayAction();
                Intent startIntent = new Intent(action, null,
                        this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing the cached title view makes setTrackTitle look it up again.
                titleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369307_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the ids from its own XML.
            stub.setInflatedId(View.NO_ID);
            View child = stub.inflate();
            if (child == null)
                    stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (accentColor == -1)
            accentColor = AppIcons.getIconId(this);

        // True when the info dialog was showing or a fetch was running at save time; either case
        // restarts the saved list load without an age limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent resumeIntent = getIntent();
        if (resumeIntent != null)
        {
            autoPlayTrack = resumeIntent.getIntExtra("AutoPlayTrack", -1);
            resumeIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and the refresh animation is shown for an expansion.
        boolean expanding = Audio369307_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369307_track_types, R.array.Audio369307_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // A non-zero age makes the manager accept a saved list up to 24 h old
                // (24·60·60·1000 = 86 400 000 ms). An age of 0, used while track info is showing
                // or being restored, accepts a saved list of any age.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    maxAgeMillis = 24 * 1000 * 60 * 60;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built at once from the resource arrays, with the same
                // id expandPlaylist uses and the current shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio369307/playlist_1";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio369307_track_files,
                        R.array.Audio369307_track_titles,
                        R.array.Audio369307_track_descriptions, R.array.Audio369307_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                updateTrackList();
            }
        }
        else
        {
            // With saved state present, playlistExpandable and needRefresh were already restored
            // above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369307_track_types, R.array.Audio369307_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio369307_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, or swaps the list into the existing one, then restores the scroll position. A
     * pending autoplay runs only when the service is stopped, or paused on a different playlist,
     * so playback of this list is not restarted. Example: autoPlayTrack 2 while the service plays
     * this list leaves playback alone and resets the request.
     */
    private void updateTrackList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio369307));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean match = playlist.isSamePlaylist(audioPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !match))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingPlay = false;
        }
        else if (pendingPlay)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean match = playlist.isSamePlaylist(audioPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !match))
            {
                playTrack(0);
            }
            pendingPlay = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Private preferences file holding the persisted shuffle and repeat mode names.
        return getSharedPreferences("net.mivorio.dev734430.app824050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win; because readRepeatMode supplies OFF when the key is missing, the playlist
     * and service fallbacks apply only when no preferences object is returned. A stored name that
     * is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        SharedPreferences sp = getPlayerPreferences();
        return (sp != null) ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same lookup order as getRepeatMode: preferences with SEQUENTIAL as the default, then the
     * local list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = readPlaylistMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode readPlaylistMode()
    {
        SharedPreferences sp = getPlayerPreferences();
        return (sp != null) ? Playlist.ShuffleMode.valueOf(sp.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scroll position comes from this activity's own preferences (getPreferences), not the player
     * file; 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            int position = sp.getInt("listIndex", 0);

            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition()
    {
        if (listLayoutManager != null)
        {
            // -1 means no row is fully visible, so 0 is stored instead of an invalid index.
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The list's player state and current index are stored next to the scroll
                        // position when a list exists.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventType()
    {
        // Lower-cases "Audio", giving "audio_event".
        return ("Audio".toLowerCase()) + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio369307_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands this list to the service with its current index, or 0
     * without a list. Previous and next go through the service while it holds this list; otherwise
     * they move the local cursor and redraw rows, or toast without a list. Shuffle toggles between
     * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventType();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingPlaylist returns true only with a non-null service, so audioService is
            // usable here.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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

    /**
     * Keeps the share item only when canShareFromMenu allows it and the refresh item only when
     * needRefresh is set; a refresh animation requested before the menu existed is replayed here
     * through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (canShareFromMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, an expandable list is brought in line with the manager's status: EXPANDED
        // triggers a new expansion and SAVED a load of a saved list up to 24 hours old (86,400,000
        // ms).
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio369307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 1000 * 60 * 60);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled with interruption so its callback does not try to show
        // a dialog for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track-info dialog; OK or cancel clears showingTrackInfo so it is not
     * reopened after recreation. Dialog 3 is an indeterminate progress dialog whose cancel aborts
     * the fetch and removes the dialog, so the next showDialog(3) rebuilds it and runs
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if  (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || infoView == null)
                {
                    return;
                }

                TextView text = (TextView) infoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String title = (trackInfoTitle != null) ? trackInfoTitle : "";
                    // An empty title is shown as the track_has_no_title message instead of a blank
                    // line.
                    if (title.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView.findViewById(R.id.artist_text);
                // Each of the five sections (title aside) shows its heading, divider and text only
                // when its string is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)infoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description text is laid out;
                        // restoring it immediately would scroll within the old content height.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                break;
            }
            case 3:
            {
                // Preparing dialog 3 is what starts the fetch: trackInfoItem, set by the context
                // menu or restored state, picks the task. A missing item posts removal of the
                // dialog and an error toast.
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio369307.this,
                                        getString(R.string.error_could_not_get_track_info),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    break;
                }
                if (item.type.isLiveStream())
                {
                    // A stream URI equal to lastBadHtml skips the network request and shows the
                    // info dialog with empty metadata straight away.
                    if (!isNewBadHtml(item.uri))
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // Stream metadata is fetched by MetadataTask; the listener receives the
                    // result, and the task is kept so onDestroy or a cancel can abort it.
                    final MetadataTask.Listener listener = new Audio369307_StreamStatusListener(this, item);
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    trackInfoItem = item;
                    final InfoCallback listener = new Audio369307_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set; folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted that reports the missing info for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio369307_NoTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Other items are read by TrackInfoTask from their URI with the same
                        // callback.
                        TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the options menu. Share text prefers the prepared service's now-playing text plus a
     * remote URI, then the local current item through describeTrack, then the app name. The
     * shuffle entries leave consumed false, so super also receives them; repeat entries take
     * effect only with a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (id == R.id.share)
        {
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to,
                        AppIcons.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            consumed = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent startIntent = new Intent(action, null,
                        this, audioService.getClass());
                startService(startIntent);
            }
            consumed = true;
        }
        else if (id == R.id.refresh)
        {
            // The scroll position is saved before the list is expanded again, so it can be
            // restored when the new list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventType();
            getActivityTitleForAnalytics();
            consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        if (item != null)
        {
            shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                int checkedId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(checkedId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;
        if (item != null)
        {
            repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(checkedId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id, which
     * onContextItemSelected decodes. Info is offered for any existing item, a ringtone only on
     * devices with a cellular radio, and the other sounds and share as their flags allow.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (canSetRingtone && hasCellularRadio())
            menu.add(1, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        if (canSetNotificationSound)
            menu.add(2, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
            menu.add(3, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(4, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An id of -1 carries no track index, so the item goes to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        // The menu group selects the action, the item id carries the track index
        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    // Setting trackInfoItem before showDialog(3) lets onPrepareDialog start the
                    // fetch for this item.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
            {
                onContextSetRingtone(id);
                break;
            }
            case 2:
            {
                onContextSetNotificationSound(id);
                break;
            }
            case 3:
            {
                onContextSetAlarmSound(id);
                break;
            }
            case 4:
            {
                onContextShare(id);
                break;
            }
            // Download-then-play: a play intent for this track, with playlist id, manager prefix,
            // title and a pending load intent for the saved list, is wrapped in a PendingIntent
            // that the cache side fires after the download. The bound cache service is called
            // directly; without it a DOWNLOAD intent carries the same data.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent separate from earlier ones
                        // built from similar intents.
                        int requestId = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev734430.app824050.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_ID", currentList.id);
                        intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369307_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.TITLE", title);
                        Intent loadIntent = Audio369307_PlaylistManager.createLoadIntent(this,
                                "Audio369307_playlist.json");
                        intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPending =
                                PendingIntent.getService(this, requestId, intent, 0);

                        if (playPending != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, playPending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventType();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playing, for cacheable non-stream items; the bound service is used
            // directly, otherwise a DOWNLOAD intent with autoplay off is sent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        String uri = audioItem.uri;
                        if (cacheService != null)
                        {
                            cacheService.download(uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", uri);
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(id);
                getAnalyticsEventType();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop apply only when the service holds this list and the chosen row is
                // its current track, so a menu opened on another row cannot pause the playing one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    String action = audioService.getPauseAction();
                    Intent startIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    String action = audioService.getStopAction();
                    Intent startIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            // Rewind: for the current track of the service's list the player seeks to 0; with a
            // bound cache service the item's order is also reset to 0. Rows are redrawn when
            // either happened.
            case 18:
            {
                boolean ok = false;
                boolean refresh = false;
                if (audioService != null && playlist != null)
                {
                    ok = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (ok)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemOrder(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemOrder(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy of the item, through the bound cache service or, without it,
            // through a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView's no-position value, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEventType();
        getActivityTitleForAnalytics();
    }
    private void stopBlinking()
    {
        // Stopping is skipped until the time view has been looked up; once stopped, the view is
        // forced visible so a blink cannot leave it hidden.
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Each sound type first needs permission to write system settings and then storage permission;
     * the two-stage flow resumes through onActivityResult and onRequestPermissionsResult.
     */
    private void onContextSetRingtone(int trackIndex)
    {
        if (canSetRingtone)
        {
            if (!canWriteSettings())
            {
                showWriteSettingsPermission(SET_RINGTONE, trackIndex);
            }
            else
            {
                handleRingtonePermission(SET_RINGTONE, trackIndex);
            }
        }
    }

    private void onContextSetNotificationSound(int trackIndex)
    {
        if (canSetNotificationSound)
        {
            if (!canWriteSettings())
            {
                showWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
            }
            else
            {
                handleRingtonePermission(SET_NOTIFICATION_SOUND, trackIndex);
            }
        }
    }

    private void onContextSetAlarmSound(int trackIndex)
    {
        if (canSetAlarmSound)
        {
            if (!canWriteSettings())
            {
                showWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
            }
            else
            {
                handleRingtonePermission(SET_ALARM_SOUND, trackIndex);
            }
        }
    }

    /**
     * Shares one row's description; describeTrack returns the formatted "listening to" string, and
     * the app name is used only if that comes back empty.
     */
    private void onContextShare(int trackIndex)
    {
        if (canShare)
        {
            String text = "";
            Intent intent = null;
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    text = describeTrack(item);
                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to,
                                AppIcons.getAppName(this, accentColor));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            if (intent != null)
                startActivity(intent);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the text can be saved and
        // restored with the activity.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private String getRingtoneTypeName(int type)
    {
        int res;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Publishes a skeleton list (id, load mode, current shuffle and repeat modes, owner class) to
     * the manager's static slot, then sends the resource ids of the track arrays and the file name
     * with save-after-expanding set. The manager replies with PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369307_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio369307/playlist_1";
        expander.loadMode  = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio369307_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369307_track_files);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369307_track_titles);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369307_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369307_track_types);

        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369307_playlist.json");
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshButton();
    }

    /**
     * True when the service holds a list that isSamePlaylist matches with this screen's list,
     * whether or not it is playing right now.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime grant for writing settings, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a radio.
        if (manager == null)
            return true;
        else
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Code 50 returns from the write-settings screen; once granted, the stored request
                // continues to the storage-permission stage, otherwise it is dropped.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as when the request is interrupted, sets nothing. The pending
     * fields are reset after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE:
            {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND:
            {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND:
            {
                if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored infoScrollY is not written.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flagged while the activity is being recreated with retained state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binding uses the START action with player type 0. bindRequested is set before
        // bindService so a second onStart before the connection arrives does not bind again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them; each is created once and unregistered in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = null;
            filter = new IntentFilter("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = null;
            filter = new IntentFilter("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = null;
            filter = new IntentFilter("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the player connects, this shows the stopped state with the no_track title.
        refreshPlaybackUi();
    }

    /**
     * Re-finds the seek bar and syncs it with the service. When the service holds this list, the
     * bar is enabled and, once prepared, gets the duration as its maximum plus current position,
     * total time and the title if still unset or showing no_track. When it does not, bar, times,
     * title and buttons fall back to the stopped state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String timeString;
                if (seekPosition == -1)
                {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                }
                setCurrentTime(timeString);

                int duration = audioService.getDuration();
                timeString =
                        (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(timeString);
                // The one-second updater is only started while playing; paused or stopped players
                // keep a static position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // fromUser filters out the updater's own setProgress calls, which
                            // would otherwise seek the player to where it already is on every
                            // tick.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
            // The play and pause buttons follow the live playing state, not the broadcast that
            // triggered this refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is handed over through the manager's static slot and the SAVE intent only names the
     * file, so the slot must be set before the service handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.action.SAVE", null,
                this, Audio369307_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369307_playlist.json");
        Audio369307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        blinkHelper.stop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable)
        {
            if (!Audio369307_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService also runs when a bind was requested but has not connected yet, since that
        // bind is still registered and must be released.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;

        seekBar = null;
        hideRefreshButton();
    }

    private void hideRefreshButton()
    {
        // Collapsing the refresh action view stops its progress display.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void showRefreshButton()
    {
        // Without a menu item the animation is only remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        boolean pending = (refreshItem == null);
        if (!pending)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = pending;
    }

    /**
     * Background reconciliation of cache records with the files on disk and the player. For each
     * track with a cache record: a cached flag without a usable file is cleared, a DOWNLOADED
     * record becomes flagged or reset to NONE, QUEUED downloads start when allowed, and PLAYING or
     * STREAMING records for tracks not playing become STOPPED. The playing track gets PLAYING,
     * STREAMING or PAUSED from the service. It returns whether anything changed so the rows are
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio369307 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cellularAllowed = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used, so no row of
                    // this list matches as selected.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null)
                            continue;

                        String itemPath = listItem.uri;
                        boolean isSelected = listItem.matches(audioItem);
                        if (activity.cacheService.containsItem(itemPath))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
                            if (cacheItem.cached)
                            {
                                // A cached file counts only when both the cache permission from
                                // NetworkUtils and the file check pass; failing either clears the
                                // flag.
                                boolean valid = cellularAllowed && activity.hasCachedFile(itemPath);
                                if (!valid)
                                {
                                    activity.cacheService.setItemFlag(itemPath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean valid = cellularAllowed && activity.hasCachedFile(itemPath);
                                if (valid)
                                    activity.cacheService.setItemFlag(itemPath, true);
                                else
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState itemStatus = cacheItem.state;
                            if (downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED)
                            {
                                if (listItem.isCacheable() && !listItem.type.isLiveStream())
                                    activity.cacheService.download(listItem.uri);
                            }
                            else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING)
                            {
                                if (!sameList || !isSelected)
                                {
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Tracks are marked even without a cache record; when the service is
                        // neither playing nor paused, the track is skipped without counting as a
                        // change.
                        if (sameList && isSelected)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                            }
                            else
                                continue;

                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; records whose state needs no
                    // change go on to the next track without setting changed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null)
                            continue;

                        String itemPath = listItem.uri;
                        if (activity.cacheService.containsItem(itemPath))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
                            if (cacheItem.cached)
                            {
                                boolean valid = cellularAllowed && activity.hasCachedFile(itemPath);
                                if (!valid)
                                    activity.cacheService.setItemFlag(itemPath, false);
                                else continue;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean valid = cellularAllowed && activity.hasCachedFile(itemPath);
                                if (valid)
                                    activity.cacheService.setItemFlag(itemPath, true);
                                else
                                    activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                            }
                            else continue;

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only for an uncancelled run that changed something and while
            // the list view still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
