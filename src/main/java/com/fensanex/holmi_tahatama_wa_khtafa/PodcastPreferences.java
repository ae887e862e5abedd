/*
 * Reads the stream type from the app's private preference file, falling back to STREAM when none
 * is stored.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {

    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("com.fensanex.holmi_tahatama_wa_khtafa.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no StreamType
        // constant.
        return StreamType.valueOf(name);
    }
}
