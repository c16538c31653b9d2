package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks, in play order, with its repeat and shuffle modes and the track being played.
 * A screen builds it from its four resource arrays; a podcast feed among them is expanded by the
 * screen's playlist manager, which also saves and loads it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the screen gets its playlist: AUTOMATIC, as it opens. */
    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: MANUAL, at the user's request. */
    public enum AdvanceReason { MANUAL }

    /** The year in a feed item's pubDate. */
    private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

    /** the key, e.g. "Audio63800/playlist_0" */
    public final String id;
    /** the assets folder that holds the bundled tracks: the key */
    public final String folder;
    public final String title;
    /** filled from a podcast feed's channel; the managers carry them over to a refresh */
    public final String author, category, description, artwork;
    /** the class name of the screen that owns the playlist */
    public final String ownerClassName;
    public final LoadMode loadMode;
    /**
     * Saved by toJson and restored by fromJson.
     */
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Not saved by toJson, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, and getCurrentItem
     * gives null for any index out of range.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        id = builder.key;
        folder = builder.key;
        title = builder.title;
        author = builder.author;
        category = builder.category;
        description = builder.description;
        artwork = builder.artwork;
        ownerClassName = builder.ownerClassName;
        loadMode = builder.loadMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // The list is kept, not copied. build() passes its new tracks list; fromJson passes the
        // builder's own items.
        this.items = items;
    }

    /** True if the arrays hold a podcast feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a file is skipped. A feed with an empty
        // file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. A playlist
     * keeps no state shared between instances, so there is nothing to check.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the track at index, or null if there is none */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the uri of the track at index, the key of its cached copy */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return the current track's index, or -1 if there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False while the index is -1 or past the end, even if it equals currentIndex.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with AudioItem.matches, and the first match wins. The result is
            // -1 if none matches.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that uri, or -1 if there is none.
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    /** The very same playlist: the same id and the same tracks in the same order. */
    public boolean sameAs(Object other) {
        // instanceof is false for null, so sameAs(null) is false.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && sharesOrderWith((Playlist) other);
    }

    /** True if the other playlist holds the same tracks in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // A null playlist or a different size never matches.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track. A move the user asks for leaves the current track even when
     * repeating one track; past the last track it wraps round if repeating, else it stays there.
     */
    public void next(AdvanceReason reason) {
        // reason is not read, so every advance behaves the same. From -1 this moves to the first
        // track; an empty playlist stays at -1.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; before the first it wraps round if repeating, else it stays there. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            // With no tracks this sets -1.
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            // Without repeat, from 0 or -1 this lands on the first track.
            currentIndex = 0;
        }
    }

    /** Puts the tracks in a random order, the current track first, so it stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles the list in place, so any holder of the same list sees the new order.
        Collections.shuffle(items);
        if (current != null) {
            // indexOf finds the track by equals, not matches, and the swap brings it to the front.
            // With no current track the index is left as it was.
            Collections.swap(items, 0, items.indexOf(current));
            currentIndex = 0;
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // JSONObject.put with a null value stores nothing. Null fields are therefore omitted,
            // and optString(..., null) reads them back as null.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("category", category).put("description", description).put("artwork", artwork)
                .put("ownerClassName", ownerClassName).put("loadMode", loadMode.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // id, loadMode, repeatMode, shuffleMode, items and currentIndex are required. A missing
        // one throws JSONException, and an unknown enum name makes valueOf throw
        // IllegalArgumentException. load() reports both as IOException.
        PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
        builder.author = json.optString("author", null);
        builder.category = json.optString("category", null);
        builder.description = json.optString("description", null);
        builder.artwork = json.optString("artwork", null);
        builder.ownerClassName = json.optString("ownerClassName", null);
        builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            builder.items.add(item);
        }
        // The builder's own list becomes the playlist's list. No feed is fetched on load, since
        // build() is not called.
        Playlist playlist = new Playlist(builder, builder.items);
        // Restored as saved, without checking it against the number of tracks.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Makes a playlist from the four arrays of a screen: a template with no tracks, to be expanded
     * by the playlist manager, or the tracks themselves. build() fetches each podcast feed.
     */
    public static class PlaylistBuilder {
        public String key;
        public String title;
        public String author, category, description, artwork;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A screen's builder; the screen sets the key. */
        public PlaylistBuilder(Context context) {
        }

        /** A manager's builder, for the playlist of this id and title. */
        public PlaylistBuilder(String id, String title) {
            key = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per file; each type is a lower-case TrackType name. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // titles, descriptions and types must each be at least as long as files, or this
                // throws ArrayIndexOutOfBoundsException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        /**
         * Builds the playlist, with each podcast feed replaced by the tracks its items enclose.
         * @return the playlist, or null if a feed could not be read or the build was cancelled
         */
        public Playlist build() {
            // A builder cancelled before build() returns null without fetching anything.
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Each feed's tracks take the feed's place, so the playlist keeps the order of the
                // arrays.
                for (AudioItem item : items) {
                    if (item.type == AudioItem.TrackType.PODCAST) {
                        readFeed(item.uri, tracks);
                    } else {
                        tracks.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Once cancelled, moveTo refuses, so the state stays CANCELLED instead of becoming
                // FAILED.
                moveTo(PlaylistLoader.LoaderState.FAILED);
                return null;
            }
            // A cancel during a feed read ends that read early. moveTo then refuses FINISHED, so a
            // cancelled build returns null, not the tracks read so far.
            return moveTo(PlaylistLoader.LoaderState.FINISHED) ? new Playlist(this, tracks) : null;
        }

        // Reads an RSS feed: its channel fills the playlist's fields, its items' enclosures become tracks.
        private void readFeed(String url, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // keeps "itunes:" in names
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // Holds the last text seen in the current element. next() reports CDATA as TEXT,
                // so CDATA-wrapped text is read.
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked once per event, so a cancel ends the read at the next event.
                    if (isCancelled()) {
                        return;
                    }
                    String name = parser.getName();
                    if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(name)) {
                            // A new item starts as a FILE track with no uri.
                            item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        } else if ("enclosure".equals(name) && item != null) {
                            // An item with several enclosures keeps the last url.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && item == null) {
                            // Only outside an item, for the channel. Whichever of this and a
                            // channel <image><url> comes last sets artwork.
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("itunes:category".equals(name) && item == null) {
                            // Whichever of this and a channel <category> ends last sets category.
                            category = parser.getAttributeValue(null, "text");
                        }
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("title".equals(name)) {
                            item.title = text;
                        } else if ("description".equals(name)) {
                            item.description = text;
                        } else if ("itunes:author".equals(name) || "author".equals(name)) {
                            // If the item names no author, the channel author is used at the
                            // item's end.
                            item.artist = text;
                        } else if ("pubDate".equals(name)) {
                            Matcher year = YEAR.matcher(text);
                            item.year = year.find() ? year.group() : null;
                        } else if ("item".equals(name)) {
                            // An item with no enclosure url is dropped.
                            if (item.uri != null) {
                                // This is the channel title read so far. A channel <title> placed
                                // after the items would not reach them.
                                item.album = title;
                                item.artist = item.artist != null ? item.artist : author;
                                tracks.add(item);
                            }
                            item = null;
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                        // a child of <channel>
                        if ("title".equals(name)) {
                            title = text;
                        } else if ("description".equals(name)) {
                            description = text;
                        } else if ("itunes:author".equals(name)) {
                            author = text;
                        } else if ("category".equals(name)) {
                            category = text;
                        }
                    } else if (event == XmlPullParser.END_TAG && "url".equals(name) && parser.getDepth() == 4) {
                        // Any <url> at depth 4 outside an item sets artwork.
                        artwork = text; // <channel><image><url>
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Synchronized with cancel(), so a cancel cannot be overwritten between the check and the
         * set. Once CANCELLED, the state never changes again.
         */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.LoaderState.FINISHED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * A manager cancels a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because a manager sets CANCELLED here from another thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** when the loaded or saved playlist was saved, in System.currentTimeMillis() terms */
        public long timestamp;
        private Playlist playlist;

        /** A loader to load a playlist. */
        public PlaylistLoader() {
        }

        /** A loader to save this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file, unless cancelled.
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before load() reads nothing and returns normally. getPlaylist
            // then gives null.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel mid-read can also surface as an IOException from parsing the partial
                // text, and the state then stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and the playlist are set only if no cancel has come by now. A missing
                // timestamp throws JSONException.
                if (moveTo(LoaderState.FINISHED)) {
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                // FileNotFoundException from openFileInput is an IOException, so it passes through
                // unwrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(fileName + ": " + e, e);
            }
        }

        /** Writes the playlist to the file, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            // The state is set directly, not through moveTo, so a save runs even after a cancel.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name. A write that fails partway
            // leaves a partial file, which load() reports as IOException.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is added to the same object that load() reads it from.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(fileName + ": " + e, e);
            }
        }

        /** @return the playlist that load() read */
        public Playlist getPlaylist(Context context) {
            // context is not read. This is null until a load finishes; a saving loader returns the
            // playlist it was given.
            return playlist;
        }

        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == LoaderState.FINISHED;
        }
    }
}
