/*
 * Keeps a cache map from track uris to cache items and hands the slow work to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read whole cache
 * files, and AudioCacheUpdater writes a finished download into a cache file that is no longer
 * current. Each of these reports back through local broadcasts, which the four inner receivers
 * registered in onCreate turn into changes to the shared fields and into this service's own
 * AudioCache broadcasts. One map is current at a time, named by currentFilename, and every map is
 * also kept in a static table keyed by filename. Status changes stamp lastChangeTime, and when the
 * last counted download ends the service saves the current file if it changed since the last save,
 * then leaves the foreground. Callers reach it by binding through AudioCacheApi or by start
 * intents handled in onStartCommand.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi {

    // Carries both the helper results this service listens for and every AudioCache event it
    // sends; it is only set in onCreate, and all broadcast helpers depend on it.
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    // Built once by getNotificationBuilder and then reused, so the first download notification and
    // later progress updates share one builder and its fixed settings.
    private NotificationCompat.Builder notificationBuilder;

    // Uris with a download under way, added by download and by DOWNLOADING events; it is created
    // on first use and set back to null whenever a receiver empties it.
    private Set<String> inProgress;

    // The current map, which all accessors and new downloads use; switchCurrentFile and a
    // merge-and-delete load replace it, and onDestroy sets it to null.
    private AudioCacheMap cache;

    // Set by statusListener and after each load; hasChangedSinceSave compares it with
    // lastSaveTime.
    private long lastChangeTime;
    // Starts at 0, so any status change before the first successful save makes the current map
    // count as unsaved.
    private long lastSaveTime;
    // When the running save started; a SAVED report moves lastSaveTime to it, so changes made
    // while the saver runs still count as unsaved.
    private long saveStartTime;

    // Name under which cache is registered; it stays empty until setCurrentFile, and download and
    // cancelDownload send it along so that results can be matched back to it.
    private String currentFilename = "";
    // Name of the file whose save is running; startSaver refuses a second save of the same name,
    // and the saver receiver resets it to "" on every outcome.
    private String savingFilename;
    // Name of the file whose plain load is running; startLoader skips that same name until the
    // loader receiver resets it to "".
    private String loadingFilename;
    // A file to load once the running save reports back; startLoader and the LOADED handler clear
    // it when they load that same file.
    private String pendingFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Downloads that started the foreground notification and have not ended yet; each end
    // decrements it, and at zero (clamped there) the service saves if needed and leaves the
    // foreground.
    private int activeDownloads;

    // Optional extra receiver of status changes; statusListener calls it after sending the
    // broadcast.
    private AudioCacheApi.StatusListener listener;

    // Static, so it is shared by all instances and outlives a destroyed service for as long as the
    // process runs; it is a ConcurrentHashMap created on the first put.
    private static Map<String, AudioCacheMap> caches;

    // Size argument given to each AudioCacheMap this service creates, in onCreate and in
    // switchCurrentFile.
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Counts the download before startForeground so that each start is paired with one decrement
    // when the download ends; every download uses the same notification id, so the system shows a
    // single notification that is updated in place.
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // A null cache removes the entry for that name; a null or empty filename is ignored, so ""
    // never gets an entry in the table.
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Returns null for a null or empty name, and also before anything has been registered.
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * The file of a track that the screens' cache holds as downloaded, or null when it holds none.
     */
    public static String getDownloadedFile(String uri) {
        // Reads only the static table, so it works without a service instance, but it returns null
        // until some code has registered a map under "audio_cache.dat".
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        String path = map != null && map.isDownloaded(uri) ? map.getFilePath(uri) : null;
        // The map can still mark a track downloaded after its file is gone from disk; this check
        // turns that case into null, for example a file deleted from storage by other means.
        return path != null && new File(path).exists() ? path : null;
    }

    // Writes a flag to this service's private preferences so that mergeAndDeleteCacheFile will not
    // start a loader for that name again; nothing in this class clears the flag.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns false for a null or empty name and for names that were never flagged.
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    // Allows one save per filename at a time: a request for the file already being saved is
    // dropped, not queued, and changes made after that save began stay unsaved until the next
    // saveIfChanged.
    private void startSaver(String filename, AudioCacheMap currentCache) {
        if (filename != null && filename.length() > 0 && currentCache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so
                // getCacheMap(filename) returns this map while the save runs.
                putCacheMap(filename, currentCache);
                saverIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
                savingFilename = filename;
                // A SAVED report later copies this stamp into lastSaveTime, not the time the
                // report arrives.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, so it can run while this app is in the
                // background on newer platform versions.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    // A request for the file already loading is skipped; only the loader receiver resets
    // loadingFilename, so a load that never reports back blocks later loads of that same name.
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Clearing the pending name here stops the saver receiver from starting a second load
            // of the same file.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Loads another cache file so that it is merged into the current one and deleted afterwards
    public void mergeAndDeleteCacheFile(String filename) {
        // Files already flagged not found and the current file are skipped. loadingFilename is not
        // set here, so merges never block startLoader and several merges can run together; their
        // results arrive as LOADED with the MERGE_AND_DELETE flag.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
            loaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    // Without a registered map, a new one is created, registered and loaded from disk in the
    // background. Otherwise the registered map is reused with this service's listeners. Either way,
    // with merge set the previous current map is folded into it.
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap found = getCacheMap(filename);
        if (found == null) {
            AudioCacheMap previous = cache;
            // The new map is empty until the loader reports back; the LOADED handler then calls
            // switchCurrentFile again for the same name, and it finds this registered map.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            putCacheMap(filename, cache);
            // The map is registered first, so a LOADED report for this name finds a map in the
            // table.
            startLoader(filename);
        } else {
            // An adopted map may have been created elsewhere, so this service's listeners are set
            // on it before it becomes current.
            found.deleteListener = deleteListener;
            found.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cache != null && found != cache) {
                found.mergeFrom(cache);
            }
            cache = found;
        }
        currentFilename = filename;
    }

    // With a current name, the old file is saved and the switch does not merge. Without one, the
    // unnamed map from onCreate is merged into the named one, so items tracked before a file was
    // chosen are kept. Example: onCreate makes map A with name ""; setCurrentFile("x.dat") creates
    // map B, merges A into it, registers B under "x.dat" and starts its loader. An empty name is
    // ignored.
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // This must run before the switch, while cache and currentFilename still
                        // name the old file; swapping the order would save the new map under the
                        // new name.
                        saveCurrent();
                        switchCurrentFile(filename, false);
                    } else {
                        switchCurrentFile(filename, true);
                    }
                }
            } else {
                switchCurrentFile(filename, false);
            }
        }
    }

    // Saves only the current file, and only when a status change or load is newer than the last
    // successful save.
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    // Saves whether or not anything changed; if a save of the current file is already running,
    // startSaver drops this one.
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    // Strictly greater: a change in the same millisecond the save began counts as saved. Example:
    // a change at 1000 and a save started at 1000 give lastSaveTime 1000, and 1000 > 1000 is
    // false.
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Uses the "audio_cache" channel that onCreate creates on newer platform versions;
    // only-alert-once keeps later progress updates from alerting again, and ongoing keeps the user
    // from swiping it away.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // This and the three setters below act on the current map only and do nothing once onDestroy
    // has set cache to null.
    public void setKeepAlive(String uri, boolean keepAlive) {
        if (cache != null) {
            cache.setKeepAlive(uri, keepAlive);
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setProgress(String uri, int progressPercentage) {
        if (cache != null) {
            cache.setProgress(uri, progressPercentage);
        }
    }

    public void setProgressAndStatus(String uri, int progressPercentage, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progressPercentage, status);
        }
    }

    // An ArraySet suits the small number of downloads usually under way; adding a uri that is
    // already present leaves a single entry.
    private void markInProgress(String uri) {
        if (inProgress == null) {
            inProgress = new android.support.v4.util.ArraySet<>();
        }
        inProgress.add(uri);
    }

    // Returns false for a null uri and whenever the set is null, that is, when no download is
    // marked.
    final boolean isInProgress(String uri) {
        return inProgress != null && uri != null && inProgress.contains(uri);
    }

    // Handles FileDownloader results. isCurrent compares the cache filename sent with the download
    // to the current one. Events for another file are still applied to the current map when it
    // holds the uri, and a counted download ends its count either way.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra counts as not current; download puts currentFilename into this
            // extra on its request.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // For a result from another file, the event changes the current map only if
                    // that map already holds the uri.
                    if (isCurrent || cache.isCached(uri)) {
                        final String filePath = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // download already marked the uri; marking it again leaves one entry and
                        // adds no count.
                        markInProgress(uri);
                        broadcastDownloading(uri, filePath);
                    }
                }
            }
            if ("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isCached(uri)) {
                        final String filePath = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH");
                        // A finished download is kept alive and marked downloaded in the current
                        // map.
                        cache.setKeepAlive(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires here only when the event applies to the current map; for
                        // another file the updater receiver checks the same extras on its own
                        // result.
                        if (intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws, and that just skips
                                    // autoplay.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* ignore */
                                }
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                    }
                    // A download counted before a switch to a file without this uri ends here
                    // too. Read before the uri is removed from inProgress below, which would make
                    // isInProgress false.
                    boolean wasInProgress = isCurrent || isInProgress(uri);
                    // An emptied set goes back to null, matching the lazy creation in
                    // markInProgress.
                    if (inProgress != null) {
                        inProgress.remove(uri);
                        if (inProgress.isEmpty()) {
                            inProgress = null;
                        }
                    }
                    // Example: two downloads raise the count to 2; the first DOWNLOADED lowers it
                    // to 1 and the notification stays; the second lowers it to 0, starts a save if
                    // anything changed, and stopForeground(true) removes the notification. The
                    // clamp keeps the count at 0 when a current-file result arrives for a download
                    // this service did not count.
                    if (wasInProgress) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // The current map is not where this file's data live, so AudioCacheUpdater
                    // writes the result into the file named by the extra. All original extras,
                    // autoplay ones included, are copied first, and then the updater's filename,
                    // key and path extras are set.
                    if (!isCurrent) {
                        final String filePath = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent updateIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.KEY", uri);
                            updateIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isCached(uri)) {
                        long progress = intent.getLongExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String toPath = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH");
                        if (toPath != null) {
                            // The display name is the text after the last '/' or, failing that,
                            // the last '\'. Example: "/data/x/song.mp3" shows "song.mp3", and a
                            // path with neither separator is shown whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            displayName = slashPos >= 0 ? toPath.substring(slashPos + 1) : toPath;
                        }
                        // Same builder and same id as the foreground notification, so notify
                        // replaces it in place with a determinate bar of progress out of total
                        // bytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item cancelled in the current map where it applies, and ends the count
            // only for a current-file result or a marked uri; unlike DOWNLOADED, a cancel for
            // another file starts no updater.
            if ("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isCached(uri)) {
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isInProgress(uri)) {
                        if (inProgress != null) {
                            inProgress.remove(uri);
                            if (inProgress.isEmpty()) {
                                inProgress = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isCached(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        // A message from the downloader goes out in the FILE extra of the
                        // AudioCache ERROR broadcast; without one, broadcastError sends the same
                        // action with an empty FILE.
                        String errorMessage = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same ending as for CANCELLED: the uri is unmarked, the count drops, and at
                    // zero the service saves if needed and leaves the foreground.
                    if (isCurrent || isInProgress(uri)) {
                        if (inProgress != null) {
                            inProgress.remove(uri);
                            if (inProgress.isEmpty()) {
                                inProgress = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Accepts only reports for the file in savingFilename and ignores the rest. Each accepted
    // outcome resets savingFilename, so the next save of any file can start, and then starts the
    // pending load if there is one. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the
    // changes still count as unsaved and the next saveIfChanged tries again.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at 1000, a status change comes at 1500, and SAVED
                    // arrives at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the map
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Handles loader results. A plain load is applied only when it is for the current file; a
    // merge-and-delete load adopts the loaded map as current and removes the loaded file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merge = false;
            final String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // When the table holds a map under the loaded name, that map becomes current
                    // and the old current map is merged into it. Example: current "a.dat" with map
                    // A and a merge of "b.dat" with map B: B takes in A, cache becomes B, the
                    // table maps "a.dat" to B, the b.dat file is deleted in the background, and
                    // "b.dat" leaves the table.
                    if (intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) {
                                    loaded.mergeFrom(cache);
                                }
                                cache = loaded;
                                // Registering under currentFilename means later saves of the
                                // current file write the merged map.
                                putCacheMap(currentFilename, cache);
                                final File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion result is not used; the flag and table removal
                                    // below happen whether or not the file is gone.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            /* ignore */
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flagged so that later mergeAndDeleteCacheFile calls for this
                                // name do nothing, now that its contents live in the current map.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merge = true;
                            }
                        }
                        if (merge) {
                            // Counts as a change, so the next saveIfChanged writes the merged map
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge set, if the table now holds a different map under this name,
                        // the current map is merged into it; when both are the same map nothing is
                        // merged.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamped as a change, so the loaded and merged state is written back by
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.MERGE_AND_DELETE", false);
                // For a merge request, the missing file is flagged so it is not requested again; a
                // missing file on a plain load only raises an error broadcast and is not flagged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without a flag, so a later
                // mergeAndDeleteCacheFile for that name tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Handles results of AudioCacheUpdater writing a download into a non-current file. SAVED fires
    // autoplay from its own extras and broadcasts DOWNLOADED in both branches; the count ends only
    // for a uri still marked.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PATH");
                    if (intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* ignore */
                            }
                        }
                    }
                    // The DOWNLOADED handler removes the uri from inProgress before it starts the
                    // updater, so here the uri is marked only if it was marked again after that.
                    if (isInProgress(uri)) {
                        if (inProgress != null) {
                            inProgress.remove(uri);
                            if (inProgress.isEmpty()) {
                                inProgress = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.KEY");
                // CANCELLED and ERROR send no broadcast of their own; they only end the count for
                // a uri still marked.
                if (uri != null && uri.length() > 0 && isInProgress(uri)) {
                    if (inProgress != null) {
                        inProgress.remove(uri);
                        if (inProgress.isEmpty()) {
                            inProgress = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.KEY");
                if (uri != null && uri.length() > 0 && isInProgress(uri)) {
                    if (inProgress != null) {
                        inProgress.remove(uri);
                        if (inProgress.isEmpty()) {
                            inProgress = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Every broadcast helper sends through the local manager, so only receivers in this process
    // get them, and the DEFAULT category must appear in a receiver's filter for it to match.
    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Sends the ERROR action with an empty FILE extra and no message; broadcastErrorMessage below
    // puts the message in ERROR_MESSAGE instead.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // The delete paths pass a uri as filename, so FILE holds that uri here.
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String uri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String uri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(String uri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Set on each map this service creates or adopts as current: a successful delete becomes a
    // DELETED broadcast, and a failed one becomes an error message naming the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Set on the current map in onCreate, in switchCurrentFile and in a merge load, and cleared in
    // onDestroy; each status change marks the map unsaved, broadcasts it, and then forwards it to
    // listener.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum name is sent so receivers can turn it back with CacheItem.Status.valueOf; the
        // FILE extra carries the uri.
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // This accessor and the ones below return false, "" or CacheItem.empty() once onDestroy has
    // set cache to null, rather than throwing.
    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    public boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        } else {
            return false;
        }
    }

    public String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    public CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    // Plain download: no overwrite, no autoplay and no autoplay intent.
    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    // A uri already in progress returns true without a second notification. Otherwise it downloads
    // again when overwrite is set, the item is not downloaded, or its file is missing, and only then
    // starts the foreground notification; returns false when offline or when the uri or cache is
    // missing.
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isInProgress(uri)) {
            return true;
        } else {
            if (cache != null && uri != null && uri.length() > 0) {
                // Example: a downloaded item whose file exists, with overwrite false, takes the
                // else branch: it becomes READY, ALREADY_IN_CACHE is sent, and the call returns
                // true without checking the network. Offline, the first branch changes nothing and
                // the call returns false.
                if (overwrite || !cache.isDownloaded(uri) || !new File(cache.getFilePath(uri)).exists()) {
                    if (NetworkChecker.isConnected()) {
                        cache.setStatus(uri, CacheItem.Status.QUEUED);
                        // The result of mkdirs is not checked; a directory that already exists is
                        // fine.
                        new File(cache.getDirectory()).mkdirs();
                        final String toPath = cache.getTempPath(uri);
                        // The item's path is set to the temp path first, so the TO_PATH extra
                        // below, read back through getFilePath, is that temp path.
                        cache.setPath(uri, toPath);
                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TO_PATH", cache.getFilePath(uri));
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", autoplay);
                        // Results carry this name back, and FileDownloaderReceiver compares it
                        // with currentFilename to decide isCurrent.
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloaderIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        // Tells the downloader to reject text/html responses.
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The count and the foreground notification come before startService, and
                        // the uri is marked after; a repeat call for the same uri then returns
                        // early at the top of download.
                        startForegroundNotification(notification);
                        startService(downloaderIntent);
                        markInProgress(uri);
                        return true;
                    }
                } else {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, cache.getFilePath(uri));
                    return true;
                }
            }
            return false;
        }
    }

    // A cancel request goes out only for QUEUED or DOWNLOADING items; the downloader's CANCELLED
    // broadcast then updates the status and ends the count in FileDownloaderReceiver.
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public boolean deleteCachedFile(final String uri) {
        // Returns false when offline, without a cache, for an empty uri, or when the item is not
        // downloaded; otherwise it returns true before the background delete has finished.
        if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isConnected()) {
            if (cache.isDownloaded(uri)) {
                final String filePath = cache.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    final File localFile = new File(filePath);
                    if (localFile.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // Runs after the background delete and uses whatever map cache
                                // holds by then; only a successful delete resets the item and
                                // sends DELETED.
                                if (success) {
                                    cache.setKeepAlive(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // If the file is already gone, the item is reset to READY with keep-alive
                        // off and no DELETED broadcast.
                        cache.setKeepAlive(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh instance starts with an empty, unnamed map; setCurrentFile later merges it into
        // the named file's map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once per instance; the saving and loading names are reset to
        // "" here, so startSaver and startLoader compare against "" and not null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent,
        // so only explicit start intents arrive here.
        String action = intent.getAction();
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.START")) {
            // no action
        } else
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
            // A missing or empty filename falls back to the current file; if there is none,
            // startSaver ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, a change at 1500 after a save stamped at 1000
            // saves; with no change since that save, nothing is saved.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as SAVE_CACHE; a load of the file already loading is skipped by
            // startLoader.
            startLoader(filename);
        } else
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach callers through the AudioCache
            // broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches this instance after cache
        // has been set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was reset to "" above, so a save still running for the current file does
        // not block this one; its result is not received here, because the receivers are already
        // gone.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static table after this service is gone, so its listeners are
            // detached to stop it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
