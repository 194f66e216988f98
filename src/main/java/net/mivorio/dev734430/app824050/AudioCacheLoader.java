/*
 * Runs each intent in turn on the IntentService worker thread. The FILENAME extra picks a file
 * through getFileStreamPath, readFile parses it into a new map, and the outcome's suffix chooses
 * the action of the local broadcast.
 */
package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file of the files folder into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(File file) throws IOException {
        // The map gets the default capacity and no delete listener. A file with more entries than
        // that capacity drops its oldest entries while it is read, and their files are deleted
        // without anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // try-with-resources closes the stream even when readFrom throws partway through.
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev734430.app824050.extra.FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // registerCache runs only after the whole file has parsed, so a failed read
                // registers nothing.
                AudioCacheService.registerCache(fileName, readFile(file));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is false when the
        // request lacks it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("net.mivorio.dev734430.app824050.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev734430.app824050.extra.FILENAME", fileName)
                .putExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("net.mivorio.dev734430.app824050.extra.MERGE_AND_DELETE", false)));
    }
}
