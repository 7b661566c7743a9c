/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome by broadcast and recording progress as a PlaylistStatus name in private
 * SharedPreferences. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the service and stops whichever PlaylistStore or PlaylistExpander is in flight, while
 * onHandleIntent dispatches the other actions. A loaded or expanded playlist is kept in a static
 * field, so expand and save need a current playlist set earlier by a load, an expand or
 * setCurrentPlaylist. Other components poll getStatus and its helpers to learn what is in
 * progress.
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

// Manages a playlist. 
// Intent actions: 
// 		load playlist
//		expand playlist
// 		save playlist
//		cancel load, expand, save
// If cancelled or error, sends a broadcast.
// At end of loading, saving, or expanding, sends a broadcast.

public class Audio234830_PlaylistManager extends IntentService {
	public Audio234830_PlaylistManager() {
		super("Audio234830_PlaylistManager");
	}

	/**
	 * SharedPreferences file holding the STATUS key; setStatus writes it and getStatus reads it,
	 * so both must use this same name.
	 */
	private static final String PREFS_NAME = "com.ellavo.mp3suaratokek.Audio234830.PlaylistManager";
    
    private static final String
    	ACTION_LOAD = 
    		"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.action.LOAD",
    	ACTION_EXPAND = 
    		"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.action.EXPAND",
    	ACTION_SAVE = 
    		"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.action.SAVE",
    	ACTION_CANCEL = 
    		"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.action.CANCEL";
    

    private static final String
    	EXTRA_STATUS = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS",
    	EXTRA_FILES_RES_ID = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID",
    	EXTRA_TITLES_RES_ID = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID",
    	EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    	EXTRA_TRACK_TYPES_RES_ID = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    	EXTRA_FILENAME = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
    	EXTRA_MAX_AGE_IN_MILLISECONDS = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS",
    	EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    	EXTRA_PLAYLIST_ID = 
			"com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID"; 
    
    
    /**
     * Each load, expand or save request ends with one of these broadcasts; an expand that also
     * saves sends a second one for the save.
     */
    public static final String 
    	BROADCAST_PLAYLIST_LOADED = 
	    	"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.broadcast.PLAYLIST_LOADED",
	    BROADCAST_PLAYLIST_NOT_LOADED = 
	    	"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	    BROADCAST_PLAYLIST_EXPANDED = 
	    	"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	    BROADCAST_PLAYLIST_SAVED = 
	    	"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.broadcast.PLAYLIST_SAVED",
	    BROADCAST_ERROR =
	    	"com.ellavo.mp3suaratokek.Audio234830.PlaylistManager.broadcast.ERROR";


    // pass STATUS to Activity via SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
     * thread, can reach the store or expander the worker thread is using; volatile makes those
     * cross-thread writes visible.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled; 
    	// Set by onStartCommand when it receives a cancel intent.


