/*
 * Plays a playlist's tracks in response to start intents and bound clients. onStartCommand turns
 * each action into play, pause, stop or a playlist step. play builds a fresh MediaPlayer for each
 * track and prepares it asynchronously, and onPrepared starts it once audio focus is granted. The
 * state field is mirrored into the playlist and broadcast as STATE_CHANGED, and it also decides
 * the foreground status: Stopped leaves the foreground, Paused and Playing post the notification,
 * and Preparing changes neither. A PLAY for a playlist the service does not hold waits in the
 * pending fields until a manager passes that playlist to onPlaylistLoaded.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer: assets through the playlist folder, remote
 * tracks from the audio cache when downloaded there, else from their address. Started with PLAY
 * (TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT, bound with START. Reports its state with local broadcasts. While a track plays or is paused it
 * runs in the foreground, and its notification opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * isPrepared covers only Playing and Paused, so Preparing counts as not yet usable, the same
     * as Stopped.
     */
    public enum PlaybackState {Stopped, Paused, Preparing, Playing}

    private static final String PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * The running instance, for the PlaylistManagers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * Player type of the last client request; sent back with each state change.
     */
    public int playerType;

    /**
     * Tied to the main looper, so a playlist handed to the static onPlaylistLoaded from any thread
     * is taken in on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * setPlaylist copies this value from the playlist and setRepeatMode writes it back, so the two
     * stay equal while a playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True when playback paused by a lost audio focus may resume when the focus returns. A
     * client's own pause, stop or seek clears it.
     */
    private boolean autoResume;
    /**
     * A PLAY that arrived before its playlist: the playlist id and track it waits for.
     */
    private String pendingPlaylistId;
    /**
     * -1 means that the arriving playlist plays its current track, or its first track.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the current track plays from its address rather than from a file.
     */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Cleared in onDestroy only if it still points at this service, so a newer instance is
        // never cleared by an older one.
        instance = this;
        // From Android 8 a notification needs its channel to exist first. IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing TRACK_INDEX gives -1, which play reads as the current track or the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY without a playlist id, or one for the playlist already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played from a PendingIntent with no playlist here yet: ask its manager for it
                // and play once it arrives through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load request drops the wait. Without a load intent, the wait
                        // stays until a matching playlist arrives.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next does not advance, nothing changes and the current track keeps its state.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The return value of previous is not checked; play then uses whatever index is
                // current. While paused on that same index, play resumes the track instead of
                // restarting it.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * With no running instance, or a null playlist, the delivery is dropped. Otherwise it is
     * posted to the main handler.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Accepted only when the id matches the waiting request and the playlist is not empty;
        // anything else is ignored and the request keeps waiting. Clearing the id first means a
        // second delivery of the same playlist does not play again.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist leaves the current player running.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is prepared, playing or paused: only then do duration and position
     * mean anything.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return isPrepared() && streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        // When stopped this returns "", even if the playlist has a current item.
        AudioItem item = state != PlaybackState.Stopped ? getCurrentItem() : null;
        return item != null && item.title != null ? item.title : "";
    }

    public int getDuration() {
        // -1 whenever isPrepared is false, including while Preparing, before MediaPlayer can
        // report a duration.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // A seek is ignored unless a track is prepared. POSITION_CHANGED carries the requested
        // position, not one read back from the player.
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    private Intent broadcast(String name) {
        // For example, "ERROR" gives the action PREFIX + "broadcast.ERROR", with category DEFAULT.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the last state too, so holders of the playlist can read it
            // without this service.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        // Stopped removes the notification. Paused and Playing call startForeground each time,
        // which rebuilds the notification with the current title. Preparing leaves the
        // notification as it is.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState != PlaybackState.Preparing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /**
     * The ongoing notification of the current track; its tap brings back the playlist's screen.
     */
    private Notification buildNotification() {
        Intent open = new Intent().putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without an owner class name, the intent names no screen to open.
        if (playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        }
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Setting the field to null stops later calls from using a released player; isPrepared
            // guards its other uses.
            player = null;
        }
    }

    /**
     * Plays a track of the playlist; -1 plays its current track, or the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Paused on track 2: PLAY with 2 or -1 continues from the paused position, while PLAY with
        // 3 loads track 3 anew.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            resume();
            return;
        }
        if (index == -1) {
            // A current index of -1, meaning none yet, becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // An index that getItem cannot resolve does nothing, and the state stays as it was.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so only one player exists at a
        // time; onPrepared ignores callbacks from players it no longer holds.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Preparing is broadcast before the source is set. If setup then throws, fail moves the
        // state on to Stopped and reports the error.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        streaming = false;
        try {
            if (item.isAsset()) {
                // The asset descriptor is closed once setDataSource has taken it; the path is
                // built with the playlist folder.
                try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // Live streams are never looked up in the cache. A remote track plays from its
                // downloaded file when getDownloadedFile gives one, and otherwise streams from its
                // address.
                String cached = item.trackType.isLiveStream() ? null : AudioCacheService.getDownloadedFile(item.uri);
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }
            // prepareAsync returns at once; either onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // When the exception has no message, the track's address is reported instead.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void resume() {
        // Resumes only from Paused and only when focus is granted; if focus is refused, the state
        // stays Paused.
        if (state == PlaybackState.Paused && requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // A pause by the user clears autoResume. onAudioFocusChange sets it again after its own
        // call to pause.
        autoResume = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        autoResume = false;
        releasePlayer();
        if (audioManager != null) {
            // Giving up focus on stop lets other apps' audio take over.
            audioManager.abandonAudioFocus(this);
        }
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private boolean requestFocus() {
        // With no AudioManager, focus counts as granted.
        return audioManager == null || audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player released by a later play are ignored.
        if (mp != player) {
            return;
        }
        // The state is set to Paused without a broadcast so that resume's check passes; resume
        // then broadcasts Playing. If focus is refused, the player stays prepared in Paused and no
        // STATE_CHANGED is sent for that.
        state = PlaybackState.Paused;
        resume();
    }

    /**
     * A finished track advances per the repeat mode: the same track under ONE_TRACK, the next
     * one, wrapping under ALL_TRACKS; past the last track under OFF, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The COMPLETED reason leaves the repeat handling to Playlist.next; when next returns
        // false, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true tells MediaPlayer the error was handled, so it does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only a pause caused by a transient focus loss resumes here, and it resumes only
            // once.
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
            // autoResume is set after pause, because pause clears it. A permanent loss pauses and
            // leaves it cleared. Other focus changes, such as a loss that allows ducking, are
            // ignored.
            pause();
            autoResume = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }
}
