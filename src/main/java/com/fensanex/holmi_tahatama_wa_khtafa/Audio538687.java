/*
 * Drives an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat choices to a bound AudioService. It also
 * mirrors that service's state back into the footer controls. Playlists come either straight from
 * resource arrays or from a playlist manager service that loads, expands and saves them and
 * answers with local broadcasts. A bound cache service and a background task keep each item's
 * cache status in step with files on storage and with playback. Context menu actions set ringtones
 * through a write-settings and storage permission chain, share, download, and fetch track info
 * shown in managed dialogs.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the footer buttons and the adapter's item-click and
 * context-menu listener, so user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. Most state lives in fields shared between
 * lifecycle callbacks, the two service connections, the broadcast receivers and the cache sync
 * task.
 */
public class Audio538687 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared checker used by isParentReachable, which passes it this activity and the "material"
     * key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog is shown first, and showTrackInfo removes it before it shows the track info
     * dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * These request codes are also stored in permissionRequestCode. requestRingtoneStorage and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm sound
     * types. They are separate from the dialog ids, so sharing the value 2 with TRACK_INFO_DIALOG
     * does not clash.
     */
    private static final int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen launched by requestWriteSettings;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app accent color, and both share
     * actions pass it to AppInfo.getPlayerName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Broadcast receiver for state changes from AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Broadcast receiver for the SetRingtoneService.
     */
    private Audio538687.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Broadcast receiver for the PlaylistManager.
     */
    private Audio538687.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced each time the cache service connects, and cancelled and cleared in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, both only while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track for which we're currently getting info.
     */
    AudioItem pendingTrackItem;
    /**
     * Async task for getting track info.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose statistics lookup produced a null result. isNewBadHtml
     * compares against it so that stream is not queried again. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True if we're showing track info.
     */
    boolean showingTrackInfo;
    /**
     * Recycler view.
     */
    protected RecyclerView recyclerView;
    /**
     * Recycler view layout manager.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. When the bound service already holds the same playlist,
     * onServiceConnected swaps this field to the service's instance, so both sides share one
     * object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Both service references come from a binder's serviceRef and stay null if that reference is
     * empty; most callers check them before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Footer views are looked up lazily and cached. onStop drops seekBar and trackTitleView so
     * they are found again after a restart, and updateControls looks up the seek bar on every
     * call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together these carry one pending ringtone request across the rationale dialog, the
     * write-settings screen and the permission result. -1 in either means nothing is pending, and
     * each exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart, so a change made elsewhere applies when
     * the screen comes back.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so each message changes the text of
     * the same Toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled control icons. applyToolbarColor recomputes both from the
     * toolbar theme or swatch during onCreate and again when the swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Does the context menu support Set Ringtone?
     */
    private boolean showRingtoneMenu = true;
    /**
     * Does the context menu support Set Notification Sound?
     */
    private boolean showNotificationMenu = true;
    /**
     * Does the context menu support Set Alarm Sound?
     */
    private boolean showAlarmMenu = true;
    /**
     * Does the context menu support Share?
     */
    private boolean showShareMenu = true;
    /**
     * Does the app bar support Share?
     */
    private boolean showShareAction = true;
    /**
     * True while bound to AudioService.
     */
    private boolean audioBound = false;
    /**
     * True if we're in the middle of trying to bind to AudioService.
     */
    private boolean audioBinding = false;
    /**
     * Guards binding and unbinding of the cache service, as audioBound does for AudioService.
     */
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * True when the resource arrays describe tracks that go through the playlist manager. It
     * decides whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * after the first auto-play attempt in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Flipped by each progressBlinker tick so the current time alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded near the end of onCreate; it stays -1 when no
     * display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index to auto-play, passed via intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Exists only after onCreateOptionsMenu and only when needRefreshAction is true;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it. It is saved across recreation together with needRefreshAction.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Connection to AudioService. onStart binds it with the START action, and playTrackAt binds it
     * with the play intent when the binding was lost.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; an empty reference leaves
            // audioService null, which the checks below allow.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // Controls are refreshed first. If the service is paused on this playlist, the time
            // blink starts at once.
            updateControls();
            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            // Reconciles playlists with the service. If it holds a non-empty copy of this
            // playlist, the activity adopts the service instance and gives it to the adapter. If
            // it holds another non-empty playlist, that one is left alone. If it holds none or an
            // empty one, this playlist is handed to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // AudioService already has a playlist. If it is this one, switch to the
                    // AudioService instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Load the playlist into the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag. Both
                // are cleared so a later rebind does not start playback again. As in
                // refreshPlaylistView, auto-play never interrupts playback.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed once the service is attached, because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart when not already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared "audio_cache.dat" file. The per-activity
            // "Audio538687_cache.dat" is merged into it and deleted before the sync task reads
            // cache state for this playlist.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCacheFile("Audio538687_cache.dat");
            // A new sync task starts on every connection. The activity is assigned explicitly
            // because the task reads the playlist and both services through it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio538687.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Blinks the current-time text while playback is paused: each tick toggles its visibility, and
     * stopBlinking halts it and leaves the text visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Used to update the user interface when playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Exits quietly while unbound or before the seek bar has been found.
            if ((audioService == null) || (seekBar == null))
                return;

            // A position of -1 means none is known, and that case shows "0:00".
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reposts itself every 1000 ms only while playing, so pausing or stopping ends the
            // loop; updateControls posts it again when playback is running.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds a listening-to string suitable for sharing.
     *
     * @param item AudioItem to build string for.
     * @return A listening-to string suitable for sharing.
     */
    private String buildListeningText(AudioItem item) {
        // The title gains a parenthesised list of whichever of artist, album and year are
        // non-empty, in that order. For example, title "Song", artist "Band" and year "1999" give
        // "Song (Band, 1999)", and album "Live" alone gives "Song (Live)". A remote item then gets
        // a space and its uri appended. Without a title the uri alone is used, and a null item
        // leaves an empty value. Each result is wrapped by the listening_to string.
        String itemText = "";
        if ((item != null)) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String descriptionText = itemTitle + " (";
                    if (hasArtist) {
                        descriptionText += itemArtist;
                        if (hasAlbum) {
                            descriptionText += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            descriptionText += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        descriptionText += itemAlbum;
                        if (hasYear) {
                            descriptionText += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        descriptionText += itemYear;
                    }
                    descriptionText += ")";
                    itemTitle = descriptionText;
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }
                itemText = itemTitle;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0))
                    itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Checks for WRITE_EXTERNAL_STORAGE permission, requesting it if needed. If it is granted,
     * sets the ringtone for the requested type.
     */
    private void requestRingtoneStorage(int requestCode, int trackIndex) {
        // The request is stored first because the rationale dialog callbacks, onActivityResult and
        // onRequestPermissionsResult all read it back from these fields.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // If storage permission is already granted, the ringtone is set at once and the pending
        // fields are cleared. Otherwise the user either sees the rationale dialog first or is
        // asked directly, and onRequestPermissionsResult finishes the request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode rather than the parameter,
                                // since this callback runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio538687.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, including Cancel, abandons the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button, by back or an outside touch,
                        // abandons the request as well.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // The request code selects the RingtoneManager type. A code outside the three known
            // ones sets nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_AS_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts a service to load a playlist from persistent storage.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load "Audio538687_playlist.json", passing the caller's max
        // age in milliseconds. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and
        // expands from resources on PLAYLIST_NOT_LOADED.
        Intent pmIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.action.LOAD",
                null, this, Audio538687_PlaylistManager.class);
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538687_playlist.json");
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * Shows track info on the UI thread.
     *
     * @param item        AudioItem for the info.
     * @param streamItems Stream info results; may be null.
     */
    private void showTrackInfo(AudioItem item, ResultItem streamItems) {
        // The lookup is over, so its task and pending item are cleared first. After that, the
        // progress dialog's cancel listener finds no task to cancel, and the item is not written
        // to saved state.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Work is posted to the handler so dialog changes run on its thread, and the
                    // progress dialog is removed before the info dialog is shown.
                    removeDialog(PROGRESS_DIALOG);
                    String streamStats = "";
                    // ResultItem.empty() is compared by identity and treated like null, which
                    // gives no statistics and the plain item title.
                    if ((streamItems != null) && (streamItems != ResultItem.empty())) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title goes below the station title after a blank line:
                        // "Radio One" and "Track" give "Radio One", an empty line, then "Track".
                        trackInfoTitle = streamItems.getSongTitle().length() > 0 ? item.title + eol + eol + streamItems.getSongTitle() : item.title;
                        // A non-zero status reads as online. The block lists status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        streamStats = getString(streamItems.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, streamItems.currentListeners, streamItems.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, streamItems.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, streamItems.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, streamItems.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamStats;
                    // Artist, album and year are blanked here, and onPrepareDialog hides rows
                    // whose value is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream whose statistics page failed is not asked again.
                    if ((streamItems == null) && item.trackType.isLiveStream())
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the inactive tint. SHUFFLE keeps
     * whichever drawable is shown and only switches to the active tint. Any other value falls back
     * to the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode for the current and AudioService playlists, updates shuffle button,
     * saves to preferences, and optionally shows a toast.
     *
     * @param mode      New ShuffleMode.
     * @param toastText May be blank to skip showing toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;

        // The activity playlist is reordered first. The service playlist is then shuffled only
        // when its order differs from that result. When both fields refer to one instance, as
        // after onServiceConnected adopts the service's copy, hasSameOrder holds and the list is
        // not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE", the key loadShuffleMode reads; commit
                // writes synchronously, so the next getShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty toast text, as passed by the options menu, changes the mode without a
        // message.
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint. ALL_TRACKS shows the same
     * drawable and ONE_TRACK the repeat-one drawable, both with the active tint. The last
     * setColorFilter call decides the visible tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode for the current and AudioService playlists, updates repeat button,
     * saves to preferences, and optionally shows a toast.
     *
     * @param mode      New RepeatMode.
     * @param toastText May be blank to skip showing toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through its setter, while the playlist field is set directly.
        // The icon, the "REPEAT_MODE" preference read by loadRepeatMode and the optional toast
        // follow.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Shows an alert dialog for permission requests.
     *
     * @param message         Message to display.
     * @param listener        DialogInterface.OnClickListener.
     * @param cancelListener  DialogInterface.OnCancelListener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Shows/hides play and pause buttons based on app state. The pause button is only
     * shown if we're playing from the current playlist. Otherwise, the play button is
     * shown.
     *
     * @param isPlaying If true, the current playlist is playing. If false, it is paused
     *                  or stopped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service holds this playlist.
        // Afterwards exactly one of the two buttons is visible, provided both were found.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the cached file exists.
     *
     * @param fileName Cached file name.
     * @return True if the cache service is available and the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Short-circuits to false when the cache service is unbound or the name is null or empty,
        // so getFilePath is only asked for a usable name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // A null lastBadHtml makes every non-null uri new, and a null argument is never new.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow writing system settings, then opens the system settings screen.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The same pending-request fields as requestRingtoneStorage are used here. When the
        // settings screen returns with access, onActivityResult passes the stored code and index
        // on to the storage step.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this app's own write-settings page. The result returns in
                        // onActivityResult under CHANGE_WRITE_SETTINGS_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensanex.holmi_tahatama_wa_khtafa"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, or any button other than OK, drops the pending request.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the playlist into AudioService, keeping the current track if the service
     * is already playing the same playlist.
     *
     * @param newPlaylist The newly loaded playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Suppose the service holds a playlist that the activity field does not match and that is
        // not the same playlist as the new one. The method then returns and the service keeps its
        // own list. Otherwise the new playlist takes the service's current track and playback
        // state before it is installed.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's current index is used only if its item equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new playlist, first as an item and then by uri. For example, if the service
                    // playlist's index is -1 while "b.mp3" plays and the new list holds it at 4,
                    // the new list's current index becomes 4.
                    int track = servicePlaylist.getCurrentIndex();
                    if ((track == -1) ||
                            !AudioItem.areEqual(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1)
                                track = newPlaylist.indexOf(currentItem.uri);
                        } else
                            track = -1;
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(track))
                        newPlaylist.setCurrentIndex(track);
                }
                // Playback state is copied whenever the service had a playlist, including when
                // matches() held and the index step was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is
            // installed unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // A color of -1 requests the text color of the toolbar theme. If that theme attribute is
        // missing, activeColor keeps its previous value. The inactive tint starts equal to the
        // active one and becomes a secondary shade of it when the theme exists.
        if (color == -1) {
            int theme = ScreenUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ScreenUtils.getTextColor(ScreenUtils.getThemedContext(this, theme));
            }
        } else
            activeColor = color;
        inactiveColor = activeColor;
        int theme = ScreenUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ScreenUtils.getSecondaryColor(ScreenUtils.getThemedContext(this, theme), activeColor);
        // Play, pause, previous, next, the title and both times take the active tint. Shuffle and
        // repeat start inactive until their update methods tint them for the current mode.
        ImageView icon = findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        icon = findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Sets the ringtone or notification sound based on the AudioItem at an index.
     *
     * @param position    Track index.
     * @param ringtoneType One of {@link RingtoneManager#TYPE_RINGTONE},
     *                    {@link RingtoneManager#TYPE_NOTIFICATION},
     *                    {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks run in a fixed order, and the first failure shows its own long toast. A failure
        // is any of: storage not mounted, no playlist, no item at the index (an invalid index
        // included), a live stream, or a phone ringtone on a device without telephony.
        // Notification and alarm sounds skip the telephony check. Only when every check passes
        // does SetRingtoneService start with the item, the playlist folder and the type.
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio538687.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio538687.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio538687.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio538687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looks the view up on first use and does nothing if the layout lacks it.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts the audio service and loads a new playlist into it if necessary.
     *
     * @param position 0-based index of an AudioItem in the playlist.
     */
    private void playTrackAt(int position) {
        // The index is set on the playlist before the service receives it. The item is read
        // through the adapter, so the list must already have one. Without an item or a service,
        // nothing is played and no bind is attempted.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            // The play intent goes through startService, so playback does not depend on this
            // binding; the position travels as TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the binding was lost, the same intent rebinds and onServiceConnected refreshes
            // the controls; while still bound they are refreshed here.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns a label for the ringtone type suitable for messages.
     *
     * @param ringtoneType Ringtone type.
     * @return The string name of the ringtone type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of them.
        int stringResourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResourceId);
    }

    /**
     * Holds the current title.
     */
    private String statusText;

    /**
     * Sets the current title in the Title text field in the footer.
     *
     * @param title New track title.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
        // other code can compare it with no_track without reading the view.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts PlaylistManager to expand a playlist.
     */
    private void expandPlaylist() {
        // A fresh playlist with the fixed id, the AUTOMATIC type, the current modes and this class
        // as owner is installed as the manager's current playlist before the EXPAND intent is
        // sent. The intent carries the four resource array ids, the file name and a
        // save-after-expanding flag. The refresh spinner stays until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING hides it.
        Intent intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio538687_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio538687/playlist_0";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio538687_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538687_track_files);
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538687_track_titles);
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538687_track_descriptions);
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538687_track_types);
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538687_playlist.json");
        intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list. The first call creates the adapter with
        // this activity as its item-click and context-menu listener. Later calls only swap in the
        // playlist, and then the saved scroll position is restored.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538687));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play waits until both the playlist and the service exist; until then the flags stay
        // set for onServiceConnected. A pending track index wins over the plain flag, so
        // AutoPlayTrack 2 with a stopped service plays index 2. Running playback, or a pause on
        // this same playlist, is never interrupted, and the flags are cleared after the attempt.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrackAt(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Gets shared preferences.
     *
     * @return The shared preferences.
     */
    private SharedPreferences getPrefs() {
        // A named file in private mode, shared by any code in the app that uses the same name. The
        // list position uses getPreferences instead, which is tied to this activity class.
        return getSharedPreferences("com.fensanex.holmi_tahatama_wa_khtafa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns loaded preference if it exists. Otherwise, returns the playlist's repeat mode.
     * If the playlist is null, returns the AudioService repeat mode. The last resort is RepeatMode.OFF.
     *
     * @return A valid repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns loaded preference if it exists. Otherwise, returns the playlist's shuffle mode.
     * If the playlist is null, returns the AudioService shuffle mode. The last resort is ShuffleMode.SEQUENTIAL.
     *
     * @return A valid shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Loads the saved RepeatMode preference.
     *
     * @return The saved RepeatMode, or RepeatMode.OFF if not found.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Loads the saved ShuffleMode preference.
     *
     * @return The saved ShuffleMode, or sequential play if not found.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the "listIndex" written by saveListPosition from this activity's own preferences,
        // defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. When a playlist
            // exists, its playback state name and current index are written alongside.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
                firstCompletelyVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether the current playlist is the one loaded in AudioService.
     *
     * @return If true, this playlist is the AudioService playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks OS version and permission to determine if write setting permission
     * is needed.
     *
     * @return True if writing system settings is permitted, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the answer there is
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if setting the current ringtone is supported.
     *
     * @return True if setting the current ringtone is supported.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only a reported
        // PHONE_TYPE_NONE gives false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress. Before the menu exists, the
        // request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        // Collapses the item when it exists and always clears the stored request, so a later menu
        // creation shows no stale progress.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the user interface based on state of the Audio service.
     */
    private void updateControls() {
        // The seek bar is looked up afresh on every call, and nothing is updated while the layout
        // lacks it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration to show, so only the progress
                // is reset. Max, times and title wait for a later call.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or the title reads no_track, so an error text or a blanked title stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of 65000 and a duration of 180000 become the bar's progress and
                    // max and are shown through TimeFormatter; -1 for either shows "0:00".
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    text = "0:00";
                    position = audioService.getDuration();
                    if (position != -1)
                        text = TimeFormatter.format(position);
                    setTotalTimeText(text);
                    // The progress updater starts only while playing; from there it reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only changes made by the user seek, and
                // only while the service still holds this playlist; the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seeker) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seeker) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive branch: a disabled bar at zero, zeroed times, the play button, the
                // no_track title and no blinking, followed by a redraw of the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to persistent storage.
     */
    private void savePlaylist() {
        // As with the other manager requests, the playlist is handed over through the static
        // setCurrentPlaylist before the SAVE intent names the file.
        Intent pmIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.action.SAVE",
                null, this, Audio538687_PlaylistManager.class);
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538687_playlist.json");
        Audio538687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void stopBlinking() {
        // Acts only once the time view has been found, and leaves the text visible in whichever
        // phase the blink stopped.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0)
            return;

        playTrackAt(pos);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the list position, which
        // onContextItemSelected decodes. Track info appears only when the item exists. Set
        // Ringtone needs its flag and telephony, and the other entries follow their flags. An
        // invalid position adds nothing.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu)
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identify this screen by its localized title and the type "Audio".
        return getString(R.string.Audio538687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This code comes from the write-settings screen opened by requestWriteSettings. Its
            // result code is ignored, and canWriteSettings decides. With access, the stored
            // request moves on to the storage permission step; without it, the request is dropped.
            case CHANGE_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                        requestRingtoneStorage(permissionRequestCode, pendingTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class still receives every result, including the write-settings one handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; ids not listed here are ignored.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity playlist to the service and asks it to play from the
                    // playlist's current index, or 0 without a playlist. Nothing happens while the
                    // service is unbound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback. Next below works the same way with a MANUAL advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio538687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio538687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Shared by the branches that start a service or an activity.
        Intent intent = null;

        // The item id is the list position set in onCreateItemContextMenu. An id of -1 is not a
        // track action and goes to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 6: // Track info
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // then starts the lookup for pendingTrackItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 1: // Ringtone
                // Ringtone, notification and alarm entries share one chain. The system screen
                // grants write-settings access if it is missing, then the storage permission is
                // checked, then setRingtoneFromItem runs.
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        requestRingtoneStorage(PERMISSION_REQUEST_SET_AS_RINGTONE, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_AS_RINGTONE, position);
                }
                break;
            case 2: // Notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        requestRingtoneStorage(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, position);
                }
                break;
            case 3: // Alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        requestRingtoneStorage(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, position);
                }
                break;
            case 4: // Share
                // Share sends a plain-text ACTION_SEND with the listening text; a missing playlist
                // or item shows an error toast instead.
                if (showShareMenu) {
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = buildListeningText(audioItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, AppInfo.getPlayerName(this, themeColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                        } else
                            errorId = R.string.error_could_not_get_selected_item;
                    } else
                        errorId = R.string.error_no_playlist;
                    if (errorId != 0)
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11: // Download to cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-then-play applies only to remote items that are not live streams.
                    // The play intent names this track, the playlist id, the manager's action
                    // prefix and a non-empty title. It also carries a PendingIntent that reloads
                    // the saved playlist file.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart
                        // from earlier ones, since PendingIntent.getService returns an existing
                        // token for an equal intent and request code.
                        int requestCode = IdGenerator.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_MANAGER_PREFIX", Audio538687_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                            playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TITLE", trackTitle);
                        Intent loadPlaylistIntent = Audio538687_PlaylistManager.createLoadIntent(this, "Audio538687_playlist.json");
                        playIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent starts the service with the uri, autoplay on and the
                            // play PendingIntent.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            else {
                                intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Plain download uses the same routing, with autoplay off and no play
                        // intent.
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; while it is unbound this entry does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(position);
                break;
            case 16: // Pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds, and auto-resume is turned off before the intent is sent.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset playback position
                // For the current track of the service's playlist, the player seeks to 0 and the
                // cached progress is zeroed when the cache service is bound. Any other row only
                // zeroes the cached progress, which needs the cache service. The list is redrawn
                // only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion, like download, goes through the bound cache service when
                        // available and through a DELETE intent otherwise.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks out reports the item as handled, even when its guards let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538687_activity_title);

        // The controls stub is inflated before any footer view is looked up; if inflation yields
        // no view, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Footer buttons found here route their clicks to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list and its layout manager must exist before refreshPlaylistView,
        // restoreListPosition and updateControls use them.
        recyclerView = findViewById(R.id.recycler);
        // Improve performance: disable layout size change checking in
        // onChanged() callbacks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        // gettingTrackInfo becomes true when the info dialog was showing or a lookup was still
        // pending at save time. It then lowers the max age of the playlist load below to 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved footer title is put back into the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent setupIntent = getIntent();
        if (setupIntent != null) {
            // AutoPlayTrack from the launching intent names a track to play; -1 means none.
            autoPlayTrack = setupIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = setupIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track applies only to a fresh launch. A restored activity, or one
        // opened from a notification, leaves playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded asynchronously from its saved
        // file with the refresh action enabled. A plain one is built synchronously from the four
        // resource arrays and shown at once.
        if (!Audio538687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538687_track_types, R.array.Audio538687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the max age is 86400000 ms; it is 0 while a track info dialog is
                // showing or a lookup is pending.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio538687/playlist_0";
                expander = expander.withResources(this, R.array.Audio538687_track_files, R.array.Audio538687_track_titles,
                        R.array.Audio538687_track_descriptions, R.array.Audio538687_track_types);
                expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, the flags are recomputed only for a fresh launch,
            // because restored state already holds them. The spinner shows if an expansion is
            // running, and the broadcast receivers pick up the result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538687_track_types, R.array.Audio538687_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio538687_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Tints start from the toolbar theme; onToolbarSwatchReady applies the swatch colors
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Called when it is time to display a dialog.
     *
     * @param id The dialog id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The progress dialog is shown while info is fetched, and the track info dialog shows the
        // result. Cancelling the progress dialog also cancels the lookup.
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a lookup task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
                // shown and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo.
                                // onPrepareDialog then stops filling the view, onSaveInstanceState
                                // stops saving its scroll, and onCreate's load uses the normal max
                                // age.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item shows in the app bar when there is room, using the
        // share icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item stays only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and cleared along with its pending item, and the service
        // reference is dropped, since the binding ended in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles clicks on app bar and options menu items.
     *
     * @param item Menu item that was clicked.
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.refresh:
            {
                // Refresh saves the list position first, and refreshPlaylistView restores it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // The shuffle entries change the mode without a toast but leave processed false,
                // so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // Share prefers what the service is playing: its now-playing text, unless that is
                // empty or no_track, plus the uri of a remote current item. Without a prepared
                // service it describes the playlist's current item. If neither yields text, the
                // message names the player.
                if ((audioService != null) && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to,
                            AppInfo.getPlayerName(this, themeColor));
                Intent chooserIntent = new Intent(android.content.Intent.ACTION_SEND);
                chooserIntent.setType("text/plain");
                chooserIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(chooserIntent);
                processed = true;
                break;
        }
        if (processed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved whenever the activity leaves the foreground, for
        // restoreListPosition to read later.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Called when a dialog is about to be presented to the user. Create or modify dialog here.
     *
     * @param id The dialog id.
     * @param dialog Dialog to modify.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The title falls back to track_has_no_title. Artist, album, year, statistics and
            // description each have a heading, a line and a text view, shown for a non-empty value
            // and hidden otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The captured item decides the lookup. A live stream uses ShoutcastInfoTask, unless
            // its uri is the remembered bad one, which goes straight to an empty result. An asset
            // uses AssetInfoTask on an opened descriptor, and any other item uses StreamInfoTask.
            // Every listener hands its result to showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(ResultItem info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else
                        showTrackInfo(item, ResultItem.empty());
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(ResultItem info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are opened under the playlist folder: folder "audio" with location
                    // "a.mp3" gives "audio/a.mp3". A null or empty folder, or a playlist still
                    // loading after recreation, uses the location as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String pathPrefix = playlist != null ? playlist.folder : null;
                            if ((pathPrefix != null) && !"".equals(pathPrefix)) {
                                assetPath = pathPrefix + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the item's own title and description, through a posted call with a
                            // null result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed on a later pass of the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode. The repeat submenu below
        // starts from off and switches to single or all for ONE_TRACK or ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subItem.findItem(checkId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                int checkId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        // Default to repeat off button.
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subItem.findItem(checkId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param requestCode  The request code passed in requestPermissions().
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which
     *                     is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code picks the ringtone type and pendingTrackIndex picks the track. Only a first
        // result of PERMISSION_GRANTED goes ahead, and an empty result array sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Other request codes are handled by the super class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes passed to the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are refreshed on restart. A status of EXPANDED expands
        // again from resources, SAVED reloads the file, and any other status leaves the list as it
        // is. Ads also resume in this branch.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio538687_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change as in progress; onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate. The pending item is saved only while a lookup runs.
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // it is not written.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh flags and expandability are saved so a recreated activity can rebuild its menu
        // without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update the stream type.
        streamType = PodcastPreferences.getStreamType(this);

        // Binding is skipped while bound or already connecting. The START intent carries player
        // type 0, and BIND_AUTO_CREATE creates the service when needed.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection starts the cache sync task.
        if (!cacheBound)
            bindService(new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered only when their field is null, so repeated onStart
        // calls do not register twice; onStop unregisters them and clears the fields.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio538687.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio538687.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }
        // Controls show whatever service is already bound; onServiceConnected refreshes them again
        // after a new bind.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio538687_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync task is cancelled before the cache service it reads is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the spinner hidden so onStart, updateControls and
        // onCreateOptionsMenu rebuild them.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background unchanged. The text color is always
        // applied, and -1 there falls back to the theme color in applyToolbarColor.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean dataUpdated;
            if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before the field is replaced: the service takes the new playlist if it
                // has none or holds the old version of this one. dataUpdated can only become true
                // with a service present, so the later audioService call has one.
                dataUpdated = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            servicePlaylist.isSamePlaylist(playlist))
                        dataUpdated = true;
                }
                // The current modes are read first and copied onto the loaded playlist, so loading
                // does not change shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio538687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist takes the service's position and state, fills the list,
                    // updates the icons and is saved back. Controls and the paused blink are then
                    // refreshed as in onServiceConnected.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (dataUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // An expansion result is handled like a load but is not saved here, since the
                // expand request asked for saving. The spinner is hidden even when no playlist
                // arrived.
                dataUpdated = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            servicePlaylist.isSamePlaylist(playlist))
                        dataUpdated = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio538687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (dataUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; other statuses are read
                // and ignored.
                String statusName = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for AudioService state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service currently holds this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.STATE_CHANGED".
                    equals(action)) {
                String stateName = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.STATE");
                // Stopped resets the footer and blanks the title unless it already reads no_track.
                // Paused shows the play button and blinks the time. Preparing shows the new title
                // and the pause button at zero. Playing runs a full updateControls.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // Every state change also redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // Position updates apply only once the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // Empty text becomes no_track. While the service is stopped, incoming text becomes
                // blank unless the footer already reads no_track. For example, "Song" arriving
                // while stopped with the footer at "Old" sets "".
                String newSongText = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.NOW_PLAYING_TEXT");
                if ((newSongText == null) || (newSongText.length() == 0))
                    newSongText = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        newSongText = "";
                }
                setTrackTitle(newSongText);
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.TRACK_CHANGED".
                    equals(action)) {
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.ERROR".
                    equals(action)) {
                // A service error message replaces the footer title; a missing message leaves it
                // unchanged.
                String errorText = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the cached files and the
     * AudioService playback state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio538687 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            // Tracks whether any cache status changed, so onPostExecute knows whether to redraw.
            boolean playlistModified = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageReady = NetworkChecker.isStorageReady();
                boolean connected = NetworkChecker.isConnected();
                int trackCount;
                // With the service bound, currentTrack is its current item only while it holds
                // this playlist, and AudioItem.empty() otherwise. Each item is then checked, and
                // the loop stops early once the task is cancelled.
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.matches(currentTrack);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A keepAlive item loses the flag when storage is not ready or its
                                // file is gone. A DOWNLOADED item gains the flag when its file
                                // exists and is reset to NONE otherwise.
                                if (cacheItem.keepAlive) {
                                    if (!(storageReady && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setKeepAlive(uri, false);
                                        playlistModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(uri))
                                        activity.cacheService.setKeepAlive(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    playlistModified = true;
                                }
                                // When connected, a QUEUED remote item that is not a live stream
                                // is sent for download again. A PLAYING or STREAMING mark left on
                                // any item other than the one playing in this playlist becomes
                                // STOPPED.
                                CacheItem.Status state = cacheItem.status;
                                if (connected && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isRemote() &&
                                            !item.trackType.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
                                        && (!playlistActive || !currentlyPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    playlistModified = true;
                                }
                            }
                            // The playing item's status then comes from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped service
                            // writes nothing.
                            if (playlistActive && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    playlistModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the keepAlive and DOWNLOADED reconciliation runs.
                    // Uncached items, keepAlive items whose file is present and items not
                    // DOWNLOADED are skipped, and every other cached item counts as a change.
                    trackCount = activity.playlist.size();
                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (!activity.cacheService.isCached(uri))
                                continue;
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.keepAlive) {
                                if (storageReady && activity.cachedFileExists(uri))
                                    continue;
                                activity.cacheService.setKeepAlive(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (storageReady && activity.cachedFileExists(uri))
                                    activity.cacheService.setKeepAlive(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                            playlistModified = true;
                        }
                    }
                }
            }
            return playlistModified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistModified = (Boolean) result;
            // A cancelled task leaves the list alone; otherwise the list is redrawn only when some
            // status changed.
            if (isCancelled())
                return;
            if (playlistModified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
