/*
 * Runs in the background to check that an asset track opens as media. The first descriptor is
 * passed to TrackInfoTask.readFile through a FileSource that points the retriever at the asset's
 * offset and length within its containing file.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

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
        // Only the first descriptor is used. Try-with-resources closes it after readFile returns,
        // so readFile must use the source before then. An IOException from closing also gives
        // null.
        try (final AssetFileDescriptor fd = files[0]) {
            return readFile(new FileSource() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } catch (IOException e) {
            return null;
        }
    }
}