    // If startService is called again while this IntentService is running, 
    // the same IntentService instance receives the new intent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is acted on here because onHandleIntent runs requests one after another on the
    	// worker thread, so a queued cancel would only be seen after the work it should stop; the
    	// intent still goes to super and later reaches onHandleIntent, where it is ignored.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
    		}
    		if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
    		// Stopping the service leads to onDestroy, which stops a running store or expander
    		// again.
    		stopSelf();
    	}
        return super.onStartCommand(intent,flags,startId);
    }    
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing max age defaults to one day; zero or less turns off the staleness
            	// check in loadPlaylist.
            	long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                	// Checked after loadPlaylist returns because a cancel can arrive while it
                	// runs; any of the three flags reports CANCELLED_LOADING even when a playlist
                	// came back.
                	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
                			((playlistExpander != null) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                	else {
	                	if (playlist != null) {
	                		// Broadcast to anyone who is listening 
	                		//  that the playlist is loaded.
	                		if (playlist != null) { 
	                			Intent broadcastIntent = new Intent();
	                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The playlist is stored before the broadcast is sent, so
	                			// receivers that call getCurrentPlaylist see the new one.
	                			setCurrentPlaylist(playlist);
	                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                			sendBroadcast(broadcastIntent);
	                			}
	    		    		} else {
		                		// Broadcast that the playlist is not loaded.
			                	Intent broadcastIntent = new Intent();
				        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		// The status here is whatever loadPlaylist set last, such as
				        		// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
				        		// nothing was loaded.
				        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        		sendBroadcast(broadcastIntent);
	    		    		}
	                	}
	                }    
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	} else {
            		// The id is captured now because playlist may be replaced by null below, and
            		// the error broadcasts still need to name it.
            		String playlistId = playlist.id;
	                // All four array IDs must be supplied: a missing extra gives 0, which names no
	                // resource, and getStringArray then throws.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test, so the boolean extra is honoured, but
	        		// savePlaylist then rejects the null name and reports ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) ? 
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	       			// Checked before any resource work so that a cancel that has already arrived
	       			// skips the expansion entirely.
	       			if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                } else if (playlist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                	// Stored in the field before expanding so that onStartCommand or
		                	// onDestroy can cancel it while expand runs.
		                	playlistExpander = new Playlist.PlaylistExpander(
		                			playlist.id, playlist.name);
		                	if (playlistExpander != null) {
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		Playlist.PlaylistExpander expander = playlistExpander;
		                		// The expander is created with only the id and name, so the
		                		// remaining metadata is copied onto it before build.
		                		expander.description = playlist.description;
		                		expander.category = playlist.category;
		                		expander.imageUrl = playlist.imageUrl;
		                		expander.version = playlist.version;
		                		playlist = expander.expand(files, titles, descriptions, trackTypes)
	                				.build();
		                	} else {
		                		playlist = null;
		                	}
	                	} else {
	                		playlist = null;
	                	}
	                }
		        	// A cancel during expand is detected through the expander itself, because the
		        	// cancelled flag was only checked before the work began.
		        	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		            } else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	if (playlist != null) { 
		            		// Broadcast to anyone who is listening that the playlist is expanded.
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// As with load, the playlist is stored before the broadcast so
		            		// receivers see the expanded version.
		            		setCurrentPlaylist(playlist);
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		sendBroadcast(broadcastIntent);
		            		// The save runs on the same worker thread after the broadcast, so
		            		// EXPANDED is always sent before SAVED or the save error.
		            		if (saveAfterExpanding) {
		            			savePlaylist(playlist, filename);
		            		}
		            	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set even if savePlaylist then rejects its input and switches to
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the static current playlist; if none has been set, the result is
            	// ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancel loading, saving, or expanding.
            	// Nothing to do here -- onStartCommand took care of it. 
            }
        }
    }

    /**
     * Success returns early; invalid input and an IOException both fall through to the shared
     * ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) { 
        	setStatus(PlaylistStatus.SAVING);
        	// Assigned to the field so a cancel arriving during save can set its stop mode.
        	playlistFile = new Playlist.PlaylistStore(playlist);
        	if (playlistFile == null) {
        		return;
        	}
        	try {
        		playlistFile.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		// Broadcast to anyone who is listening that the playlist is saved.
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		sendBroadcast(broadcastIntent);
        		return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
	 * I/O error; the status set here tells callers which case occurred, except a cancel, which
	 * leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
    	
    	playlistFile = new Playlist.PlaylistStore();
    	if (playlistFile != null) {
	    	try {
	    		// Read before the load, so the age compares the file timestamp with the moment
	    		// loading began.
	    		long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()) {
					playlist = null;
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageInMilliseconds = now - playlistFile.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// is STALE; a timestamp in the future gives a negative age and is STALE too,
					// while a max age of 0 accepts any age.
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || 
							ageInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only once the file is known to be fresh.
						playlist = playlistFile.readPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
					}
				} 
			} catch (FileNotFoundException e) {
	        	// This catch must stay ahead of the IOException one, since FileNotFoundException
	        	// is a subclass and would otherwise be reported as ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	/**
	 * Updates both the in-memory field, used in broadcasts, and the stored copy read by getStatus;
	 * commit writes synchronously, so the new value is readable once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
		
	}

	/**
	 * The broadcast carries the current status, so each caller calls setStatus first to say what
	 * went wrong.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
		
	}

    /**
     * Shared by every instance and by callers in the same process; it is held only in memory and
     * is not written to preferences.
     */
    static private Playlist currentPlaylist; // static so it will be accessible later, also static so it will not be destroyed.

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// static so it can be called without instantiating this class.
	// static so it belongs to this class and not to any individual instance.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored key the result is UNKNOWN; valueOf expects a name written by setStatus,
		// and any other string would make it throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, 
						Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Only these in-progress statuses count; finished, cancelled and error statuses give false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		// This method will not be executed on a second call to onStartCommand while this IntentService is still alive.
		super.onCreate();
    }

    @Override
	public void onDestroy() {
    	// While the status is SAVING the store is left alone so an in-progress save can finish;
    	// otherwise a load or save still running is told to stop.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
				// Stop the file operation.
	    		playlistFile.stopMode = Playlist.PlaylistStore.StopMode.CANCEL; 
	    	}
    	}
    	// An expander that has started or is running is cancelled, so its work does not outlive
    	// the service.
    	if ((playlistExpander != null) && 
    			(playlistExpander.isStarted() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
	}
}
