/*
 * Holds one screen's tracks along with a current position and play modes, and moves that position
 * forward or back in list order or in a shuffled permutation. PlaylistExpander turns resource
 * string arrays into items, fetching .m3u files over HTTP and adding their entries; its build()
 * passes a copy of those items to the Playlist constructor, applies the modes and shuffles when
 * asked. PlaylistLoader writes a Playlist to a private JSON file and reads it back in two calls:
 * readFile parses the file and its timestamp, then read turns that JSON into a new Playlist. next,
 * previous and getCurrentItem share currentIndex, which is -1 until something sets it.
 */
package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the playing order, the current track and the play modes. Built
 * by {@link PlaylistExpander}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Only changes how next and previous map positions to items; the order array is redrawn by
     * shuffle(), not by setting this field.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the track only on a COMPLETED advance; a MANUAL or ERROR advance still moves
     * on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked, the track played to its end, or it failed to play. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    public enum LoadMode { AUTOMATIC }

    /**
     * The only value isSamePlaylist compares, so two lists with the same id count as the same even
     * when their items differ.
     */
    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored here for display; the adapter reads it to choose a row's play or pause icon.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is kept as is, not copied, so the caller's later changes
     * to it show through; build() passes a fresh copy.
     */
    private final List<AudioItem> items;
    /** The playing order under SHUFFLE, as item indexes. */
    private final int[] order;
    /**
     * -1 means no current item: getCurrentItem then returns null, next starts from the first
     * position and previous from the last.
     */
    private int currentIndex = -1;

    /**
     * order starts as the identity permutation (3 items give [0, 1, 2]), so SHUFFLE plays in list
     * order until shuffle() runs; its length is fixed here.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when the screen's types hold a remote playlist, which must be expanded in the background. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Only pairs present in both arrays are checked; extra entries of the longer array are
        // ignored, and the first REMOTE_PLAYLIST found ends the search.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its list with the service's; nothing to do. */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for a bad index. */
    AudioItem getItem(int index) {
        // Any index outside 0..size-1, including -1, gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Matches through AudioItem.areSame, not by reference, and returns the first match or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two null strings as equal, so a null uri matches the first
            // item that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No range check: any value is stored, and getCurrentItem then returns null for an invalid
        // one.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same list, by id. */
    boolean isSamePlaylist(Playlist other) {
        // A null other gives false; two null ids count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same list object. */
    boolean equalsPlaylist(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares the order arrays element by element, so two unshuffled lists of the same size
        // match even when their items differ.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new playing order that starts with the current item. */
    void shuffle() {
        // Shuffles all indexes, then moves the current one to the front so the new order goes on
        // from it. With 3 items, current 1 and a draw of [2, 1, 0]: removing 1 gives [2, 0],
        // inserting it at 0 gives [1, 2, 0].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // Without a valid current index the draw is kept whole, and the first next() then takes
        // order[0].
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value 1, not the element at position 1 as
            // remove(int) would.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next item of the playing order. ONE_TRACK keeps the current item when it played
     * to its end; ALL_TRACKS wraps around. Returns false when there is no next item.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true but keeps currentIndex, so the same item stays current.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        // The next position in the active order, or 0 when there is no valid current item. Under
        // SHUFFLE with order [2, 0, 1] and current 0: positionOf gives 1, position becomes 2,
        // itemAt gives item 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Past the end, ALL_TRACKS wraps to position 0; any other mode returns false and leaves
        // currentIndex unchanged.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous item of the playing order; ALL_TRACKS wraps around. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current item it starts from the last position. Under SEQUENTIAL with
        // current 0 the position is -1, so OFF returns false and ALL_TRACKS moves to item size-1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : items.size() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Under SEQUENTIAL the position equals the index. Under SHUFFLE it searches order, which holds
     * each index of 0..size-1 once, so a valid index is found there.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int itemAt(int position) {
        // Inverse of positionOf; callers keep position within 0..size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from the screen's track arrays. Remote playlists (.m3u) are fetched and
     * expanded into their entries, so addTracks may do network I/O and must then run off the main
     * thread; cancel() stops it between entries.
     */
    public static class PlaylistExpander {
        /**
         * Used as both the connect and the read timeout of each .m3u request.
         */
        private static final int TIMEOUT_MS = 15000;

        public String id;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artwork;
        public String category;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile so that cancel() and the state queries can run on another thread
         * than addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Once set it stays set: the rest of that loop and any later addTracks call add nothing,
         * and build() returns null.
         */
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The context is not used; id and name stay null.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // titles, descriptions and types are indexed by the position in files, so each must be
            // at least as long as files.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending turns false at once and isRunning is true until
            // the finally clears it, even when an exception escapes.
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    if (type == AudioItem.Type.REMOTE_PLAYLIST) {
                        try {
                            addRemotePlaylist(files[i], titles[i], descriptions[i]);
                        } catch (IOException e) {
                            // The failure is logged and recorded rather than thrown; items added
                            // so far stay, but build() will not use them.
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds one remote file per URL line of the .m3u; an #EXTINF title names the next entry. */
        private void addRemotePlaylist(String url, String title, String description) throws IOException {
            URL playlistUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) playlistUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes an IOException, which addTracks records as
                    // failed.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                // Read as UTF-8 line by line; cancel() stops the loop after the current line.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For "#EXTINF:123,Intro" the title becomes "Intro"; an #EXTINF line with
                        // no comma clears the pending title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries are resolved against the .m3u's own URL, so "a.mp3"
                        // points into the playlist's folder; absolute URLs stay as they are.
                        String entryUri = new URL(playlistUrl, line).toString();
                        items.add(new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle,
                                entryUri, description, AudioItem.Type.REMOTE_FILE));
                        // Cleared after use so an #EXTINF title names only the entry that follows
                        // it; with no title the screen's title is used.
                        entryTitle = null;
                    }
                }
            } finally {
                // Runs on success, on a bad status and on a read error alike.
                connection.disconnect();
            }
        }

        /** The playlist of the tracks added (an empty shell when none were), or null when adding failed or was cancelled. */
        public Playlist build() {
            // Cancelled or failed gives null even when items were collected.
            if (failed || cancelled) {
                return null;
            }
            // Copying the items keeps later addTracks calls from changing this playlist, whose
            // order length is fixed by its constructor.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the whole draw is kept.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /** Saves a playlist to an app-private JSON file and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can read it or set CANCELLED, after which moveTo
         * refuses every change.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch ms. */
        public long timestamp;

        /**
         * Comes from the constructor for save, or is set by a successful read.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept between readFile and read.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when it is bad. */
        public void readFile(Context context, String fileName) throws IOException {
            // A cancelled loader returns without reading; json stays null, so a later read()
            // throws.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8 to match save; a missing or non-numeric timestamp is a
                // JSONException.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException so callers handle one exception type; the
                // state becomes FAILED unless it is CANCELLED.
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that readFile read. */
        public Playlist read(Context context) throws IOException {
            // Requires an earlier successful readFile on this loader.
            if (json == null) {
                throw new IOException("No playlist file was read");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // getString turns a missing or JSON null key into null, but "type" is read
                    // directly, so an item without one fails the whole read.
                    AudioItem item = new AudioItem(getString(o, "title"), getString(o, "uri"),
                            getString(o, "description"), AudioItem.Type.fromToken(o.getString("type")));
                    item.artist = getString(o, "artist");
                    item.album = getString(o, "album");
                    item.year = getString(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(getString(json, "id"), getString(json, "name"), items);
                p.folder = getString(json, "folder");
                p.description = getString(json, "description");
                p.author = getString(json, "author");
                p.artwork = getString(json, "artwork");
                p.category = getString(json, "category");
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException; both are caught below.
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The shuffled order is not saved, so a SHUFFLE list gets a new draw on each read.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                // On success the state is left as readFile set it.
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            // Its result is not checked, so a cancelled loader still writes the file and keeps the
            // CANCELLED state. It needs a playlist from the constructor or from an earlier read.
            moveTo(LoaderState.WRITING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // On Android, JSONObject.put with a null value leaves the key out, and read()
                    // turns a missing key back into null.
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("uri", item.uri)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.token));
                }
                // Set before the write, so after a failed write the field still holds the new
                // time.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("category", playlist.category)
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of this name in the app's own files
                // directory.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Moves to the given state unless cancelled; false when cancelled. */
        private boolean moveTo(LoaderState next) {
            // CANCELLED is final: once there, no call through this method changes the state.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String getString(JSONObject o, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
