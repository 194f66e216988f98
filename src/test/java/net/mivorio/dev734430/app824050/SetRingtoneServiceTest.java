/*
 * Drives SetRingtoneService under Robolectric and checks the local broadcast it answers with and
 * the system sound setting it writes. setSound listens for the two result actions and runs the
 * service's intent handling on this thread. It then drains the main looper so queued broadcasts
 * arrive, and requires exactly one. An existing asset set as notification sound must be copied to
 * the public notifications folder, with that file's URI stored. A missing asset asked for as alarm
 * must give an error and leave no alarm setting.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "net.mivorio.dev734430.app824050.SetRingtoneService.";

    /** Runs the service with the extras Audio369303.setRingtone gives it; returns what it broadcast. */
    private String setSound(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // The cast selects the putExtra(String, String) overload; a bare null would match several
        // overloads and not compile.
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // handleIntent runs on this thread, but local broadcasts are posted to the main looper.
        // Without idling here the list would still be empty and the size check below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        // A receiver left registered would stay in the shared manager and would also be handed the
        // next call's broadcast.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    @Test
    public void setsAnAssetAsNotificationSoundOrReportsAnError() {
        Context context = RuntimeEnvironment.getApplication();
        String result = setSound(new AudioItem("Silence", "silence.wav", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", result);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "silence.wav");
        // A non-empty file shows the asset's bytes were copied, not merely that a file was
        // created.
        assertTrue(copy.length() > 0);
        String sound = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertEquals(Uri.fromFile(copy).toString(), sound);

        result = setSound(new AudioItem("Missing", "missing.wav", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", result);
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
