/*
 * Shows an audio playlist, built from the app's array resources, in a RecyclerView with a footer
 * of playback controls. Playback runs by sending intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads and a PlaylistManager service loads, expands and saves the
 * playlist, answering through local broadcasts. onCreate either builds the playlist straight from
 * resources or asks the manager for it; onStart binds both services and registers the receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters. When the audio service
 * connects or a playlist arrives, the playlist is attached to the service and a pending auto-play
 * request is tried once. Shuffle and repeat modes live in a shared preferences file and are copied
 * onto both the activity's playlist and the service's, and track details come from a progress
 * dialog whose preparation starts a background lookup that swaps in the info dialog.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.Manifest;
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
 * Acts as click listener for the footer buttons and as the adapter's row-click and context-menu
 * listener; the context menu encodes the action in the group id and the track position in the item
 * id, and onContextItemSelected decodes both.
 */
public class Audio538688 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
     * onPrepareDialog refills the track info dialog from the trackInfo fields on every showing.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int PROGRESS_DIALOG = 3;
    /**
     * Request codes for the storage permission, one per sound type; the same value is kept in
     * pendingType and maps back to a RingtoneManager type in requestStorageAndSet and
     * onRequestPermissionsResult, and context menu groups 1 to 3 pass them in.
     */
    private final static int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action only when a result comes back with this code.
     */
    private final static int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /** whether the track info dialog is showing or not */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, set by applyTrackInfo, read by onPrepareDialog, and kept
     * in the saved instance state so a recreated screen can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows, reset to 0 for fresh info, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /** the AudioItem for which the progress dialog is showing */
    AudioItem pendingTrackInfoItem;
    /** so that we can cancel the task */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose statistics lookup came back null; isNewBadHtml compares against
     * it so that stream skips the lookup next time, and it survives recreation under
     * LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet read; onCreate fills it with the app accent colour, and it is passed to
     * AppInfo.getPlayerName for the fallback share text.
     */
    int appColor = -1;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; whichever of refreshList
     * or onServiceConnected first sees both a playlist and a service clears it, playing track 0
     * only if the service state allows.
     */
    private boolean autoPlayFirst;
    /**
     * Keys for the saved instance state; a bundle holds values under these exact strings, so
     * changing one drops that value on the next restore.
     */
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATUS_TEXT = "StatusText";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extras read in onCreate: the track index to auto-play, and whether the launch came
     * from a notification, which turns off auto-play of the first track.
     */
    private final static String FROM_NOTIFICATION = "fromNotification";
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the activity-private preferences from getPreferences, written by saveListPosition;
     * LIST_INDEX is also read back by restoreListPosition.
     */
    private final static String LIST_INDEX = "listIndex";
    /**
     * Keys in the shared preferences file from getPrefs, holding enum names; the readSaved methods
     * turn them back with valueOf, so a stored name that matches no enum constant throws.
     */
    private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    /** sound type and track waiting for a permission */
    private int pendingType = -1, pendingPosition = -1;
    /**
     * Refresh item from the options menu, or null before the menu exists or when it was removed;
     * startRefreshProgress defers the animation through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set true for a playlist the manager has to expand,
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private Toast toast = null;
    /**
     * Placeholder until applyColors runs from onCreate or onToolbarSwatchReady; activeColor tints
     * the controls and the enabled indicators, inactiveColor the shuffle and repeat indicators
     * when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even without a title view; several checks compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Bound service object, cleared in onDestroy; most methods test it for null because binding is
     * asynchronous and the connection may not have arrived yet.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until onStop or disconnection; bindRequested marks a
     * bind already asked for, so onStart and playTrack do not bind twice and onStop also unbinds a
     * bind still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Bound cache service; while it is null, cache actions fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Views looked up lazily and cached; trackTitleView and seekBar are reset to null in onStop,
     * and trackTitleView in playTrack too, so the next use looks them up again.
     */
    private ImageButton pauseButton, playButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    /**
     * Non-null only while registered with the local broadcast manager, between onStart and onStop;
     * the null checks in onStart keep each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches; the first four gate context menu entries and their actions, and
     * showShareAction keeps or removes the share item in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies to the current-time view on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; track info results are moved there before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Background pass reconciling cache entries with the playlist; started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /** content view of the track info dialog */
    private View trackInfoView;
    /**
     * True when the playlist has to be produced by Audio538688_PlaylistManager; then onStop saves
     * it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, or -1; reset to -1 after its single play attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may hand back null, which the
            // later null checks on audioService cover.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The footer is updated first so the seek bar and buttons match whatever the service
            // is already doing.
            refreshPlaybackUi();
            if (audioService != null) {
                // refreshPlaybackUi may have started the current-time blinker; a service paused on
                // this playlist stops it again here, as the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    switch (audioService.getState()) {
                        case Paused:
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this playlist without auto-resume. When the service
                // already holds the same playlist, the activity switches to the service's instance
                // and hands it to the adapter, so both work on one object with one current index
                // and order.
                if (serviceList == null || serviceList.size() == 0) {
                    // we need to attach the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // As in refreshList, playback starts only when the service is stopped, or paused
                // on a different playlist. Both places clear the flags, so only the first one to
                // run plays.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AUTO_PLAY_TRACK 3 while the service is stopped, track 3
                // plays; if the service is paused on this same playlist nothing plays, yet both
                // flags are still cleared so no later path retries.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // The indicators show the modes resolved by getShuffleMode and getRepeatMode, which
            // prefer the saved preferences.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested stays true, so onStart does not bind again and onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The cache service gets its current file, then the activity-named cache file to merge
            // and delete, before the sync task reads its entries.
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCacheFile("Audio538688_cache.dat");
            // The task reads its activity field in doInBackground, so the field is set before
            // execute; each new connection starts a new task and replaces the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio538688.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; startBlinking starts it
     * and the paused paths stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue once a second while the service plays; it reposts
     * itself only while isPlaying is true, so a pause ends the loop and refreshPlaybackUi starts
     * it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * returns a human-readable version of track info for use in a share intent
     *
     * @param item the AudioItem for which to return track info
     * @return the track info wrapped in the "listening to" text
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, adds the uri for
        // remote items, and falls back to the bare uri when there is no title. Example: title
        // "Song", artist "A", no album, year "1999" and a remote uri "u" give "Song (A, 1999) u".
        // The result is always passed through the listening_to format string.
        String result = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist, album = item.album, year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;
                result = title;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    /**
     * The action is remembered first, since a permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingPosition. With permission already granted the
     * sound is set at once and the pending pair cleared; a mode other than the three request codes
     * sets nothing.
     */
    private void requestStorageAndSet(final int mode, final int trackNumber) {
        this.pendingType = mode;
        this.pendingPosition = trackNumber;
        final int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request waits for the user's OK in a
            // dialog; the negative button and cancelling both clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType holds mode here, so the answer comes back under the
                                // same request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio538688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (pendingType));
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            switch (mode) {
                case PERMISSION_REQUEST_SET_AS_RINGTONE:
                    this.setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                    this.setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                    this.setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the playlist
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved playlist file; maxAge is passed through in
        // milliseconds, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        final Intent pmIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.action.LOAD", null,
                this, Audio538688_PlaylistManager.class);
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538688_playlist.json");
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(pmIntent);
    }

    /**
     * A null result or the shared empty result, compared by identity, gives the plain title and no
     * statistics section. Otherwise the current song title is appended after a blank line when
     * non-empty, and five statistics lines are built from the result's counters and status.
     * Artist, album and year are always blanked, so those dialog sections stay hidden.
     */
    private void applyTrackInfo(final AudioItem item, final ResultItem shoutcastResult) {
        String shoutcast;
        if (shoutcastResult == null || shoutcastResult == ResultItem.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            final String sep = System.getProperty("line.separator");
            final String info = shoutcastResult.getSongTitle();
            trackInfoTitle = info.length() > 0 ? item.title + sep + sep + info : item.title;
            shoutcast = this.getString(shoutcastResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + this.getString(R.string.metadata_current_listeners, shoutcastResult.currentListeners, shoutcastResult.uniqueListeners) + sep
                    + this.getString(R.string.metadata_peak_listeners, shoutcastResult.peakListeners) + sep
                    + this.getString(R.string.metadata_max_listeners, shoutcastResult.maxListeners) + sep
                    + this.getString(R.string.metadata_bitrate, shoutcastResult.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item,
                               final ResultItem shoutcastResult) {
        // Clearing these first means onSaveInstanceState stops saving the pending item and
        // cancelling the progress dialog no longer finds a task.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // The dialog swap is posted to the handler rather than run in the caller; the progress
            // dialog is removed before the track info dialog is shown with a reset scroll
            // position.
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio538688.this.removeDialog(PROGRESS_DIALOG);
                    Audio538688.this.applyTrackInfo(item, shoutcastResult);
                    Audio538688.this.trackInfoScrollY = 0;
                    Audio538688.this.showingTrackInfo = true;
                    Audio538688.this.showDialog(TRACK_INFO_DIALOG);
                    // A live stream whose statistics page failed is not asked again.
                    if (shoutcastResult == null && item.trackType.isLiveStream()) {
                        Audio538688.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use inactiveColor; SHUFFLE keeps the
     * current icon and uses activeColor.
     */
    private void updateShuffleButton(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicatorButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int iconColor = this.inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    iconColor = this.activeColor;
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * @param mode      Playlist.ShuffleMode
     * @param toastText message to show as a toast, or null
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String toastText) {
        // The activity's list is shuffled first; the service's list is shuffled only when its
        // order differs from the activity's, which covers the case where both fields hold the same
        // instance, already shuffled just above.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        this.updateShuffleButton(mode);
        // The mode is persisted by enum name, which readSavedShuffleMode later turns back with
        // valueOf; the options menu passes null text, so no toast appears from there.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHUFFLE_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and
     * ALL_TRACKS the plain icon in activeColor; the last SRC_IN filter decides the colour.
     */
    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicatorButton = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            int iconColor = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = this.activeColor;
                    break;
                default:
                    repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the activity's playlist, the indicator and the saved preference in
     * turn; unlike setShuffleMode, nothing is reordered.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatButton(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Displays a dialog with a message and two buttons
     *
     * @param text   the message to display
     * @param ok     the listener callback for both buttons
     * @param cancel the listener callback for cancelling the dialog
     */
    private void showMessageDialog(String text, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        // The same listener serves both buttons and tells them apart by its which argument;
        // dismissal by back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Pause shows only while playing and while the service holds this playlist; otherwise play
     * shows, so playback of a different playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlayingAndCurrent = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingAndCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingAndCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param path path of a cache entry
     * @return true if the cached file for the entry exists
     */
    private boolean hasCachedFile(final String path) {
        // False when the cache service is not bound or the path is empty; otherwise the service
        // maps the entry to a file path whose existence is checked on disk. Called from
        // CacheSyncTask's background thread.
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * False for null, so a live item without a uri goes straight to the info dialog without
     * statistics; otherwise true unless it is the stream last marked bad.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Starts the special activity to request write settings permission
     */
    private void requestWriteSettings(final int requestCode, final int trackNumber) {
        // Stores the pending action, then explains before opening the system write-settings screen
        // for this package; the answer arrives in onActivityResult, and declining or cancelling
        // clears the pending pair.
        this.pendingType = requestCode;
        this.pendingPosition = trackNumber;
        String requestMessage = this.getString(R.string.write_settings_permission_request);
        this.showMessageDialog(requestMessage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensanex.holmi_tahatama_wa_khtafa"));
                        Audio538688.this.startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio538688.this.pendingType = -1;
                        Audio538688.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface arg0) {
                Audio538688.this.pendingType = -1;
                Audio538688.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Attaches the given playlist to the currently running service if it has the same tracks as the currently running playlist.
     * Forces the new playlist to have the same current track as the old playlist.
     *
     * @param playlist Playlist to attach
     */
    private void attachPlaylist(Playlist playlist) {
        // Nothing happens without a service or playlist, and a service with no list gets the new
        // one directly. When the service's list differs from this.playlist, the new list must be
        // the same playlist or it is not attached, and it takes over the current index. Example:
        // if index 4 of the old list no longer holds the service's current item and that item sits
        // at index 6 of the new list, found by item or else by uri, index 6 is set; an item found
        // by neither lookup leaves the index as it was.
        if (this.audioService != null) {
            if (playlist != null) {
                Playlist existingPlaylist = this.audioService.getPlaylist();
                if (existingPlaylist != null) {
                    if (!existingPlaylist.matches(this.playlist)) {
                        if (!existingPlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int currentIndex = existingPlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.areEqual(
                                existingPlaylist.getItem(currentIndex),
                                this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOf(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The playback state is copied from the service whenever it held a list,
                    // including when the lists already matched.
                    playlist.playbackState = this.audioService.getState();
                }
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 0;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * @param accentColor color for the controls, or -1 to read it from the toolbar theme
     */
    private void applyColors(final int accentColor) {
        // With -1 the active colour comes from the toolbar theme's text colour, or stays as it was
        // when no theme is set; the inactive colour starts equal to it and is then derived through
        // the theme's secondary colour.
        if (accentColor == -1) {
            final int resId = ScreenUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ScreenUtils.getTextColor(ScreenUtils.getThemedContext(this, resId));
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeResId = ScreenUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ScreenUtils.getSecondaryColor(ScreenUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        // Play, pause, prev, next, title and both time views take the active colour; shuffle and
        // repeat start in the inactive colour until their update methods recolour them.
        final ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicatorButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicatorButton = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets the specified track's audio file as the device's default sound.
     *
     * @param trackNumber Track number of item in this.playlist
     * @param type        Sound type to set
     */
    private void setAsSound(final int trackNumber, final int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a cellular radio for ringtones; each failure shows a long toast and returns.
        // Success hands the item, playlist folder and RingtoneManager type to SetRingtoneService,
        // whose broadcasts reach SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackNumber)) {
                item = this.playlist.getItem(trackNumber);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(serviceIntent);
                return;
            }
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the text in the total-time field in the footer.
     *
     * @param text Text to set in total-time field in footer
     */
    private void setTimeTotal(final String text) {
        // Looks the view up once and keeps it; with no such view in the layout the text is
        // dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index moves even without a service, but the item is read through the
     * adapter, so a missing adapter or service means no playback. The service gets the playlist
     * and a play intent carrying the index; it is bound here if not yet bound, otherwise the
     * footer is refreshed at once. Clearing trackTitleView makes the next title update look the
     * view up again.
     */
    private void playTrack(final int trackNumber) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", trackNumber);
            this.startService(serviceIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the text in the current-time field in the footer.
     *
     * @param text Text to set in current-time field in footer
     */
    private void setTimeCurrent(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and the callers
     * here pass only the three types.
     */
    private String getSoundTypeName(final int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState still
     * saves the latest title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart for the audio service's broadcasts; everything is ignored unless the
     * service holds this playlist, so playback of another playlist leaves this footer alone. After
     * a state change the list is redrawn so rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent
                            .getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.STATE");
                    // valueOf throws on a null or unknown state name. Preparing shows the
                    // now-playing text and resets progress, Playing re-reads everything through
                    // refreshPlaybackUi, Paused stops the blinker, and Stopped resets the display
                    // and blanks the title unless it already reads no_track.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Stopped:
                            resetPlaybackDisplay();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent
                            .getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while the service is stopped, other
                    // text is blanked unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it was.
                    if (message != null) {
                        setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers; a successful load or expansion replaces the playlist,
     * attaches it to the service, redraws the list and indicators, and an expansion also ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service holds nothing or the same playlist.
                boolean shouldStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and copied onto the new list, so a
                // freshly loaded file does not override the user's shuffle and repeat choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist back through a static slot; a null there leaves
                // the current playlist and screen unchanged.
                final Playlist newPlaylist = Audio538688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Writes the loaded list back through the manager, publishing it in that same
                    // static slot first.
                    savePlaylistToFile();
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            switch (audioService.getState()) {
                                case Paused:
                                    if (blinker != null) {
                                        blinker.stop();
                                    }
                                    break;
                            }
                        }
                    }
                }
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from file is built again by expanding it
                // from resources.
                expandPlaylist();
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio538688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops the refresh animation whether or not a playlist came back; expandPlaylist
                // set SAVE_AFTER_EXPANDING, so this path does not save it again.
                stopRefreshProgress();
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only a failed expansion needs
                    // handling, to stop the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the action in its group id and the track position as its item id. The
        // track info entry needs an item, and the ringtone entry also needs a cellular radio,
        // matching the check in setAsSound.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio538688_activity_title);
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
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Runs on return from the write-settings screen: with access now granted, the pending
        // action continues to the storage permission step; otherwise it is dropped.
        if (requestCode == CHANGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.requestStorageAndSet(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Prev and next go to the service only while it holds this playlist; otherwise
     * they just move the list's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null){
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a service, so audioService is
                // non-null on this branch.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item id -1 and unknown groups go to the superclass. Groups 1 to 3 need write-settings
        // access first, then storage permission; 4 shares, 6 opens track info, and 11 to 19 drive
        // downloads, cache state and playback of a single track. The item id is the track position
        // throughout.
        boolean result;
        final int id = item.getItemId();
        if (id != -1) {
            result = true;
            Intent intent = null;
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (this.allowRingtone) {
                        // Without write-settings access the request detours through the system
                        // screen, and onActivityResult resumes with the storage step.
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(PERMISSION_REQUEST_SET_AS_RINGTONE, id);
                        } else {
                            this.requestWriteSettings(PERMISSION_REQUEST_SET_AS_RINGTONE, id);
                        }
                    }
                }
                break;
                case 2: {
                    if (this.allowNotification) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                        } else {
                            this.requestWriteSettings(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                        }
                    }
                }
                break;
                case 3: {
                    if (this.allowAlarm) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, id);
                        } else {
                            this.requestWriteSettings(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, id);
                        }
                    }
                }
                break;
                case 4: {
                    if (this.allowShare) {
                        final AudioItem audioItem = this.playlist != null ? this.playlist.getItem(id) : null;
                        if (audioItem != null) {
                            // The text is built as for the options menu, with a player-name
                            // fallback when it is empty; a missing item or playlist shows a toast
                            // instead.
                            String shareText = this.buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, (AppInfo.getPlayerName(this, this.appColor)));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else if (this.playlist != null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                }
                break;
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // The progress dialog's preparation reads pendingTrackInfoItem and
                            // starts the lookup task, so the item is stored before showDialog.
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(PROGRESS_DIALOG);
                        }
                    }
                }
                break;
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Only remote, non-live tracks are handled. The play intent and a
                            // playlist-load intent are wrapped in PendingIntents, each with a
                            // fresh IdGenerator request code so they are not merged with earlier
                            // ones that differ only in extras; the play PendingIntent is handed to
                            // the download as its autoplay intent, through the bound cache service
                            // or through a DOWNLOAD intent.
                            if (audioItem.isRemote() && audioItem.trackType.isLiveStream() == false) {
                                final int intentId = IdGenerator.next();
                                final String title = audioItem.title;
                                final Intent play = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.audio.action.PLAY", null, this, AudioService.class);
                                play.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TRACK_INDEX", id);
                                play.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
                                if (this.playlist != null) {
                                    play.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_ID", this.playlist.id);
                                }
                                play.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio538688_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.TITLE", title);
                                }
                                // The load intent is handed to the play intent, so AudioService can
                                // load the playlist from its file when it does not hold it.
                                final Intent loadPlaylistIntent = Audio538688_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio538688_playlist.json");
                                final PendingIntent loadPlaylistPendingIntent = PendingIntent
                                        .getService(this, IdGenerator
                                                .next(), loadPlaylistIntent, 0);
                                play.putExtra(
                                        "com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylistPendingIntent);
                                final PendingIntent playIntent = PendingIntent
                                        .getService(this, intentId, play, 0);
                                if (playIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri,
                                                false, true, playIntent);
                                    } else { // cacheService == null
                                        final Intent downloadIntent = new Intent(
                                                "com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY",
                                                true);
                                        downloadIntent
                                                .putExtra(
                                                        "com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY_INTENT",
                                                        playIntent);
                                        this.startService(downloadIntent);
                                    }
                                } else {
                                    Toast
                                            .makeText(
                                                    this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && audioItem.trackType.isLiveStream() == false) {
                                // Without a bound cache service the download is started by intent
                                // with AUTOPLAY false; otherwise the bound service downloads
                                // directly.
                                if (this.cacheService == null) {
                                    final Intent downloadIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else { // cacheService != null
                                    this.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs the bound cache service; without one the request is
                    // dropped.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Both groups play the track at the item id.
                case 14: // drop through
                case 15: {
                    playTrack(id);
                }
                break;
                case 16: { // Pause
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track; auto-resume is turned off before the pause is sent.
                    // Stop below follows the same rule.
                    boolean isPlayable = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isPlayable = this.playlist.isCurrentTrack(id);
                        }
                    }
                    if (isPlayable) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        final Intent serviceIntent = new Intent(
                                this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
                case 17: { // Stop
                    boolean isPlayable = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isPlayable = this.playlist.isCurrentTrack(id);
                        }
                    }
                    if (isPlayable) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        final Intent serviceIntent = new Intent(
                                this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
                case 18: { // Reset cache progress
                    // For the current track of the playing list, playback seeks to 0 and the
                    // cached progress is reset; for any other track only the cached progress is
                    // reset, which needs the bound cache service. The list redraws only if
                    // something changed, and nothing happens without a service.
                    boolean updateList = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayable = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isPlayable = this.playlist.isCurrentTrack(id);
                        }
                        if (isPlayable) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(
                                        this.playlist.getUri(id), 0);
                            }
                            updateList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(
                                    this.playlist.getUri(id), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent;
                            // otherwise the bound service deletes the cached file.
                            if (this.cacheService == null) {
                                final Intent intentService = new Intent(
                                        "com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.DELETE", null, this
                                        .getApplicationContext(),
                                        AudioCacheService.class);
                                intentService.putExtra(
                                        "com.fensanex.holmi_tahatama_wa_khtafa.extra.FROM_URI", audioItem.uri);
                                this.startService(intentService);
                            } else { // cacheService != null
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio538688_activity_title);
        // The footer controls are inflated from a ViewStub before the lookups below; a failed
        // inflate hides the stub, and each lookup tolerates a missing view.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppInfo.getAccentColor(this);
        }
        // true while a track info dialog or its progress dialog is being restored
        boolean trackInfoPending = false;
        // Restores the dialog and footer state; a showing track info dialog or a pending lookup
        // sets trackInfoPending, which changes the max age of the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Auto-play of the first track applies only to a fresh launch not started from a
        // notification; an AUTO_PLAY_TRACK extra takes precedence in refreshList and
        // onServiceConnected.
        this.autoPlayFirst = savedInstanceState == null && fromNotification == false;
        // With the manager idle, an expandable playlist is loaded from file with a max age of 0
        // while a track info dialog is being restored and 86400000 otherwise, and the result
        // arrives by broadcast.
        if (!Audio538688_PlaylistManager.isBusyLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio538688_track_types, R.array.Audio538688_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from four parallel array resources with
                // the saved modes and this class as owner, then shown by refreshList, which may
                // also auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio538688/playlist_1";
                builder = builder.withResources(this, R.array.Audio538688_track_files, R.array.Audio538688_track_titles,
                        R.array.Audio538688_track_descriptions, R.array.Audio538688_track_types);
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the playlist will arrive by broadcast; only a fresh
            // launch recomputes expandability, because a restored one kept it in the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio538688_track_types, R.array.Audio538688_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio538688_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyColors take the colour from the toolbar theme; onToolbarSwatchReady may
        // apply another later.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
                // the next recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Audio538688.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio538688.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG:
                // This will be shown from context menu
                final ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels a running task and drops the pending item so no result is
                // shown; with no task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio538688.this.trackInfoTask != null) {
                            Audio538688.this.trackInfoTask.cancel(true);
                            Audio538688.this.trackInfoTask = null;
                            Audio538688.this.pendingTrackInfoItem = null;
                            Audio538688.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share shows as an always-visible action when enabled. The refresh item survives only for
        // an expandable playlist, and a progress start deferred while the menu did not exist runs
        // now.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the track info task and frees references held by this Activity.
     */
    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference; unbinding itself happens in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here set result true; the shuffle items leave it false, so they are also
        // passed to the superclass after the mode changes.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                result = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                result = true;
                break;
            case R.id.share:
                result = true;
                String shareText = "";
                // Share text prefers what the service is playing, adding the uri for remote items;
                // without a prepared service it describes the playlist's current item, and with
                // neither it names the player.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackName);
                    }
                    final AudioItem currentItem = this.audioService
                            .getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, (AppInfo.getPlayerName(this, this.appColor)));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Saves the list position and playback state on each pause so restoreListPosition can
        // return to it.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Artist, album, year, statistics and description each show heading, divider and text only
        // when the field is non-empty; the title falls back to track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would act on the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            Audio538688.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Live streams fetch statistics unless the uri is the last bad one; other tracks read
            // tags from a bundled asset or from the stream uri. If the asset cannot be opened, the
            // dialog is shown with the empty result through the handler.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final AudioItemResultListener listener = new AudioItemResultListener(item);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ResultItem.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String filePath = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. For example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            // A recreated screen may still be loading its playlist.
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filePath = playlistFolder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(item));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoUnavailableRunnable());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is about to open.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu
                        .findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The codes come from requestStorageAndSet; a grant sets the pending track as the matching
        // sound, and a denial does nothing. The pending pair is cleared afterwards for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reconsidered: status EXPANDED asks for a new expansion,
        // SAVED reloads the file with the same max age as a normal launch, and other statuses
        // change nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio538688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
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

    /**
     * Sets this.retainingConfig = true
     *
     * @return the result of the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The superclass result is passed through unchanged.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a lookup runs, so the restored activity knows one
        // was pending; the scroll offset is read from the live view only while the dialog shows.
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds to the AudioService and registers this Activity's receivers with this.broadcastManager
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stream type is re-read on each start.
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                final Intent intent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not connected yet.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.fensanex.holmi_tahatama_wa_khtafa.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if none is registered yet, so two onStart
        // calls without onStop do not register twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshed at once; if the service has not connected yet, the footer shows the idle state
        // until onServiceConnected refreshes it again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the AudioService and unregisters this Activity's receivers
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving; the sync task is
        // then cancelled because it reads this activity's fields from a background thread.
        if (this.playlistExpandable) {
            if (!Audio538688_PlaylistManager.isBusySaving(this)) {
                this.savePlaylistToFile();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping cached views makes the next start look them up again in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor) {
        // A background of -1 leaves the footer colour unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout footerControls = this.findViewById(R.id.music_controls);
            if (footerControls != null) {
                footerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A text color of -1 makes applyColors read it from the toolbar theme.
        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Needs the current-time view already found; the view is made visible at once so blinking
     * starts from a shown state.
     */
    private void startBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        boolean result = false;
        // Before Android M there is no runtime check, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasCellularRadio() {
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE means none.
        final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the progress animation on the refresh menu item, or sets startProgressWhenReady = true if the menu item is not ready
     */
    private void startRefreshProgress() {
        // With the menu item ready its action view is expanded; otherwise the request is
        // remembered and onCreateOptionsMenu starts it once the item exists.
        boolean needLater = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            needLater = true;
        }
        this.startProgressWhenReady = needLater;
    }

    /**
     * Also clears any deferred start, so a later menu creation does not start the animation.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Looks the seek bar up on every call. With the service on this playlist, the bar is
        // enabled and, once the player is prepared, max, position, times and possibly the title
        // come from the service, and the one-second progress loop starts if playing. Otherwise
        // everything resets to the idle state, shows no_track and redraws the list.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view
                    // has been found yet, no title was set, or it reads no_track, so a message set
                    // earlier stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String text = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setTimeCurrent(text);
                    text = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    this.setTimeTotal(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else { // !this.audioService.isPrepared()
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // only while the service still holds this playlist; the time label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (Audio538688.this.audioService != null) {
                                if (Audio538688.this.isPlayingCurrentPlaylist()) {
                                    Audio538688.this.audioService.seekTo(progress);
                                }
                                Audio538688.this.setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its item and context-menu listener;
        // later calls only swap in the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio538688));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play waits for a bound service; without one the flags stay set for
        // onServiceConnected. Example: AUTO_PLAY_TRACK 2 with the service paused on a different
        // playlist plays track 2, since && binds tighter than || and the test reads stopped, or
        // paused on another list.
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Reached after either branch, so an explicit track request also cancels auto-play
                // of track 0.
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * One shared preferences file, named by the string below, holds the shuffle and repeat modes;
     * it is distinct from getPreferences, whose file belongs to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.fensanex.holmi_tahatama_wa_khtafa.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode returns OFF by default whenever the preferences object exists, so
        // the playlist and service fallbacks are reached only if getPrefs returns null.
        Playlist.RepeatMode result = this.readSavedRepeatMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same resolution as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode result = this.readSavedShuffleMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Restores the index of the first visible list row from the activity's preferences file
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Index 0 when nothing was saved; scrollToPosition brings that row into view without
            // animation.
            final int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the index of the first visible list row to the activity's preferences file
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, and it is stored as 0. The playback
            // state and current index are saved along with it.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and isSamePlaylist accepts the service's list; control paths use
     * it to decide whether to talk to the service at all.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Listener for the live-stream statistics task; hands the result, possibly null, to
     * showTrackInfo, which records a null result for a live stream as a bad uri.
     */
    private class AudioItemResultListener implements TrackInfoTask.Listener {

        private final AudioItem item;

        AudioItemResultListener(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(final ResultItem result) {
            Audio538688.this.showTrackInfo(this.item, result);
        }
    }

    /**
     * Listener for the asset and stream tag tasks; the result goes to showTrackInfo together with
     * the item the listener was made for.
     */
    private class TrackInfoCallback implements TrackInfoTask.Listener {

        private final AudioItem item;

        TrackInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(final ResultItem result) {
            Audio538688.this.showTrackInfo(this.item, result);
        }
    }

    /**
     * Posted after an asset cannot be opened; shows the dialog with the empty result, so only
     * title and description appear.
     */
    private class ShowTrackInfoRunnable implements Runnable {

        private final AudioItem item;

        ShowTrackInfoRunnable(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            Audio538688.this.showTrackInfo(this.item, ResultItem.empty());
        }
    }

    /**
     * Posted when the progress dialog has nothing to look up; it only removes that dialog.
     */
    private class TrackInfoUnavailableRunnable implements Runnable {

        @Override
        public void run() {
            Audio538688.this.removeDialog(PROGRESS_DIALOG);
        }
    }

    /**
     * The playlist reaches the manager through its static setter, not the intent; the intent
     * carries only the SAVE action and the file name.
     */
    private void savePlaylistToFile() {
        Intent pmIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.action.SAVE", null, this, Audio538688_PlaylistManager.class);
        pmIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538688_playlist.json");
        Audio538688_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(pmIntent);
    }

    /**
     * Resets the seek bar and elapsed time without touching the total time or title.
     */
    private void resetPlaybackDisplay() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Runs off the main thread and reads the activity's playlist, cache service and audio service
     * through its activity field; it returns whether any cache entry changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Playlist, RecyclerView.Adapter, Boolean> {

        /**
         * Set before execute in cacheConnection; the task holds the activity until it ends or
         * onStop cancels it.
         */
        Audio538688 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Playlist... arg0) {
            boolean changed = false;
            // Nothing happens until both the playlist and the bound cache service exist. Storage
            // readiness and connectivity are sampled once for the whole pass.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean allowCaching = NetworkChecker.isStorageReady();
                final boolean allowDownloads = NetworkChecker.isConnected();
                AudioItem currentItem = null;
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // A list other than the service's gets the empty item as its current item; a
                    // row is treated as current only when isCurrentPlaylist is also true.
                    currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so onStop's cancel ends the pass early; the changed
                        // flag gathered so far is still returned.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrentTrack = item.matches(currentItem);
                            if (this.activity.cacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A kept-alive entry loses keepAlive when storage is not ready or
                                // its file is gone. A downloaded entry gains keepAlive when its
                                // file exists, or drops to NONE, and either outcome counts as a
                                // change. Example: DOWNLOADED with storage ready and the file
                                // present gives keepAlive true.
                                if (cacheItem.keepAlive) {
                                    boolean refresh = false;
                                    if (allowCaching && this.activity.hasCachedFile(uri)) {
                                        refresh = true;
                                    }
                                    if (!refresh) {
                                        this.activity.cacheService.setKeepAlive(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean refresh = false;
                                    if (allowCaching && this.activity.hasCachedFile(uri)) {
                                        refresh = true;
                                    }
                                    if (refresh) {
                                        this.activity.cacheService.setKeepAlive(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the entry fetched above. Queued
                                // downloads restart only when connected and for remote non-live
                                // tracks; entries left PLAYING or STREAMING become STOPPED unless
                                // they are the current track of the service's playlist.
                                CacheItem.Status status = cacheItem.status;
                                if (allowDownloads && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.trackType.isLiveStream()) {
                                            this.activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                } else if (status == CacheItem.Status.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of the service's playlist takes its status from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without the audio service only keepAlive and DOWNLOADED entries are
                    // reconciled; continue skips the changed flag when a kept-alive file is still
                    // present or the entry has another status.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.keepAlive) {
                                    boolean refresh = false;
                                    if (allowCaching && this.activity.hasCachedFile(uri)) {
                                        refresh = true;
                                    }
                                    if (refresh) {
                                        continue;
                                    }
                                    this.activity.cacheService.setKeepAlive(uri, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean refresh = false;
                                    if (allowCaching && this.activity.hasCachedFile(uri)) {
                                        refresh = true;
                                    }
                                    if (refresh) {
                                        this.activity.cacheService.setKeepAlive(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not redraw; otherwise the list redraws only when an entry
            // changed and the recycler view exists.
            if (!this.isCancelled()) {
                if (result && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to expand the playlist
     */
    void expandPlaylist() {
        // Builds an empty playlist carrying the id, type, saved modes and owner class and
        // publishes it through the manager's static setter; the intent passes the resource arrays
        // for files, titles, descriptions and types plus the file name, and asks for a save after
        // expanding. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
        // animation runs until one of them stops it.
        Intent playlistIntent = new Intent("com.fensanex.holmi_tahatama_wa_khtafa.Audio538688.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio538688_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = "Audio538688/playlist_1";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio538688_PlaylistManager.setCurrentPlaylist(playlist);

        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538688_track_files);
        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538688_track_titles);
        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538688_track_descriptions);
        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538688_track_types);
        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME", "Audio538688_playlist.json");
        playlistIntent.putExtra("com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.startRefreshProgress();
    }
}
