/*
 * Keeps one in-memory audio cache map as the current one, starts helper services that download
 * audio files, load and save cache files, and record downloads into other cache files, and turns
 * their local broadcasts into its own. Maps are kept in a static registry keyed by cache file
 * name, so they outlive a single service instance. The receivers and the public methods share the
 * fields savingFileName, loadingFileName and pendingLoadFileName, which order loads after saves of
 * the same file. The activeDownloads counter decides when the foreground notification goes away
 * and a save runs. Comparing lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package net.mivorio.dev734430.app824050;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev734430.app824050.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static net.mivorio.dev734430.app824050.CacheItem.CacheState.CANCELLED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.DOWNLOADED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.DOWNLOADING;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.ERROR;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.QUEUED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.READY;

/**
 * Implements AudioCacheManager by passing item queries and updates to currentCache. Results from
 * the helper services arrive only through the four receivers that onCreate registers, so those
 * receivers must be in place before any helper is started.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The map that every item method reads and writes. It is replaced by switchToCache and
     * mergeAndDelete, and it is null after onDestroy, which is why the item methods check it.
     */
    private AudioCacheMap currentCache;
    /**
     * Name of the cache file the current map belongs to, or empty until one is selected.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and downloads are tagged with it.
     */
    private String cacheFileName = "";
    /**
     * Name of the file whose save is in flight, or empty when there is none. It starts as null
     * until onCreate registers the saver receiver, and any saver result for this name clears it.
     */
    private String savingFileName;
    /**
     * Name of the file whose normal (non-merge) load is in flight. It is set by loadCacheFile and
     * cleared only by a matching loader result.
     */
    private String loadingFileName;
    /**
     * A load requested while the same file was being saved. It is started by the saver receiver
     * once that save ends in any way.
     */
    private String pendingLoadFileName = "";
    /**
     * Time of the last item status change or completed load. It is compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time at which the save in flight was started. It is copied to lastSaveTime when that save is
     * confirmed.
     */
    private long saveStartTime;

    /**
     * Static registry of cache maps keyed by file name, created lazily by registerCache. Because
     * it is static it keeps maps across service instances in the same process.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    private StatusListener externalListener;
    /**
     * Attached to every map that becomes current. It stamps lastChangeTime so the next
     * saveCurrentIfModified writes the change, rebroadcasts the change with the state's enum name,
     * and forwards it to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String file, final CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                    .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("net.mivorio.dev734430.app824050.extra.STATUS", state.name())
                    .putExtra("net.mivorio.dev734430.app824050.extra.FILE", file));
            if (externalListener != null) {
                externalListener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * Initial capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Receives delete results from a map. Success becomes a DELETED broadcast carrying the file
     * and path, and failure becomes an ERROR broadcast with a localized message that names the
     * path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String file, String path, boolean success) {
            if (success) broadcastDeleted(file, path);
            else broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE the load was started by
     * mergeCache, and the result is not matched against loadingFileName. Without it the load came
     * from loadCacheFile, and only the result for the file being loaded counts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                if (fileName != null && fileName.length() > 0){
                    if (intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE", false)){
                        // mergeAndDelete returns false when no map is registered under the name or
                        // the name is the current file. In that case nothing is broadcast and
                        // lastChangeTime is left unchanged.
                        if (mergeAndDelete(fileName)){
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(cacheFileName)) {
                        // With merge set, entries of the map in use are merged into the registered
                        // map for this name when it is a different object, so items added while
                        // the load ran are kept. switchToCache runs before loadingFileName is
                        // cleared, so if no map is registered, its nested loadCacheFile call sees
                        // the same name and starts no second load.
                        switchToCache(fileName,true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                // A merge source that is missing is recorded in shared preferences, so mergeCache
                // will not request it again.
                if (intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this,fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results that match savingFileName. Each outcome clears savingFileName before
     * starting the deferred load, because loadCacheFile would otherwise see the name still saving
     * and park the request again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    // The save holds the changes made before it started; later ones stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName));
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0){
                        loadCacheFile(pendingLoadFileName);
                        // Cleared here as well, because loadCacheFile starts nothing when that
                        // file is already loading and then leaves pendingLoadFileName set.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    // lastSaveTime is not advanced on cancel or error, so hasUnsavedChanges stays
                    // true and the next saveCurrentIfModified tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0){
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0){
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download into a cache file that is
     * not the current one. Only keys this service still counts as pending release a share of
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.KEY");
                if (key != null && key.length() > 0){
                    String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.PATH");
                    // FileDownloaderReceiver removes AUTOPLAY before forwarding when the current
                    // map also holds the URI, so the autoplay intent is sent once, either there or
                    // here.
                    if (intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false)){
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // A pending key is broadcast as DOWNLOADED and also gives back its count.
                        // A key that is not pending, further below, is broadcast as DOWNLOADED and
                        // leaves the counter alone.
                        broadcastDownloaded(key,path);
                        // Releases one count. When it reaches zero the counter is clamped, unsaved
                        // changes are written, and the foreground notification is removed. For
                        // example, with two downloads running the count goes 2 to 1 and the
                        // notification stays, then 1 to 0 and the save and stop happen.
                        --activeDownloads;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrentIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                // Cancel and error from the updater send no broadcast of their own. They only
                // clear the pending entry and release its count.
                String key = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.KEY");
                if (key != null && key.length() > 0){
                    if (isPending(key)){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrentIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.KEY");
                if (key != null && key.length() > 0){
                    if (isPending(key)){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCurrentIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. cacheTag is the cache file name that downloadItem stamped on
     * the request. A broadcast concerns the current map when the tag matches cacheFileName or the
     * current map already holds the URI, so downloads started before selectFile switched maps are
     * still tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheTag = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (cacheTag != null && cacheTag.equals(cacheFileName));
            if ("net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI");
                // Marks the item DOWNLOADING, adds it to the pending set (adding a URI that is
                // already there has no effect), and rebroadcasts with the target path.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))){
                    String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.TO_PATH");
                    currentCache.setStatus(fromUri,DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", fromUri)
                            .putExtra("net.mivorio.dev734430.app824050.extra.TO_PATH", path));
                }
            }
            if ("net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.TO_PATH");
                        // The flag set to true here is set back to false by deleteItem after the
                        // file is removed.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, DOWNLOADED);
                        if (intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false)){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Worked out before the pending entry is removed below, because isPending
                        // returns false once the URI is gone.
                        boolean needPersist = (isCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null){
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri,path);
                        if (needPersist) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another file name is handed to the updater even when
                    // the URI is also in the current map, so both blocks can run for one
                    // broadcast.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.TO_PATH");
                        // The item belongs to another cache file, so let the updater record it there
                        if (cacheTag != null && !cacheTag.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent svc = new Intent("net.mivorio.dev734430.app824050.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every extra of the downloader broadcast carries AUTOPLAY and
                            // AUTOPLAY_INTENT to the updater, which fires the autoplay intent when
                            // it reports SAVED, unless it was fired above for the current map.
                            if (intent != null) svc.putExtras(intent.getExtras());
                            // isCurrentCache is false here, so contains(fromUri) is exactly the
                            // condition under which the block above ran and already sent the
                            // autoplay intent.
                            if (currentCache.contains(fromUri)) svc.removeExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY");
                            svc.putExtra("net.mivorio.dev734430.app824050.extra.AUDIO_CACHE_FILENAME", cacheTag);
                            svc.putExtra("net.mivorio.dev734430.app824050.extra.KEY", fromUri);
                            svc.putExtra("net.mivorio.dev734430.app824050.extra.PATH", path);
                            // Starts the updater as a foreground service through ContextCompat,
                            // which uses startForegroundService on Android 8.0 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            }
            if ("net.mivorio.dev734430.app824050.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI");
                // Progress is shown only for downloads belonging to the current map. A missing
                // path gives an empty caption, and a missing extra gives a byte count of 0.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))){
                    long progressBytes = intent.getLongExtra("net.mivorio.dev734430.app824050.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev734430.app824050.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.TO_PATH");
                    String fileName = (path != null) ? getFileName(path) : "";
                    // The byte counts are cast to int for setProgress, so values above
                    // Integer.MAX_VALUE do not keep their value.
                    showProgressNotification(fileName, progressBytes, totalBytes);
                }
            }
            if ("net.mivorio.dev734430.app824050.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))){
                    // Marks the item CANCELLED. The count is released only for downloads tagged
                    // with the current file or still pending here.
                    currentCache.setStatus(fromUri,CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("net.mivorio.dev734430.app824050.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.contains(fromUri))){
                    currentCache.setStatus(fromUri,ERROR);
                    String errorMessage = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE");
                    // The downloader's own message is passed on when it is present and not empty.
                    // Otherwise a generic ERROR broadcast is sent with an empty file.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Number of downloadItem calls and downloads started that are not yet settled. It is raised in
     * showForegroundNotification and lowered, then clamped at zero, whenever a download is
     * settled.
     */
    private int activeDownloads;
    /**
     * URIs whose download this service started or saw begin. A null value stands for an empty set,
     * and the set is reset to null each time it empties.
     */
    private Set<String> pendingDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients a ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
        // service is created. START_NOT_STICKY means the system does not recreate the service
        // after killing it.
        final String action = intent.getAction();
        if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file name. If that is
            // also empty, saveCache starts nothing.
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0)
                fileName = cacheFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change has happened
            // since the last confirmed save started.
            if (!intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0)
                fileName = cacheFileName;
            loadCacheFile(fileName);
        } else if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.DOWNLOAD")) {
            downloadItem(intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI"),
                    intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev734430.app824050.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Records a file name under the key "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply writes in the background, and null or empty names are ignored.
     */
    private static void markNotFound(Context ctx, String fileName){
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names never marked.
     */
    private static boolean isMarkedNotFound(Context ctx, String fileName){
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName,false);
            }
        }
        return false;
    }

    /**
     * Adds or replaces the map for a name, and a null map removes the name. Null or empty names
     * are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache){
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (cache != null){
                    audioCacheMaps.put(fileName,cache);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName){
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    final void loadCacheFile(String fileName){
        // A repeat request for the file already loading is ignored, and loadingFileName is cleared
        // only by a loader result. A load of the file being saved waits for the saver's result.
        if (fileName != null && fileName.length() > 0 && fileName.equals(savingFileName)) {
            // Example: while "a" is saving, loadCacheFile("a") only stores "a" here. The saver
            // receiver then clears savingFileName and calls loadCacheFile("a") again, which starts
            // the loader.
            pendingLoadFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent svc = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            svc.putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(svc);
            // Clears the deferred request once this call has started that load.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Writes to the current file name only when a change happened after the last confirmed save
     * started. saveCache ignores the call when cacheFileName is empty.
     */
    private void saveCurrentIfModified(){
        if (hasUnsavedChanges()){
            saveCache(cacheFileName);
        }
    }

    /**
     * Registers the map under its file name so a later selectFile back to that name finds it in
     * memory, then starts a write of it.
     */
    private void persistCurrent(){
        registerCache(cacheFileName, currentCache);
        saveCache(cacheFileName);
    }

    /**
     * If no map is registered for the name, a new empty map becomes current, is registered, and a
     * load is requested. Otherwise the registered map gets this instance's listeners, which
     * replaces any left from an earlier instance, and when merge is set the entries of the map
     * being left are merged into it.
     */
    private void switchToCache(String fileName, boolean mergeCurrent){
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            loadCacheFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergeCurrent && currentCache != null && cache != currentCache){
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is updated after the map switch, so cacheFileName and currentCache refer to the
        // same file once this returns.
        cacheFileName = fileName;
    }

    private boolean mergeAndDelete(String fileName){
        // Refuses the current file name, because the branch below deletes the source file.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(cacheFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                if (cache != null){
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != currentCache && currentCache != null){
                        cache.mergeFrom(currentCache);
                    }
                    // The map loaded from the other file, now holding the current entries,
                    // replaces the current map under the current file name. The other file's
                    // contents therefore continue under cacheFileName.
                    currentCache = cache;
                    registerCache(cacheFileName,currentCache);
                }
                // The source file lives in the app's private files directory. It is deleted in the
                // background, and the result is ignored.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                        }
                    }).execute(path);
                }
                // Marked as not found so mergeCache skips this name from now on, and the name is
                // taken out of the registry.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(fileName);
                }
                // Returns true whenever a map was registered for the name, whether or not the file
                // existed on disk.
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a save started at 1200 and then confirmed sets lastSaveTime to 1200. A change at
     * 1100 gives false, and a change at 1300 made during that save gives true, so that change is
     * written again.
     */
    private boolean hasUnsavedChanges(){
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String fileName) {
        // A second save of the name already being saved is ignored. A save of a different name
        // replaces savingFileName, so a later result for the first name no longer matches.
        if (fileName != null && fileName.length() > 0 && currentCache != null && !fileName.equals(savingFileName)) {
            Intent svc = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the target name before the saver starts, so a lookup
            // through getCache by that name finds this map.
            registerCache(fileName, currentCache);
            svc.putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so changes made while it runs count as newer than the
            // save.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, svc);
        }
    }

    /**
     * These item accessors return empty values, or do nothing, when there is no current map, as
     * after onDestroy.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null)
            return currentCache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String uri) {
        if (currentCache != null)
            return currentCache.contains(uri);
        return false;
    }

    @Override
    public final boolean isItemCached(String uri) {
        if (currentCache != null)
            return currentCache.isCached(uri);
        return false;
    }

    @Override
    public final String getItemPath(String uri) {
        if (currentCache != null)
            return currentCache.getPath(uri);
        return "";
    }

    @Override
    public final String getItemKey(String path) {
        if (currentCache != null)
            return currentCache.getKey(path);
        return "";
    }

    @Override
    public final void setItemOrder(String uri, int order) {
        if (currentCache != null)
            currentCache.setOrder(uri, order);
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    @Override
    public final void setItemOrderAndStatus(String uri, int order, CacheState status) {
        if (currentCache != null)
            currentCache.setOrderAndStatus(uri, order, status);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null)
            currentCache.setFlag(uri, flag);
    }

    public final boolean download(String uri) {
        // Plain download with no overwrite, no autoplay and no autoplay intent.
        return downloadItem(uri,false,false,null);
    }

    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without touching the counter or the notification.
        if (isPending(uri))
            return true;
        // The shared builder keeps the last progress caption, so it is cleared before the
        // foreground notification is shown, and the counter is raised.
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        if (currentCache != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a cached item whose file still exists is reported as READY
            // and ALREADY_IN_CACHE. If the file has gone, a new download is queued.
            if (!overwrite && currentCache.isCached(uri)){
                String path = currentCache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(uri,READY);
                    broadcastAlreadyInCache(uri,path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfModified();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When offline nothing is queued and false is returned; the count taken above is
            // given back below, as for an item already in the cache.
            if (NetworkUtils.isOnline()) {
                // The item is set to QUEUED and its generated path is stored before the downloader
                // starts, so getPath and the TO_PATH in later broadcasts agree.
                currentCache.setStatus(uri,QUEUED);
                File dirFile = new File(currentCache.getDirectory());
                dirFile.mkdirs();
                String path = currentCache.generatePath(uri);
                currentCache.setPath(uri,path);

                Intent svc = new Intent(AudioCacheService.this, FileDownloader.class);
                svc.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", uri);
                svc.putExtra("net.mivorio.dev734430.app824050.extra.TO_PATH", currentCache.getPath(uri));
                svc.putExtra("net.mivorio.dev734430.app824050.extra.ACCEPT_HEADER","audio/*");
                svc.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY", autoplay);
                // Tagged with the current file name so FileDownloaderReceiver can still match the
                // download after the current map changes.
                svc.putExtra("net.mivorio.dev734430.app824050.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                svc.putExtra("net.mivorio.dev734430.app824050.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    svc.putExtra("net.mivorio.dev734430.app824050.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                svc.putExtra("net.mivorio.dev734430.app824050.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                svc.putStringArrayListExtra("net.mivorio.dev734430.app824050.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(svc);

                // Added here as well as on DOWNLOADING, so isPending is already true for a repeat
                // request before the downloader reports.
                addPendingDownload(uri);

                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or the device is offline. The count
        // raised above is given back and false is returned.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfModified();
            stopForeground(true);
        }
        return false;
    }

    private void addPendingDownload(String uri){
        // ArraySet keeps this small set compact. It is created on first use because null stands
        // for empty.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri){
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The outcome arrives later as a
     * CANCELLED broadcast from the downloader.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            final CacheState status = currentCache.getStatus(uri);
            if (status == QUEUED || status == DOWNLOADING) {
                Intent svc = new Intent("net.mivorio.dev734430.app824050.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                svc.putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", uri);
                svc.putExtra("net.mivorio.dev734430.app824050.extra.TIMESTAMP", System.currentTimeMillis());
                svc.putExtra("net.mivorio.dev734430.app824050.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                startService(svc);
            }
        }
    }

    public final boolean deleteItem(String uri) {
        // Requires a current map, a URI and an online network. Otherwise nothing happens and false
        // is returned.
        if (currentCache != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline()) {
            if (currentCache.isCached(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File fileToDelete = new File(path);
                    if (fileToDelete.exists()) {
                        // The delete runs asynchronously. Only on success are the flag cleared,
                        // the status set to READY and DELETED broadcast.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if (success) {
                                    currentCache.setFlag(uri, false);
                                    currentCache.setStatus(uri, READY);
                                    broadcastDeleted(uri,path);
                                }
                                else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // A file already missing is treated as deleted without a broadcast.
                        currentCache.setFlag(uri, false);
                        currentCache.setStatus(uri, READY);
                    }
                }
                // Returns true for any cached item, even when the stored path is empty, before the
                // asynchronous delete has finished.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final void mergeCache(String fileName) {
        // Skips names already marked as not found and the current file name. The load runs in
        // merge mode, which does not touch loadingFileName, so it cannot collide with a normal
        // load.
        if (fileName.length() > 0 && !isMarkedNotFound(AudioCacheService.this,fileName) && !fileName.equals(cacheFileName)) {
            Intent svc = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            svc.putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName);
            svc.putExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE", true);
            startService(svc);
        }
    }

    /**
     * Selecting the current file does nothing. When the current map already has a name, it is
     * registered and saved, then the new map replaces it without merging. Items added before any
     * file was chosen are merged into the selected file's map.
     */
    public final void selectFile(String fileName){
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(cacheFileName))
                    return;
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    persistCurrent();
                    switchToCache(fileName,false);
                } else {
                    switchToCache(fileName,true);
                }
            } else {
                switchToCache(fileName,false);
            }
        }
    }

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers in this process.
     */
    private void broadcastAlreadyInCache(String file, String path){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", file)
                .putExtra("net.mivorio.dev734430.app824050.extra.TO_PATH", path));
    }

    final void broadcastDownloaded(String file, String path){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", file)
                .putExtra("net.mivorio.dev734430.app824050.extra.TO_PATH", path));
    }

    final void broadcastDeleted(String file, String path){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FROM_URI", file)
                .putExtra("net.mivorio.dev734430.app824050.extra.TO_PATH", path));
    }

    final void broadcastLoaded(String file){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", file));
    }

    final void broadcastCancelled(String file){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", file));
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError(){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILE", ""));
    }

    void broadcastErrorMessage(String message){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE", message)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String fileName, String message){
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.ERROR_MESSAGE", message)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILE", fileName));
    }

    /**
     * Example: "/music/a/song.mp3" gives "song.mp3". "x\\b.mp3", which has no '/', gives "b.mp3".
     * A name with no separator is returned unchanged.
     */
    private static String getFileName(String path){
        if (path == null) return "";
        int p = path.lastIndexOf('/');
        if (p < 0) p = path.lastIndexOf('\\');
        if (p >= 0) path = path.substring(p+1);
        return path;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused on the "audio_cache" channel, which onCreate creates on Android 8.0
     * and later. Text and progress set by one call stay in place for the next build.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder(){
        if (notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call to downloadItem increments the counter here; its early returns for items
        // already in the cache, offline or with no URI decrement it again, and finished,
        // cancelled or failed downloads do the same for the ones started.
        ++activeDownloads;
        // Each call uses the same notification id, so the foreground notification is updated in
        // place rather than stacked.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void showProgressNotification(String caption, long progress, long progressTotal) {
        Notification notification = getDownloadNotificationBuilder()
                .setContentText(caption)
                .setProgress((int)progressTotal, (int)progress,false)
                .build();
        // Posts under the foreground notification's id, which replaces its content with the new
        // progress.
        notificationManager.notify(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered and before
        // any helper can report. NetworkUtils is initialized before downloadItem or deleteItem
        // query it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low-importance channel with no lights, vibration or badge, hidden on the lock
            // screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A new instance starts with an empty map not yet tied to any file name, so items added
        // before selectFile are merged when a file is later selected.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev734430.app824050.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev734430.app824050.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.mivorio.dev734430.app824050.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev734430.app824050.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFileName and loadingFileName start as null and are set to empty here,
                // together with registering the receiver that clears them.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper result reaches this instance while it is torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was just reset to empty, so this final save starts even if a save of the
        // same file was in flight.
        saveCurrentIfModified();
        if (currentCache != null) {
            // The map stays in the static registry, so its listeners are detached and it no longer
            // calls into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
