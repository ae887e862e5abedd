/*
 * Downloads HTTP files one after another on a single worker thread and reports each step as a
 * local broadcast that carries all of the request's extras. onStartCommand runs on the main thread
 * and either records a cancel time for a uri or queues a job. It counts queued jobs so the service
 * stops itself after the last one. The worker checks the shared cancel map before, during and
 * after copying. It writes to a .part file and renames it only once the body was read in full.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, into TO_PATH.part first. Reports
 * DOWNLOADING, PROGRESS, DOWNLOADED (with every extra of the request), CANCELLED and ERROR.
 * action.CANCEL stops the downloads of a uri that were requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Minimum number of bytes between two PROGRESS broadcasts: with the 16 KiB buffer below, one
     * is sent about every fourth read.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Latest cancel time per uri, written on the main thread and read on the worker, hence the
     * concurrent map.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Count of queued jobs not yet finished. It is only read and changed on the main thread, which
     * is why the decrement is posted there.
     */
    private int pendingJobs;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // With no TIMESTAMP the cancel time is Long.MAX_VALUE, so every job of that uri,
            // whenever requested, counts as cancelled.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        } else {
            pendingJobs++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The service stops only when the count falls to zero, so a job queued
                            // meanwhile keeps it running.
                            if (--pendingJobs == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent job) {
        Long cancelTime = cancelTimes.get(job.getStringExtra(EXTRA_FROM_URI));
        // A cancel applies to jobs requested at or before its time. A job without TIMESTAMP counts
        // as 0, so any recorded cancel with a non-negative time stops it.
        return cancelTime != null && cancelTime >= job.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * The broadcast action is the prefix plus "FileDownloader.broadcast." plus the step name. A
     * progress below 0 means the byte extras are left out.
     */
    private void send(String broadcast, Intent job, String errorMessage, long progress, long total) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match a broadcast to its job by
        // FROM_URI, TO_PATH or their own extras.
        intent.putExtras(job);
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        if (progress >= 0) {
            intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
            intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void download(Intent job) {
        if (isCancelled(job)) {
            send("CANCELLED", job, null, -1, 0);
            return;
        }
        File target = new File(job.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(job.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = job.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error: for example, 304 gives 3 and 404 gives 4
            // after the division.
            if (code / 100 != 2) {
                send("ERROR", job, "HTTP " + code, -1, 0);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            List<String> refused = job.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                send("ERROR", job, "Unacceptable content type " + mimeType, -1, 0);
                return;
            }
            long total = connection.getContentLength();
            send("DOWNLOADING", job, null, -1, 0);
            target.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(job)) {
                        // Leaving the loop here lets try-with-resources close both streams before
                        // the .part file is deleted below.
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        send("PROGRESS", job, null, done, total);
                    }
                }
            }
            if (isCancelled(job)) {
                part.delete();
                send("CANCELLED", job, null, -1, 0);
                return;
            }
            // One last PROGRESS with the final byte count, since the loop only reports at 64 KiB
            // steps.
            send("PROGRESS", job, null, done, total);
            // The target name appears only after the loop reached end of stream without a cancel
            // or an error.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot move " + part + " to " + target);
            }
            send("DOWNLOADED", job, null, -1, 0);
        } catch (IOException e) {
            part.delete();
            send("ERROR", job, e.getMessage(), -1, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
