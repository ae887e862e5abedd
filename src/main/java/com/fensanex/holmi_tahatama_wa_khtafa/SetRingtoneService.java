/*
 * Handles each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * track, folder and sound type extras, install copies the audio and registers it, and the returned
 * content Uri becomes the system default for that type. Any IOException or RuntimeException along
 * the way, including a refused default, becomes the ERROR broadcast, so callers get one local
 * broadcast for each non-null intent.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds its audio (an
 * asset through the playlist folder, or the cached file of a remote track) to MediaStore in the
 * shared folder of that kind of sound and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a short word, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand over a null intent when the system restarts it; nothing is done
        // then and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = install(item, folder, type);
            // Writing the system default needs the WRITE_SETTINGS permission on newer Android;
            // without it a SecurityException lands in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The default category lets receivers whose filter lists CATEGORY_DEFAULT, as Host.listen
        // does, match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        // A remote track can only be installed once AudioCacheService has a downloaded file for
        // its uri.
        String path = AudioCacheService.getDownloadedFile(item.uri);
        if (path == null) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(path);
    }

    /**
     * Copies the track into the shared folder of its kind of sound and adds it to MediaStore: from
     * Android 10 on through MediaStore itself, before that as a file named in the DATA column.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        // A live stream has no finite file to copy.
        if (item == null || item.trackType.isLiveStream()) {
            throw new IOException("No audio file");
        }
        // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type,
        // TYPE_RINGTONE included, to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Only an ".mp3" ending gives audio/mpeg; every other name is labelled audio/x-wav.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        // From Android 10 MediaStore places the file itself from RELATIVE_PATH and the audio is
        // written through the returned Uri; earlier versions need a real path in DATA, which is
        // written with a FileOutputStream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Both streams close when the copy ends or fails, and the Uri is returned only after every
        // byte is written.
        try (InputStream in = openAudio(item, folder);
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(sound)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return sound;
    }
}
