/*
 * Runs on AsyncTask's background thread: doInBackground fetches the page from the stream's own
 * host and port, then parse turns its single line into a ResultItem that TrackInfoTask hands to
 * the listener.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station statistics from its server's /7.html page, whose one line is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title". The song title
 * may itself hold commas. A failed fetch or a malformed line gives null.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResultItem doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browser-like agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the task forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops as soon as the task is cancelled; AsyncTask then hands the result
                // to onCancelled, not to the listener.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return The statistics of a /7.html page, or null when its line is short or a number is not
     * numeric.
     */
    static ResultItem parse(String page) {
        // Tags are stripped first, so "<html><body>3,1,10,100,5,128,Song, Live</body></html>"
        // leaves the bare line "3,1,10,100,5,128,Song, Live".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 stops splitting after the sixth comma, so in the example fields[6] keeps
        // the whole title "Song, Live".
        String[] fields = line.split(",", 7);
        // Fewer than seven fields, e.g. a page with no commas, gives null.
        if (fields.length < 7) {
            return null;
        }
        try {
            ResultItem result = new ResultItem();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
