/*
 * Holds a track list with two views of order: items in stored order, and order[], the play order
 * used under SHUFFLE. currentIndex always indexes items and is never a position in order[]. next()
 * and previous() turn the current index into a play position with orderPosition(), step it, and
 * map it back with trackAt(). setItems resets order[] to identity and shuffle() rewrites it in
 * place, so order[] keeps one slot per track. LoadTask saves and restores all of this as JSON, and
 * PlaylistExpander builds a new list from string arrays.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (the current track) and its shuffle and repeat
 * modes. The same object is shared by a screen and AudioService.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistType {AUTOMATIC}

    /**
     * MANUAL is a user's next/previous; COMPLETED is the end of a track.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String title;
    public String folder;
    public String description;
    public String imageUrl;
    public String ownerClassName;
    public PlaylistType playlistType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order: order[k] is the index of the k-th track to play. Sequential until shuffle().
     */
    private int[] order = new int[0];
    /**
     * Index into items of the current track, -1 while none is chosen.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the cursor stays where it was, so -1 cannot be set
        // back this way.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that matches by AudioItem.matches, or -1 when none matches.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items whose uri is null are skipped, so a null argument always gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: both carry the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so a playlist without an id is not even the same as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same playlist with the same tracks in the same places.
     */
    public boolean matches(Playlist other) {
        // Compares ids and tracks position by position. Modes, play order and cursor are not
        // compared.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the whole play order arrays, so two unshuffled lists of equal length also
        // match.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order. The current track, if any, is played first.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        // Moves the current track to the front. For example, with 4 tracks and current 2, a drawn
        // [3,0,2,1] becomes [3,0,1] and then [2,3,0,1].
        if (currentIndex != -1) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // Writes into the existing array, whose length setItems made equal to the track count.
        // currentIndex is left unchanged.
        for (int k = 0; k < order.length; k++) {
            order[k] = shuffled.get(k);
        }
    }

    private int orderPosition() {
        // Without shuffle the play position is the item index itself, so order[] is not consulted.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        // Returns -1 when no track is current. previous() then steps to -2 and falls into its wrap
        // branch.
        return -1;
    }

    private int trackAt(int position) {
        // Maps a play position to an item index: order[position] under SHUFFLE, the position
        // itself otherwise.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves the cursor to the next track. A finished track is played again under ONE_TRACK; past
     * the last track the cursor wraps under ALL_TRACKS and stays put otherwise.
     *
     * @return False when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, the first in play order is taken: order[0] under SHUFFLE and
            // item 0 otherwise.
            currentIndex = trackAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The cursor stays, so the same track plays again. A MANUAL step under ONE_TRACK still
            // moves on.
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Returns false without moving the cursor. With 3 tracks at position 2, position 3
                // is past the end, and only ALL_TRACKS wraps to 0.
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track; before the first it wraps under ALL_TRACKS and
     * stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            // With 3 tracks at position 0, or no current track (position -2), ALL_TRACKS goes to
            // position 2 and the other modes stay at position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // A new identity order replaces any shuffle, and build() shuffles again when in SHUFFLE
        // mode. currentIndex is not reset.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the screen's track types name a remote track or a live stream: such a list is
     * built by its PlaylistManager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Only indexes present in both arrays are checked. Any type other than ASSET makes the
        // list expandable.
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it
     * was saved.
     */
    public static class LoadTask {

        public enum LoadTaskState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that a state set from another thread, such as CANCELLED, is seen by load's
         * read loop.
         */
        public volatile LoadTaskState state = LoadTaskState.PENDING;
        /**
         * Stamped by save(), or read back from the file by load().
         */
        public long savedTimeMillisecs;
        /**
         * Given to the constructor or replaced by a successful load, and null otherwise.
         */
        private Playlist playlist;

        public LoadTask() {
        }

        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadTaskState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadTaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadTaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadTaskState.FAILED;
        }

        private void finish(LoadTaskState end) {
            // CANCELLED is final: no end state overwrites it.
            if (state != LoadTaskState.CANCELLED) {
                state = end;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            // A task cancelled before starting reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadTaskState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The loop stops at end of stream or as soon as the state turns CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // I/O errors, including a missing file, mark the task FAILED and are rethrown to
                // the caller.
                finish(LoadTaskState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                // A cancelled read leaves the playlist untouched and parses nothing.
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The save time is taken before the tracks are parsed, so it can change even when
                // parsing later fails.
                savedTimeMillisecs = json.getLong("savedTimeMillisecs");
                playlist = fromJson(json);
                finish(LoadTaskState.DONE);
            } catch (JSONException | RuntimeException e) {
                finish(LoadTaskState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load(), there is no cancellation check: RUNNING is set outright, replacing
            // any CANCELLED state.
            state = LoadTaskState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name in the app's files directory.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                savedTimeMillisecs = System.currentTimeMillis();
                out.write(toJson(playlist, savedTimeMillisecs).toString().getBytes("UTF-8"));
                finish(LoadTaskState.DONE);
            } catch (JSONException e) {
                finish(LoadTaskState.FAILED);
                // JSON errors are wrapped, so callers only handle IOException.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadTaskState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        static JSONObject toJson(Playlist p, long savedTimeMillisecs) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTimeMillisecs", savedTimeMillisecs);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("imageUrl", p.imageUrl);
            json.put("ownerClassName", p.ownerClassName);
            // Android's JSONObject.put drops a key whose value is null, so null fields are left
            // out, and fromJson's optString defaults read them back as null.
            json.put("playlistType", p.playlistType != null ? p.playlistType.name() : null);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The cursor and play order are stored as they are, so a shuffled list reloads with
            // the same order.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            // Each track keeps its uri, texts and type name. fromJson turns a missing artist,
            // album or year into an empty string.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            String type = json.optString("playlistType", null);
            p.playlistType = type != null ? PlaylistType.valueOf(type) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and trackType are required: a missing one throws JSONException.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", "");
                item.album = track.optString("album", "");
                item.year = track.optString("year", "");
                items.add(item);
            }
            p.setItems(items);
            JSONArray order = json.getJSONArray("order");
            // A saved order whose length differs from the track count is ignored, and the identity
            // order from setItems stays.
            if (order.length() == p.order.length) {
                for (int k = 0; k < order.length(); k++) {
                    p.order[k] = order.getInt(k);
                }
            }
            // An out-of-range saved index, such as 5 with 3 tracks, is ignored and the cursor
            // stays -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }

    /**
     * Builds a playlist from the screens' four resource arrays (files, titles, descriptions,
     * track types). Adding tracks can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String title;
        public String description;
        public String imageUrl;
        public String ownerClassName;
        public PlaylistType playlistType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile so that cancel() from another thread is seen by the loop in
         * addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        /**
         * Leaves every field at its default, with no tracks until addTracks or withResources runs.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file; a missing title, description or type is left empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // The files array sets the track count. A cancel stops the loop but keeps the tracks
            // added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // For example, with 3 files and 2 titles, the third track gets the title "".
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null)));
            }
            running = false;
            // done is set even after a cancelled run, so isPending() stays false from here on.
            done = true;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.title = title;
            p.description = description;
            p.imageUrl = imageUrl;
            p.ownerClassName = ownerClassName;
            p.playlistType = playlistType;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // setItems copies the list, so later addTracks calls do not change a built playlist.
            p.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The new playlist has no current track, so shuffle() puts no track first.
                p.shuffle();
            }
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before addTracks has started and while no cancel has been asked for.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
