/*
 * Drives AudioCacheService end to end under Robolectric: a StreamServer on port 8765 serves files
 * from stubs/media, Host runs the started services and main-looper work, and tests either pick
 * context-menu items on the Audio538688 screen or send intents and calls to the service directly.
 * Downloads run on other threads, so every check on a later status polls through reaches or
 * host.runUntil rather than asserting at once. The cache maps are static, which is why each test
 * gets a new Host and the server is stopped after each one.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String APP = "com.fensanex.holmi_tahatama_wa_khtafa.";
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    /**
     * Row position of the remote track in the radio screen's playlist, used both as menu item id
     * and as adapter position.
     */
    private static final int REMOTE_TRACK = 2;
    private static final String LIVE = "http://localhost:8765/live.wav";

    private Host host;
    private AudioCacheService cache;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test; tests that never serve leave it
        // null.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(int bytesPerSecond) throws IOException {
        server = new StreamServer(8765, new File("stubs/media"), bytesPerSecond);
        server.start();
    }

    private CacheItem.Status status(String uri) {
        return cache.getItem(uri).status;
    }

    private boolean reaches(final String uri, final CacheItem.Status wanted) throws Exception {
        // Gives the download threads up to ten seconds, running the host between checks.
        return host.runUntil(() -> status(uri) == wanted, 10000);
    }

    /**
     * The radio screen as launched from its notification, so it plays nothing by itself.
     */
    private Audio538688 radioScreen() throws Exception {
        Intent launch = new Intent(host.app, Audio538688.class).putExtra("fromNotification", true);
        Audio538688 screen = Robolectric.buildActivity(Audio538688.class, launch).setup().get();
        // Delivers the services the screen started while it was being set up.
        host.run();
        return screen;
    }

    /**
     * The radio screen after "Download to cache" of its remote track has finished.
     */
    private Audio538688 downloadedOnRadioScreen() throws Exception {
        serve(0);
        Audio538688 screen = radioScreen();
        choose(screen, 12, REMOTE_TRACK);
        assertTrue(reaches(REMOTE, CacheItem.Status.DOWNLOADED));
        return screen;
    }

    private void choose(Activity screen, int group, int position) throws Exception {
        // Builds the item a long press on that row would produce: its id is the row position and
        // its group the chosen group.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private Intent cacheIntent(String action) {
        // Builds an explicit intent whose action is APP plus "AudioCache.action." plus the word,
        // e.g. SAVE_CACHE.
        return new Intent(APP + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCache() throws Exception {
        serve(0);
        radioScreen();
        choose(radioScreen(), 12, REMOTE_TRACK);
        assertTrue(reaches(REMOTE, CacheItem.Status.DOWNLOADED));
        CacheItem item = cache.getItem(REMOTE);
        assertTrue(item.keepAlive);
        assertEquals(new File(cache.getCacheDirectory()), new File(item.filePath).getParentFile());
        assertEquals(16044, new File(item.filePath).length());
        // The cache file is written on another thread, so the test waits for it instead of
        // checking at once.
        assertTrue(host.runUntil(() -> host.app.getFileStreamPath("audio_cache.dat").exists(), 5000));
    }

    @Test
    public void downloadThenPlayPlaysTheTrack() throws Exception {
        serve(0);
        Audio538688 screen = radioScreen();
        choose(screen, 11, REMOTE_TRACK);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(player::isPlaying, 10000));
        assertEquals(REMOTE_TRACK, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileWithoutTheServer() throws Exception {
        Audio538688 screen = downloadedOnRadioScreen();
        server.stop();
        server = null;
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given and still answers with a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(REMOTE_TRACK).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        // Exactly one source, the cached file, shows the player never tried the stopped server.
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getItem(REMOTE).filePath)), sources);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() throws Exception {
        serve(2000);
        Audio538688 screen = radioScreen();
        choose(screen, 12, REMOTE_TRACK);
        assertTrue(reaches(REMOTE, CacheItem.Status.DOWNLOADING));
        choose(screen, 13, REMOTE_TRACK);
        assertTrue(reaches(REMOTE, CacheItem.Status.CANCELLED));
        String path = cache.getItem(REMOTE).filePath;
        // Neither the finished file nor its .part file may remain once the download is cancelled.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheEntryReady() throws Exception {
        Audio538688 screen = downloadedOnRadioScreen();
        String path = cache.getItem(REMOTE).filePath;
        choose(screen, 19, REMOTE_TRACK);
        assertTrue(reaches(REMOTE, CacheItem.Status.READY));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(REMOTE).keepAlive);
    }

    @Test
    public void resetPositionClearsTheEntryProgress() throws Exception {
        Audio538688 screen = radioScreen();
        cache.setProgress(REMOTE, 40);
        choose(screen, 18, REMOTE_TRACK);
        assertEquals(0, cache.getItem(REMOTE).progress);
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        serve(0);
        String page = "http://localhost:8765/7.html";
        // Asks for the server's statistics page, an HTML answer, as if it were audio.
        cache.onStartCommand(cacheIntent("DOWNLOAD").putExtra(APP + "extra.FROM_URI", page), 0, 1);
        assertTrue(reaches(page, CacheItem.Status.ERROR));
        assertFalse(new File(cache.getItem(page).filePath).exists());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // An entry made before any file is chosen is merged into the first file's map.
        cache.setStatus(LIVE, CacheItem.Status.PAUSED);
        cache.setCurrentFile("saved.dat");
        host.run();
        cache.setStatus(REMOTE, CacheItem.Status.STOPPED);
        cache.setKeepAlive(REMOTE, true);
        // SAVE_CACHE writes the file on another thread, so the test waits for it to appear.
        cache.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
        assertTrue(host.runUntil(() -> host.app.getFileStreamPath("saved.dat").exists(), 5000));

        // Putting null under the file name drops its map, so the new service can only find the
        // entries by reading the file.
        AudioCacheService.putCacheMap("saved.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("saved.dat");
        // LOAD_CACHE reads on another thread; the remote entry's status shows when it has
        // finished.
        fresh.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 1);
        assertTrue(host.runUntil(() -> fresh.getItem(REMOTE).status == CacheItem.Status.STOPPED, 5000));
        assertTrue(fresh.getItem(REMOTE).keepAlive);
        assertEquals(CacheItem.Status.PAUSED, fresh.getItem(LIVE).status);
    }

    @Test
    public void changeMadeWhileSavingIsSavedAgain() throws Exception {
        cache.setCurrentFile("saved.dat");
        host.run();
        cache.setStatus(REMOTE, CacheItem.Status.STOPPED);
        cache.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
        // A short pause lets the first save start before the entry changes under it.
        Thread.sleep(5);
        cache.setStatus(REMOTE, CacheItem.Status.PAUSED);
        host.run();
        // With ONLY_IF_CHANGED the service must notice the change made after the first save began
        // and start AudioCacheSaver again.
        cache.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(APP + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports a device without network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.run();
        // With no network download returns false, starts no service, shows no foreground
        // notification and leaves the entry's status NONE.
        assertFalse(cache.download(REMOTE, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertEquals(CacheItem.Status.NONE, status(REMOTE));
    }

    @Test
    public void alreadyCachedFileIsReadyUnlessOverwritten() throws Exception {
        serve(0);
        cache.downloadFile(REMOTE);
        assertTrue(reaches(REMOTE, CacheItem.Status.DOWNLOADED));
        // Listening starts after the first download, so only the second request's broadcast is
        // counted.
        host.listen(APP + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(cache.downloadFile(REMOTE));
        assertEquals(CacheItem.Status.READY, status(REMOTE));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
        // The broadcast is only delivered once the main looper runs.
        host.run();
        assertEquals(1, host.received.size());

        // With true as the second argument the cached file no longer ends the request early, and
        // FileDownloader is started.
        assertTrue(cache.download(REMOTE, true, false, null));
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        // Writes an entry to "Audio538688_cache.dat", then drops its in-memory map so only the
        // file holds it.
        cache.setCurrentFile("Audio538688_cache.dat");
        host.run();
        cache.setStatus(REMOTE, CacheItem.Status.PAUSED);
        cache.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
        assertTrue(host.runUntil(() -> host.app.getFileStreamPath("Audio538688_cache.dat").exists(), 5000));
        AudioCacheService.putCacheMap("Audio538688_cache.dat", null);

        // Opening the radio screen must fold that file into "audio_cache.dat" and delete it,
        // keeping the PAUSED entry.
        radioScreen();
        assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("Audio538688_cache.dat").exists(), 5000));
        assertEquals(CacheItem.Status.PAUSED, status(REMOTE));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE));
    }

    @Test
    public void downloadsEndingAfterASwitchToAnotherFileStillEnd() throws Exception {
        serve(0);
        String page = "http://localhost:8765/7.html";
        cache.setCurrentFile("one.dat");
        host.run();
        cache.downloadFile(page);
        cache.downloadFile(REMOTE);
        cache.downloadFile(LIVE);
        // Switching files while the three downloads run, then cancelling one, must still let every
        // download end and the foreground notification stop.
        cache.setCurrentFile("two.dat");
        host.deliver(new Intent(APP + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", REMOTE));
        assertTrue(host.runUntil(() -> shadowOf(cache).isForegroundStopped(), 10000));
        assertFalse(cache.isInProgress(page) || cache.isInProgress(REMOTE) || cache.isInProgress(LIVE));
    }

    @Test
    public void foregroundNotificationEndsWithTheLastDownload() throws Exception {
        // The notification must stay while LIVE is still downloading after REMOTE finishes, and
        // stop only after LIVE ends.
        serve(16000);
        cache.downloadFile(REMOTE);
        cache.downloadFile(LIVE);
        assertTrue(reaches(REMOTE, CacheItem.Status.DOWNLOADED));
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertTrue(reaches(LIVE, CacheItem.Status.DOWNLOADED));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
