/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through broadcasts. The current playlist lives in a static
 * field, so it outlives any one service instance, and other components reach it through the static
 * getter and setter. Every status change is written both to a volatile field and to private
 * SharedPreferences, which lets the static query methods read progress from outside the service.
 * Cancel requests are handled in onStartCommand on the main thread: they set flags and stop the
 * handler or expander while the worker is still busy with an earlier intent.
 */
package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio234833_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.ellavo.mp3suaratokek.Audio234833.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written by successful load and expand runs and read by expand and save, so it must be loaded
	 * or set before those actions can succeed.
	 */
	private static Playlist loadedPlaylist = null; // Retains the Playlist across multiple Audio234833_PlaylistManager service restarts
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistStore fileHandler = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by ACTION_CANCEL and never reset in this instance; the worker checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	
	public Audio234833_PlaylistManager() {
		super("Audio234833_PlaylistManager");
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent, so a fresh install reads as UNKNOWN rather than a
	 * stale state; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error; the status left
	 * behind tells which, except on cancel, where status stays LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistStore();
		if (fileHandler != null) {
			try {
				// Captured before load so the time spent reading is not counted in the age.
				long timestamp = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (fileHandler.isFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (fileHandler.isCancelled() || fileHandler.isFailed())
					return playlist;
				long filePlaylistAgeMillis = timestamp - fileHandler.timestamp;
				// A maxAgeMillis of zero or less disables the check; a negative age means the
				// stored timestamp is in the future and is also treated as stale. Example: with
				// the one-day default of 86,400,000 ms and a file saved 172,800,000 ms earlier,
				// the age exceeds the limit, the result is STALE and null is returned.
				if ((maxAgeMillis > 0) && ((filePlaylistAgeMillis < 0) || (filePlaylistAgeMillis > maxAgeMillis)))
					updateStatus(PlaylistStatus.STALE);
				else {
					playlist = fileHandler.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Both the SAVED and the error outcome are broadcast here, so callers only need to invoke it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replacing the shared handler lets onStartCommand and onDestroy act on this save instead
		// of an earlier load.
		fileHandler = new Playlist.PlaylistStore(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, filename);
            	this.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, destroying the service does not cancel the store, so a write in
		// progress is left to finish; an explicit ACTION_CANCEL still cancels it.
		if ((status != PlaylistStatus.SAVING) && (fileHandler != null) && (fileHandler.isLoading() || fileHandler.isSaving()))
			fileHandler.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
		if ((expander != null) && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it takes effect immediately even while
				// onHandleIntent is blocked in a load or expansion.
				cancelled = true;
				if (fileHandler != null)
					fileHandler.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent reaches it later and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD_PLAYLIST.equals(action)) {
    			updateStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to a maximum age of one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
    			if ((filename == null) || "".equals(filename)) {
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist was read, so a cancelled load never
					// replaces loadedPlaylist.
					if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
    	            	Intent notLoadedIntent = new Intent();
    	            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    	            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    	            	this.sendBroadcast(notLoadedIntent);
    				} else if (playlist != null) {
    	            	Intent loadedIntent = new Intent();
    	            	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            	// Published before the broadcast, so a receiver calling getLoadedPlaylist
    	            	// sees the new playlist.
    	            	loadedPlaylist = playlist;
    	            	loadedIntent.putExtra(EXTRA_FILENAME, filename);
    	            	this.sendBroadcast(loadedIntent);
    				}
    			}
    		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
    			updateStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if setLoadedPlaylist replaces the
				// static field during expansion.
				Playlist sourcePlaylist = loadedPlaylist;
    			if (sourcePlaylist == null) {
    				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    	        } else {
    				String sourcePlaylistId = sourcePlaylist.id;
    				Playlist playlist = null;
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// An empty filename turns saving off; a missing (null) filename does not, and
    				// savePlaylist then reports ERROR_SAVING.
    				boolean saveAfterwards = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// Checked before building the expander, so a cancel queued earlier skips the
    				// resource reads entirely.
    				if (cancelled) {
    					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylist.id);
    					return;
    				} else if (sourcePlaylist != null) {
    					Resources res = this.getResources();
    					if (res != null) {
    						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
    						if (expander != null) {
    							String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);
    							// The expanded playlist inherits the source's id, name and
    							// metadata; only its tracks come from the four resource arrays.
    							expander.description = sourcePlaylist.description;
    							expander.source = sourcePlaylist.source;
    							expander.category = sourcePlaylist.category;
    							expander.version = sourcePlaylist.version;
    							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}
    				// Cancellation during expansion takes priority over a partial or null result.
    				if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
	    	            if (playlist != null) {
	    	            	Intent expandedIntent = new Intent();
	    	            	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	// The expanded playlist replaces the source as the shared playlist
	    	            	// before receivers are told its id.
	    	            	loadedPlaylist = playlist;
	    	            	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	            	this.sendBroadcast(expandedIntent);
	    	            }
	    	            if (saveAfterwards)
	    	            	savePlaylist(playlist, filename);
					}
    			}
    		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
    			updateStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever loadedPlaylist currently holds; if nothing has been loaded or
    			// expanded, savePlaylist reports ERROR_SAVING.
    			savePlaylist(loadedPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand.
    		}
    	}
	}

}
