/*
 * Applies one finished download to a cache file. It uses the map registered under the file name,
 * or else a fresh map read from that file when the file exists. It then sets the entry's path,
 * keep flag and DOWNLOADED status, writes the whole map back, and broadcasts SAVED or ERROR. A
 * null intent or any other action is ignored, and no broadcast is sent.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks an entry (KEY) of another cache file (AUDIO_CACHE_FILENAME) as
 * downloaded to PATH and kept, and saves that file. The SAVED or ERROR broadcast echoes the
 * request's extras, autoplay ones included. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map built here has no status listener set, so the change is only written to disk
            // and no listener is told about it.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // The first setter creates the entry through obtain when the key is new. Setting
            // keepAlive protects the entry from eviction, and it also makes isDownloaded true.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setKeepAlive(key, true);
            // On a registered map, this call notifies that map's status listener, if one is set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can match the reply to its request
        // by file name and key.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
