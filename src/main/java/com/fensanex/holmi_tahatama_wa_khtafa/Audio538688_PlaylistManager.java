/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, chosen by the intent action. Each step records a status both in a field and in
 * private shared preferences, so other components can poll it through readStatus and the busy
 * helpers. Each outcome goes out as a local broadcast carrying that status, the file name or the
 * playlist id. A loaded or expanded playlist becomes the static current playlist, which later
 * EXPAND and SAVE requests read. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running tasks that the worker checks afterwards.
 */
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

public class Audio538688_PlaylistManager extends IntentService {

    // The broadcaster.
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set; broadcasts read this field, while other components
     * read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process and is shared by all of
     * them.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel whichever task the worker is running.
     */
    private volatile Playlist.LoadTask loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio538688_PlaylistManager() {
        super("Audio538688_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.";
    }

    /**
     * Builds a LOAD request whose max age is 0, which turns off the staleness check in
     * loadPlaylist; the 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        String actionLoad = getActionPrefix() + "action.LOAD";
        String extraFilename = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME";
        String extraMaxAgeMillis = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent i = new Intent(actionLoad, null, context, Audio538688_PlaylistManager.class);
        i.putExtra(extraFilename, fileName);
        i.putExtra(extraMaxAgeMillis, 0L);

        return i;
    }

    // Loads the playlist from the given file. Returns null if the file is
    // missing or unreadable, or older than maxAgeMillis when that is positive.
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        loader = new Playlist.LoadTask();

        if (loader != null) {

            try {
                // The time is taken before the load, so the time the load itself takes does not
                // count towards the file's age.
                long curTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // A task that failed inside load is a load error. Stop here if the task was
                // cancelled or failed.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;

                // Example: saved at 1,000 and now 5,000 gives a difference of 4,000; with a max
                // age of 3,000 the playlist is STALE. A negative difference, meaning a save time
                // in the future, is treated as stale too.
                long diffTimeMillis = curTimeMillis - loader.savedTimeMillisecs;
                if (maxAgeMillis > 0 && (diffTimeMillis < 0 || diffTimeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after the playlist has been built from the task, so a STALE or
                // failed load never reports FRESH.
                Playlist p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Let the audio service pick up the loaded playlist.
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return null;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Always goes through here so that the field and the stored copy stay in step; the status must
     * be set before broadcastError, which copies the field into its intent.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatusPreference("STATUS", s);
    }

    private void writeStatusPreference(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the new status can be read back as soon as this
                // returns, even from another component.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus as enum
     * names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well because an expand request may end by saving the expanded
     * playlist.
     */
    static boolean isBusySaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load task is marked cancelled only while it is running or pending, and never while a
        // save is under way, so a save is left to finish.
        if (status != PlaylistStatus.SAVING) // Don't cancel the load/save task while saving!
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.LoadTask.LoadTaskState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String extraFilename = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME";

            // Actions are compared in full, prefix included; an intent with an unknown action, or
            // with none, does nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                String playlistFileName;
                long maxAgeMillis;

                // LOADING is stored first so that pollers see the request as busy while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                playlistFileName = intent.getStringExtra(extraFilename);
                maxAgeMillis = intent.getLongExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L * 60L * 60L * 24L); // 24 hours

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist p = loadPlaylist(playlistFileName, maxAgeMillis);

                // A cancel that arrives during the load wins over its result: CANCELLED_LOADING
                // replaces whatever status loadPlaylist set, and nothing is broadcast as loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra(extraFilename, playlistFileName);
                    broadcaster.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist
                    // already get the new playlist.
                    currentPlaylist = p;
                    i.putExtra(extraFilename, playlistFileName);
                    i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster.sendBroadcast(i);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                String playlistPrevId, playlistFileName;
                int filesResId, titlesResId, descsResId, typesResId;
                boolean save;
                Playlist p = null, expanded = null;
                Resources resources;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none there
                // is nothing to extend, so it fails at once.
                p = currentPlaylist;
                if (p != null) {
                    playlistPrevId = p.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                filesResId = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TITLES_RES_ID", 0);
                descsResId = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                playlistFileName = intent.getStringExtra(extraFilename);
                // A null file name with the flag set still yields true, and savePlaylist then
                // reports ERROR_SAVING for the missing name.
                save = !"".equals(playlistFileName) && intent.getBooleanExtra(
                        "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that came in before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    resources = getResources();

                    if (resources == null) {
                        expanded = null;
                    } else {
                        // The expander keeps the id and title of the current playlist, and the
                        // shuffle, repeat and owner settings are copied over below, so only the
                        // track list changes.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] trackTypeNames = resources.getStringArray(typesResId);

                            expander.shuffleMode = p.shuffleMode;
                            expander.repeatMode = p.repeatMode;
                            expander.ownerClassName = p.ownerClassName;

                            // The four resource arrays are passed side by side, so each track is
                            // described by the entries at the same index in each array.
                            expanded = expander.addTracks(fileNames, titles, descs, trackTypeNames).build();
                        } else {
                            expanded = null;
                        }
                    }
                } else {
                    expanded = null;
                }

                // Checked after building, because a CANCEL can arrive on the main thread while the
                // tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistPrevId);
                    return;
                }

                if (expanded != null) {
                    // The audio service is told before the broadcast, and the static playlist is
                    // replaced before the broadcast, so receivers see the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service gets the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);

                    // Tell listeners about the expanded playlist.
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(i);

                    // Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
                    // EXPANDED does not remain the stored status afterwards.
                    if (save)
                        savePlaylist(expanded, playlistFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistPrevId);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE always stores whatever the static current playlist holds at the moment this
                // request is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Saves the playlist to the given file and reports the result.
    private void savePlaylist(Playlist p, String playlistFilename) {
        // A missing playlist or an empty or null file name fails before any task is created.
        if (p == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save reuses the load task type, wrapped around the playlist, and replaces the loader
        // field so that onDestroy can see it and will not cancel it while the status is SAVING.
        loader = new Playlist.LoadTask(p);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException; a successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must check whether
     * they are present.
     */
    private void broadcastError(String playlistFilename, String playlistPrevId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistPrevId != null)
            i.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.PLAYLIST_ID", playlistPrevId);
        broadcaster.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.LoadTask.LoadTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any task still running or
                // pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent takes no action
        // on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
