package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a file name to that file of the files folder, through a
 * temporary file renamed when complete, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The file is replaced only by renaming a complete temporary file. A failed write or rename
     * leaves the old file as it was and throws IOException.
     */
    static void writeFile(AudioCacheMap map, File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.writeTo(out);
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to rename " + temp);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
        // With no map registered under the name, the file is left untouched and ERROR is
        // broadcast.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(map, getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A broadcast is always sent, with the file name, so a receiver learns the outcome either
        // way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName));
    }
}
