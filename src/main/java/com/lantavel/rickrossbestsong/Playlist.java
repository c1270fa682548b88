package com.lantavel.rickrossbestsong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current index and play modes. PlaylistExpander builds one from
 * the screen's four string arrays; PlaylistLoader stores it as JSON in the app's files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum Trigger { MANUAL }

    public String id;
    public String name;
    /** The assets folder that holds the bundled tracks. */
    public String folder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The screens keep the player's state with the list they show. */
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Properties the managers carry over from the playlist they expand. */
    public String description;
    public String attributes;
    public String settings;
    public String metadata;
    /** The array entries the playlist was built from, before any was expanded. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** The tracks in the list's order, which shuffling keeps: what the screens show and save. */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The track indexes in the order they play under SHUFFLE; null until shuffled. */
    private List<Integer> shuffleOrder;

    /** True when an entry of the arrays is a playlist that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(files[i], trackType(types[i])))
                return true;
        }
        return false;
    }

    /** Playlists keep no state outside their objects, so there is nothing to check. */
    public static void checkState() {
    }

    static AudioItem.TrackType trackType(String type) {
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    static boolean isPlaylistEntry(String file, AudioItem.TrackType type) {
        String path = file.toLowerCase(Locale.US).replaceFirst("[?#].*", "");
        return type != AudioItem.TrackType.ASSET && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very object, -1 when the list doesn't hold it. */
    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    /** The first track with this url, -1 when none has it. */
    public int indexOf(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(url, tracks.get(i).url))
                return i;
        }
        return -1;
    }

    /**
     * The track indexes in the order they play: the shuffle order under SHUFFLE, made when there is
     * none for these tracks yet; the list's own order otherwise.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return listOrder();
        if (shuffleOrder == null || shuffleOrder.size() != tracks.size())
            shuffle();
        return shuffleOrder;
    }

    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++)
            order.add(i);
        return order;
    }

    /** True when the current track is the last of the play order, or with forward false the first (or none). */
    public boolean isAtEnd(boolean forward) {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        return forward ? position >= order.size() - 1 : position <= 0;
    }

    /** Moves back one track in the play order; from the first (or none) to the last. */
    public void previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.isEmpty() ? -1 : order.get(position > 0 ? position - 1 : order.size() - 1);
    }

    /** Moves on one track in the play order; from the last to the first. */
    public void next(Trigger trigger) {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.isEmpty() ? -1 : order.get(position + 1 < order.size() ? position + 1 : 0);
    }

    /** Makes a random play order that starts with the current track; the tracks keep their order. */
    public void shuffle() {
        shuffleOrder = listOrder();
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** Both hold the same tracks and play them in the same order, as one object does. */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.tracks.size() != tracks.size() || !playOrder().equals(other.playOrder()))
            return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i)))
                return false;
        }
        return true;
    }

    /** The same list by its id, though maybe another object or another version of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four arrays. An entry whose file is a .m3u or .pls playlist (of
     * any kind but a bundled asset) is fetched over HTTP and replaced by its tracks, which keep the
     * entry's kind and description. cancel() may come from another thread while build() runs.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String attributes;
        public String settings;
        public String metadata;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /** Tracks the new playlist starts with, before those of the arrays. */
        public List<AudioItem> tracks;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** The screens' form: they set the id and modes, and add the arrays with addTracks. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /** Adds the arrays' entries after those already there. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = join(this.files, files);
            this.titles = join(this.titles, titles);
            this.descriptions = join(this.descriptions, descriptions);
            this.trackTypes = join(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] join(String[] first, String[] second) {
            if (first == null)
                return second;
            String[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }

        /** Null when cancelled or when a playlist entry can't be fetched. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.name = name;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.attributes = attributes;
                playlist.settings = settings;
                playlist.metadata = metadata;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                if (tracks != null)
                    playlist.tracks.addAll(tracks);
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = trackType(trackTypes[i]);
                    if (isPlaylistEntry(files[i], type))
                        playlist.tracks.addAll(fetch(files[i], titles[i], descriptions[i], type));
                    else
                        playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                return cancelled ? null : playlist;
            } catch (IOException | RuntimeException e) {
                // A cancel() that disconnects a fetch under way may end it with either.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /** The tracks of a .pls (FileN, TitleN) or .m3u (lines, #EXTINF titles) playlist. */
        private List<AudioItem> fetch(String url, String title, String description, AudioItem.TrackType type) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            connection = conn;
            String text;
            try {
                if (cancelled || conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Playlist not fetched: " + url);
                text = new String(readAll(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
                connection = null;
            }
            boolean pls = url.toLowerCase(Locale.US).replaceFirst("[?#].*", "").endsWith(".pls");
            List<AudioItem> items = new ArrayList<AudioItem>();
            String nextTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls && line.matches("(?i)file\\d+=.*")) {
                    items.add(new AudioItem(new URL(new URL(url), line.substring(line.indexOf('=') + 1)).toString(), title, description, type));
                } else if (pls && line.matches("(?i)title\\d+=.+") && !items.isEmpty()) {
                    items.get(items.size() - 1).title = line.substring(line.indexOf('=') + 1);
                } else if (!pls && line.startsWith("#EXTINF:") && line.contains(",")) {
                    nextTitle = line.substring(line.indexOf(',') + 1);
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(new URL(url), line).toString(),
                            nextTitle != null ? nextTitle : title, description, type));
                    nextTitle = null;
                }
            }
            return items;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files. The state may be
     * set to CANCELLED from another thread; the loader then leaves it so.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private boolean setState(LoaderState next) {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        /** Throws FileNotFoundException when there is no such file; a file that isn't a playlist fails. */
        public void readFile(Context context, String filename) throws IOException {
            if (!setState(LoaderState.RUNNING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.attributes = json.optString("attributes", null);
                read.settings = json.optString("settings", null);
                read.metadata = json.optString("metadata", null);
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    read.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                // not a playlist file: the load fails
            } finally {
                setState(playlist != null ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            boolean saved = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("attributes", playlist.attributes)
                        .put("settings", playlist.settings).put("metadata", playlist.metadata)
                        .put("tracks", items).toString().getBytes("UTF-8"));
                saved = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(saved ? LoaderState.DONE : LoaderState.FAILED);
            }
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
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
