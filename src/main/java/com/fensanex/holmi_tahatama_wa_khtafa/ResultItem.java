/*
 * Holds one parsed statistics line: ShoutcastInfoTask.parse fills a new instance, while file
 * lookups return the shared empty() one, whose numbers are all 0.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * Statistics of a live stream's station, as its server's /7.html line gives them.
 */
public class ResultItem {

    /**
     * Shared by every caller of empty(), so its public fields must never be written.
     */
    private static final ResultItem EMPTY = new ResultItem();

    public int currentListeners;
    /**
     * Stream status: 0 offline, otherwise online.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one shared result that stands for "no statistics"; callers compare with ==.
     */
    public static ResultItem empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
