/*
 * Takes an AudioItem from the intent, copies its file from the app's assets or over HTTP into the
 * shared ringtone, notification or alarm folder, then sets that file as the system default of the
 * requested kind. IntentService runs each intent on its worker thread, one at a time, so the copy
 * runs off the main thread. The outcome reaches the app only as a local broadcast.
 */
package net.mivorio.dev734430.app824050;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the ringtone, notification or alarm folder of shared storage and makes it the
 * default sound of that kind. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev734430.app824050.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "net.mivorio.dev734430.app824050.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "net.mivorio.dev734430.app824050.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // A missing item, or any IOException or RuntimeException on the way, ends in the ERROR
            // broadcast; no exception leaves the service.
            set = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The name is the text after the last '/': "sounds/bell.mp3" gives "bell.mp3", a uri with
        // no '/' is used whole, and one ending in '/' gives an empty name and false.
        String name = item.uri != null ? item.uri.substring(item.uri.lastIndexOf('/') + 1) : "";
        if (name.length() == 0 || item.type == null || item.type.isLiveStream()) {
            return false;
        }
        // Unknown types are stored in the ringtone folder but are still set as their own type
        // below.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // An existing file of the same name is overwritten by copy.
        File file = new File(dir, name);
        if (item.isAsset()) {
            // With folder "a" and uri "b.mp3" the asset opened is "a/b.mp3"; with no folder the
            // uri is used alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // The stream closes the descriptor.
            copy(getAssets().openFd(path).createInputStream(), file);
        } else {
            HttpURLConnection connection = HttpUtils.openConnection(item.uri, null, null, 15000, 15000);
            try {
                copy(connection.getInputStream(), file);
            } finally {
                // Disconnects after copy has read and closed the stream, or after it failed.
                connection.disconnect();
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        return true;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Declaring the given stream as a resource closes it too, even when opening the output
        // file fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
