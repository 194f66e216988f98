/*
 * Checks the Playlist model, its expander and loader, and AudioItem without any service. It covers
 * building from string or resource arrays, saving to and reading from a JSON file, expanding a
 * remote .m3u entry, moving through tracks under repeat and shuffle modes, and parcelling items.
 * The server is started once for the whole class, because threeTracks, the resource arrays and the
 * .m3u expansion all point at local HTTP URLs. threeTracks supplies an asset, a remote file and a
 * live stream, in that order, for the navigation tests.
 */
package net.mivorio.dev734430.app824050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application; openFileOutput and save both write into its files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Class-level start and stop: all tests share one running server.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    private static Playlist threeTracks() {
        // Parallel arrays: the i-th file, title, description and type make one track, so all four
        // must be the same length.
        return new Playlist.PlaylistExpander("test/list", "Test").addTracks(
                new String[] {"silence.wav", "http://localhost:8765/song1.wav", "http://localhost:8765/"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"asset", "remote", "live"}).build();
    }

    @Test
    public void savedPlaylistReadsBackEqual() throws IOException {
        // Built from a context with its fields assigned directly, unlike the (id, title)
        // constructor used elsewhere.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio369391/playlist_0";
        expander.description = "desc";
        expander.author = "me";
        expander.artwork = "art.png";
        expander.category = "talk";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.addTracks(context, R.array.Audio369391_track_files, R.array.Audio369391_track_titles,
                R.array.Audio369391_track_descriptions, R.array.Audio369391_track_types).build();
        // folder and artist are set after build, to check that save also writes fields the
        // expander does not take.
        saved.folder = "sounds";
        saved.getItem(1).artist = "Someone";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "test_playlist.json");
        // readFile already yields the timestamp save recorded, before read builds the playlist.
        assertEquals(saver.timestamp, loader.timestamp);
        // read is called on the same loader, after readFile.
        Playlist read = loader.read(context);
        // isSamePlaylist checks identity, while the field string and areSame per item check
        // contents.
        assertTrue(read.isSamePlaylist(saved));
        assertEquals("sounds desc me art.png talk SHUFFLE ALL_TRACKS",
                read.folder + " " + read.description + " " + read.author + " " + read.artwork + " " + read.category
                        + " " + read.shuffleMode + " " + read.repeatMode);
        assertEquals(3, read.size());
        assertTrue(AudioItem.areSame(saved.getItem(0), read.getItem(0)));
        assertTrue(AudioItem.areSame(saved.getItem(1), read.getItem(1)));
        assertEquals("Someone", read.getItem(1).artist);
        assertTrue(read.getItem(2).type.isLiveStream());
    }

    @Test
    public void missingOrBadFileFailsToRead() throws IOException {
        try {
            // A file that was never written raises FileNotFoundException, which is distinct from
            // the parse failure below.
            new Playlist.PlaylistLoader().readFile(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.readFile(context, "bad.json");
            // Unparsable content must surface as a plain IOException, not FileNotFoundException,
            // and leave hasFailed true.
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void remotePlaylistExpandsIntoItsEntries() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio369313/playlist_0", "List");
        // Building before any tracks are added gives an empty shell; the same expander then keeps
        // adding to it.
        Playlist shell = expander.build();
        assertEquals(0, shell.size());
        Playlist list = expander.addTracks(context, R.array.Audio369313_track_files, R.array.Audio369313_track_titles,
                R.array.Audio369313_track_descriptions, R.array.Audio369313_track_types).build();
        // Though it now holds four tracks, the list still counts as the shell's playlist; index 2
        // and 3 come from the .m3u, e.g. "First song" and song2.wav, which is cacheable.
        assertTrue(list.isSamePlaylist(shell));
        assertEquals(4, list.size());
        assertEquals("http://localhost:8765/song2.wav", list.getItemUri(3));
        assertEquals("First song", list.getItem(2).title);
        assertTrue(list.getItem(3).isCacheable());

        Playlist failed = new Playlist.PlaylistExpander("x", "x").addTracks(
                new String[] {"http://localhost:8765/missing.m3u"}, new String[] {"M"}, new String[] {"m"},
                new String[] {"m3u"}).build();
        // An unreachable .m3u makes build return null rather than a list without that entry.
        assertNull(failed);
    }

    @Test
    public void isExpandableOnlyWithRemotePlaylist() {
        // True for Audio369313's arrays, which include a playlist entry; false for Audio369391's
        // asset, remote file and live stream.
        assertTrue(Playlist.isExpandable(context, R.array.Audio369313_track_types, R.array.Audio369313_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio369391_track_types, R.array.Audio369391_track_files));
    }

    @Test
    public void nextAndPreviousHonourRepeatMode() {
        Playlist list = threeTracks();
        // An index past the end gives null rather than throwing.
        assertNull(list.getItem(3));
        list.setCurrentIndex(2);
        // With the default repeat mode, next from the last index returns false and keeps 2;
        // previous from 0 also returns false.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK holds the index only for COMPLETED; a MANUAL next still moves from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryItemOncePerRound() {
        Playlist list = threeTracks();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // The round starts at index 1; each next that returns true must land on an index not seen
        // yet, or visited.add fails.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(visited.add(list.getCurrentIndex()));
        }
        // Three distinct indexes mean all three tracks were visited once in the round.
        assertEquals(3, visited.size());
    }

    @Test
    public void audioItemSurvivesParcelAndMatchesByContent() {
        AudioItem item = new AudioItem("T", "http://localhost:8765/", "D", AudioItem.Type.LIVE_STREAM);
        // year is set after construction, to check the parcel carries fields the constructor does
        // not take.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("1999 D", copy.year + " " + copy.description);
        // matches is false for null and for AudioItem.empty(), and areSame is false when its first
        // argument is null.
        assertFalse(item.matches(null) || item.matches(AudioItem.empty()) || AudioItem.areSame(null, item));
    }
}
