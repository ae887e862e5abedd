/*
 * STREAM is also what PodcastPreferences returns when no type is stored.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * How remote tracks are played: streamed from their address.
 */
public enum StreamType {
    STREAM
}
