package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in another cache file (SET_DOWNLOADED: path, flag and DOWNLOADED
 * for KEY) and broadcasts SAVED or ERROR with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"net.mivorio.dev734430.app824050.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.PATH");
        String result = "ERROR";
        try {
            // The map in memory when there is one, else the file's entries, else a new map.
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A map read from the file or newly made here is only written back, not kept.
            if (map == null)
                map = file.exists() ? AudioCacheLoader.readFile(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // Each setter creates the entry if it is missing. setStatus also tells the map's
            // statusListener.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(map, file);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The request's extras are copied, so the receiver gets the file name, KEY and PATH back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
