/*
 * An IntentService that loads, expands and saves one playlist, handling LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread and reporting each outcome by broadcast. Progress is
 * kept both in the volatile status field and as an enum name under "STATUS" in private
 * SharedPreferences, so the static helpers can query it from other components. The working
 * playlist sits in a static cache: EXPAND reads it and SAVE writes it, so a LOAD or
 * setCachedPlaylist must fill it first. CANCEL is acted on in onStartCommand on the main thread,
 * through flags the worker checks.
 */
package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio234829_PlaylistManager extends IntentService {

	/**
	 * Volatile because saveStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, and reached from onStartCommand and onDestroy to stop the
	 * running store operation.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it, and other
	 * components reach it through the static getter and setter.
	 */
	private static Playlist cachedPlaylist;

	public Audio234829_PlaylistManager() {
		super("Audio234829_PlaylistManager");
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file is fresh; every other outcome records its status and
	 * returns null. With the default one-day maxAge, a file stamped 25 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// read playlist from file
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				// After the load, the outcomes are checked in the order cancelled, failed, stale,
				// fresh; a maxAge of zero or less skips the age test entirely.
				playlistStore.load(this, filename);
				// When the store is cancelled, no status is written here; the caller reports the
				// cancel.
				if (playlistStore.isCancelled()) {
					playlist = null;
				} else if (playlistStore.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAge > 0 && ((now-playlistStore.timestamp) < 0 || (now-playlistStore.timestamp > maxAge))) {
					// file was last modified in the future or longer ago than max age
					saveStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.readPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved; Enum.valueOf throws if the stored string
	 * names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager", MODE_PRIVATE);
		if (null != sp) {
			String key = "STATUS";
			if (sp.contains(key)) {
				result = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
	 * without writing anything. Otherwise the status goes SAVING, then SAVED, followed by a
	 * PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		try {
			saveStatus(PlaylistStatus.SAVING);
			// Keeping the new store in the field lets onStartCommand reach a save in progress.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (null == playlistStore) {
				return;
			}
			playlistStore.save(this, filename);
			
			saveStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from any component sees the new value as
	 * soon as this returns.
	 */
	private void saveStatus(PlaylistStatus currentStatus) {
		status = currentStatus;
		SharedPreferences sp = getSharedPreferences("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager", MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString("STATUS", currentStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status, so callers must save the failure status
	 * first; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a live service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return (PlaylistStatus.LOADING == result || PlaylistStatus.EXPANDING == result);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return (PlaylistStatus.SAVING == result || PlaylistStatus.EXPANDING == result);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is not told to stop, so a save in progress
		// continues; a load, or a save under another status, is cancelled.
		if (status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so readers see progress even
				// for a request that fails at once.
				saveStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day counts as stale.
				final long maxAge = intent.getLongExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default is 1 day
				
				Playlist playlist = null;
				
				if (null == filename || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read; an expander left cancelled by
					// an earlier EXPAND also counts.
					if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is filled before the broadcast goes out, so receivers can
							// fetch the playlist through getCachedPlaylist.
							cachedPlaylist = playlist;
							broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Here status still holds what loadPlaylist recorded (NOT_FOUND, STALE or
						// ERROR_LOADING), and it is sent as the STATUS extra.
						Intent broadcast = new Intent();
						broadcast.setAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				
				// get manual playlist, load track properties from resource ids
				final Playlist manual = cachedPlaylist;
				if (null != manual) {
					final String playlistId = manual.id;
					
					final int fileUrlsResId = intent.getIntExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename passes this test and
					// savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					// A cancel that arrived before expansion ends the intent early and reports
					// with the cached playlist's id.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						// expand the cached playlist with track data from the resource arrays
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(manual.id, manual.name);
							if (null != playlistExpander) {
								final String[] fileUrls = resources.getStringArray(fileUrlsResId);
								final String[] trackTitles = resources.getStringArray(trackTitlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry over some playlist properties
								playlistExpander.type = manual.type;
								playlistExpander.order = manual.order;
								playlistExpander.source = manual.source;
								playlistExpander.flags = manual.flags;
								// and expand it
								playlist = playlistExpander.expand(fileUrls, trackTitles, descriptions, trackTypes).build();
							}
						}
					}
					
					// An expander cancel outranks any result it produced.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache now holds the expanded playlist, and the broadcast carries
							// its id, while the error broadcasts carry the id of the playlist
							// before expansion.
							cachedPlaylist = playlist;
							broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saves the expanded playlist, so the status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing was cached to expand, so the error broadcast has neither filename
					// nor id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever is cached; an empty cache ends in ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(cachedPlaylist, intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME"));
			} else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != playlistStore) {
					playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
