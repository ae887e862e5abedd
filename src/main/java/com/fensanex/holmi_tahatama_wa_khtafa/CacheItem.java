/*
 * Holds the mutable cache state of one uri, starting at NONE with no file.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * Entry of the audio cache for one uri: its status, download progress, file and whether the
 * downloaded file is kept.
 */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    /**
     * One shared instance: empty() always returns this same object, so a write to its public
     * fields is seen by every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public Status status = Status.NONE;
    public int progress;
    public String filePath = "";
    public boolean keepAlive;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
