/*
 * Runs a music-player screen that lists tracks and drives a bound AudioService by sending it
 * action intents (play, pause, stop, previous, next), while a bound AudioCacheService handles
 * downloads and per-track cache state. The playlist is either built directly from string-array
 * resources or, when expandable, loaded, expanded and saved through Audio369303_PlaylistManager,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes all of these and saves an
 * expandable playlist. Shuffle and repeat modes are kept in shared preferences and copied to the
 * playlist and service whenever they change. Context-menu actions set ringtones after
 * write-settings and storage permission checks, share text, fetch and show track info through
 * background tasks, and manage cached downloads.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio369303 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Keys in the private "AudioActivity" preferences file; the stored values are enum names that
     * loadShuffleMode and loadRepeatPref turn back into enums with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in the activity's own preferences for the first fully visible row; saveListIndex writes
     * it and restoreScrollPosition reads it back, defaulting to row 0.
     */
    private static final String LISTINDEX = "listIndex";

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Keys for the instance-state bundle. GETTING_TRACK_INFO stores pendingItem as a Parcelable,
     * so a track-info lookup that was running survives recreation. The TRACK_INFO_* keys keep the
     * dialog text and its scroll offset.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys that keep progressWhenReady and needRefresh across recreation, so the refresh menu item
     * and its progress view come back in the same state.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them, and any other id goes to the base class.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * One file name is shared by load, save and expand requests to the playlist manager, and by
     * the reload intent handed to the player after a download.
     */
    private static final String PLAYLIST_FILENAME = "Audio369303_playlist.json";

    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds -1 until onCreate reads the icon id; the id is then used to look up the app name for
     * the fallback share text.
     */
    int appIcon = -1;
    private int toolbarColor;
    protected RecyclerView trackList;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Carry a ringtone request across the write-settings screen and the storage-permission prompt.
     * The code is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is
     * the track position. Both go back to -1 once the request ends in any way, and -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class send 0 as their
     * player-type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private AudioCacheManager cacheInfo;
    private Toast toast = null;
    /**
     * Placeholder tints that applyThemeColors replaces. colorNormal tints active controls, and
     * colorInactive tints the shuffle and repeat indicators when those modes are off.
     */
    private int colorNormal = 0xdfffffff;
    private int colorInactive = 0xdfffffff;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceConnected becomes true in onServiceConnected. serviceConnecting becomes true as soon
     * as a bind is requested. Together they stop onStart from binding twice and let onStop unbind
     * a bind that has not finished connecting.
     */
    private boolean serviceConnected = false;
    private boolean serviceConnecting = false;
    /**
     * Each flag gates both the matching context-menu entry in onCreateContextMenu and the handling
     * of that group in onContextItemSelected. All four start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; otherwise
     * the item is removed.
     */
    private boolean shareActionShown = false;
    /**
     * True while the track-info dialog is up. OK and cancel clear it, and it is saved so the
     * dialog text is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that refresh progress should show once the refresh menu item exists, because
     * showRefreshItem can run before onCreateOptionsMenu has found the item.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * Chooses the playlist-manager path over the direct resource build. It also decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The track whose info is being fetched. It is non-null while the "getting track info"
     * progress dialog is up, and onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;
    InfoTask currentTask;
    /**
     * Holds the URI that hasNewTrackInfo compares against, so a live-stream metadata fetch is
     * skipped for that URI. Being volatile, a value written on another thread is visible on the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * When true, refreshList or the service connection plays track 0 if the player is stopped, or
     * paused on another playlist. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands off a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity. showTrackInfo and the track-info callbacks
     * post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * used once, either by refreshList or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirror of the title line's text. setTrackTitle updates it even when the view is missing, and
     * it is saved with the instance state.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to an adapter position, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and the group id as its action;
        // onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isPhoneAvailable also returns true when no TelephonyManager is available, so only a
        // device that reports no phone type loses the ringtone entry.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369303_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by showWriteSettingsDialog.
        // If write access is granted on return, the pending ringtone action moves on to the
        // storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class is called after the local handling, so it still sees every result,
        // including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this screen's playlist and starts it at the current index, or
            // at 0 when there is no playlist. Without a bound service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves, and the list is redrawn so the highlighted
            // row follows it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle order; setShuffleMode stores the new mode and
            // shows the toast text.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 marks an item that
        // does not belong to a track, and such items go to the base class.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // If write-settings access is already held, the storage-permission step runs next.
                // Otherwise a dialog offers the system screen, whose result comes back through
                // onActivityResult with code 50. Groups 2 and 3 follow the same path.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Builds the share text from the track's title, album, artist and
                            // year. If that text is empty, the app name is shared in its place.
                            String text = listeningText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppIcons.getAppName(this, appIcon));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        // Only shows the progress dialog; the lookup itself starts in
                        // onPrepareDialog, which reads pendingItem.
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    // Download-then-play applies only to cacheable tracks that are not live
                    // streams; for any other track the item does nothing.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code gives each PendingIntent its own identity.
                        // PendingIntents that differ only in extras compare equal, so reusing a
                        // code would hand back an older intent with stale track extras.
                        final int requestCode = IdGenerator.nextId();
                        String title = track.title;
                        // This PLAY intent runs once the download finishes. It carries the track
                        // position, playlist id, manager prefix and title, and a pending intent
                        // that makes the manager reload the saved playlist file.
                        Intent playIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_MANAGER_PREFIX", Audio369303_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev734430.app824050.extra.TITLE", title);
                        }
                        Intent reloadIntent = Audio369303_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), reloadIntent, 0));
                        PendingIntent completed = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (completed != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent starts the service with autoplay on and the
                            // completion intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true, completed);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT", completed);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means the play action cannot be scheduled, so
                            // nothing is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                }
                break;

            case 12:
                final Intent downloadIntent;
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Plain download with no autoplay. It needs a cacheable track that is not
                        // a live stream, and uses the bound service or falls back to a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            break;
                        } else {
                            downloadIntent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this item does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (group 16) and stop (group 17) act only when the service holds this
                // playlist and the chosen row is its current track. Auto-resume is switched off
                // first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                boolean changed = false;
                // If the row is the service's current track, playback seeks to 0 and the cache
                // order is set to 0. Any other row only has its cache order set. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        changed = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemOrder(playlist.getItemUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemOrder(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes the track's cached copy, through the bound cache service or with a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                            break;
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369303_activity_title);
        // Inflates the player controls in place of the stub. Setting NO_ID as the inflated id
        // keeps the id the root has in its own layout, which onToolbarSwatchReady later finds with
        // findViewById.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        // The track list must exist in the layout, since the next calls use it without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // -1 marks the app icon as not yet read.
        if (appIcon == -1) appIcon = AppIcons.getIconId(this);
        // Stays false when there is no saved state, so a fresh start accepts a saved playlist up
        // to one day old.
        boolean restoring = false;
        if (savedInstanceState != null) {
            // restoring is true when track info was being shown or fetched, and it makes the
            // playlist load accept a saved copy of any age.
            restoring = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoring = restoring || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the track to start at launch; the service connection or refreshList plays it once
        // both the playlist and the service are ready.
        Intent myIntent = getIntent();
        if (myIntent != null) {
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, this instance starts nothing and waits
        // for the manager's broadcast. Otherwise an expandable playlist is loaded through the
        // manager, and a fixed one is built here at once.
        if (!Audio369303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369303_track_types, R.array.Audio369303_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A zero maximum age makes the manager accept a saved copy of any age. This is used
                // when track info is being restored, and otherwise a saved list up to a day old
                // (86,400,000 ms) is accepted.
                final long maxAge = (showingTrackInfo || restoring) ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from the four resource arrays, with the same
                // id that expandPlaylist uses. The stored shuffle and repeat modes are applied,
                // and the adapter is set up right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio369303/playlist_0";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio369303_track_files,
                        R.array.Audio369303_track_titles, R.array.Audio369303_track_descriptions,
                        R.array.Audio369303_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start, expandability is worked out again; after recreation the restored
            // flags are kept. Refresh progress shows only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369303_track_types, R.array.Audio369303_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio369303_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the foreground color from the toolbar theme until a
        // palette swatch supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while a lookup runs. Cancelling it stops the
                // task, clears pendingItem and removes the dialog, so the next showDialog builds a
                // fresh one and onPrepareDialog starts a new lookup. Nothing happens on cancel
                // when no task is recorded.
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar only when shareActionShown is set; otherwise it
        // is dropped from the menu.
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed. A showRefreshItem call
        // that ran before the menu existed is applied now through progressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup, interrupting it, and drops the references to the pending
        // track and the service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // This menu item only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved first, so refreshList can scroll back to it after the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // With a prepared player, the text is the now-playing text (unless it is empty or
                // the "no track" text), followed by the URI for a remote item. For example,
                // now-playing "A" and remote URI "u" give the listening text for "A" followed by "
                // u". Without a prepared player, the playlist's current item is used, and the app
                // name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        text = listeningText(track);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIcons.getAppName(this, appIcon));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                handled = true;
                break;
            // For the two shuffle items handled stays false, so the base class also receives them.
            // The repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.stop:
                // Stop sends the service's STOP action when a service is bound; the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible row and the playlist's player state and current index each time the
        // screen loses focus.
        saveListIndex();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Fills the dialog from the trackInfo* fields. A missing title falls back to a
                // placeholder string. Each other section hides its heading, divider and text when
                // its field is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout. Before layout the
                            // ScrollView has no content height, and the restored offset would be
                            // clamped to 0.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // Starts the lookup for pendingItem. A live stream fetches stream metadata, unless
                // its URI matches lastBadHtml, in which case empty info is shown at once. An asset
                // is read through an AssetFileDescriptor, and any other track is looked up by URI.
                final AudioItem saveItem = pendingItem;
                if (saveItem != null) {
                    if (saveItem.type.isLiveStream()) {
                        if (hasNewTrackInfo(saveItem.uri)) {
                            pendingItem = saveItem;
                            MetadataTask.Listener callback = new TrackInfo2Callback(this, saveItem);
                            currentTask = new MetadataTask(callback);
                            currentTask.execute(saveItem.uri);
                        } else {
                            showTrackInfo(saveItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = saveItem;
                        InfoCallback callback = new FeedInfoLookupCallback(this, saveItem);

                        if (saveItem.isAsset()) {
                            currentTask = new AssetInfoTask(callback);
                            try {
                                String uri = saveItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String assetName = (folder == null || "".equals(folder)) ? uri : (folder + '/' + uri);
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                currentTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FeedInfoLookupFailedCallback(this, saveItem));
                                }
                                return;
                            }
                        } else {
                            currentTask = new TrackInfoTask(callback);
                            currentTask.execute(saveItem.uri);
                        }
                    }
                } else {
                    // With nothing pending, for example when the dialog is rebuilt after its item
                    // was cleared, the cancelled callback is posted.
                    if (handler != null) {
                        handler.post(new FeedInfoLookupCancelledCallback(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub;
        SubMenu subMenu;
        // Each time the menu opens, the radio items that match the stored shuffle and repeat modes
        // are checked.
        sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            subMenu = sub.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffle = subMenu.findItem(id);
                if (shuffle != null) shuffle.setChecked(true);
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            subMenu = sub.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeat = subMenu.findItem(id);
                if (repeat != null) repeat.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {

        // Request codes 1 to 3 are the same context-menu groups passed to requestPermissions. When
        // permission is granted the stored track index is used, and the pending pair is cleared
        // whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to the screen, an EXPANDED status triggers a fresh expansion, and a SAVED
        // status reloads the saved copy if it is at most one day (86,400,000 ms) old. Any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio369303_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only when a lookup is pending. The scroll offset is read live from
        // the dialog, and only while it is showing; otherwise the last stored value is kept.
        if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent. BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected finishes the setup.
        if (!serviceConnected && !serviceConnecting) {
            serviceConnecting = true;
            Intent playerIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only when its field is null,
        // so repeated onStart calls never register twice. onStop unregisters them and clears the
        // fields.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, audioService is null, so this shows the disabled "no track"
        // state. It runs again from onServiceConnected.
        updateSeekAndState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the paused-time blinking while the screen is not visible.
        blinker.stop();

        // Saves the playlist only when the manager is not already saving or expanding, so this
        // save does not overlap one that is running.
        if (playlistExpandable && !Audio369303_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An established connection and a bind still pending are both unbound.
        if (serviceConnected || serviceConnecting) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceConnecting = false;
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
        // Clearing these views forces the setters and updateSeekAndState to look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            final String action = intent.getAction();
            // Player broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isCurrentPlaylistPlaying()) return;
            if ("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.STATE");
                intent.getIntExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeIndicator();
                        // Once stopped, the title is blanked unless it already shows the "no
                        // track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekAndState();
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                }
                // Every state change redraws the list, so the rows' play-state markers follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which is the case after
                // onStop until updateSeekAndState finds it again.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the "no track" text. While the player is stopped,
                // any new text is blanked unless the title already shows "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev734430.app824050.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev734430.app824050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: the service takes the new list when it
                // has no playlist or holds one that matches the current one.
                final boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through a static. The stored shuffle
                // and repeat modes override whatever the loaded copy carries.
                Playlist loaded = Audio369303_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager after it has been
                    // adjusted.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekAndState();
                    // If the player is paused on this playlist, the current-time display starts
                    // blinking.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the playlist is rebuilt by
                // expanding the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here because the
                // expand request already asks the manager to save after expanding. The refresh
                // progress is then hidden.
                final boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio369303_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here, by hiding the refresh progress.
                // valueOf throws on a status name that matches no constant.
                final String statusName = intent.getStringExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with playback state, then redraws the list if any record changed. owner must be set before
     * execute, since every step reads its fields.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio369303 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = NetworkUtils.canUseCache();
                final boolean queueEnabled = NetworkUtils.canDownload();
                // Without a player service, only file presence is checked. A cached item whose
                // file is missing, or whose cache use is disabled, loses its cached flag. A
                // DOWNLOADED item is flagged cached if its file exists, and otherwise reset to
                // NONE.
                if (owner.audioService == null) {
                    final int count = owner.playlist.size();
                    for (int ix = 0; ix < count && ! isCancelled(); ++ix) {
                        final AudioItem item = owner.playlist.getItem(ix);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                boolean synchOk = false;
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled) {
                                        synchOk =
                                                owner.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getItemPath(uri)).exists();
                                    }
                                    if (!synchOk) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled) {
                                        synchOk =
                                                owner.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getItemPath(uri)).exists();
                                    }
                                    if (synchOk) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // When the service plays a different playlist, nowPlaying is an empty item, so
                    // no row counts as the current one.
                    final boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem nowPlaying = isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int ix = 0; ix < count && ! isCancelled(); ++ix) {
                        final AudioItem item = owner.playlist.getItem(ix);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isThisItem = item.matches(nowPlaying);
                            if (owner.audioCacheService.containsItem(uri)) {
                                boolean synchOk = false;
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled) {
                                        synchOk =
                                                owner.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getItemPath(uri)).exists();
                                    }
                                    if (!synchOk) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled) {
                                        synchOk =
                                                owner.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getItemPath(uri)).exists();
                                    }
                                    if (synchOk) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. Rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // track are set to STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isThisItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in any other player state it is left alone.
                            if (isThisPlaylist && isThisItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when a
            // record changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.trackList != null) {
                    final RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text, for example "Song (Album, Artist, 1999)" with the URI added
     * for remote items. With no title the URI alone is used, and with neither the text is empty.
     */
    private String listeningText(final AudioItem item) {
        String title = null;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String audioAlbum = item.album;
                final String audioArtist = item.artist;
                final String audioYear = item.year;
                final boolean hasAudioAlbum = audioAlbum != null && audioAlbum.length() > 0;
                final boolean hasAudioArtist = audioArtist != null && audioArtist.length() > 0;
                final boolean hasAudioYear = audioYear != null && audioYear.length() > 0;
                // For example, title "Song" with only artist "Band" and year "1999" becomes "Song
                // (Band, 1999)". With only an album "LP" it becomes "Song (LP)".
                if (hasAudioAlbum || hasAudioArtist || hasAudioYear) {
                    trackTitle += " (";
                    if (hasAudioAlbum) {
                        trackTitle += audioAlbum;
                        if (hasAudioArtist) {
                            trackTitle += ", " + audioArtist;
                        }
                        if (hasAudioYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasAudioArtist) {
                        trackTitle += audioArtist;
                        if (hasAudioYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasAudioYear) {
                        trackTitle += audioYear;
                    }
                    trackTitle += ")";
                }

                // For a remote item the URI is added after a space, for example "Song (LP) u". A
                // local item keeps only the title.
                title = item.isRemote() ? ((trackTitle.length() > 0) ? (trackTitle + " ") : trackTitle) + item.uri : trackTitle;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, ((title != null) ? title : ""));
        return text;
    }

    /**
     * Records the request, then checks external-storage write permission. If it is missing, a
     * rationale dialog or a direct permission request follows, and the answer arrives in
     * onRequestPermissionsResult under the same request code. With permission held, the ringtone
     * is set at once.
     */
    private void handleStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean haveStoragePermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (!haveStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio369303.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // After a direct run the pending pair is cleared, so a later write-settings result cannot
        // repeat the action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives the manager a seed playlist that carries the id, load mode and current shuffle and
     * repeat modes, then sends EXPAND with the resource ids and asks it to save afterwards. The
     * seed must be set before the service starts so the manager sees it. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369303_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio369303/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio369303_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369303_track_files);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369303_track_titles);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369303_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369303_track_types);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Copies the mode to the service and the playlist, updates the icon, and commits it to
     * preferences synchronously, so getRepeatMode returns the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)  audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when its order now
     * differs from the local one, which stops a shared playlist object from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev734430.app824050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMs) {
        Intent playlistIntent = new Intent("net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.action.LOAD", null, this, Audio369303_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(playlistIntent);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so row 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, index);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * loadShuffleMode defaults to SEQUENTIAL, so whenever the preferences open it returns a value
     * and the fallbacks below are not reached. A stored name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode: the stored preference, which defaults to OFF, wins over the
     * playlist and the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar, times, title and buttons from the service when it holds this playlist,
     * and otherwise resets them to the "no track" state. The seek bar is looked up again each time
     * because onStop clears the field.
     */
    private void updateSeekAndState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates; progressRunnable posts itself
                        // again while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A user drag seeks the player only when it
                // holds this playlist, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
                hideTimeIndicator();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the seek bar and time once a second. The loop stops on the first tick after playback
     * stops, the service is gone, or seekBar becomes null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService == null) return;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A -1 position is passed on unchanged, and the progress bar clamps it to 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being available.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the write-settings grant; earlier versions
        // have no such grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showWriteSettingsDialog(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this app's package. The
                                // result returns through onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev734430.app824050"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, and its which argument tells OK from cancel.
     * Dismissing the dialog any other way runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener cb, DialogInterface.OnCancelListener cancelCb) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, cb)
                .setNegativeButton(android.R.string.cancel, cb)
                .setOnCancelListener(cancelCb)
                .create()
                .show();
    }

    /**
     * Forgets the running lookup and its track so the next request starts clean.
     */
    void resetTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_ID_TRACK_INFO);
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml, which skips the metadata fetch
     * for that stream.
     */
    private boolean hasNewTrackInfo(String trackUri) {
        return trackUri != null && ! trackUri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the handler, so it can be
     * called from a background thread. The progress dialog is removed before the info dialog
     * opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // The empty info is recognised by reference, comparing against the object
                    // TrackInfo2.empty() returns.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title reported by the stream is shown under the track title after
                        // a blank line. The status lines list online state, current and unique
                        // listeners, peak and maximum listeners, and bitrate.
                        title = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
                        shoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups have no artist, album or year, so those fields are cleared
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void applyThemeColors(int foregroundColor) {

        // -1 means no swatch color was given. The foreground is then the primary color of the
        // toolbar theme, or colorNormal stays unchanged when the theme attribute does not resolve.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = colorNormal = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            colorNormal = foregroundColor;
        }

        // The inactive tint equals the normal tint unless the toolbar theme supplies one derived
        // from colorNormal.
        colorInactive = colorNormal;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorInactive = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), colorNormal);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(colorNormal);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(colorNormal);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(colorNormal);
    }

    /**
     * Checks external storage, the playlist, a valid index, that the track is not a live stream,
     * and that a phone exists for a ringtone. It then hands the item, the folder and the type to
     * SetRingtoneService, and each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent rtIntent = new Intent(this, SetRingtoneService.class);
                    rtIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM", audioItem);
                    rtIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    rtIntent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(rtIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Gives the label used in the toasts above; any type other than ringtone, notification or
     * alarm throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Shows the refresh progress now, or remembers to do so once the menu item exists.
    private void showRefreshItem() {
        // The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu can
        // show the progress later.
        progressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /**
     * Clears progressWhenReady even when the item is missing, so a later menu creation does not
     * bring the progress back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist must be handed to the manager before the service starts, because the SAVE
     * request carries only the file name.
     */
    private void savePlaylist() {
        final String action = "net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.action.SAVE";
        Intent playlistIntent = new Intent(action, null, this, Audio369303_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio369303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The binder holds a reference to the service, which get() resolves; the result is
            // cast and may be null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceConnected = true;
            updateSeekAndState();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service already holds the same non-empty playlist, this screen adopts the
            // service's copy and points the adapter at it. If the service has no playlist or an
            // empty one, it is given this screen's playlist.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // A launch-requested track wins over autoPlayPending; both are cleared once one of
                // them has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The cache file is selected before the per-screen cache file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio369303_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // When the cache service disconnects, only the bound flag and cacheInfo are reset.
            cacheInfo = null;
        }
    };

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast object is reused, so quick shuffle or repeat toggles update its text
            // instead of piling up messages.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is missing, so the saved state and the "no
        // track" comparisons stay right.
        statusText = message;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(message);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor first. The service is started only when the adapter has an item at
     * that position and a service is bound. If the connection was dropped, it is bound again with
     * the same intent; otherwise the controls are refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceConnected) {
                serviceConnecting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndState();
            }
        }
    }

    /**
     * Creates the adapter the first time and only swaps its playlist after that, then restores the
     * saved scroll row. An autoplay request is consumed only when both the playlist and the
     * service are present, and it plays only when the player is stopped or is paused on another
     * playlist.
     */
    private void refreshList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio369303));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void applyLoadedPlaylist(Playlist newList) {
        // Callers assign the field before this runs, so playlist and newList are the same list. If
        // the service's list matches the same playlist but differs in content, the current index
        // moves to the service's current track, for example index 3 in the old list becoming index
        // 5 when that track now sits at 5. A match by item is tried first, then by URI.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.equalsPlaylist(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        // A service playing a different playlist keeps it, and the new list is not
                        // handed over.
                        return;
                    }
                    int oldIndex = oldList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            oldIndex = newList.indexOf(track);
                            if (oldIndex == -1) {
                                oldIndex = newList.indexOfUri(track.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this screen's playlist; in every other case
        // the play button shows.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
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

    private void hideTimeIndicator() {
        // The time view becomes visible again only after setCurrentTime has cached it; before that
        // this does nothing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips between visible and invisible, so the time blinks at the rate
                // Blinker runs this.
                currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = ! blinkState;
            }
        }
    });

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle on only re-tints the current drawable with the normal color. Shuffle off
            // also resets the drawable and uses the inactive tint.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            Resources r = getResources();
            Drawable d;
            switch (repeatMode) {
                // Repeat-one swaps to its own icon. The other modes share the plain repeat icon,
                // and OFF tints it inactive.
                case ONE_TRACK:
                    d = r.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(d);
                    repeatView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(d);
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(d);
                    repeatView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
