package com.fensanex.holmi_tahatama_wa_khtafa;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: runs off the main thread and hands its result to the
 * listener on it. A null result means the lookup failed; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ResultItem> {

    public interface Listener {
        void onTrackInfoReady(ResultItem result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        if (listener != null) {
            listener.onTrackInfoReady(result);
        }
    }
}
