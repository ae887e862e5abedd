package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Checks that an asset track can be read as audio through MediaMetadataRetriever. An asset has
 * no station, so a readable one gives ResultItem.empty() and an unreadable one null.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResultItem doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor fd = files[0];
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null ? ResultItem.empty() : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
