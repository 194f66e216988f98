/*
 * Drives a screen that lists one playlist of audio tracks and controls playback of it through a
 * bound AudioService, with a separate bound AudioCacheService for downloaded copies. The playlist
 * comes either straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio369392_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a list refresh and
 * a service sync. Button and row actions go to the service as intents, while AudioServiceReceiver
 * feeds state, position and title changes back into the seek bar, time labels and play/pause
 * buttons. onStart binds the services and registers the receivers and onStop undoes both, so
 * broadcasts from the services reach the screen only between those calls. Track info dialogs,
 * shuffle and repeat modes kept in shared preferences, and a two-step permission flow for setting
 * ringtones hang off the same fields.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this instance three times when it
 * first creates the adapter.
 */
public class Audio369392 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material"
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        String eventName = name;
        eventName += "_event";
        return eventName;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so a read-only mount or removed
     * storage gives false; setRingtone refuses to start any work unless this is true.
     */
    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Filled with the dark swatch colour in onToolbarSwatchReady and used as the background of the
     * music_controls bar.
     */
    private int toolbarColor;       // remember the current color
    /**
     * Written by every setTrackTitle call even when the title view is missing, saved in the
     * instance state, and compared with the no_track string to decide whether the shown title may
     * be replaced or cleared.
     */
    private String statusText;      // remember the current status text

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu, and onContextItemSelected checks them again before acting; shareInMenu decides whether
     * the toolbar share action is pinned or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;

    /**
     * -1 means not looked up yet; onCreate fills it from AppIcons.getIconId, and the share paths
     * use it to fall back to the app name when no track text is available.
     */
    int appIcon = -1;               // resource ID for the app icon

    /**
     * Looked up in onCreate from R.id.recycler; onClick, playTrack, updatePlaybackUi and the
     * receivers call getAdapter on it directly, so they rely on that lookup having succeeded.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated menu keeps the refresh action; startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's own playlist. It is replaced by the service's instance when
     * onServiceConnected finds the same playlist there, and by the manager's copy when a load or
     * expansion finishes, so other code should read the field rather than keep an older reference.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private AudioService audioService;
    /**
     * Reference to the bound cache service, set in cacheConnection; cacheBound tells onStop
     * whether there is a binding to undo.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * onServiceConnected or refreshList acts on it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether the refresh menu action survives onCreateOptionsMenu; set when the playlist
     * is expandable and carried through saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true, onRestart
     * re-reads the manager status and onStop asks the manager to save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where the service and playlist are both ready plays track 0;
     * cleared in onCreate and after each use.
     */
    private boolean pendingAutoPlay;

    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration-change handoff and
     * cleared in onPause.
     */
    private boolean retaining;

    private int accentColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;

    private boolean blinkVisible = false;
    /**
     * Each Blinker tick flips the elapsed-time label between visible and invisible, which marks a
     * paused track; resetBlink stops it and forces the label visible again so it is not left
     * hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver is registered in onStart only if its field is null and is unregistered and
     * nulled in onStop, so null means not currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // for handling track info display
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied when the description section is shown again.
     */
    int infoScrollY;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * info-fetch error paths use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Texts shown by the track info dialog; populateTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState keeps them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; it survives recreation as a parcelable, and
     * onPrepareDialog for DIALOG_PROGRESS reads it to start the fetch.
     */
    AudioItem infoItem;
    /**
     * True from the moment showTrackInfo opens the info dialog until it is dismissed with OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata or info task, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    InfoTask infoTask;
    /**
     * A live-stream URL equal to this value is treated by isNewUrl as already seen, so the
     * metadata request is skipped and empty info is shown; volatile makes a write from another
     * thread visible here.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses joined
     * by ", ", then the URI for remote items. For title "Song", empty album, artist "Band" and
     * year "1999" on a local file the inner text is "Song (Band, 1999)". An empty title falls back
     * to the item URI alone and a null item gives an empty name; the result is always passed
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The variable named shoutcast holds the item's year field.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", ";
                            trackName += artist;
                        }
                        if (hasShoutcast) {
                            trackName += ", ";
                            trackName += shoutcast;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasShoutcast) {
                            trackName += ", ";
                            trackName += shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackName += shoutcast;
                    }
                    trackName += ")";
                }
                // Remote items get a space and their URI appended, e.g. "Song (Band, 1999)"
                // followed by the stream URI.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String from = item.uri;
                if (from != null && from.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Return point of the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a context-menu choice is still pending, the flow continues to
     * the storage permission step; otherwise the pending choice is dropped so a later result
     * cannot act on it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop need a bound service and
     * do nothing without one; previous and next go to the service only when it is playing this
     * playlist, and otherwise just move the local cursor and redraw the rows so the highlighted
     * track changes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play action, and playback starts
                    // from the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int startingTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", startingTrack);
                    intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // isPlaylistPlaying is true only with a non-null audioService, so the service
                // reference below is set whenever this branch runs.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
                // with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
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
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the possible parent screens come from the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the control bar, wires the buttons to onClick, restores saved track-info and menu
     * state, then obtains the playlist. This step does not wait for the service; reconciling
     * playback with it happens later in onServiceConnected or in the manager receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager has to exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369392_activity_title);

        // setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its root; if
        // inflation returns null the stub is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need their listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the icon id as not yet resolved.
        if (appIcon == -1) {
            appIcon = AppIcons.getIconId(this);
        }

        // These keys mirror onSaveInstanceState; a key renamed on one side restores null, false or
        // 0 without any error.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last title text straight away instead of waiting for the service to
            // report it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the playlist manager is still loading or expanding, no new request is started; only
        // the spinner is restored, and the playlist is expected from the manager's broadcast
        // handled by PlaylistManagerReceiver.
        boolean waitingToExpand = Audio369392_PlaylistManager.isLoadingOrExpanding(this);
        if (!waitingToExpand) {
            // Recalculate playlistExpandable on startup (if not already waiting for a playlist)
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369392_track_types, R.array.Audio369392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track info dialog is open or being fetched the load gets a maximum age
                // of 0 instead of 86400000 ms (24 hours), the same one-day limit onRestart uses.
                boolean useDefaultMaxAge = !(showingTrackInfo || infoItem != null);
                long maxAge = useDefaultMaxAge ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes and shown at once; its id is the
                // same one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio369392/playlist_6";
                expander = expander.addTracks(
                        this, R.array.Audio369392_track_files,
                        R.array.Audio369392_track_titles,
                        R.array.Audio369392_track_descriptions,
                        R.array.Audio369392_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed here; after recreation the values just
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio369392_track_types, R.array.Audio369392_track_files);
            }
            boolean waitingToExpandNow = Audio369392_PlaylistManager.isExpanding(this);
            if (waitingToExpandNow) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColors for theme-derived colours; onToolbarSwatchReady repaints once a
        // swatch is known.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout into infoView, which onPrepareDialog fills each
     * time the dialog is shown; OK and cancel both clear showingTrackInfo. DIALOG_PROGRESS is an
     * indeterminate spinner whose cancel stops the fetch and removes the dialog, so the next
     * showDialog builds a fresh one and onPrepareDialog starts a new task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar or removed depending on shareInMenu. The refresh
     * action is kept only when needRefreshAction is set, and finding it here is the point where a
     * spinner requested earlier through startProgressWhenReady can finally be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same container onCreate used when the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * The info task is cancelled and cleared together with infoItem, and the service reference is
     * dropped before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist and report unhandled without one. Shuffle choices leave
     * handled false, so the base class also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text prefers what the service reports for its prepared track, skipping the
            // no_track placeholder and appending the URI for remote items; otherwise it describes
            // this playlist's current item, and if nothing produced text the app name goes into
            // listening_to.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIcons.getAppName(this, appIcon));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first because expansion swaps in a new playlist and
            // refreshList then scrolls back to the stored index.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Sent to the service as a stop action; the menu entry counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * For DIALOG_TRACK_INFO each of artist, album, year, shoutcast and description shows its
     * heading, divider and text only when the text is non-empty and hides all three otherwise; a
     * missing title shows track_has_no_title. For DIALOG_PROGRESS this is where the fetch for
     * infoItem actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    TextView textView = infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = null;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView detail = infoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    detail = infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    detail = infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    detail = infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    detail = infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackDescription);
                            detail.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the info dialog
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog content is laid
                                // out; scrolling a ScrollView before layout would not move it.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // infoItem is copied into a final local so the posted runnable still sees the item
                // after the fields are cleared.
                final AudioItem item = infoItem;
                if (item != null) {
                    // Live streams query stream metadata unless isNewUrl rejects the URL, in which
                    // case the dialog opens straight away with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            infoItem = item;
                            final MetadataTask.Listener listener = new Audio369392_StreamStatusListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        infoItem = item;
                        final InfoCallback listener = new Audio369392_TrackInfoCallback(this, item);
                        // Assets are opened as file descriptors under the playlist folder, e.g.
                        // folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                        // folder uses the uri as is.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            String path;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                path = fileName;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                assetInfoTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read by TrackInfoTask from their URI.
                            TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new Audio369392_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Ticks the submenu entry that matches the current shuffle and repeat mode each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item = null;
                // Defaults to the OFF entry before the switch picks the entry for the actual mode.
                item = repeatMenu.findItem(R.id.repeat_mode_off);
                switch (mode) {
                    case OFF:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 correspond to ringtone, notification and alarm; a grant sets that sound
     * for the pending row and a denial does nothing. The pending values are cleared after every
     * result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When the playlist comes from the manager, its saved status decides the refresh: EXPANDED
     * triggers a new expansion, and SAVED reloads the file if it is no older than 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio369392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being handed over across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is read from the live dialog view
     * and written only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save anything that might live through a config change.

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is done or in progress, binds the cache service, and
     * registers the three local receivers when not already registered. updatePlaybackUi then draws
     * from whatever service reference is held, and onServiceConnected redraws once the bind
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev734430.app824050.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = null;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev734430.app824050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: stops blinking, saves the manager-backed playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services and unregisters
     * the receivers. The title and seek bar references are dropped so they are looked up again,
     * and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        blinker.stop();

        if (playlistExpandable) {
            if (!Audio369392_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBindPending) {
            // Disconnect from the player service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // progressUpdater returns when seekBar is null, so clearing it here ends the once-a-second
        // refresh loop.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The dark colour paints the control bar; the light colour becomes the accent through
     * applyColors, which falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means no swatch color is available
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(lightColor);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the write-settings step
     * is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true; // true for API <= 22

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * With metadata the title becomes the item title, a blank line and the song title, e.g.
     * "Radio" then "Now Song", and the shoutcast block lists online status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Without it the block is empty.
     * Artist, album and year are always cleared and the description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 trackInfo) {

        // The check compares by reference against TrackInfo2.empty().
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(separator);
            builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            trackShoutcast = builder.toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state without touching the dialogs.
     */
    void resetTrackInfoState() {
        infoTask = null;
        infoItem = null;
    }

    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /**
     * Removing the dialog makes the next showDialog call rebuild it through onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the fetch fields at once, then posts the dialog switch to the handler so it runs on
     * the UI thread even when called from a task callback: the progress dialog is removed, the
     * fields are filled, the scroll is reset and the info dialog opened.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(item, trackInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; with lastBadHtml null every non-null
     * URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean newUrl = (url != null && !url.equals(lastBadHtml));
        return newUrl;
    }

    /**
     * Second step of setting a sound. type doubles as the request code (ringtone 1, notification
     * 2, alarm 3), matching the cases in onRequestPermissionsResult. Without
     * WRITE_EXTERNAL_STORAGE it either explains first or asks directly; with it the sound is set
     * at once and the pending values cleared.
     */
    private void setWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        boolean writeExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writeExtStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path asks with pendingType, which
                                // setWithPermission set to type just before showing the dialog.
                                ActivityCompat.requestPermissions(Audio369392.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks run in order and each failure shows a toast and stops: storage mounted, playlist
     * present, index valid, item not a live stream, and for ringtones a phone radio. The work
     * itself is done by SetRingtoneService, which receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String typeName = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * statusText is updated even when no title view exists, so saved state still holds the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is looked up once and reused until the field is cleared.
     */
    private void setCurrentTime(String elapsedFormatted) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedFormatted);
        }
    }

    private void setTotalTime(String lengthFormatted) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(lengthFormatted);
        }
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no context-menu sound action is waiting for a permission result.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * These codes double as context-menu group ids: TYPE_RINGTONE and TYPE_NOTIFICATION equal 1
     * and 2, and the alarm entry uses code 3 itself, so a menu group can be passed straight into
     * setWithPermission as a request code.
     */
    private final static int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for startActivityForResult on the write-settings screen, handled in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * serviceBindPending is set when bindService is called and cleared in onStop; onStart skips
     * binding while either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Connection to AudioService; its callbacks run when the bind from onStart or playTrack
     * completes or the service goes away.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the service is up and we've bound to it
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // The binder exposes the service through sb.service.get(), so audioService may be null
            // and is checked before use below.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.service.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Reconciles playlists: a service with no or an empty playlist is given this one, a
            // service already holding the same playlist has its instance adopted here so both
            // sides share the current index and state, and a service playing a different playlist
            // is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
                                playlistAdapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }
                    // A track requested by the launching intent takes precedence over
                    // pendingAutoPlay and is consumed here so a later reconnect does not replay
                    // it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateModeIndicators();
        }

        // Called when service's process crashes or is killed
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; cacheManager is cleared when it drops.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when service's process crashes or is killed
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheManager = null;
        }

        // Called when the service is up and we've bound to it
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The cache service is pointed at the shared legacy file name first and then told to
            // merge this screen's own cache file.
            String legacyFileName = "audio_cache.dat";
            audioCacheService.selectFile(legacyFileName);
            String fileName = "Audio369392_cache.dat";
            audioCacheService.mergeCache(fileName);
        }
    };

    /**
     * Picks the accent for active controls and a muted colour for inactive mode indicators. With
     * -1 the accent is the contrast colour of the toolbar theme's primary colour; if the theme
     * attribute does not resolve, the previous accent stays. The muted colour is the theme's
     * inactive shade of the accent, or the accent itself without a theme.
     */
    private void applyColors(int appBarColor) {
        if (appBarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                appBarColor = ThemeUtils.getContrastColor(primaryColor);
                accentColor = appBarColor;
            }
        } else {
            accentColor = appBarColor;
        }

        mutedColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            mutedColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopImage = findViewById(R.id.pause);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTextView = findViewById(R.id.track_title);
        if (currentTextView != null) {
            currentTextView.setTextColor(accentColor);
        }
        TextView elapsedTextView = findViewById(R.id.time_current);
        if (elapsedTextView != null) {
            elapsedTextView.setTextColor(accentColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(accentColor);
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll. A pending auto-play starts only when the service is stopped, or paused on a
     * different playlist; the request is consumed either way. Example: autoPlayTrack 2 with the
     * service paused on this playlist leaves playback alone and resets autoPlayTrack to -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter audioAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio369392);
            recyclerView.setAdapter(audioAdapter);
        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist while the intent
     * only names the JSON file, so the static has to be set before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.SAVE", null,
                this, Audio369392_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369392_playlist.json");
        Audio369392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; saveListState uses getPreferences, a
     * separate per-activity file, for scroll and track state.
     */
    private SharedPreferences getActivityPreferences() {
        String activityKey = "net.mivorio.dev734430.app824050.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(activityKey, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference wins. Because getSavedRepeatMode returns OFF when nothing is stored,
     * the playlist, service and OFF fallbacks below are reached only if the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first-visible index saved by saveListState, or to the top when none was
     * stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g. one row
     * taller than the list, so 0 is stored then. The player state name and current index go into
     * the same commit, which writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0; // Default to top
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String currentState = playlist.playerState.name();
                        editor.putString("playerState", currentState);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches to this screen's;
     * most controls and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list differs in content from the current one but is the same playlist as newList,
     * the index is carried over: the service's index is kept when its item still matches the
     * playing item, else that item is searched in newList by item, then by URI. Example: service
     * index 3 holds a different item than the one playing, which sits at 5 in newList, so newList
     * becomes current at 5. A different playlist stops the handover.
     */
    private void matchPlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                boolean adjustStartingTrack = !servicePlaylist.equalsPlaylist(playlist);
                if (adjustStartingTrack) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the rows show play or pause to match the
                // service.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the mode to the local and service playlists, persists it as PLAYLIST_MODE and
     * updates the indicator. The service list is reshuffled only when hasSameOrder reports it
     * differs from the local list, or when there is no local list; SEQUENTIAL sets the mode
     * without reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences p = getActivityPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, persists it
     * as REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences p = getActivityPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and anything
     * else restore the shuffle icon in the muted colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
     * accent, OFF and others with the muted colour. In the ALL_TRACKS case the SRC_IN accent
     * filter is set last, so it is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Context-menu group ids; their values 1 and 2 equal the ringtone and notification permission
     * request codes.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Treated as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * also counts as a phone. The ringtone menu entry and ringtone setting depend on it.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Pause replaces play only when playing is true and the service is playing this playlist, so
     * exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service is playing this playlist the seek
     * bar is enabled, sized to the duration, set to the position and refreshed every 1000 ms while
     * playing; otherwise everything goes back to 0:00 and no_track, blinking stops and the rows
     * are redrawn. The seek bar is looked up each time because onStop clears it.
     */
    private void updatePlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is pulled only when nothing real is shown yet: no title
                    // view, no text, or the no_track placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string
                            .no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }
                    String elapsedFormatted = null;
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        elapsedFormatted = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        elapsedFormatted = "0:00";
                    }
                    setCurrentTime(elapsedFormatted);
                    int totalDuration = audioService.getDuration();
                    String lengthFormatted = "0:00";
                    if (totalDuration != -1) {
                        lengthFormatted = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(lengthFormatted);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the service's; the elapsed
                // label follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String elapsedFormatted = TimeFormatter.format(progress);
                                setCurrentTime(elapsedFormatted);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the elapsed label visible after stopping the blinker; nothing happens before the
     * label has been looked up.
     */
    private void resetBlink() {
        if (blinker != null) {
            final View timeView = this.currentTimeView;
            if (timeView != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the bar and label and re-posts itself 1000 ms later only while the service is
     * playing; a null seekBar, as left by onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String elapsedFormatted = TimeFormatter.format(progress);
                    setCurrentTime(elapsedFormatted);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored; a tapped row is played at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics tracking code
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 opens track info, 1 ringtone (only on a phone), 2
     * notification, 3 alarm and 4 share; the sound and share groups also need their enable flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, and -1 goes to the base class. Sound groups first need
     * write-settings access, then storage permission, both through the pending fields. Groups 4
     * and 6 share and show info; 11 to 19 handle cache downloads, play, pause, stop, restart and
     * deletion. Every group listed returns true, including ones stopped by a disabled flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case TYPE_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(TYPE_RINGTONE, position);
                } else {
                    setWithPermission(TYPE_RINGTONE, position);
                }
                break;

            case TYPE_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(TYPE_NOTIFICATION, position);
                } else {
                    setWithPermission(TYPE_NOTIFICATION, position);
                }
                break;

            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (!alarmEnabled) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                } else {
                    setWithPermission(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                }
                break;

            // Share builds the getNowPlayingText text for the chosen row, not for the playing
            // track.
            case 4:
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        String text = getNowPlayingText(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppIcons.getAppName(this, appIcon));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            // Download then play: a PLAY intent for this row, with playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist file, is wrapped in a
            // PendingIntent handed to the cache service as the autoplay intent. Fresh request
            // codes from IdGenerator keep each PendingIntent distinct, since with flags 0 a
            // matching earlier one would be returned with its old extras. Without a bound cache
            // service the same request goes by a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();

                        // The local has the same value as the field it shadows.
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        Intent onGoIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.PLAY", null,
                                this, AudioService.class);
                        onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", position);
                        onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_ID", playlist.id);
                        }
                        onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_MANAGER_PREFIX", Audio369392_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio369392_PlaylistManager.createLoadIntent(this, "Audio369392_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        onGoIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, onGoIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without autoplay, through the bound service or a DOWNLOAD intent when
            // unbound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        boolean isCurrent = playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        boolean isCurrent = playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            // For the current track the service seeks to 0; in both cases the cache order of the
            // row's URI is set to 0 when the cache service is bound, and the rows are redrawn
            // after any change.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean cachedItem = false;
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getItemUri(position);
                            audioCacheService.setItemOrder(url, 0);
                        }
                        cachedItem = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getItemUri(position);
                        audioCacheService.setItemOrder(url, 0);
                        cachedItem = true;
                    }
                    if (cachedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        infoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * First step of setting a sound: records the pending choice and asks the user to open the
     * system write-settings screen for this package, whose answer arrives in onActivityResult with
     * code 50. Negative or cancel clears the pending choice.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev734430.app824050"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, buttonListener);
        alert.setNegativeButton(android.R.string.cancel, buttonListener);
        alert.setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Rebuilds the playlist from resources in the manager service. The resource array ids and file
     * name travel in the intent with SAVE_AFTER_EXPANDING set, the result comes back as
     * PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369392_PlaylistManager.class);
        // A playlist shell built without tracks carries this screen's id and modes to the manager
        // through the static setCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio369392/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();
        Audio369392_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369392_track_files);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369392_track_titles);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369392_track_descriptions);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369392_track_types);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369392_playlist.json");
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file within maxFileAgeMillis;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxFileAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.LOAD", null,
                this, Audio369392_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369392_playlist.json");
        intent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Without a refresh menu item the request is remembered in startProgressWhenReady, which
     * onCreateOptionsMenu and onSaveInstanceState pick up.
     */
    private void startRefreshSpinner() {
        boolean willStartSpinner = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            willStartSpinner = false;
        }
        startProgressWhenReady = willStartSpinner;
    }

    /**
     * Also clears the remembered request so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the playlist cursor first, so the row highlight follows even when playback cannot
     * start. It stops if the adapter has no item at the position or no service reference exists;
     * otherwise the service gets this playlist and a play intent for the index. titleView is
     * cleared so the next title update looks it up again, and if the binding was lost the same
     * intent is reused to bind.
     */
    private void playTrack(int position) {
        // Tell the playlist the requested audio item is now the current item.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Sanity checks to make sure the requested item can be retrieved
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);

        // Send an intent to the audio service to play the requested item
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", position);
        startService(intent);
        titleView = null;

        // If the service isn't bound yet, bind to it
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * buttons, blink and seek bar per state and redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text; TRACK_CHANGED ends without
     * action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.STATE");
                int receivedPlayerType = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause early and zeroes the position so the old track's time
                    // does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false); // show Play button and hide Pause button
                        startBlinking();
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true); // hide Play button and show Pause button
                        resetBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so the list's play state matches the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
                return;
            }

            // Empty text becomes no_track; while the service is stopped, real text is replaced by
            // an empty title unless the title already shows no_track.
            if ("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev734430.app824050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's static playlist, restore this screen's modes,
     * match it against the service, refresh rows and indicators and sync the service; LOADED also
     * saves the file, redraws the controls and resumes blinking when paused. NOT_LOADED falls back
     * to expansion, and EXPANDED or an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // The playlist manager receiver handles broadcast intents from the concrete Audio369392_PlaylistManager class

        @Override
        public void onReceive(final Context context, Intent intent) {

            boolean syncService = false;
            String action = intent.getAction();

            if ("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or the previous local one.
                syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist p = Audio369392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    matchPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylistState();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist p = Audio369392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    matchPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }

            if ("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both recognised actions end here without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // The set ringtone receiver handles broadcast intents from the concrete SetRingtoneService class

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with files on disk and with the playback state, off the UI thread.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the rows
     * unless the task was cancelled; activity has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio369392 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean rebind = (Boolean) result;
            if (!isCancelled()) {
                if (rebind && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] e) {
            boolean rebind = false; // to return

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching unavailable haveMedia stays false, so each cached flag is cleared
                // and each DOWNLOADED record is reset to NONE.
                boolean cacheEnabled = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.canDownload();

                if (activity.audioService != null) {

                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and each row is compared against that.
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack = null;
                    if (playlistsMatch) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioUrl = audioItem.uri;
                        boolean itemMatch = audioItem.matches(currentTrack);

                        if (activity.audioCacheService.containsItem(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                            // A record flagged as cached loses the flag when its file is gone; a
                            // DOWNLOADED record gains the flag if the file exists and drops back
                            // to NONE if not.
                            if (cacheItem.cached) {
                                boolean haveMedia = false;
                                if (cacheEnabled) {
                                    haveMedia = activity.isCachedFile(audioUrl);
                                }
                                if (!haveMedia) {
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                    rebind = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean haveMedia = false;
                                if (cacheEnabled) {
                                    haveMedia = activity.isCachedFile(audioUrl);
                                }
                                if (haveMedia) {
                                    activity.audioCacheService.setItemFlag(audioUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                rebind = true;
                            }
                            // Queued cacheable non-live items start downloading when NetworkUtils
                            // allows it; a PLAYING or STREAMING record that is not the current
                            // track of the service's playlist is set to STOPPED.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistsMatch || !itemMatch)) {
                                activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                rebind = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playlistsMatch && itemMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                }
                                rebind = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                rebind = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioUrl = audioItem.uri;
                        if (activity.audioCacheService.containsItem(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                            if (cacheItem.cached) {
                                boolean haveMedia = false;
                                if (cacheEnabled) {
                                    haveMedia = activity.isCachedFile(audioUrl);
                                }
                                if (!haveMedia) {
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                    rebind = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean haveMedia = false;
                                if (cacheEnabled) {
                                    haveMedia = activity.isCachedFile(audioUrl);
                                }
                                if (haveMedia) {
                                    activity.audioCacheService.setItemFlag(audioUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                rebind = true;
                            }
                        }
                    }
                }
            }
            return rebind;
        }
    }

    /**
     * Maps a track URI to its cache path through the service and tests that the file exists; a
     * null or empty URI or an unbound cache service gives false.
     */
    private boolean isCachedFile(String filePath) {
        boolean cachedFile = false;

        if (audioCacheService != null) {
            if (filePath != null && filePath.length() > 0) {
                String fullPath = audioCacheService.getItemPath(filePath);
                File file = new File(fullPath);
                if (file.exists()) {
                    cachedFile = true;
                }
            }
        }

        return cachedFile;
    }
}
