package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} for background loading, expanding or saving of playlists.
 * Helper methods are provided for constructing load intents. Once loaded, the service will
 * broadcast a message indicating whether a playlist was successfully loaded or not.
 * Others can listen for these messages, if they are interested.
 * The service also has static methods for obtaining the current playlist and current status.
 */
public class Audioplayer_1584466553_d723d12f7b_PlaylistManager extends IntentService {

    /**
     * Receivers and callers match these action strings exactly, so changing one breaks anything
     * built against the old value.
     */
    private static final String ACTION_PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.Audioplayer_1584466553_d723d12f7b.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a different prefix from the actions. Senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** The extra key for whether or not the playlist should be saved after being expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * readStatus and persistStatus both use this file and key. The status is only shared across
     * components through them.
     */
    private static final String PERSISTENCE_FILE = "com.fensanex.holmi_tahatama_wa_khtafa.Audioplayer_1584466553_d723d12f7b.PlaylistManager";
    private static final String PERSISTENCE_STATUS = "STATUS";

    /** The current playlist. */
    private static Playlist currentPlaylist;

    private volatile Playlist.LoadTask loadTask;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    /** Whether a cancel request was received or not. */
    private volatile boolean cancelled = false;

    /**
     * The default maximum age or duration that a saved playlist will be reused,
     * once per day (in milliseconds).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;


    /**
     * IntentService uses this name for its worker thread. onHandleIntent runs on that thread, one
     * intent at a time.
     */
    public Audioplayer_1584466553_d723d12f7b_PlaylistManager() {
        super("Audioplayer_1584466553_d723d12f7b_PlaylistManager");
    }

    /**
     * Handles load, expand and save requests.
     * After loading, a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is
     * sent, depending on whether the playlist was loaded or not.
     * @param intent The incoming intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // Intents with any other action, ACTION_CANCEL included, fall through here and do
            // nothing. Cancellation is handled in onStartCommand.
            final String action = intent.getAction();

            // load intent
            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit is 24 hours, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. createLoadIntent always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {

                    // send error message for a missing filename in the intent
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // if load progress is cancelled, send message
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // check for errors and send broadcast message
                if (playlist != null) {

                    // The loading of the playlist was successful, broadcast the
                    // result so that other activities can be notified.
                    if (playlist != null) {

                        // update the current playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast so a receiver calling getCurrentPlaylist()
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // The loading of the playlist failed. Send a message, along with the
                    // current status and the filename, to the broadcast manager.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }


            // expand intent
            if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Takes a local snapshot of the static field so a setCurrentPlaylist call during
                // expansion can't change which playlist is expanded.
                final Playlist referencePlaylist = currentPlaylist;

                // nothing to expand without a current playlist
                if (referencePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String referencePlaylistId = referencePlaylist.id;
                // A missing extra gives id 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id it doesn't know, so all four ids must be
                // supplied.
                final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename still passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // was a cancel requested before expanding
                if (cancelled) {

                    // send error message for the cancelled expansion
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, referencePlaylist.id);
                    return;
                } else {

                    // expand the current playlist
                    final Resources res = getResources();
                    if (res != null) {

                        expander = new Playlist.PlaylistExpander(referencePlaylist.id, referencePlaylist.title);
                        if (expander != null) {

                            // expand the current playlist
                            final String[] files = res.getStringArray(resFilesId);
                            final String[] titles = res.getStringArray(resTitlesId);
                            final String[] descriptions = res.getStringArray(resDescriptionsId);
                            final String[] trackTypes = res.getStringArray(resTrackTypesId);

                            // copy the settings of the reference playlist
                            expander.description = referencePlaylist.description;
                            expander.imageUrl = referencePlaylist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // if expansion is cancelled, send message
                if ((expander != null && expander.isCancelled())) {

                    // send error message for the cancelled expansion
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, referencePlaylistId);
                    return;
                }

                // check for errors and send broadcast message
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service with the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // expanded the playlist
                    if (expandedPlaylist != null) {

                        // update the extended playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, for the same reason as in the load
                        // branch.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // save the expanded playlist
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and finally SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {

                    // The expansion of the playlist failed. Send a message, along with the
                    // playlist id of the reference playlist, to the broadcast manager.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, referencePlaylistId);
                }

                return;
            }


            // save intent
            if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment. A null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Loads the specified file and gets its playlist. If the file doesn't exist or is
     * older than the specified maxAge milliseconds or it can't be read, this returns null. Otherwise,
     * it returns the new loaded playlist.
     * 
     * @param filename The name of the file to read from.
     * @param maxAgeInMillisecs The maximum age in milliseconds before the file is read again.
     * @return Returns the loaded playlist or null if an error occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.LoadTask();
        if (loadTask != null) {
            try {

                // See how old the file is. If it exists but it is too old, then mark
                // it as stale and return no playlist.
                final long timeNow = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!(loadTask.isCancelled() || loadTask.isFailed())) {
                    final long fileAge = timeNow - loadTask.savedTimeMillisecs;
                    // A maxAge of 0 or less turns off the age check, so any readable file is
                    // accepted. A negative age, meaning a modification time in the future, counts
                    // as stale. Example: with the 86,400,000 ms limit, a file written 25 hours ago
                    // is 90,000,000 ms old, so the method returns null with status STALE.
                    if (maxAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeInMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // get playlist information
                    playlist = loadTask.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // This notification happens before onHandleIntent checks for cancellation, so
                    // it is sent even for a load that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loadTask.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // The file wasn't found.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Something went wrong while trying to read the contents of the file.
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the persisted status of the playlist manager. If it doesn't exist, it
     * returns {@link PlaylistStatus#UNKNOWN}.
     * @param context The context used to read the persisted status.
     * @return Returns the current status of the playlist manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences persistence = context.getSharedPreferences(PERSISTENCE_FILE, MODE_PRIVATE);

        // Are the persistence file and key found?
        if (persistence != null && persistence.contains(PERSISTENCE_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant. Renaming a constant makes earlier persisted values unreadable.
            playlistStatus = PlaylistStatus.valueOf(persistence.getString(PERSISTENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return  playlistStatus;
    }

    /**
     * Static method that creates the intent for loading a playlist in the background.
     * @param context
     * @param filename
     * @return Returns a new intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // create the intent
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584466553_d723d12f7b_PlaylistManager.class);

        // add extras
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the action prefix.
     * @return Returns the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the {@link #currentPlaylist} variable.
     * @param playlist The playlist object.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns whether the manager is currently {@link PlaylistStatus#EXPANDING}
     * or not.
     * This queries the manager's persistent status.
     * @param context
     * @return Returns whether the manager is currently expanding a playlist or not.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the manager is currently loading or expanding a playlist or not.
     * This queries the manager's persistent status.
     * @param context
     * @return Returns whether the manager is currently loading or expanding or not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the manager is currently saving or expanding a playlist or not.
     * This queries the manager's persistent status.
     * @param context
     * @return Returns whether the manager is currently saving or expanding a playlist or not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Returns the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the playlist to the specified file.
     * @param playlist The playlist object that will be written to the specified file.
     * @param filename The name of the file to write to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !("".equals(filename))) {

            // save playlist
            updateStatus(PlaylistStatus.SAVING);
            // Stored in loadTask so that onDestroy and a cancel request can reach the save task
            // too.
            loadTask = new Playlist.LoadTask(playlist);
            if (loadTask != null) {
                try {

                    // write files and respond
                    loadTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid input or after an IOException. The filename is attached only when it
        // is not null.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the current status of the playlist manager. It is persisted.
     * @param currentStatus The current status of the manager.
     */
    private void updateStatus(final PlaylistStatus currentStatus) {
        // Kept both in memory, for the broadcasts, and in SharedPreferences, for the static
        // is...() queries from other components.
        this.status = currentStatus;
        persistStatus(PERSISTENCE_STATUS, currentStatus);
    }

