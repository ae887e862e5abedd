/*
 * Tests the playlist managers behind each screen, and then the Playlist model itself. The screen
 * tests launch Audio538687 or Audio538688 and read the manager broadcasts in order: a first launch
 * finds no file, expands the track arrays and saves, and a later launch loads the saved file. The
 * manager tests send LOAD, EXPAND, SAVE and CANCEL intents straight to each manager class. Where
 * EXPAND or SAVE needs one, they seed the class's static current playlist first. They then drain
 * the queue with host.run and read broadcast names and STATUS extras from host.received. The
 * remaining tests cover JSON save and load, the repeat and shuffle cursor, and order comparison.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static final String APP = "com.fensanex.holmi_tahatama_wa_khtafa.";
    /**
     * One action and broadcast prefix per manager; each intent below is built and listened for
     * under the prefix of the manager class it goes to.
     */
    private static final String M87 = APP + "Audio538687.PlaylistManager.";
    private static final String M88 = APP + "Audio538688.PlaylistManager.";
    private static final String MAP = APP + "Audioplayer_1584466553_d723d12f7b.PlaylistManager.";
    /**
     * Extra keys share one prefix across all managers, unlike the actions and broadcasts.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 3600 × 1000), kept as a string and parsed with Long.parseLong
     * wherever a limit is needed.
     */
    private static final String DAY = "86400000";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void listenTo(String prefix) {
        // Listens for all five broadcasts a manager can send under one prefix; tests then compare
        // the received ones by short names such as PLAYLIST_LOADED.
        host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private String status(int index) {
        // Index 0 is the first broadcast received since the last clear of host.received.
        return host.received.get(index).getStringExtra(EXTRA + "STATUS");
    }

    private Intent managerIntent(String prefix, String action, Class<?> manager, String filename) {
        // The explicit intent names the manager class. A null filename leaves the FILENAME extra
        // out entirely, which lets missingOrEmptyFileNameIsAnError tell an absent name from an
        // empty one.
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private Intent expandIntent(String prefix, Class<?> manager, String filename) {
        // EXPAND always takes Audio538688's four track arrays, whichever manager it goes to, which
        // is why every playlist expanded here has 4 tracks. SAVE_AFTER_EXPANDING makes the manager
        // write the file too, so a PLAYLIST_SAVED follows each PLAYLIST_EXPANDED.
        return managerIntent(prefix, "EXPAND", manager, filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio538688_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio538688_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538688_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538688_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist unexpanded(String id) {
        // Builds a playlist holding only an id, used to seed a manager's current playlist before
        // EXPAND fills it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistId = id;
        return expander.build();
    }

    private int listSize(Activity screen) {
        // Counts rows through the recycler's adapter, so the result reflects the playlist the
        // screen actually received.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Moves the save time of a saved playlist file by an offset from now.
     */
    private void ageFile(String filename, long offsetMillis) throws Exception {
        File file = host.app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A negative offset makes the file look older; a positive one dates it in the future.
        json.put("savedTimeMillisecs", System.currentTimeMillis() + offsetMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void radioScreenExpandsAndSavesFirstThenLoadsTheFile() throws Exception {
        // Listening starts before launch so the first three broadcasts are captured: NOT_LOADED
        // with status NOT_FOUND because no file exists yet, then EXPANDED and SAVED as
        // Audio538688_playlist.json is written.
        listenTo(M88);
        ActivityController<Audio538688> first = Robolectric.buildActivity(Audio538688.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.receivedNames().subList(0, 3));
        assertEquals("NOT_FOUND", status(0));
        assertTrue(host.app.getFileStreamPath("Audio538688_playlist.json").exists());
        assertEquals(4, listSize(first.get()));
        first.pause().stop().destroy();
        // The first screen is torn down and its queue drained before the clear, so none of its
        // late broadcasts count against the second launch.
        host.run();

        host.received.clear();
        // The second launch finds the saved file, so PLAYLIST_LOADED comes first, with the same 4
        // rows.
        Audio538688 second = Robolectric.buildActivity(Audio538688.class).setup().get();
        host.run();
        assertEquals("PLAYLIST_LOADED", host.receivedNames().get(0));
        assertEquals(4, listSize(second));
    }

    @Test
    public void assetScreenRunsItsOwnManager() throws Exception {
        listenTo(M87);
        // Same sequence as the radio screen, under Audio538687's manager prefix, with 5 rows.
        ActivityController<Audio538687> first = Robolectric.buildActivity(Audio538687.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.receivedNames().subList(0, 3));
        assertEquals("NOT_FOUND", status(0));
        assertEquals(5, listSize(first.get()));
        first.pause().stop().destroy();
        host.run();

        host.received.clear();
        Robolectric.buildActivity(Audio538687.class).setup();
        host.run();
        assertEquals("PLAYLIST_LOADED", host.receivedNames().get(0));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // This first launch only creates the file, so its broadcasts are not listened for.
        ActivityController<Audio538688> first = Robolectric.buildActivity(Audio538688.class).setup();
        host.run();
        first.pause().stop().destroy();
        host.run();
        // Dating the file 25 hours back makes the next launch report NOT_LOADED with status STALE
        // and expand again.
        ageFile("Audio538688_playlist.json", -25 * 3600 * 1000L);
        listenTo(M88);
        Robolectric.buildActivity(Audio538688.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), host.receivedNames().subList(0, 2));
        assertEquals("STALE", status(0));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        Audio538688 screen = Robolectric.buildActivity(Audio538688.class).setup().get();
        host.run();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        listenTo(M88);
        // The refresh item's action view is expanded at once, before host.run, so progress shows
        // while the expand is queued; once PLAYLIST_EXPANDED arrives, the view collapses and the
        // list has 4 rows again.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("PLAYLIST_EXPANDED", host.receivedNames().get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, listSize(screen));
    }

    @Test
    public void thirdManagerAnswersItsOwnIntents() throws Exception {
        Class<?> map = Audioplayer_1584466553_d723d12f7b_PlaylistManager.class;
        listenTo(MAP);
        // The first LOAD finds no third.json yet and gives NOT_LOADED; the current playlist is
        // seeded before the EXPAND that needs it.
        host.deliver(managerIntent(MAP, "LOAD", map, "third.json"));
        Audioplayer_1584466553_d723d12f7b_PlaylistManager.setCurrentPlaylist(unexpanded("third/playlist"));
        host.deliver(expandIntent(MAP, map, "third.json"));
        host.deliver(managerIntent(MAP, "SAVE", map, "third.json"));
        host.deliver(managerIntent(MAP, "LOAD", map, "third.json"));
        host.run();
        // Two PLAYLIST_SAVED broadcasts: one from SAVE_AFTER_EXPANDING and one from the explicit
        // SAVE, after which the LOAD succeeds.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                host.receivedNames());
        assertEquals(4, Audioplayer_1584466553_d723d12f7b_PlaylistManager.getCurrentPlaylist().size());

        host.received.clear();
        // A manager built directly receives CANCEL through onStartCommand, and then onHandleIntent
        // is called by hand. Both the LOAD and the EXPAND after it report ERROR with a CANCELLED
        // status, so the cancel still holds after the first handled intent.
        Audioplayer_1584466553_d723d12f7b_PlaylistManager manager = Robolectric.buildService(Audioplayer_1584466553_d723d12f7b_PlaylistManager.class).create().get();
        manager.onStartCommand(managerIntent(MAP, "CANCEL", map, null), 0, 1);
        manager.onHandleIntent(managerIntent(MAP, "LOAD", map, "third.json"));
        manager.onHandleIntent(expandIntent(MAP, map, "third.json"));
        host.run();
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.receivedNames());
        assertEquals("CANCELLED_LOADING", status(0));
        assertEquals("CANCELLED_EXPANDING", status(1));
    }

    @Test
    public void unreadableFileIsALoadError() throws Exception {
        // Plain text under a .json name; both managers must answer NOT_LOADED with status
        // ERROR_LOADING.
        Files.write(host.app.getFilesDir().toPath().resolve("bad.json"), "not a playlist".getBytes(StandardCharsets.UTF_8));
        listenTo(M87);
        listenTo(MAP);
        host.deliver(managerIntent(M87, "LOAD", Audio538687_PlaylistManager.class, "bad.json"));
        host.deliver(managerIntent(MAP, "LOAD", Audioplayer_1584466553_d723d12f7b_PlaylistManager.class, "bad.json"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), host.receivedNames());
        assertEquals("ERROR_LOADING", status(0));
        assertEquals("ERROR_LOADING", status(1));
    }

    /**
     * Asks AudioService to play a track of a playlist it does not hold yet, then has the manager
     * expand that playlist; returns what the service plays.
     */
    private Playlist playWhileExpanding(String prefix, Class<?> manager, String id) throws Exception {
        // PLAY is sent before EXPAND, so the service receives only a playlist id and track 1 for a
        // playlist it cannot yet have.
        host.deliver(new Intent(APP + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(APP + "extra.PLAYLIST_ID", id).putExtra(APP + "extra.TRACK_INDEX", 1));
        host.deliver(expandIntent(prefix, manager, "waiting.json"));
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        return host.service(AudioService.class).getPlaylist();
    }

    @Test
    public void expandedPlaylistReachesAPlayWaitingForIt() throws Exception {
        // Run for both the asset and the radio manager; each played playlist must keep the waiting
        // id and have the 4 tracks of the expand arrays.
        Audio538687_PlaylistManager.setCurrentPlaylist(unexpanded("waiting/87"));
        Playlist played = playWhileExpanding(M87, Audio538687_PlaylistManager.class, "waiting/87");
        assertEquals(Arrays.asList("waiting/87", 4), Arrays.asList(played.id, played.size()));
        Audio538688_PlaylistManager.setCurrentPlaylist(unexpanded("waiting/88"));
        played = playWhileExpanding(M88, Audio538688_PlaylistManager.class, "waiting/88");
        assertEquals(Arrays.asList("waiting/88", 4), Arrays.asList(played.id, played.size()));
    }

    @Test
    public void futureOrOldFilesAreStaleUnlessAgeIsUnlimited() throws Exception {
        Class<?> m88 = Audio538688_PlaylistManager.class;
        Audio538688_PlaylistManager.setCurrentPlaylist(unexpanded("Audio538688/playlist_1"));
        // This EXPAND writes age.json before listening starts, so its own broadcasts are not
        // counted.
        host.deliver(expandIntent(M88, m88, "age.json"));
        listenTo(M88);
        // The file is moved an hour into the future, and later two days back, around the loads
        // with a one-day limit; both report STALE. The final load with MAX_AGE_MILLISECS 0 still
        // succeeds, so 0 leaves the age unlimited.
        ageFile("age.json", 3600 * 1000L);
        host.deliver(managerIntent(M88, "LOAD", m88, "age.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(DAY)));
        ageFile("age.json", -2 * Long.parseLong(DAY));
        host.deliver(managerIntent(M88, "LOAD", m88, "age.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(DAY)));
        host.deliver(managerIntent(M88, "LOAD", m88, "age.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), host.receivedNames());
        assertEquals("STALE", status(0));
        assertEquals("STALE", status(1));
    }

    @Test
    public void missingOrEmptyFileNameIsAnError() throws Exception {
        Class<?> m88 = Audio538688_PlaylistManager.class;
        listenTo(M88);
        // LOAD without a FILENAME extra gives ERROR_LOADING. SAVE with an empty name, after a
        // playlist is seeded so only the name can fail, gives ERROR_SAVING. Both arrive as ERROR
        // broadcasts, not NOT_LOADED.
        host.deliver(managerIntent(M88, "LOAD", m88, null));
        Audio538688_PlaylistManager.setCurrentPlaylist(unexpanded("Audio538688/playlist_1"));
        host.deliver(managerIntent(M88, "SAVE", m88, ""));
        host.run();
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.receivedNames());
        assertEquals("ERROR_LOADING", status(0));
        assertEquals("ERROR_SAVING", status(1));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Class<?> m88 = Audio538688_PlaylistManager.class;
        Audio538688_PlaylistManager.setCurrentPlaylist(unexpanded("Audio538688/playlist_1"));
        host.deliver(expandIntent(M88, m88, "cancel.json"));
        listenTo(M88);
        Audio538688_PlaylistManager manager = Robolectric.buildService(Audio538688_PlaylistManager.class).create().get();
        // Same cancel order as for the third manager: CANCEL through onStartCommand, then LOAD and
        // EXPAND each report their own CANCELLED status.
        manager.onStartCommand(managerIntent(M88, "CANCEL", m88, null), 0, 1);
        manager.onHandleIntent(managerIntent(M88, "LOAD", m88, "cancel.json"));
        manager.onHandleIntent(expandIntent(M88, m88, "cancel.json"));
        host.run();
        assertEquals("CANCELLED_LOADING", status(0));
        assertEquals("CANCELLED_EXPANDING", status(1));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
        listenTo(M88);
        // With the static current playlist cleared there is nothing to expand, so EXPAND reports
        // ERROR_EXPANDING.
        Audio538688_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(expandIntent(M88, Audio538688_PlaylistManager.class, "none.json"));
        host.run();
        assertEquals("ERROR_EXPANDING", status(0));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        // Sets every builder field, then folder, current index and the first item's artist, album
        // and year. It saves through one LoadTask and loads through a fresh one, so the loaded
        // playlist comes only from the file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id/1", "Title");
        expander.description = "About";
        expander.imageUrl = "http://localhost/image.png";
        expander.ownerClassName = "Owner";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Track types are given as strings, one per track, in the same form as the resource
        // arrays.
        Playlist saved = expander.addTracks(new String[]{"a.wav", "http://localhost/b.wav", "http://localhost/live"},
                new String[]{"A", "B", "Live"}, new String[]{"first", "second", "third"},
                new String[]{"ASSET", "REMOTE", "LIVE_STREAM"}).build();
        saved.folder = "audio";
        saved.setCurrentIndex(1);
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).album = "Album";
        saved.getItem(0).year = "2020";
        new Playlist.LoadTask(saved).save(host.app, "round.json");
        Playlist.LoadTask task = new Playlist.LoadTask();
        task.load(host.app, "round.json");
        Playlist loaded = task.getPlaylist(host.app);
        // matches and hasSameOrder cover the tracks and their order; the list below covers the
        // playlist-level fields.
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(Arrays.asList("id/1", "Title", "audio", "About", "http://localhost/image.png", "Owner", "AUTOMATIC", "SHUFFLE", "ALL_TRACKS"),
                Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.description, loaded.imageUrl, loaded.ownerClassName,
                        loaded.playlistType.name(), loaded.shuffleMode.name(), loaded.repeatMode.name()));
        assertEquals(1, loaded.getCurrentIndex());
        AudioItem first = loaded.getItem(0);
        assertEquals(Arrays.asList("first", "Artist", "Album", "2020"), Arrays.asList(first.description, first.artist, first.album, first.year));
        // Index 2 was given type LIVE_STREAM, which must survive the round trip as a live-stream
        // track type.
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
    }

    private Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // Empty description and type arrays still build three tracks, so those arrays may be
        // shorter than the files and titles.
        return expander.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[0], new String[0]).build();
    }

    @Test
    public void cursorFollowsRepeatMode() {
        // With repeat OFF, next from the last index returns false and stays at 2, and previous at
        // 0 stays at 0.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves from 1 to 2.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: from 2 to 0 on completion, and previous from 0 back to 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledCursorPlaysEachTrackOnceInItsOrder() {
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        Set<Integer> played = new HashSet<>();
        // A MANUAL next starts the shuffled order; COMPLETED nexts then run until next returns
        // false under repeat OFF, and the visited indexes must be exactly 0, 1 and 2.
        assertTrue(shuffled.next(Playlist.AdvanceReason.MANUAL));
        played.add(shuffled.getCurrentIndex());
        while (shuffled.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        // A shuffled playlist whose order differs from sequential must fail hasSameOrder against
        // the sequential one.
        assertFalse(threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL).hasSameOrder(shuffledDifferently()));
    }

    /**
     * Draws shuffled playlists until one's order differs from sequential; with three tracks a draw
     * can match sequential, so a single draw could fail the assertion above by chance.
     */
    private Playlist shuffledDifferently() {
        Playlist p;
        do {
            p = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        } while (p.hasSameOrder(threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
        return p;
    }
}
