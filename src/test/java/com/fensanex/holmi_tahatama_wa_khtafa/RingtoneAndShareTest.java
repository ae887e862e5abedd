/*
 * Exercises setting a track as ringtone, notification or alarm sound, and sharing a track, from
 * the context menus of Audio538687 and Audio538688. setUp mounts external storage and grants the
 * write permission, so a test removes them only where it checks a refusal. choose passes
 * onContextItemSelected a RoboMenuItem whose group selects the action and whose id is the row
 * position. It then drains the queue so any started work finishes before the assertions run.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void choose(Activity screen, int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private Audio538687 assetScreen() throws Exception {
        Audio538687 screen = Robolectric.buildActivity(Audio538687.class).setup().get();
        host.run();
        return screen;
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which the permission flow
        // below depends on.
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void eachChoiceSetsThatDefaultSound() throws Exception {
        Audio538687 screen = assetScreen();
        host.listen("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_SET");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 map to ringtone, notification and alarm, each applied to row group-1, so
        // the titles are Tone A, C and E at rows 0, 1 and 2; each choice adds one RINGTONE_SET
        // broadcast and one content-resolver insert.
        for (int group = 1; group <= 3; group++) {
            choose(screen, group, group - 1);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            assertNotNull(sound);
            assertEquals(group, host.received.size());
            ContentValues inserted = shadowOf(host.app.getContentResolver()).getInsertStatements().get(group - 1).getContentValues();
            assertEquals(new String[]{"Tone A", "Tone C", "Tone E"}[group - 1], inserted.getAsString(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void withoutPermissionsTheScreenAsksForEachAndARefusalSetsNothing() throws Exception {
        // With the app-op erroring and storage permission denied, the ringtone choice first shows
        // an AlertDialog; its positive button starts an activity for result with request code 50.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio538687 screen = assetScreen();
        choose(screen, 1, 0);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof AlertDialog && asked.isShowing());
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(50, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with the app-op now allowed moves on to the runtime storage permission
        // request; answering it with -1, denied, must leave no ringtone set.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefusedWithTheirMessage() throws Exception {
        Audio538688 radio = Robolectric.buildActivity(Audio538688.class).setup().get();
        host.run();
        // Row 3 of the radio list is a live stream, so group 2, notification sound, is refused
        // with a toast.
        choose(radio, 2, 3);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        Audio538687 screen = assetScreen();
        // With no phone type the ringtone choice is refused; with storage removed the alarm choice
        // is refused, no service is started and no alarm sound is set.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(screen, 1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 3, 0);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    private String sharedText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareBuildsTheListeningText() throws Exception {
        // The screen picks up this saved file, as the shared texts for its two rows show.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio538688/playlist_1", null);
        Playlist saved = expander.addTracks(new String[]{"tone_a.wav", "http://localhost:8765/remote.wav"},
                new String[]{"Tone A", "Remote tone"}, new String[0], new String[]{"ASSET", "REMOTE"}).build();
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).year = "1999";
        new Playlist.LoadTask(saved).save(host.app, "Audio538688_playlist.json");
        Intent fromNotification = new Intent(host.app, Audio538688.class).putExtra("fromNotification", true);
        Audio538688 screen = Robolectric.buildActivity(Audio538688.class, fromNotification).setup().get();
        host.run();

        // Group 4 shares a row: an item with artist and year gets them in parentheses, while the
        // remote track without them gets its address appended.
        choose(screen, 4, 0);
        assertEquals("Listening to Tone A (Artist, 1999)", sharedText(screen));
        choose(screen, 4, 1);
        assertEquals("Listening to Remote tone http://localhost:8765/remote.wav", sharedText(screen));
        // The toolbar share item is tied to no row and shares a text naming the player rather than
        // a track.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        assertEquals("Listening to Audio Player", sharedText(screen));
    }
}
