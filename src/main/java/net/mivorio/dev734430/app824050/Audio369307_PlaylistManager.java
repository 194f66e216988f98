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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. It
 * reports results through local broadcasts and also writes its status to SharedPreferences, so
 * other components can poll it with readStatus.
 */
public class Audio369307_PlaylistManager extends IntentService
{
  private static final String prefix = "net.mivorio.dev734430.app824050.Audio369307.PlaylistManager.";
  private static final String ACTION_LOAD = prefix + "action.LOAD";
  private static final String ACTION_EXPAND = prefix + "action.EXPAND";
  private static final String ACTION_SAVE = prefix + "action.SAVE";
  private static final String ACTION_CANCEL = prefix + "action.CANCEL";
  private static final String ACTION_ERROR = prefix + "broadcast.ERROR";
  private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev734430.app824050.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev734430.app824050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "net.mivorio.dev734430.app824050.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev734430.app824050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * This static field is shared by every intent and instance. EXPAND and SAVE read it, and
   * successful LOAD and EXPAND requests replace it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio369307_PlaylistManager()
  {
    super("Audio369307_PlaylistManager");
  }

  /**
   * Returns null when the file is missing, fails to read, is cancelled or is stale. The cause is
   * recorded through setStatus, not returned.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.readFile(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // The age is the current time minus the file's timestamp. For example, with a maximum
          // age of 86400000 ms (one day), a file written 90000000 ms ago is stale, and so is one
          // whose timestamp lies in the future.
          long l2 = l1 - this.loader.timestamp;
          // with a positive maximum age, files that are too old or dated in the future are stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * The maximum age of 0 turns off the staleness check. Without this extra, onHandleIntent would
   * default to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio369307_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  public static String getActionPrefix()
  {
    return prefix;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the persisted status, so it also answers after this service has stopped. An unknown
   * stored name makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("net.mivorio.dev734430.app824050.Audio369307.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes synchronously, so a readStatus call on another thread sees the new value
        // straight away.
        localEditor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
   * plus an error broadcast. An IOException leads to the same result.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    writeStatus("STATUS", paramPlaylistStatus);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a read or write outside SAVING status is flagged
    // as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if (ACTION_LOAD.equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the maximum age defaults to one day (86400000 ms).
        long l2 = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((str5 == null) || ("".equals(str5)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str5, null);
          return;
        }
        Playlist localPlaylist4 = loadPlaylist(str5, l2);
        // Cancellation is checked after the load returns, so a playlist loaded just as a cancel
        // arrives is discarded and reported as CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str5, null);
          return;
        }
        if (localPlaylist4 != null)
        {
          if (localPlaylist4 != null)
          {
            Intent localIntent6 = new Intent();
            localIntent6.setAction(ACTION_PLAYLIST_LOADED);
            localIntent6.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = localPlaylist4;
            localIntent6.putExtra(EXTRA_FILENAME, str5);
            localIntent6.putExtra(EXTRA_PLAYLIST_ID, localPlaylist4.id);
            this.broadcaster.sendBroadcast(localIntent6);
          }
          return;
        }
        Intent localIntent3 = new Intent();
        localIntent3.setAction(ACTION_PLAYLIST_NOT_LOADED);
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // The status extra tells receivers why the load failed, for example NOT_FOUND, STALE or
        // ERROR_LOADING.
        localIntent3.putExtra(EXTRA_STATUS, this.status.name());
        localIntent3.putExtra(EXTRA_FILENAME, str5);
        this.broadcaster.sendBroadcast(localIntent3);
        return;
      }
      if (ACTION_EXPAND.equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str2 = localPlaylist1.id;
        boolean m = false;
        // A missing resource id defaults to 0, and getStringArray then throws instead of producing
        // an empty playlist.
        int k = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int i = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int j = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int n = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String str3 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // A save happens only when it is requested and the filename is not empty. A null filename
        // passes this check, and savePlaylist later rejects it.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
          m = true;
        Playlist localPlaylist2;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              // The four arrays are passed to addTracks in the order files, titles, descriptions,
              // track types.
              String[] arrayOfString1 = localResources.getStringArray(k);
              String[] arrayOfString2 = localResources.getStringArray(i);
              String[] arrayOfString3 = localResources.getStringArray(j);
              String[] arrayOfString4 = localResources.getStringArray(n);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.author = localPlaylist1.author;
              localExpander.artwork = localPlaylist1.artwork;
              localExpander.description = localPlaylist1.description;
              localExpander.category = localPlaylist1.category;
              localPlaylist2 = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
        // An expander cancelled part-way still reports cancellation, even if build() returned a
        // playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is notified with the playlist from before expansion. The expanded result
          // only becomes currentPlaylist afterwards.
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (localPlaylist2 != null)
          {
            Intent localIntent5 = new Intent();
            localIntent5.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent5.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent5.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
            this.broadcaster.sendBroadcast(localIntent5);
          }
          if (m)
          {
            // The expanded playlist is saved under the request's filename. Errors are reported
            // through savePlaylist's own broadcasts.
            savePlaylist(localPlaylist2, str3);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
        return;
      }
      if (ACTION_SAVE.equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // cancellation is handled in onStartCommand
      if (ACTION_CANCEL.equals(str1));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // The cancel request is intercepted here on the main thread, because a request queued behind a
    // running intent could not interrupt it. The flags set here are read by the worker thread.
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf() triggers onDestroy, which also cancels any loader or expander that is still
      // active.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
