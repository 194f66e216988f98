/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. A static current playlist carries data between requests: a
 * load or an expand replaces it, and expand and save read it, so a load or setCurrentPlaylist must
 * come first. Each step records a status both in a volatile field and in private shared
 * preferences, which the static query methods read back from any context. Cancel intents are acted
 * on in onStartCommand, on the main thread, by flagging the service and stopping the running
 * loader or expander.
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

public class Audio369392_PlaylistManager extends IntentService {
	/**
	 * Each action selects a branch in onHandleIntent, except ACTION_CANCEL, which is acted on in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Zero disables the staleness check; if the extra is absent, a load defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the PlaylistStatus constant's name as a string, not the enum itself.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS";

	/**
	 * Sent with LocalBroadcastManager, so receivers must register with it in the same process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.broadcast.ERROR";


	/**
	 * Name of the private preferences file; KEY_STATUS inside it holds the last status name
	 * written by setStatus.
	 */
	private static final String PERSISTED_STATE_DATA = "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service instance; receivers of the loaded or expanded broadcasts
	 * fetch the playlist through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked before expanding and after loading.
	 */
	private volatile boolean cancelled;

	public Audio369392_PlaylistManager() {
		super("Audio369392_PlaylistManager");
	}

	/**
	 * The zero max age means a playlist built with this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio369392_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio369392_PlaylistManager.class);
		intent.putExtra(Audio369392_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 (zero) disables the staleness check, so the playlist is loaded whatever its age:
		intent.putExtra(Audio369392_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Shared by the action and broadcast names, but not by the extras, which lack the Audio369392
	 * segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev734430.app824050.Audio369392.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio369392_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio369392_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it converts the stored name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PERSISTED_STATE_DATA, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio369392_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each query reads the persisted status, so it also works from components that hold no
	 * reference to this service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio369392_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio369392_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the service is destroyed, stop the loader or expander. But don't stop the loader if it's about
		// to save the playlist.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on a single worker thread.
		if (intent != null && intent.getAction() != null) {
			if (ACTION_EXPAND_PLAYLIST.equals(intent.getAction())) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Reading the static once into a local keeps the whole expansion on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// playlistId is still null here, so the error broadcast carries only the
					// ERROR_EXPANDING status.
					broadcastError(null, playlistId);
					return;
				}
				// Each id names a string-array resource; the four arrays are handed to addTracks
				// together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false; a null filename with the flag set still reaches
				// savePlaylist, which rejects it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// We cancelled before we started expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and name in its constructor and the remaining
						// metadata from the current playlist below.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel delivered by onStartCommand while addTracks or build was
				// running, discarding any playlist built.
				if (expander != null && expander.isCancelled()) {
					// We cancelled previously
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// See if it worked or not
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and before the
					// expanded broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// Broadcast that we expanded the playlist so any service can read it from memory
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Global data for pickup
						Audio369392_PlaylistManager.currentPlaylist = expandedPlaylist;
						// Local data in the broadcast
						broadcastIntent.putExtra(Audio369392_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Send the broadcast:
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving changes the status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) {
						// Save the expanded playlist if requested
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_LOAD_PLAYLIST.equals(intent.getAction())) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel flag or a cancelled loader or expander wins over any result, so a
				// playlist read before the cancel is dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// See if it worked or not
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Broadcast that we loaded:
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Global data for pickup
							Audio369392_PlaylistManager.currentPlaylist = newPlaylist;
							// Local data in the broadcast
							broadcastIntent.putExtra(Audio369392_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio369392_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Send the broadcast:
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Unable to load playlist
						final Intent broadcastIntent = new Intent();
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Send back status and local data:
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio369392_PlaylistManager.EXTRA_FILENAME, filename);
						// Send the broadcast:
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(intent.getAction())) {
				// Uses currentPlaylist; if it is null, or the filename is null or empty,
				// savePlaylist broadcasts ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is still running in onHandleIntent; the cancel intent itself is still queued by super
	 * and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// try to stop the loader and expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the file's header first and reads the full playlist only when it is fresh. Example:
	 * with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge, status
	 * becomes STALE and null is returned; a timestamp in the future gives a negative age, also
	 * STALE; maxAge 0 never marks it stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Try loading the playlist
			try {
				// Taken before readFile so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Ignore if we're interrupted or cancelled
				} else {
					long age = now - loader.timestamp;
					boolean tooOld = (maxAge > 0 && (age < 0 ||  age > maxAge));
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this path returns a playlist; every other path returns null with
						// the status explaining why.
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces loader with one wrapping the playlist; because the status is SAVING, onDestroy
	 * leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error broadcast that every failure path falls
					// through to.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that we saved with details of where:
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(Audio369392_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Reports the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that we had error, along with details like filename and status:
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio369392_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio369392_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio369392_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows each
	 * setStatus.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PERSISTED_STATE_DATA, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Updates the in-memory field for this instance and the persisted copy read by the static
	 * query methods.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

}
