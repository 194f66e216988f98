/*
 * Tests AudioCacheService as a screen would use it: through the instance its binder hands out and
 * through start-command intents. The FileDownloader, AudioCacheSaver and AudioCacheLoader intent
 * services it starts are run by hand on the test thread. The tests then check the local broadcasts
 * collected in a shared list, the states of cache items, the files on disk and the download
 * notification. Each test gets a new service and receiver registration, while StubServer is
 * started once for the whole class on localhost port 8765.
 */
package net.mivorio.dev734430.app824050;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static net.mivorio.dev734430.app824050.CacheItem.CacheState.CANCELLED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.DOWNLOADED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.DOWNLOADING;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.ERROR;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.QUEUED;
import static net.mivorio.dev734430.app824050.CacheItem.CacheState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService with FileDownloader and the cache loader and saver, as a screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name used here begins with this package prefix.
     */
    private static final String P = "net.mivorio.dev734430.app824050.";
    /**
     * The size of the downloaded file is compared with stubs/www/song1.wav in the first test.
     */
    private static final String SONG = "http://localhost:8765/song1.wav";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Every matching local broadcast, in arrival order; lastBroadcast scans this list, and later
     * entries win.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * One server for all the tests; it is stopped only after the last one.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One FileDownloader progress action plus six AudioCache actions; other broadcasts are not
        // recorded.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; the tests start commands themselves through
        // controller.withIntent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // Destroying the service here means no test sees cache items left over from another.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** A screen's bound view of the service: the instance handed out by its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(ServiceController<AudioCacheService> c) {
        // onBind returns a generic ServiceBinder, hence the unchecked cast; the bound instance is
        // read from its service field.
        return ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent(app, AudioCacheService.class))).service.get();
    }

    private void idle() {
        // Runs the tasks posted to the main looper, which is where LocalBroadcastManager delivers
        // its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), running main-looper tasks each round; on
        // timeout it returns quietly and leaves the failure to the asserts that follow.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Takes the oldest recorded startService intent; the class check makes the order of
        // started services part of each test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Plays the OS: runs the downloader the service started, then delivers its broadcasts. */
    private void runDownloader() {
        // handleIntent runs onHandleIntent synchronously on the test thread; the idle that follows
        // delivers whatever the downloader broadcast.
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent().destroy();
        idle();
    }

    private Intent lastBroadcast(String action) {
        // Returns the latest broadcast with this action, or null if none arrived.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + action)) found = intent;
        return found;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadIntentCachesRemoteFileWithProgressAndNotification() {
        // Flags 0 and start id 1. Before any downloader has run, the item is already QUEUED and
        // the download notification is shown.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", SONG)).startCommand(0, 1);
        assertEquals(QUEUED, service.getCacheItem(SONG).state);
        assertNotNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));

        runDownloader();

        // A path relative to the working directory. The last progress value must equal the whole
        // file size.
        long size = new File("stubs/www/song1.wav").length();
        assertEquals(size, lastBroadcast("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertNotNull(lastBroadcast("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(service.getItemPath(SONG), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = service.getCacheItem(SONG);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(new File(service.getItemPath(SONG)).getName(), item.fileName);
        assertEquals(size, new File(service.getItemPath(SONG)).length());
        // The notification is gone once the download has ended.
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void autoplayIntentIsSentAfterTheDownload() {
        // These are global broadcasts, not local ones. None is recorded before the downloader
        // runs, so the autoplay intent fires only when the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        assertTrue(service.downloadItem(SONG, false, true, play));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        runDownloader();

        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        service.download(SONG);
        runDownloader();

        // A second request for a cached URI still returns true, but it starts no downloader and
        // answers with ALREADY_IN_CACHE instead.
        assertTrue(service.download(SONG));
        idle();

        assertEquals(service.getItemPath(SONG), lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Neither this answer nor a request with no URI leaves the download notification behind.
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
        // An empty URI is refused with false.
        assertFalse(service.download(""));
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // A server that sends half the file, then waits until the test has cancelled.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back when the URI is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/slow.wav", exchange -> {
            byte[] body = new byte[64 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full 64 KiB length is declared, so the client expects more than the first half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                started.countDown();
                // The wait is capped at 5 s, so the handler ends even if the cancel never comes.
                release.await(5, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        slow.start();
        try {
            final String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            service.download(uri);
            final Intent download = nextStarted(FileDownloader.class);
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
            final FileDownloader fileDownloader = downloader.get();
            // onHandleIntent blocks while it reads, so it runs on its own thread and the test
            // thread stays free to run the main looper.
            Thread worker = new Thread(() -> fileDownloader.onHandleIntent(download));
            worker.start();
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // The state becomes DOWNLOADING only after the main looper delivers the downloader's
            // broadcast, hence the idling poll.
            idleUntil(() -> service.getCacheItem(uri).state == DOWNLOADING);

            // cancelDownload starts another FileDownloader intent; it is handed to the live
            // downloader's onStartCommand with start id 2, while the download is still running.
            service.cancelDownload(uri);
            fileDownloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // Lets the server send the rest, so the worker's read can return and the thread can
            // end.
            release.countDown();
            worker.join(5000);
            idle();
            downloader.destroy();

            // A cancel leaves the item CANCELLED, sends no ERROR, and leaves neither the file nor
            // its ".part" file behind.
            assertNull(lastBroadcast("AudioCache.broadcast.ERROR"));
            assertEquals(CANCELLED, service.getCacheItem(uri).state);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void missingFileAndUnacceptableTypeEndInError() {
        // One URI that does not exist and one page that is not audio; both must end the same way.
        for (String uri : new String[]{"http://localhost:8765/missing.wav", "http://localhost:8765/7.html"}) {
            // Cleared on each pass, so the ERROR checked below belongs to this URI.
            broadcasts.clear();
            service.download(uri);
            runDownloader();

            // The URI is the assert message, so a failure names the case.
            assertEquals(uri, ERROR, service.getCacheItem(uri).state);
            assertFalse(service.getCacheItem(uri).cached);
            assertFalse(new File(service.getItemPath(uri)).exists());
            String message = lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(uri + ": " + message, message != null && message.length() > 0);
        }
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws InterruptedException {
        service.download(SONG);
        runDownloader();
        final String path = service.getItemPath(SONG);
        assertTrue(new File(path).exists());

        // Start id 2 because the first download used 1. The delete finishes asynchronously, so the
        // test polls until DELETED arrives.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", SONG)).startCommand(0, 2);
        idleUntil(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);

        assertEquals(path, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(SONG));
        // After the delete the item is still known, but it is back to READY and no longer cached.
        assertEquals(READY, service.getCacheItem(SONG).state);
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        final String fileName = "test_cache.dat";
        final String other = "http://localhost:8765/song2.wav";
        // Sets a flag, an order of 3 and a status for SONG, and only a status for the other URI,
        // so the reload can tell the two apart.
        service.setItemFlag(SONG, true);
        service.setItemOrderAndStatus(SONG, 3, DOWNLOADED);
        service.setItemStatus(other, QUEUED);

        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent().destroy();
        idle();
        assertEquals(fileName, lastBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();
        // Drops the in-memory registration of the file name. The fresh service lacking SONG then
        // shows that its data can only come from the loader reading the file.
        AudioCacheService.registerCache(fileName, null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = bind(controller);
        assertFalse(fresh.containsItem(SONG));
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 1);
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent().destroy();
        idle();
        // Picks the loaded file before the checks.
        fresh.selectFile(fileName);

        assertTrue(fresh.isItemCached(SONG));
        assertEquals(DOWNLOADED, fresh.getCacheItem(SONG).state);
        assertEquals(QUEUED, fresh.getCacheItem(other).state);
        // QUEUED survives the round trip, but without the flag the other item does not count as
        // cached.
        assertFalse(fresh.isItemCached(other));
        AudioCacheService.registerCache(fileName, null);
    }

    @Test
    public void aLoadAndAChangeDuringASaveWaitForIt() throws InterruptedException {
        final String fileName = "test_cache.dat";
        service.setItemStatus(SONG, QUEUED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 2);
        // The load asked for while a save is pending starts nothing yet.
        assertNull(shadowOf(app).getNextStartedService());

        // Calls onHandleIntent directly rather than handleIntent, so the SAVED broadcast stays
        // queued on the main looper until idle().
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2);
        service.setItemStatus(SONG, DOWNLOADING); // after the file is written, before SAVED arrives
        // Delivering SAVED ends the save and lets the waiting load start.
        idle();

        // The load starts once the save has ended, and the later change is still unsaved.
        nextStarted(AudioCacheLoader.class);
        // ONLY_IF_CHANGED still starts a saver, which shows the DOWNLOADING change made after the
        // write counts as unsaved.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", fileName)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        nextStarted(AudioCacheSaver.class);
        // Clears the registration of the file name so later tests do not see it.
        AudioCacheService.registerCache(fileName, null);
    }
}
