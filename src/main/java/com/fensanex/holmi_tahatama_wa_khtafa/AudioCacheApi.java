/*
 * Callback type through which a cache map reports that an entry's status has changed.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
