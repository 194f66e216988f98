/*
 * Runs seven screens through the same user-level checks, one parameter set per screen: the class
 * name, one kind letter per row, whether its list contains an expandable remote playlist, and the
 * expected row titles. setUp makes every media source report one minute, runs async tasks inline,
 * starts the server, creates both services through ScreenHost and opens the screen. tearDown stops
 * the server, resets data-source transforms and clears static cache registrations. Helpers that
 * click or pick call idle, which lets ScreenHost deliver started services and broadcasts, so
 * assertions see a settled screen. Rows are located by kind letter, so the live-stream checks run
 * no assertions on screens without an L row.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen, driven as a user would: taps, the options menu and the rows' context menu.
 * A screen's rows are given with one kind letter each: A asset, R remote file, L live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * P prefixes class names and extras; the download and remote-info tests assume the first R row
     * of every screen plays SONG.
     */
    private static final String P = "net.mivorio.dev734430.app824050.";
    private static final String SONG = "http://localhost:8765/song1.wav";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // kinds and rows must be the same length, e.g. "ARRR" against the four titles of
        // Audio369313.
        return Arrays.asList(new Object[][] {
                {"Audio369303", "ARL", false, new String[] {"Silence", "Song One", "Stand-in Radio"}},
                {"Audio369307", "ARL", false, new String[] {"Hush", "First Tune", "Night Station"}},
                {"Audio369313", "ARRR", true, new String[] {"Quiet Start", "Song One", "First song", "Second song"}},
                {"Audio369325", "ARR", true, new String[] {"A Quiet Second", "First song", "Second song"}},
                {"Audio369385", "ARL", false, new String[] {"Hush", "First Light", "Night Signal"}},
                {"Audio369391", "ARL", false, new String[] {"Quiet Start", "Morning Song", "Live Radio"}},
                {"Audio369392", "ALRR", true, new String[] {"Hush", "Night Radio", "First song", "Second song"}},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String kinds;
    private final boolean expandable;
    private final String[] rows;

    private ScreenHost host;
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name, String kinds, boolean expandable, String[] rows) throws ClassNotFoundException {
        // The name resolves as P + name; a missing class or a non-Activity fails while the
        // parameters are applied, before any test runs.
        this.screenClass = Class.forName(P + name).asSubclass(Activity.class);
        this.kinds = kinds;
        this.expandable = expandable;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        // Every source plays for a minute (D8); info tasks run at once on execute().
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Tasks run immediately on the calling thread, so an info lookup finishes inside the click
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Here the server runs per test, since some tests stop and restart it.
        StubServer.start();
        // ScreenHost comes before open, because the screen binds the services it registers.
        host = new ScreenHost();
        app = host.app;
        audioService = host.audioService;
        cacheService = host.cacheService;
        open();
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Clears the file-descriptor transform the asset info test installs.
        DataSource.reset();
        // The cache registry is static and outlives the test's files: the next screen starts without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screenClass.getSimpleName() + "_cache.dat", null);
    }

    private void open() {
        // setup runs the activity through create, start and resume; idle then delivers the
        // services it started while opening.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        idle();
    }

    private void reopen() {
        // The old activity is fully destroyed, so whatever shows after reopening comes from saved
        // files or the services.
        controller.pause().stop().destroy();
        open();
    }

    private void idle() {
        host.idle();
    }

    private View row(int position) {
        // Rows are the children of the first child of R.id.recycler, counted from the top, e.g.
        // row(0) is the first track.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        // Sends the item to the screen's options handling without opening the menu.
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    private boolean checked(int id) {
        // Invalidated and idled first, so the checked state reflects the latest mode rather than
        // the menu as first built.
        screen.invalidateOptionsMenu();
        idle();
        return shadowOf(screen).getOptionsMenu().findItem(id).isChecked();
    }

    /** Long-presses a row and picks the context-menu item with the given label. */
    private void pick(int position, String label) {
        row(position).performLongClick();
        // Only the main looper is idled, not host.idle, so services the pick starts stay queued;
        // contextMenuCancelsAQueuedDownload relies on this.
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu must be the latest AlertDialog; labels are compared with toString of
        // each adapter item.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no label matched.
        fail("no context-menu item " + label);
    }

    private void contextMenu(int position, String label) {
        pick(position, label);
        idle();
    }

    private View trackInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserts the latest dialog is still showing before returning its scroll view.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** The positions of the rows of one kind. */
    private List<Integer> positions(char kind) {
        List<Integer> positions = new ArrayList<>();
        // For example "ALRR" with 'R' gives [2, 3].
        for (int i = 0; i < kinds.length(); i++) {
            if (kinds.charAt(i) == kind) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() {
        // The title is "Audio " plus the simple name from its sixth character on, so Audio369303
        // gives "Audio 369303".
        assertEquals("Audio " + screenClass.getSimpleName().substring(5), screen.getTitle().toString());
        ViewGroup list = (ViewGroup) row(0).getParent();
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void tappingARowPlaysIt() {
        // Every kinds string contains R, so indexOf never returns -1 here.
        int remote = kinds.indexOf('R');
        row(remote).performClick();
        idle();
        assertEquals(rows[remote], text(R.id.track_title));
        // The one-minute duration from setUp shows as "1:00" and sets the seek bar maximum to
        // 60000 ms.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(View.VISIBLE, row(remote).findViewById(R.id.row_state).getVisibility());
        assertTrue(row(remote).isActivated());
        // 2.5 s of looper time shows "0:02", since only whole seconds are displayed, and moves
        // progress to at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void playPausePreviousNextAndStop() {
        // With no row chosen yet, play starts the first row.
        click(R.id.play);
        assertEquals(rows[0], text(R.id.track_title));
        assertTrue(audioService.isPlaying() && shown(R.id.pause));
        click(R.id.pause);
        assertTrue(audioService.isPaused() && shown(R.id.play));
        click(R.id.next);
        assertEquals(rows[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rows[0], text(R.id.track_title));
        assertTrue(audioService.isPlaying());
        // Stop lives in the options menu, and stopping resets the current time to "0:00".
        menu(R.id.stop);
        assertTrue(audioService.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused and shown, half a second must change the visibility; after pause().stop()
        // the same wait must leave it as it was.
        assertFalse(visibility == time.getVisibility());
        controller.pause().stop();
        visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
        controller.restart().resume();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After restart().resume() the toggling must start again.
        assertFalse(visibility == time.getVisibility());
    }

    @Test
    public void movingTheSeekBarSeeks() {
        row(0).performClick();
        idle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // Down and up at the middle of the bar; the 10000 to 50000 range leaves room for padding
        // rather than demanding exactly 30000.
        float x = seekBar.getWidth() / 2f;
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(seekBar.getProgress() > 10000 && seekBar.getProgress() < 50000);
        // The service position must equal the bar's progress, and the time text must be
        // TimeFormatter's form of that value.
        assertEquals(seekBar.getProgress(), audioService.getPosition());
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleFromButtonAndMenuIsKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Reopening proves the mode was stored, not just toasted; the menu check reads it back.
        reopen();
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        reopen();
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatCyclesFromButtonAndMenuAndIsKept() {
        // Each tap cycles the mode from off to the current track, to all tracks, and back to off,
        // with a toast at every step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        reopen();
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        reopen();
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void goToCurrentTrack() {
        menu(R.id.goto_current_track);
        // Nothing has played yet, so only the toast appears.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        // Asset sources are opened by file descriptor, so this maps them to a key the metadata
        // shadow can match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled asset");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(0, "Track info");
        View info = trackInfo();
        assertEquals(rows[0], text(info, R.id.title_text));
        assertEquals("An Artist", text(info, R.id.artist_text));
        assertEquals("An Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The description comes from the track arrays, not from the retriever.
        assertEquals("A second of silence, bundled with the app.", text(info, R.id.description_text));
        // The stream status text is hidden for anything that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFile() {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Remote Artist");
        int remote = kinds.indexOf('R');
        contextMenu(remote, "Track info");
        View info = trackInfo();
        assertEquals(rows[remote], text(info, R.id.title_text));
        assertEquals("A Remote Artist", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() {
        // Screens without an L row run no assertions here.
        for (int live : positions('L')) {
            contextMenu(live, "Track info");
            View info = trackInfo();
            String sep = System.lineSeparator();
            // The row title, a blank line, then the stream's current song; the status lines are
            // joined with the platform line separator.
            assertEquals(rows[live] + sep + sep + "Stand-in Artist - Stand-in Song", text(info, R.id.title_text));
            assertEquals("Stream is online" + sep + "Listeners: 3 (5 unique)" + sep + "Peak listeners: 7" + sep
                    + "Maximum listeners: 100" + sep + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        for (int live : positions('L')) {
            // With the server down the status fetch fails, so only the title shows and the status
            // text is hidden.
            StubServer.stop();
            contextMenu(live, "Track info");
            assertEquals(rows[live], text(trackInfo(), R.id.title_text));
            assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StubServer.start();
            // Even with the server back, only the title shows: the stream that failed is not asked
            // again.
            contextMenu(live, "Track info");
            assertEquals(rows[live], text(trackInfo(), R.id.title_text));
        }
    }

    @Test
    public void contextMenuPlaysRestartsPausesAndStops() {
        contextMenu(0, "Play");
        assertEquals(rows[0], text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        contextMenu(0, "Restart");
        // After two seconds of playback, Restart must bring the position back under one second.
        assertTrue(audioService.getPosition() < 1000);
        contextMenu(0, "Pause");
        assertTrue(audioService.isPaused() && shown(R.id.play));
        contextMenu(0, "Stop");
        assertTrue(audioService.isStopped());
    }

    @Test
    public void contextMenuDownloadsDeletesAndDownloadsAndPlays() {
        int remote = kinds.indexOf('R');
        contextMenu(remote, "Download");
        // Download runs to completion within idle, so the cached file exists and is not empty.
        assertTrue(cacheService.isItemCached(SONG));
        File file = new File(cacheService.getItemPath(SONG));
        assertTrue(file.length() > 0);
        contextMenu(remote, "Delete download");
        // Deleting removes both the file and the cache entry; Download and play then brings the
        // file back and starts that row.
        assertFalse(file.exists() || cacheService.isItemCached(SONG));
        contextMenu(remote, "Download and play");
        assertTrue(file.exists());
        assertEquals(rows[remote], text(R.id.track_title));
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void contextMenuCancelsAQueuedDownload() {
        int remote = kinds.indexOf('R');
        // Both picks idle only the main looper, so both FileDownloader starts remain queued for
        // the loop below to drain.
        pick(remote, "Download");
        pick(remote, "Cancel download");
        Intent intent;
        String cancel = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without an action are skipped, and the last matching one must be the cancel
            // for SONG.
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()) && intent.getAction() != null) {
                cancel = intent.getAction() + " " + intent.getStringExtra(P + "extra.FROM_URI");
            }
        }
        assertEquals(P + "FileDownloader.action.CANCEL " + SONG, cancel);
    }

    @Test
    public void turningTheDeviceKeepsTheListAndTheTrackInfo() {
        contextMenu(0, "Track info");
        // After recreation, the list and the open track info must both come back.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals(rows.length, ((ViewGroup) row(0).getParent()).getChildCount());
        assertEquals(rows[0], text(trackInfo(), R.id.title_text));
        // turned while the info of an asset is fetched: the restored progress dialog fetches it
        // again, also before the playlist is back
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor now drops tasks, so the info fetch for the asset stays pending.
        pick(0, "Track info");
        // Restored so the fetch after restoring runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        // The state is saved while the progress dialog is up, and setup(state) builds a new
        // activity from it.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass).setup(state);
        screen = controller.get();
        screen.showDialog(3); // as the system restores the progress dialog that was showing
        idle();
        assertEquals(rows[0], text(trackInfo(), R.id.title_text));
    }

    @Test
    public void refreshReExpandsAndSavesAndReopeningLoadsTheSavedList() {
        screen.invalidateOptionsMenu();
        idle();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Screens without an expandable playlist have no refresh item.
        if (!expandable) {
            assertNull(refresh);
            return;
        }
        String file = screenClass.getSimpleName() + "_playlist.json";
        // Deleting the saved list first shows that refresh writes it anew.
        assertTrue(app.deleteFile(file));
        menu(R.id.refresh);
        assertTrue(app.getFileStreamPath(file).exists());
        assertEquals(rows.length, ((ViewGroup) row(0).getParent()).getChildCount());
        // Without the server the .m3u can't be expanded again: the rows come from the saved list.
        StubServer.stop();
        reopen();
        // The server is down, so a full row count after reopening means the rows came from the
        // saved file.
        assertEquals(rows.length, ((ViewGroup) row(0).getParent()).getChildCount());
    }
}
