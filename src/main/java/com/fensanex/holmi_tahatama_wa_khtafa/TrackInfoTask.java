/*
 * Subclasses fill in doInBackground, and onPostExecute delivers whatever it returned on the main
 * thread. readFile is the shared check for file tracks: each subclass passes a FileSource that
 * points the retriever at its file.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups: runs off the main thread and hands its result to the
 * listener on it. A null result means the lookup failed; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ResultItem> {

    public interface Listener {
        void onTrackInfoReady(ResultItem result);
    }

    /**
     * Sets a track's file as a retriever's data source.
     */
    interface FileSource {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        // A null listener lets the task run with its result dropped.
        if (listener != null) {
            listener.onTrackInfoReady(result);
        }
    }

    /**
     * Result for a file track, which has no station: ResultItem.empty() when MediaMetadataRetriever
     * reads the file as audio, null otherwise.
     */
    static ResultItem readFile(FileSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            // A file counts as audio when the retriever can report a duration; any exception while
            // setting the source or reading gives null.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null ? ResultItem.empty() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs in every case so the native retriever is freed, and an exception
                // from it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
