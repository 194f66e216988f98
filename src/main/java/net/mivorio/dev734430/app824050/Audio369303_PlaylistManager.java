/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, so other components can poll it through the static
 * readStatus helpers. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist has to come first. CANCEL is handled on
 * the main thread in onStartCommand, which flags the active loader and expander before the worker
 * checks them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio369303_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "net.mivorio.dev734430.app824050.Audio369303.PlaylistManager.";
	/**
	 * ACTION_BASE is a compile-time constant, so it already holds its value when getActionPrefix
	 * runs during static initialization.
	 */
	private static final String ACTION_MANAGER = getActionPrefix()
			+ "action.";
	private static final String ACTION_LOAD = ACTION_MANAGER + "LOAD";
	private static final String ACTION_EXPAND = ACTION_MANAGER + "EXPAND";
	private static final String ACTION_SAVE = ACTION_MANAGER + "SAVE";
	private static final String ACTION_CANCEL = ACTION_MANAGER + "CANCEL";

	private static final String BROADCAST_MANAGER = getActionPrefix()
			+ "broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_MANAGER
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_MANAGER
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_MANAGER
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_MANAGER
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_MANAGER + "ERROR";
	public static final String EXTRA_MAX_AGE = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = Audio369303.class.getPackage()
			.getName()+".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = Audio369303.class
			.getPackage().getName()+".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MANAGER_STATUS = Audio369303.class
			.getPackage().getName()+".PlaylistManager.extra.STATUS";
	private static final String PREFS_PLAYLIST_MANAGER = "net.mivorio.dev734430.app824050.Audio369303.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * The status is also kept in shared preferences, so other components can read it with
	 * readStatus without binding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio369303_PlaylistManager()
	{
		super("Audio369303_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; createLoadIntent passes 0, which loadPlaylist treats as no
				// age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// && binds tighter than ||, so the last clause means an expander exists and is
				// cancelled. A cancel during the read wins over any result.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| this.expander != null
						&& this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The not-loaded broadcast carries the status name, e.g. STALE or NOT_FOUND, so
				// receivers can tell why.
				if (playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so a concurrent setCurrentPlaylist can't change which playlist is
				// expanded.
				final Playlist pl = currentPlaylist;
				if (pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistName = pl.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name still passes this test; savePlaylist then reports ERROR_SAVING.
				boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist p = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if(pl != null)
				{
				Resources res = getResources();
				if(res!=null)
				{
					// Starts from the current playlist's id and name and copies its metadata;
					// addTracks takes four parallel string arrays from resources.
					expander = new Playlist.PlaylistExpander(pl.id,pl.name);
					if(expander!=null)
					{
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = pl.description;
						expander.author = pl.author;
						expander.category = pl.category;
						expander.artwork = pl.artwork;
						p = expander.addTracks(files,titles,
								descriptions,
								trackTypes).build();
					}
				}
				}
				// Checked after build because a CANCEL can reach the expander from onStartCommand
				// while tracks are being added.
				if(expander!=null&&expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
					return;
				}
				if(p!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expanding, while the
					// broadcast and currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(pl);
					if(p!=null)
						broadcastPlaylistExpanded(p);
					// Status is EXPANDED first; a save then moves it through SAVING to SAVED or
					// ERROR_SAVING.
					if(doSave)
						savePlaylist(p, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Acted on here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would see CANCEL only after the running request ends; super still
			// queues it, but onHandleIntent has no branch for it.
			final boolean cancelling = ACTION_CANCEL.equals(action);
			if (cancelling)
			{
				cancelled = true;
				if(loader!=null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * assigns and uses these.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Private and only ever set to true, so after a cancel, later LOAD and EXPAND requests to this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper needs this; IntentService runs onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save also runs through loader, so it is left alone while status is SAVING.
		if(status!=PlaylistStatus.SAVING&&loader!=null&&(loader.isRunning()||loader.isPending()))
		{
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander!=null&&(expander.isRunning()||expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl)
	{
		if (pl != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_MANAGER_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist pl)
	{
		if (pl != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename,String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell CANCELLED_* from error states; filename and id are
		// added only when known.
		intent.putExtra(EXTRA_MANAGER_STATUS,status.name());
		if(filename!=null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, s.name());
				// commit writes synchronously, so the stored status is updated before the worker
				// moves on.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		// With no stored value, UNKNOWN is returned.
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return (ret);
	}
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		writeStatus(PREFS_PLAYLIST_STATUS, s);
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio369303_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return (intent);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s==PlaylistStatus.LOADING||s==PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s==PlaylistStatus.SAVING||s==PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// now is taken before the read, so time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this,filename);
				// A cancelled or failed read returns null without setting a new status, so LOADING
				// stays in place.
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				// With the one-day default, a file written 25 hours earlier, or one with a future
				// timestamp, is STALE.
				if(maxAge <= 0 || !(age < 0 || age > maxAge))
				{
					Playlist playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return (playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (null);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with one built from the playlist, which is why onDestroy checks for
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error lines
				// below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
}