    /**
     * Adds a key-value persistent entry to the manager's data. The value is
     * the name of the status and the key the requested key.
     * @param key The requested key of the persistent data.
     * @param currentStatus The value to save.
     */
    private void persistStatus(final String key, final PlaylistStatus currentStatus) {

        final SharedPreferences persistence = getSharedPreferences(PERSISTENCE_FILE, MODE_PRIVATE);
        if (persistence != null) {
            SharedPreferences.Editor editor = persistence.edit();
            if (editor != null) {
                editor.putString(key, currentStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. Blocking here is on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message. The intent is constructed from the current status
     * of the playlist manager, the filename (optional) and the reference playlist's id (optional).
     * @param filename The name of the file with the error.
     * @param playlistId The id of the reference playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {

        // Construct and send the intent for other activities that are waiting for the
        // playlist to be loaded, expanded or saved.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as it is at the time of the call, so callers run updateStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the intent message for successful save operation.
     * The message contains the filename where the playlist was saved to.
     * @param filename The filename that the playlist was saved to.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // try to stop any pending load unless a save is in progress
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.LoadTask.LoadTaskState.CANCELLED;
        }

        // try to stop any attempts to expand
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles cancel events.
     * @param intent The incoming intent.
     * @param flags
     * @param startId
     * @return Returns the result of the superclass.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // is the intent to cancel any operation
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set on the main thread and read by the worker thread between steps.
                // It is never cleared in this service instance.
                cancelled = true;

                // try to stop any attempts to load or save the playlist
                if (loadTask != null) {
                    loadTask.state = Playlist.LoadTask.LoadTaskState.CANCELLED;
                }

                // try to stop any attempts to expand
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed on to IntentService, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
