/*
 * Shows an audio playlist built from resource arrays, drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService, and offers per-track sharing, track info and
 * setting a track as ringtone, notification or alarm sound. The playlist is either built in
 * onCreate or loaded, expanded and saved by Audio369391_PlaylistManager, whose results arrive as
 * local broadcasts to PlaylistManagerReceiver and are fetched through its static
 * getCurrentPlaylist. onStart binds both services and registers three receivers; onStop undoes
 * each step, so the two must stay paired. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a once-a-second position poll, while shuffle and repeat
 * modes persist in SharedPreferences.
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
 * Listens for clicks on the player controls and receives row taps and context-menu requests from
 * PlaylistAdapter; in each context menu the row index travels as the item id and the chosen action
 * as the group id.
 */
public class Audio369391 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Static, so the value that isToolbarEnabled returns is shared by every instance of this
	 * screen.
	 */
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Last text put on the title view; it is saved and restored under StatusText and compared with
	 * the no_track string to tell the placeholder from a real title.
	 */
	private String statusText;
	/**
	 * The list on screen. It can be swapped for the service's own instance when both describe the
	 * same playlist, or for the manager's newly loaded or expanded one.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private final Handler handler = new Handler();
	private View infoView;
	/**
	 * True when the tracks go through the playlist manager service (load, expand, save to a JSON
	 * file) instead of being built in place; kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 until onCreate resolves it through AppIcons; afterwards it selects the app name used in
	 * share text.
	 */
	int themeIndex = -1;
	/**
	 * The track info dialog's contents live in these fields so onPrepareDialog can fill the view
	 * and onSaveInstanceState can keep them; infoScrollY is the description's scroll offset.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True while the track info dialog is meant to be up; its OK and cancel handlers clear it, and
	 * onCreate uses it to choose the playlist max age.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then expands the item.
	 */
	private boolean progressActive;
	/**
	 * When true, the next service connection or list refresh starts track 0; cleared once acted
	 * on, and reset in onCreate.
	 */
	private boolean refreshPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; it is played once and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Tint for the active controls, starting at this packed color until applyThemeColors derives
	 * one from the toolbar theme.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when inactive; applyThemeColors derives it from
	 * controlColor.
	 */
	private int indicatorColor = -536870913;
	/**
	 * Starts false; while false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = false;


	// region Activity
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369391_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private AudioCacheManager cacheSession;
	private LocalBroadcastManager localBroadcastManager;

	// region Activity Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369391_activity_title);

		// Inflate the music controls into the container, add click handlers and initialize UI
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// -1 equals View.NO_ID, which leaves the inflated root with the id from its own layout; if
		// inflation gives no view, the stub is hidden.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayButtons toggles their visibility;
		// every control routes its clicks to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Set up the recycler view for the playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later handlers use recyclerView without a null check, so the layout is expected to
		// contain it; setHasFixedSize tells RecyclerView that adapter changes do not alter its own
		// size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore instance state
		if (themeIndex == -1) {
			themeIndex = AppIcons.getIconId(this);
		}
		// Becomes true when a track info fetch was in progress before recreation; together with
		// showingTrackInfo it decides the playlist max age below.
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			boolean loadedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (loadedShowingTrackInfo) {
				showingTrackInfo = true;
			}
			// URL of the last stream whose metadata could not be loaded; isNewUrl uses it to skip
			// a repeat fetch.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isGettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");

			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is written back to the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Evaluate the Intent
		Intent intent = getIntent();
		if (intent != null) {
			// Which track to start once the service connects or the list is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Check for expandability and refresh needs
		refreshPending = false;

		// Prepare or restore the playlist
		if (!Audio369391_PlaylistManager.isLoadingOrExpanding(this)) {
			// This branch runs only while the manager is idle; when it is loading or expanding,
			// its broadcast delivers the list instead and the else branch only restores flags.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369391_track_types, R.array.Audio369391_track_files);
			if (playlistExpandable) {
				// Playlist can be expanded, check freshness of saved playlist and load or expand
				refreshNeeded = true;
				// Max age is 86,400,000 ms (24 hours) when no track info dialog is showing or
				// being fetched, otherwise 0; the receiver reacts to PLAYLIST_LOADED and
				// PLAYLIST_NOT_LOADED.
				boolean expired = !showingTrackInfo && !isGettingTrackInfo;
				long maxAge = expired ? (1000 * 60 * 60 * 24) : 0;
				loadPlaylist(maxAge);
			} else {
				// Playlist could not be expanded, refreshNeeded is false, just prepare it for display
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio369391/playlist_5";
				expander = expander.addTracks(this, R.array.Audio369391_track_files, R.array.Audio369391_track_titles, R.array.Audio369391_track_descriptions, R.array.Audio369391_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// Creates or updates the adapter and may start an autoplay track.
				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation the saved values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio369391_track_types, R.array.Audio369391_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Shows the refresh progress now, or defers it until the menu exists.
			if (Audio369391_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the initial rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the colors to be taken from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the screen returns from being stopped, the manager's status decides: a saved
		// playlist is reloaded with a 24-hour max age, an expanded one is expanded again, and any
		// other status changes nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio369391_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			} else if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved so the recreated screen knows a track info fetch was in progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog and its view exist; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null) {
			View scrollview = infoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				infoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row, player state and current track in this activity's
		// preferences before the screen may be killed.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Set by onRetainCustomNonConfigurationInstance, which runs when the screen is recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart before onServiceConnected
		// does not bind twice; onStop unbinds when either flag is set. The player-type extra is 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("net.mivorio.dev734430.app824050.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound only turns true in onServiceConnected, so the cache connection is requested
		// on each start until it connects.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, which keeps every registration matched by one unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev734430.app824050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev734430.app824050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Synchronises the controls with the service; before the service connects audioService is
		// null and the controls show the stopped state.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the blinking of the time label used while paused.
		blinkTimer.stop();

		// Save when the playlist can be expanded,
		// unless the playlist manager is busy with it
		if (playlistExpandable && !Audio369391_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are checked because a bind may still be pending; clearing them lets the next
		// onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear some references that are no longer valid
		titleView = null;
		// Dropped so the next lookup finds the views afresh; setTrackTitle, resetProgress and
		// refreshPlaybackUi look them up again when null.
		seekBar = null;
		// Collapses the refresh progress and clears progressActive.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running track info task is cancelled and its item dropped; the service reference is
		// released.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen: if writing is now allowed and a request is
		// pending, the storage permission step runs next; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 each map to a ringtone type; on a grant setRingtone runs with
		// the pending track index, and only after that are both pending fields reset, whatever the
		// outcome.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch color; otherwise the control bar takes the toolbar
		// color. The foreground color then tints the controls.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, e.g. title Song, artist A, no
	 * album, year 1999 gives "Song (A, 1999)"; a remote item then gets a space and its URI. With
	 * no title the URI alone is used. The result, even when empty, goes through the listening_to
	 * format.
	 */
	private String describeTrack(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String extra = "";
					extra += title + " (";
					if (hasArtist) {
						extra += artist;
						if (hasAlbum) {
							extra += ", " + album;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasAlbum) {
						extra += album;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}
					title = extra + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				result = title;
			} else {
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}
	// endregion

	// region Activity Events
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item shows as an always-visible action with its icon only while
		// showShareAction is set; otherwise it is removed.
		if (showShareAction) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded; a progress request that
		// showRefreshAction deferred is honoured now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the current modes; SEQUENTIAL maps to the off entry
		// and any other shuffle mode to the on entry.
		MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
		if (itemShuffle != null) {
			SubMenu subMenu = itemShuffle.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentMode = resolveShuffleMode();
				MenuItem selectedMode = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}

		MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
		if (itemRepeat != null) {
			SubMenu subMenu = itemRepeat.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = resolveRepeatMode();
				// OFF, and any mode not listed below, keeps the off entry.
				int modeItemId = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedMode = subMenu.findItem(modeItemId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean isExecuted = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isExecuted = true;
				break;
			}
			// The shuffle items leave isExecuted false, so the base class also receives them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes need a playlist; without one the item falls through to the base
			// class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isExecuted = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isExecuted = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isExecuted = true;
				}
				break;
			}
			// Saves the scroll position, then asks the manager for a new expansion, which also
			// shows the progress.
			case R.id.refresh: {
				// Save the top visible item of the list
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				isExecuted = true;
				break;
			}
			// Prefers the service's now-playing text once it is prepared, skipping the no_track
			// placeholder, and appends the URI of a remote item; otherwise it describes the
			// selected list item, and as a last resort names the app.
			case R.id.share: {
				String audioText = "";
				if (audioService != null && audioService.isPrepared()) {
					// Get the current item if there is one - held by the service
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						audioText = getString(R.string.listening_to, title);
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (audioText.length() > 0) audioText += " ";
						audioText += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the selected item
					audioText = describeTrack(playlist.getCurrentItem());
				}
				if (audioText.length() == 0) { // If still empty, we never started playing
					audioText = getString(R.string.listening_to, AppIcons.getAppName(this, themeIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(sharingIntent);
				isExecuted = true;
				break;
			}
			// Sends the stop action to the service's own class as a start command.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				isExecuted = true;
				break;
			}
		}
		// Items not handled above go to the base class.
		if (!isExecuted) {
			isExecuted = super.onOptionsItemSelected(item);
		}
		return isExecuted;
	}
	// endregion
	// region OnClickListener for Playlist
	@Override
	public void onClick(View v) {
		if (v == null) return;

		// Hands this playlist to the service and asks it to play the list's current index, or 0
		// when there is no list.
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", playIndex);
				playIntent.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (v.getId() == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
			switch (currentRepeatMode) {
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

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
	 * so it is set before startService.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.SAVE", null, this, Audio369391_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369391_playlist.json");
		Audio369391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds; the
	 * receiver reacts to PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent managerIntent = new Intent("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.LOAD", null, this, Audio369391_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369391_playlist.json");
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Hands the manager a playlist with id and modes but no tracks, plus the four resource array
	 * ids to fill it from, and asks it to save afterwards; the intent uses the application
	 * context. The receiver reacts to PLAYLIST_EXPANDED and ERROR.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369391_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio369391/playlist_5";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist candidate = expander.build();
		Audio369391_PlaylistManager.setCurrentPlaylist(candidate);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369391_track_files);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369391_track_titles);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369391_track_descriptions);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369391_track_types);
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME", "Audio369391_playlist.json");
		managerIntent.putExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshAction();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressActive
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu is not ready yet, start the progress once it is
			startWhenReady = true;
		}
		progressActive = startWhenReady;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}
	// endregion

	// region Context menu for individual tracks
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries; all start false.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// The row index doubles as item id and the group id picks the action: 6 info, 1 ringtone,
		// 2 notification, 3 alarm, 4 share. The ringtone entry also needs a phone radio.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isCellular()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// index was passed into itemId
		int index = item.getItemId();
		// The row index comes back as the item id; -1 is not a row.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission; each step keeps the request code and index pending until it completes or
			// is declined.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSIONS_REQUEST_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
					}
				}
				break;
			}
			// Builds a plain-text send intent from the row's description; a missing list or item
			// shows an error toast instead.
			case 4: {
				if (shareAllowed) {
					int error = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String audioText = describeTrack(audioItem);
							if (audioText.length() == 0) { // If still empty, we never started playing
								audioText = getString(R.string.listening_to, AppIcons.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, audioText);
						} else {
							error = R.string.error_could_not_get_selected_item;
						}
					} else {
						error = R.string.error_no_playlist;
					}
					if (error != 0) {
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Records the item and shows the progress dialog; onPrepareDialog starts the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live track and then plays it. The play intent carries
			// index, player type, playlist id, manager prefix and title, plus a PendingIntent that
			// reloads the saved playlist; fresh request codes from IdGenerator keep these
			// PendingIntents from matching earlier ones.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentList = playlist;
						String title = audioItem.title;
						Intent intentPlay = new Intent("net.mivorio.dev734430.app824050.audio.action.PLAY", null, this, AudioService.class);
						intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", index);
						intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_ID", currentList.id);
						}
						intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_MANAGER_PREFIX", Audio369391_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.TITLE", title);
						}

						intent = Audio369391_PlaylistManager.createLoadIntent(this, "Audio369391_playlist.json");
						intentPlay.putExtra("net.mivorio.dev734430.app824050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);
						if (playIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// Without a bound cache service the request goes out as a start
							// command; otherwise the service is called directly.
							if (audioCacheService == null) {
								intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							} else {
								audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			// Same as the group above but with autoplay off.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; auto-resume is switched off first.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the current track the service seeks to 0; in either case the bound cache service
			// gets order 0 for the row's URI and the list is redrawn.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needsRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemOrder(playlist.getItemUri(index), 0);
						}
						needsRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemOrder(playlist.getItemUri(index), 0);
						needsRefresh = true;
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the service or through a start command.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("net.mivorio.dev734430.app824050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			// Groups not listed go to the base class; handled groups return true.
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}


	// endregion

	// region Events from PlaylistAdapter
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	// endregion


	// region Audio Playback
	private int permissionRequestCode = -1;
	/**
	 * The ringtone request waiting on a dialog, the settings screen or the permission prompt; -1
	 * in both means none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * 50 identifies the write-settings activity result; 1 to 3 serve both as runtime permission
	 * request codes and as the choice of ringtone, notification or alarm.
	 */
	final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	final static int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	final static int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Managed dialog ids for showDialog; they share values with request codes but travel through
	 * separate calls.
	 */
	final static int DIALOG_SHOW_TRACK_INFO = 2;
	final static int DIALOG_GETTING_INFO = 3;
	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Stores the pending request, then explains it; OK opens the system screen for this package's
	 * write-settings access, whose result reaches onActivityResult with code 50, while any other
	 * button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				// listener
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev734430.app824050"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				// cancel listener
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 no grant is needed, so this returns true; from 23 on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean writeSettingsOkToRun = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this)) {
				writeSettingsOkToRun = true;
			} else {
				writeSettingsOkToRun = false;
			}
		}
		return writeSettingsOkToRun;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE: when missing, a rationale is shown if the system suggests one
	 * and the prompt follows, its answer reaching onRequestPermissionsResult under the same
	 * request code; when held, the sound is set at once.
	 */
	private void handleStoragePermission(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						// listener
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio369391.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						// cancel listener
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// Permission is already held, so the request runs now.
			switch (requestCode) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back and
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionRationale(String message,
	                                     DialogInterface.OnClickListener clickListener,
	                                     DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder =
				new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
		alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}

	/**
	 * Null or empty text shows nothing; reusing one Toast lets a new message replace the text of
	 * the previous one.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Updates both the screen's list and the service's list, then commits the mode name under
	 * PLAYLIST_MODE and shows the message, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or
				// hasSameOrder reports a different order from it.
				boolean needsRandomize = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsRandomize) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = playerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String shuffleModeName = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", shuffleModeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and commits the name
	 * under REPEAT_MODE; the message, if any, shows as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = playerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String repeatModeName = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon with the inactive tint; SHUFFLE keeps the drawable and
	 * uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; for each listed mode the final SRC_IN setColorFilter
	 * decides the tint, so only OFF gets the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Goes through the resolve methods, so saved preferences win over the list and the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows.
	 * Each button is looked up while its field is still null.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 asks for the toolbar theme's primary color; if the theme attribute is missing,
	 * controlColor keeps its current value. indicatorColor becomes the theme's inactive shade of
	 * controlColor, or controlColor itself without a theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		indicatorColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
	}

	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Localised name of a RingtoneManager type for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; the first failure shows a toast and returns. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			AudioItem audioItem;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean isCellular() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) return true;
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage is mounted for reading and writing.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Moves the selection, then asks the service to play the row the adapter holds at that index.
	 * Nothing plays while audioService is null; when the bound flag is off, the same play intent
	 * is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev734430.app824050.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}
	// endregion


	// region Saved/Restored State
	private SharedPreferences playerPrefs() {
		// Preference file for the modes; restoreListScroll and saveListState use the activity's
		// own preferences instead.
		return getSharedPreferences("net.mivorio.dev734430.app824050.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored name as an enum, OFF when none is stored; a name that is not a constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = playerPrefs();
		if (prefs != null) {
			String defaultName = Playlist.RepeatMode.OFF.name();
			String repeatMode = prefs.getString("REPEAT_MODE", defaultName);
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return mode;
	}

	/**
	 * Same as savedRepeatMode for shuffle, read from PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = playerPrefs();
		if (prefs != null) {
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleMode = prefs.getString("PLAYLIST_MODE", defaultName);
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return mode;
	}

	/**
	 * Precedence: saved preference, then the list, then the service, then OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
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
	 * Precedence: saved preference, then the list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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
	 * Scrolls to the row saved under listIndex, or row 0 when none is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int keepFirstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(keepFirstVisible);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, stored as 0;
	 * player state and current index are saved too when a list exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// endregion
	// region Dialog methods

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the activity keeps each created dialog, and onPrepareDialog runs before
		// every show, which is where content is filled and fetches start.
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_GETTING_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog builds
				// a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_SHOW_TRACK_INFO: {
				// infoView is kept in a field for onPrepareDialog and onSaveInstanceState.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(infoView);
				// OK and cancel both clear showingTrackInfo, so onPrepareDialog and
				// onSaveInstanceState treat the dialog as closed.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Filled only while the flag says the dialog is meant to be up. Each section
				// (heading, divider, text) shows when its text is non-empty and hides otherwise;
				// the title falls back to track_has_no_title.
				if (!showingTrackInfo || infoView == null) break;
				TextView tv;

				tv = (TextView) infoView.findViewById(R.id.title_text);
				if (tv != null) {
					String titleText = getString(R.string.track_has_no_title);
					if (infoTitle != null && infoTitle.length() > 0) {
						titleText = infoTitle;
					}
					tv.setText(titleText);
				}

				String infoText;
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				infoText = infoArtist;
				if (infoText != null && infoText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoText);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				infoText = infoAlbum;
				if (infoText != null && infoText.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoText);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				infoText = infoYear;
				if (infoText != null && infoText.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoText);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				infoText = infoShoutcast;
				if (infoText != null && infoText.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoText);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				infoText = infoDescription;
				if (infoText != null && infoText.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoText);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done
						final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
						// Posted so the saved offset is applied after layout has given the scroll
						// view its content height.
						if (scroll != null) {
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, infoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_INFO: {
				// Get info about the item we want to show
				final AudioItem audioItem = pendingItem;
				// Live streams fetch stream metadata unless their URL is the one that failed last;
				// then only what the list knows is shown.
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewUrl(audioItem.uri)) {
							// Load the stream metadata from the web
							pendingItem = audioItem;
							MetadataTask task = new MetadataTask(new Audio369391_StreamStatusListener(this, audioItem));
							pendingTask = task;
							task.execute(audioItem.uri);
						} else {
							// Loading failed for this stream before, show what is known
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
						break;
					}
					pendingItem = audioItem;

					// A null info uses the list title and empty artist, album and year. Dialog
					// work is posted to the handler, which is bound to the thread that created the
					// activity.
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							final String title = info != null ? info.title : null;
							final String artist = info != null ? info.artist : "";
							final String album = info != null ? info.album : "";
							final String year = info != null ? info.year : "";
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										infoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										infoArtist = artist;
										infoAlbum = album;
										infoYear = year;
										infoShoutcast = "";
										infoDescription = audioItem.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets open as file descriptors, prefixed by the playlist folder: folder
					// music and URI a.mp3 become music/a.mp3. If opening fails, the dialog shows
					// only what the list knows.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetFile = audioItem.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetFile = playlist.folder + "/" + assetFile;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);
							task.execute(assetFileDescriptor);
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show what the playlist knows about the track
										removeDialog(DIALOG_GETTING_INFO);
										infoTitle = audioItem.title;
										infoArtist = "";
										infoAlbum = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = audioItem.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Other items are read from their URI.
						TrackInfoTask task = new TrackInfoTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				} else {
					// No pending item: the progress dialog is removed and an error toast shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
								Toast.makeText(Audio369391.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	// endregion
	// region Audio Player Service
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, takes the service from the binder and refreshes the controls, blinking if paused
	 * on this playlist. A non-empty service list for the same playlist replaces the local instance
	 * in field and adapter so both share one state; an empty or missing one is replaced by the
	 * local list. A pending autoplay track, or track 0 when refreshPending, then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState audioState = audioService.getState();
				if (audioState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				// Merge the two playlists if needed!
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Different instance but same playlist!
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

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time label between visible and invisible; started while playback is
	 * paused.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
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
	 * Looks the seek bar up on each call. When the service holds this playlist and is prepared,
	 * max is the duration in ms, a position of -1 shows 0:00, and progressUpdater is scheduled one
	 * second out while playing. Otherwise the controls take the stopped look and the list is
	 * redrawn so no row appears active.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is stored, or the
					// stored text is the placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String displayTime;
					int msecs = audioService.getPosition();
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						displayTime = TimeFormatter.format(msecs);
					} else {
						seekBar.setProgress(0);
						displayTime = "0:00";
					}
					setCurrentTime(displayTime);
					int milliSeconds = audioService.getDuration();
					setTotalTime(milliSeconds != -1 ? TimeFormatter.format(milliSeconds) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; only user drags seek, and only while the
				// service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Refresh the list so that no item shows as playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String formatted) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatted);
		}
	}

	private void setTotalTime(String formatted) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formatted);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the label visible so stopping mid-blink cannot leave it hidden; does nothing until
	 * the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (playlist.isSamePlaylist(p)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * Gives newPlaylist to the service. If the service's list differs from the screen's, this only
	 * happens for the same playlist, carrying the playing track over: its index is kept unless -1
	 * or pointing elsewhere, else the playing item is searched by item, then URI. E.g. index 3
	 * holds X while Y plays and Y sits at 5 in the new list: index 5 is set. Player state is
	 * copied too.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.equalsPlaylist(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the playing track over to the new playlist
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Broadcasts are acted on only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev734430.app824050.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.STATE");
				intent.getIntExtra("net.mivorio.dev734430.app824050.extra.PLAYER_TYPE", 0);
				// The state arrives by name; valueOf throws on an unknown one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows pause and resets progress; Stopped resets and clears a real
					// title; Playing refreshes everything; Paused shows play and blinks the time.
					// The list is redrawn afterwards so rows reflect the new state.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
				}
				// Let the list representation change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev734430.app824050.broadcast.POSITION_CHANGED".equals(action)) {
				// Position in milliseconds, applied only while the seek bar is looked up.
				if (seekBar != null) {
					int millis = intent.getIntExtra("net.mivorio.dev734430.app824050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					setCurrentTime(TimeFormatter.format(millis));
				}
			} else if ("net.mivorio.dev734430.app824050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the placeholder; while stopped, a new text is blanked when a
				// real title is already shown.
				String text = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState audioState = audioService.getState();
						if (audioState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if (!"net.mivorio.dev734430.app824050.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev734430.app824050.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is excluded by the condition, so only ERROR arrives here; its
				// message, when present, replaces the title.
				String errorMessage = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	// endregion
	// region Set Ringtone Service
	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev734430.app824050.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	// endregion

	// region Playlist Manager Service
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reacts to the playlist manager's results, which carry the list through its static
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// keepPosition and the modes are taken before the list is replaced; the service
				// keeps position when it holds no list or the same playlist. The new list takes
				// the saved modes, merges into the service, fills the adapter and is saved again.
				boolean keepPosition = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist candidate = Audio369391_PlaylistManager.getCurrentPlaylist();
				if (candidate != null) {
					playlist = candidate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (keepPosition) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState audioState = audioService.getState();
						if (audioState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading fails, a new expansion starts.
				expandPlaylist();
			} else if ("net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like PLAYLIST_LOADED but without saving, since the expand request already asked
				// the manager to save; the progress is hidden whether or not a list came back.
				boolean keepPosition = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist candidate = Audio369391_PlaylistManager.getCurrentPlaylist();
				if (candidate != null) {
					playlist = candidate;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (keepPosition) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			} else if (!"net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev734430.app824050.Audio369391.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no action; for ERROR only ERROR_EXPANDING matters, hiding
				// the progress. An unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use with this screen as click and context listener; later only
	 * the list is swapped. Autoplay fires only if the service is stopped or paused on another
	 * playlist, so a track of this list that is playing or paused is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369391));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the last known position
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Only play if stopped, or paused on a different playlist
				Playlist p = audioService.getPlaylist();
				boolean sameLists = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				// Only play if stopped, or paused on a different playlist
				Playlist p = audioService.getPlaylist();
				boolean sameLists = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
					playTrack(0);
				}
			} else {
				// Nothing pending: refreshPending stays as it is.
				return;
			}
			refreshPending = false;
		}
	}
	// endregion

	// region Track Info
	volatile String lastBadHtml;
	/**
	 * lastBadHtml is volatile and saved across recreation. pendingItem and pendingTask describe
	 * the fetch in progress and are cleared when its result or failure arrives.
	 */
	AudioItem pendingItem;
	InfoTask pendingTask;

	/**
	 * Clears the fetch in progress.
	 */
	void resetTrackInfoState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Only resets the stored scroll offset.
	 */
	void updateTrackInfoViews() {
		infoScrollY = 0;
	}

	/**
	 * Discards the kept info dialog so the next showDialog builds a new one.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * A null URL counts as not new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch, then on the handler's thread swaps the progress dialog for the
	 * info dialog filled from the stream result.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 mediaResult) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					fillStreamInfo(audioItem, mediaResult);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Only a result other than the instance empty() returns, compared by reference, counts as
	 * data. The song title follows the list title after two line separators; a non-zero
	 * streamStatus reads online. Artist, album and year are blanked.
	 */
	private void fillStreamInfo(AudioItem audioItem, TrackInfo2 mediaResult) {
		String shoutcastText;
		if (mediaResult != null && mediaResult != TrackInfo2.empty()) {
			// Get values from online info
			String lineSep = System.getProperty("line.separator");
			if (mediaResult.getSongTitle().length() > 0) {
				infoTitle = audioItem.title + lineSep + lineSep + mediaResult.getSongTitle();
			} else {
				infoTitle = audioItem.title;
			}

			shoutcastText = "";
			if (mediaResult.streamStatus != 0) {
				shoutcastText += getString(R.string.metadata_status_online) + lineSep;
			} else {
				shoutcastText += getString(R.string.metadata_status_offline) + lineSep;
			}
			shoutcastText += getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners) + lineSep;
			shoutcastText += getString(R.string.metadata_peak_listeners, mediaResult.peakListeners) + lineSep;
			shoutcastText += getString(R.string.metadata_max_listeners, mediaResult.maxListeners) + lineSep;
			shoutcastText += getString(R.string.metadata_bitrate, mediaResult.bitrate);
		} else {
			infoTitle = audioItem.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}
	// endregion

	// region Cache Sync Task
	private CacheSyncTask cacheTask;

	/**
	 * Polls the service once a second while it plays; rescheduling stops when playback stops or
	 * the seek bar field is null, as after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// endregion

	// region Cache Service
	private AudioCacheService audioCacheService;
	/**
	 * On connect, selects audio_cache.dat and then merges this screen's Audio369391_cache.dat into
	 * it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio369391_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	/**
	 * True only between connect and disconnect or onStop.
	 */
	private boolean cacheBound;

	/**
	 * Reconciles cache entries with the list; activity must be set before execute. Entries flagged
	 * cached lose the flag when the file is gone or caching is off; DOWNLOADED ones gain it or
	 * fall back to NONE. With the service bound, queued items download when allowed, stale PLAYING
	 * or STREAMING marks become STOPPED, and the current item takes PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio369391 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist p = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean updatedCache = false;
			if (p != null && cacheService != null) {
				boolean isCacheEnabled = NetworkUtils.canUseCache();
				boolean isAutoDownload = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, each item is compared against
					// AudioItem.empty() for isCurrent.
					AudioItem audioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String keyfilename = item.uri;
						boolean isCurrent = item.matches(audioItem);
						// Only entries the cache service already knows are reconciled here; the
						// current item's status below is set even when it is not known yet.
						if (cacheService.containsItem(keyfilename)) {
							CacheItem cacheItem = cacheService.getCacheItem(keyfilename);

							// Drop items whose downloaded file is no longer available
							if (cacheItem.cached) {
								// A download counts as complete only when caching is allowed, a
								// file name is recorded and the file exists at the service's path.
								boolean isDownloadComplete = isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(keyfilename)).exists();
								if (!isDownloadComplete) {
									cacheService.setItemFlag(keyfilename, false);
									updatedCache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isDownloadComplete = isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(keyfilename)).exists();
								if (isDownloadComplete) {
									cacheService.setItemFlag(keyfilename, true);
								} else {
									cacheService.setItemStatus(keyfilename, CacheItem.CacheState.NONE);
								}
								updatedCache = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isPlayingPlaylist || !isCurrent) {
									cacheService.setItemStatus(keyfilename, CacheItem.CacheState.STOPPED);
									updatedCache = true;
								}
							}
						}
						if (isPlayingPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setItemStatus(keyfilename, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(keyfilename, CacheItem.CacheState.PLAYING);
								}
								updatedCache = true;
							} else if (activity.audioService.isPaused()) {
								cacheService.setItemStatus(keyfilename, CacheItem.CacheState.PAUSED);
								updatedCache = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String keyfilename = item.uri;
						if (cacheService.containsItem(keyfilename)) {
							CacheItem cacheItem = cacheService.getCacheItem(keyfilename);
							if (cacheItem.cached) {
								boolean isDownloadComplete = isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(keyfilename)).exists();
								if (!isDownloadComplete) {
									cacheService.setItemFlag(keyfilename, false);
									updatedCache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isDownloadComplete = isCacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(keyfilename)).exists();
								if (isDownloadComplete) {
									cacheService.setItemFlag(keyfilename, true);
								} else {
									cacheService.setItemStatus(keyfilename, CacheItem.CacheState.NONE);
								}
								updatedCache = true;
							}
						}
					}
				}
			}
			// True when any cache entry changed, which makes onPostExecute redraw the list.
			return updatedCache;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground; the list is redrawn only when something changed and
			// the task was not cancelled.
			Boolean updatedCache = (Boolean) result;
			if (!isCancelled()) {
				if (updatedCache && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// endregion
}
