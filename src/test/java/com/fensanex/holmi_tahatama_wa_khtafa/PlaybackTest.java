/*
 * Drives the Audio538687 screen and its bound AudioService together under Robolectric. It checks
 * that taps, buttons, menu items and track completion change the service state, the STATE_CHANGED
 * broadcasts and the visible footer. setUp builds the screen, drains pending work with host.run
 * and clears the launch broadcasts, so each test sees only what its own actions cause. Every
 * helper that acts on the screen ends with host.run, so assertions read state after queued work
 * has run. The shadow main looper is advanced by hand wherever a test needs playback time to pass,
 * as for a track's end.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix shared by the app's action, broadcast and extra names. A concatenation that differs
     * from the app's name by one character leaves host.received empty or the extra null.
     */
    private static final String APP = "com.fensanex.holmi_tahatama_wa_khtafa.";

    private Host host;
    private ActivityController<Audio538687> controller;
    private Audio538687 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Obtained before the screen starts; tests then query this instance directly for playing,
        // paused, stopped, position and mode.
        service = host.service(AudioService.class);
        host.listen(APP + "broadcast.STATE_CHANGED");
        controller = Robolectric.buildActivity(Audio538687.class).setup();
        screen = controller.get();
        host.run();
        // Launch already emits state broadcasts, so clearing here makes states() start empty in
        // every test; tapRow(1) then yields exactly Preparing, Playing.
        host.received.clear();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> states() {
        // Keeps arrival order, one entry per received broadcast; a broadcast without the STATE
        // extra adds null.
        List<String> states = new ArrayList<>();
        for (Intent intent : host.received) {
            states.add(intent.getStringExtra(APP + "extra.STATE"));
        }
        return states;
    }

    private void tapRow(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A row off screen has no view holder, and findViewHolderForAdapterPosition would return
        // null; scrolling and idling the main looper first lets the layout bind it.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // Passes the toolbar's own MenuItem to onOptionsItemSelected, so the screen's menu
        // handling runs exactly as for a real selection of that id.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    private void endTrack() throws Exception {
        // 1100 ms of looper time is just past the one-second length the footer shows as 0:01, so
        // the track completes and the repeat mode decides what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.run();
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void pauseShowsPlayAndStopResetsTheTime() throws Exception {
        // Advances 600 ms before pausing; the stop that follows must still bring the footer back
        // to 0:00 and emit Paused then Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(Arrays.asList("Paused", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        // From index 0, Tone A, the title at launch, next moves to index 1 (Tone C) and then to
        // index 2 (Tone E); prev returns to index 1.
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        // Row 4 is the last of the five rows this screen lists, so with repeat off its end leaves
        // the service stopped.
        tapRow(4);
        endTrack();
        assertTrue(service.isStopped());

        // One click moves the repeat mode from OFF to ONE_TRACK; ending track 4 then replays it,
        // so the index stays 4.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(4);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(4, service.getPlaylist().getCurrentIndex());

        // A second click selects a mode in which the end of the last track wraps to index 0; no
        // new tap is needed because track 4 is still playing.
        click(R.id.indicator_repeat);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void notificationBringsBackThePlayingScreen() throws Exception {
        tapRow(1);
        // The foreground notification carries the track title and a content PendingIntent whose
        // saved intent targets Audio538687 with fromNotification set.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone C", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio538687.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The first screen is destroyed and a new one is launched from that intent; the service
        // must keep playing index 1 rather than be reset by the relaunch.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio538687.class, open).setup().get();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Stop must also take the service out of the foreground.
        menu(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void freshLaunchWhoseServiceConnectsLateKeepsThePlayingTrack() throws Exception {
        tapRow(1);
        controller.pause().stop().destroy();
        // The service connection of the next launch arrives only after its playlist.
        shadowOf(host.app).declareActionUnbindable(APP + "audio.action.START");
        // Counting the connections before launch lets the one the new screen adds be picked out by
        // index afterwards.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Audio538687.class).setup();
        host.run();
        ServiceConnection late = shadowOf(host.app).getBoundServiceConnections().get(bound);
        // The pending connection is completed by hand with the binder from service.onBind; index 1
        // must still be playing, so the late connection neither restarts nor replaces the track.
        late.onServiceConnected(new ComponentName(host.app, AudioService.class), service.onBind(new Intent()));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleIsRememberedAfterRecreation() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // recreate destroys and rebuilds the activity, so the checked shuffle item must come from
        // state that outlives the instance; onPrepareOptionsMenu is called to apply it to the
        // menu.
        screen = controller.recreate().get();
        host.run();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void mediaErrorReachesTheFooterTitle() throws Exception {
        // Every data source gets a 1000 ms length and an error scheduled 100 ms in with codes 1
        // and -1004; idling 300 ms reaches it, and both codes must appear in the footer message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        tapRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.run();
        assertEquals("Unable to play this track (error 1, -1004)", text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is invoked with fromUser true, as a drag would; the service position must
        // then equal the progress value, 700.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.run();
        assertEquals(700, service.getCurrentPosition());
    }

    @Test
    public void goToCurrentTrackAnswersWithAToast() throws Exception {
        // Nothing has been played since launch, so the menu item has no track to go to and answers
        // with a toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidIndexAndPauseWhenStoppedChangeNothing() throws Exception {
        menu(R.id.stop);
        host.received.clear();
        // After a stop, a play intent for index 9, beyond the five rows, and a pause intent must
        // both be ignored: the service stays stopped and no STATE_CHANGED broadcast is sent.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(APP + "extra.TRACK_INDEX", 9), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(0, host.received.size());
    }

    @Test
    public void stateOfAnotherPlaylistIsIgnored() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        // The service is switched to a playlist with id "other" before an ERROR broadcast arrives;
        // the footer must keep showing Tone A instead of the message.
        service.setPlaylist(other);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(APP + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(APP + "extra.ERROR_MESSAGE", "elsewhere"));
        host.run();
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void columnGridFollowsTheRecyclerWidth() throws Exception {
        // A 1440-pixel-wide RecyclerView at mdpi using ColumnGridLayoutManager(screen, 3) gets 4
        // spans; re-adding the same view at the same width must keep 4, so a second layout pass
        // leaves the count unchanged.
        RecyclerView recycler = new RecyclerView(screen);
        recycler.setLayoutManager(new ColumnGridLayoutManager(screen, 3));
        FrameLayout frame = new FrameLayout(screen);
        frame.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        screen.setContentView(frame);
        host.run();
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        frame.removeView(recycler);
        frame.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        host.run();
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
