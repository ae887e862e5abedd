/*
 * Reads a saved cache file in the background. It loads the file into a fresh map sized by
 * AudioCacheService's default, then either merges that map into the map already registered under
 * the file name or hands it to putCacheMap. In a plain load the registered map keeps its own
 * entries when a uri appears in both. With the merge-and-delete flag, the map that was read is
 * passed to putCacheMap directly. Every handled intent ends in exactly one local broadcast
 * carrying the file name and the flag.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved AudioCacheMap file by name. A plain load fills the map AudioCacheService
 * registered under that name, keeping the entries it gathered meanwhile; a merge-and-delete load
 * registers the map it read. The outcome is broadcast as LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            // The file is read into a separate map first, so a failed read never touches the
            // registered map.
            AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            loaded.readFrom(getFileStreamPath(filename));
            // The merge-and-delete flag forces the putCacheMap branch even when a map is already
            // registered under this name.
            AudioCacheMap registered = merge ? null : AudioCacheService.getCacheMap(filename);
            if (registered != null) {
                registered.mergeFrom(loaded);
            } else {
                AudioCacheService.putCacheMap(filename, loaded);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action name is the prefix plus, for example, "AudioCacheLoader.broadcast.LOADED".
        // The outcome is encoded in the action itself, so a receiver registers for each outcome it
        // wants.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
