/*
 * Robolectric tests for the track info dialog. Each test asks for it through the screen's context
 * item handler, then waits until a shown, non-progress dialog has replaced the progress dialog,
 * and reads that dialog's sections by id. The live-stream tests run StreamServer on port 8765 and
 * stop it in finally so the next test can bind the port again. The parse test needs no screen at
 * all.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Position of the live stream in the radio screen's four-item list.
     */
    private static final int LIVE = 3;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void askTrackInfo(Activity screen, int position) {
        // The item's id carries the list position, and its group is 6, the group these tests use
        // to reach the track info action. The handler is called directly, without opening a
        // context menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /**
     * Waits for the track info dialog and returns its text of one section, or null when hidden.
     */
    private String shownText(int id) throws Exception {
        // The wait succeeds only once the latest dialog is showing and is not a ProgressDialog. A
        // second call for another section of the same dialog finds this already true and returns
        // at once; if it never holds within the 5000 limit, the assert fails.
        assertTrue(host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility but VISIBLE reads as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Audio538688 radioScreen() throws Exception {
        Audio538688 screen = Robolectric.buildActivity(Audio538688.class).setup().get();
        host.run();
        return screen;
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        Audio538687 screen = Robolectric.buildActivity(Audio538687.class).setup().get();
        host.run();
        askTrackInfo(screen, 1);
        assertEquals("Tone C", shownText(R.id.title_text));
        assertEquals("A one-second C tone", shownText(R.id.description_text));
        assertNull(shownText(R.id.shoutcast_text));
    }

    @Test
    public void lookupRecreatedBeforeThePlaylistLoadsStillShowsTheTrack() throws Exception {
        ActivityController<Audio538688> controller = Robolectric.buildActivity(Audio538688.class).setup();
        host.run();
        askTrackInfo(controller.get(), 0);
        Audio538688 recreated = controller.recreate().get();
        // Android then restores the progress dialog, and prepares it before the playlist arrives.
        recreated.onPrepareDialog(Audio538688.PROGRESS_DIALOG, recreated.onCreateDialog(Audio538688.PROGRESS_DIALOG));
        assertEquals("Tone A", shownText(R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheStationOnlyWhileItsServerAnswers() throws Exception {
        Audio538688 screen = radioScreen();
        askTrackInfo(screen, LIVE);
        assertEquals("Live radio", shownText(R.id.title_text));
        assertNull(shownText(R.id.shoutcast_text));

        // The server starts only after the first lookup, so that lookup failed. A pace of 0 sends
        // each answer at once.
        StreamServer server = new StreamServer(8765, new File("stubs/media"), 0);
        server.start();
        try {
            // The old dialog is dismissed; otherwise shownText would find it still showing and
            // read it instead of the new one.
            ShadowDialog.getLatestDialog().dismiss();
            askTrackInfo(screen, LIVE);
            // The page failed before, so it is not asked again.
            assertNull(shownText(R.id.shoutcast_text));

            // A newly built screen does ask the page, so this time the station section is filled.
            Audio538688 fresh = radioScreen();
            askTrackInfo(fresh, LIVE);
            assertTrue(shownText(R.id.title_text).startsWith("Live radio"));
            String station = shownText(R.id.shoutcast_text);
            assertTrue(station, station.startsWith("Stream is online"));
            // 128 is the bitrate field of the server's statistics line.
            assertTrue(station, station.contains("Bitrate: 128 kbps"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A server that answers slowly, so the lookup is still running when it is cancelled.
        StreamServer server = new StreamServer(8765, new File("stubs/media"), 100);
        server.start();
        try {
            Audio538688 screen = radioScreen();
            askTrackInfo(screen, LIVE);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Cancelling goes through the dialog's cancel path, unlike the dismiss() in the test
            // above.
            progress.cancel();
            host.run();
            assertFalse(progress.isShowing());
            // At 100 bytes per second, write() sends 10-byte chunks every 100 ms, so a statistics
            // line of about 50 bytes arrives in about 0.5 s. The 1.5 s sleep lets the cancelled
            // lookup receive its whole answer, and the identity check then shows that no new
            // dialog was opened.
            Thread.sleep(1500);
            host.run();
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsLineRules() {
        // Four fields instead of seven give null.
        assertNull(ShoutcastInfoTask.parse("<html><body>1,1,2,32</body></html>"));
        // A stream status that is not a number also gives null.
        assertNull(ShoutcastInfoTask.parse("<html><body>1,on,2,32,1,128,Song</body></html>"));
        // Fields map in order to current 3, status 1, peak 5, max 32, unique 2, bitrate 128.
        // Everything after the sixth comma is the song title, so the title keeps its own two
        // commas.
        ResultItem result = ShoutcastInfoTask.parse("<html><body>3,1,5,32,2,128,Artist, Song, Live</body></html>");
        assertEquals("Artist, Song, Live", result.getSongTitle());
        assertEquals(3, result.currentListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(5, result.peakListeners);
    }
}
