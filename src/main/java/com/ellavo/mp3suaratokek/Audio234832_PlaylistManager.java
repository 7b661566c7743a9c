/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, and
 * reports each outcome by broadcast. Each job records its progress in a status value that is also
 * stored in private shared preferences, so the static query methods can read it from other
 * components. A loaded or expanded playlist is kept in one static field shared by all callers, and
 * expand and save jobs take it as their input. Cancel requests arrive on the main thread through
 * onStartCommand and reach the running job through the cancelled flag and the current store and
 * expander.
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

public class Audio234832_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and callers. It is set after a successful load or expand, or through
	 * setCurrentPlaylist, and read as the input for expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by setStatus together with its stored copy. It is volatile because the worker thread
	 * writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset within this instance.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return Audio234832_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist value) {
		Audio234832_PlaylistManager.currentPlaylist = value;
	}

	static PlaylistStatus getStatus(
			final ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no job has stored a status yet. A stored value must be a
		// PlaylistStatus constant name, since valueOf rejects any other text.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						"com.ellavo.mp3suaratokek.Audio234832.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			final String key = "STATUS";
			if (preferences.contains(key)) {
				final String stringResult = preferences.getString(key,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(stringResult);
			}
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(
			final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		// Reads the stored status, so a job that has already ended in an error or a cancel no
		// longer counts as loading or expanding.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(
			final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio234832_PlaylistManager() {
		super("Audio234832_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread.
		// Cancellation is signalled here so it does not wait in the queue behind the running job.
		if (intent != null
				&& "com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				// asks the store to stop its current work
				this.loader.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is still busy is cancelled unless the last recorded status is SAVING. In
		// that case a save under way is left running.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isLoading() || this.loader
							.isSaving())) {
				this.loader.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
			}
		}
		if (this.expander != null
				&& (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME");
				// Defaults to one day. Zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(
						"com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Fails before any store is created. When the name is null, the error broadcast
				// carries no file name extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = this.loadPlaylist(fileName, maxAge);
				// Checked after loading because a cancel may arrive during the load. The expander
				// test also sees one left cancelled by an earlier expand job in this instance.
				if (this.cancelled
						|| (this.loader != null && this.loader
								.isCancelled())
						|| (this.expander != null && this.expander
								.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A null result without a cancel carries whatever status loadPlaylist set, such as
				// STALE, NOT_FOUND or ERROR_LOADING, in the not-loaded broadcast.
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS",
									this.status.name());
					broadcast
							.putExtra(
									"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
									fileName);
					this.sendBroadcast(broadcast);
					return;
				}
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so receivers
					// can read it through getCurrentPlaylist.
					Audio234832_PlaylistManager.currentPlaylist = playlist;
					broadcast
							.putExtra(
									"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
									fileName);
					this.sendBroadcast(broadcast);
				}
			} else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio234832_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Captured once so the error broadcasts below name the input playlist even when
				// expansion produced nothing.
				final String playlistId = playlist.id;
				final int filesResId = intent
						.getIntExtra(
								"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int typeResId = intent
						.getIntExtra(
								"com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String playlistFileName = intent
						.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off. A null name still enables it, and
				// savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFileName)
						&& intent.getBooleanExtra(
								"com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				Playlist expandedPlaylist = null;
				// Every break falls through to the checks below. A cancel before expansion sends
				// its error here and ends the job.
				expand: {
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					if (playlist == null) {
						break expand;
					}
					final Resources resources = this.getResources();
					if (resources == null) {
						break expand;
					}			
					// Stored in the field before the arrays are read, so a cancel request arriving
					// from this point on reaches this expander.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (this.expander == null) {
						break expand;
					}
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(typeResId);
					this.expander.category = playlist.category;
					this.expander.language = playlist.language;
					this.expander.description = playlist.description;
					this.expander.version = playlist.version;
					final Playlist.PlaylistExpander expanderResponse = this.expander.expand(files, titles, descriptions, trackTypes);
					expandedPlaylist = expanderResponse.build();
				}
				// A cancel during expansion wins over any built result. The built playlist is then
				// dropped and the shared playlist stays as it was.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					this.setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio234832_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.sendBroadcast(broadcast);
					}
					// Saving runs inside this same job after the expanded broadcast, so the status
					// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
			} else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is shared when this job runs, not the one shared when
				// the intent was sent.
				this.savePlaylist(
						Audio234832_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME"));
			} else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(
			final Playlist playlist, final String fileName) {
		// A null playlist, or a missing or empty name, ends with ERROR_SAVING and an error
		// broadcast before any store is created.
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistStore(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast
					.setAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(
							"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
							fileName);
			this.sendBroadcast(broadcast);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	private Playlist loadPlaylist(
			final String playlistFileName, final long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this,
						playlistFileName);
				if (this.loader.isCancelled()) {
					return null;
				}
				if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with the default maxAge of 86,400,000 ms and a store timestamp 25 hours
				// old, millis is 90,000,000, which exceeds maxAge, so the job ends STALE. A
				// timestamp later than now gives a negative age and is also STALE.
				final long millis = now
						- this.loader.timestamp;
				if (maxAge > 0 && (millis < 0 || millis > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the age check passes and the playlist is read without an
				// exception.
				result = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(final PlaylistStatus status) {
		// Keeps the field and the preferences in step. Commit writes synchronously, so getStatus
		// callers see the new value as soon as this returns.
		this.status = status;
		final SharedPreferences preferences = this
				.getSharedPreferences(
						"com.ellavo.mp3suaratokek.Audio234832.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				final String value = status.name();
				editor.putString("STATUS",
						value);
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName,
			final String playlistId) {
		// All errors share one action. Receivers tell the cases apart by the status extra, which
		// holds the status set just before the call.
		final Intent broadcast = new Intent();
		broadcast
				.setAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS",
				this.status.name());
		if (fileName != null) {
			broadcast.putExtra(
					"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			broadcast
					.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.sendBroadcast(broadcast);
	}	

}
