/*
 * Runs playlist work on the service's single worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks taken from string-array resources, and saving it back
 * to a file. Results go out as local broadcasts that carry the filename, playlist ID and status
 * name. The static currentPlaylist holds the last loaded or expanded playlist, and it is what
 * EXPAND and SAVE act on, so a successful LOAD or a setCurrentPlaylist call must come first. Every
 * setStatus call also writes the status to shared preferences, so other components can query it
 * through readStatus without a service instance. A CANCEL intent is acted on at once on the main
 * thread in onStartCommand, which flags the running task; the worker checks that flag after
 * loading or expanding.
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

/**
 * IntentService queues each started intent and handles them one at a time in onHandleIntent, so a
 * LOAD, an EXPAND and a SAVE never overlap within one instance.
 */
public class Audio538687_PlaylistManager extends IntentService
{
	/**
	 * Every service and broadcast action starts with this prefix; getActionPrefix exposes it so
	 * receivers can match these broadcasts.
	 */
	private final static String ACTION_PREFIX = "com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager.";

	// Service actions:
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions:
	private final static String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Persistent file for setting shared preferences:
	private final static String PREFS_FILENAME = "com.fensanex.holmi_tahatama_wa_khtafa.Audio538687.PlaylistManager";
	/**
	 * Holds the PlaylistStatus enum name, written by saveStatus and parsed back by readStatus.
	 */
	private final static String PREFS_KEY_STATUS = "STATUS";
	
	// Extras keys:
	private final static String EXTRA_FILENAME = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.STATUS";
	/**
	 * When a LOAD intent lacks this extra, onHandleIntent falls back to 86400000 ms, which is 24
	 * hours.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS =  "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID =  "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured for EXPAND, and only when EXTRA_FILENAME is also set to a non-empty name.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.holmi_tahatama_wa_khtafa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance for as long as the process lives, and the
	 * static getters and setters can reach it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; volatile makes the
	 * write visible there. Nothing resets it to false within an instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.LoadTask loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
	 * so a setStatus call must come before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio538687_PlaylistManager()
	{
		super("Audio538687_PlaylistManager");
	}
	
	// IntentService methods:

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the task now running instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loadTask != null)
			{
				loadTask.state = Playlist.LoadTask.LoadTaskState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			// The cancel intent is still passed to super and queued; onHandleIntent ignores it
			// when its turn comes.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loadTask field for saving, so the SAVING check keeps a save in
		// progress from being cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.LoadTask.LoadTaskState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When EXTRA_MAX_AGE_MILLISECS is zero, the playlist will be loaded even when it is old.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel wins even if
					// a playlist was read. That result is then dropped, and currentPlaylist stays
					// as it was.
					boolean isLoadTaskCancelled = (loadTask != null && loadTask.isCancelled());
					boolean isExpanderTaskCancelled = (expandTask != null && expandTask.isCancelled());
					if (cancelled || isLoadTaskCancelled || isExpanderTaskCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{

							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// A null result without a cancel carries the status loadPlaylist() left:
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// which playlist this run expands.
				Playlist unexpandedPlaylist = Audio538687_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					int fileNamesXmlResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesXmlResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsXmlResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesXmlResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the playlist has already been expanded.
					boolean saveExpandedPlaylist = (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;
					// A cancel received before expansion starts ends the run early, broadcasting
					// the playlist ID but no filename.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// A new expander is made on each run because a cancelled one stays
							// cancelled. It is stored in the field so onStartCommand and onDestroy
							// can cancel it.
							this.expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (this.expandTask != null)
							{
								String[] fileNames = res.getStringArray(fileNamesXmlResId);
								String[] titles = res.getStringArray(titlesXmlResId);
								String[] descriptions = res.getStringArray(descriptionsXmlResId);
								String[] trackTypes = res.getStringArray(trackTypesXmlResId);
								Playlist.PlaylistExpander expander = this.expandTask;
								// The expanded playlist keeps the original's ID, title,
								// description, image URL and owner class; only its tracks come
								// from the resources.
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								// The four arrays are read from the resource IDs in the intent and
								// passed as parallel lists.
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during addTracks or build is caught here, and whatever
					// playlist was built is discarded.
					if (this.expandTask != null && this.expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so listeners then see the
						// status move on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
						{
							this.savePlaylist(playlist, filenameToSave);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded or set, savePlaylist gets null and broadcasts
				// ERROR_SAVING.
				final Playlist playlist = Audio538687_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component and
	 * give UNKNOWN before any status was ever stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio538687_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Opens the same private preferences file that saveStatus writes. A missing key leaves the
		// result at UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Helpers:

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loadTask field while status is SAVING, which is what onDestroy checks
			// to leave the save running.
			loadTask = new Playlist.LoadTask(playlist);
			if (loadTask != null)
			{
				try
				{
					// An IOException skips the SAVED steps, so saved stays false and the error
					// broadcast below is sent instead.
					loadTask.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; in every other case it
	 * returns null and the status it set explains why.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Use an instance variable so it can be accessed from
		// onStartCommand() on the main thread.
		// Use a new LoadTask object when calling this method, and don't reuse
		// the previous LoadTask object, since cancelling will leave it in a
		// cancelled state.
		loadTask = new Playlist.LoadTask();
		if (loadTask != null)
		{
			try
			{
				long timestampMillisecs = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the task was cancelled without failing, status stays LOADING and null is
				// returned; onHandleIntent then reports CANCELLED_LOADING.
				if (!(loadTask.isCancelled() || loadTask.isFailed()))
				{
					// For example, a file saved at 1,000,000 and read at 1,050,000 gives 50,000
					// ms, which is under the 86,400,000 default, so it is FRESH. A negative age,
					// from a save time later than now, counts as STALE unless maxAgeMillisecs is 0
					// or less.
					long elapsedTimeMillisecs = timestampMillisecs - loadTask.savedTimeMillisecs;
					if (maxAgeMillisecs <= 0
						|| (elapsedTimeMillisecs >= 0 && elapsedTimeMillisecs <= maxAgeMillisecs))
					{
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}						
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported apart from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries whatever status was last set, which tells receivers which error, or which
	 * cancellation, occurred.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status indicates the specific error condition:
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist ID might be present,
		// and missing both is possible.
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	// The status is kept in shared preferences so that it can be read with readStatus().
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit writes synchronously on the worker thread, so the status is stored before the
		// broadcast that follows is sent.
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, status.name());	
				sharedPreferencesEditor.commit();
			}
		}
	}
	
}
