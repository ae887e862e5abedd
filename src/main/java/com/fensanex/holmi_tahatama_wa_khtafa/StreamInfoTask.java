/*
 * Runs readFile on the background thread with the remote uri as the retriever's source; only the
 * first uri passed to execute is checked.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a remote track can be read as audio through MediaMetadataRetriever. A file has no
 * station, so a readable one gives ResultItem.empty() and an unreadable one null.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResultItem doInBackground(final String... uris) {
        return readFile(new FileSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The overload with a header map is the one that takes a network uri; an empty map
                // sends no extra headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }
}
