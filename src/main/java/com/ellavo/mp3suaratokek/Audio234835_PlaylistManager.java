/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Each of these requests records its progress as a
 * PlaylistStatus, both in the status field and in private SharedPreferences, so the static helpers
 * can read it from any ContextWrapper without holding the service. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist has to come before them. Cancel requests are handled in onStartCommand on the
 * main thread, which flags the running store or expander while the worker is busy.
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

/**
 * Service to load, expand and save playlists.
 *
 * To start service : startService(Intent) w/ extras
 *
 * Broadcasted at the end of the operation :
 * * action = BROADCAST_PLAYLIST_LOADED
 * * action = BROADCAST_PLAYLIST_NOT_LOADED
 * * action = BROADCAST_PLAYLIST_EXPANDED
 * * action = BROADCAST_PLAYLIST_SAVED
 * * action = BROADCAST_ERROR
 *
 * To cancel the current operation :
 * * action = ACTION_CANCEL
 */
public class Audio234835_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME";
    /**
     * Integer resource IDs of string arrays read by the expand action. Each defaults to 0 when
     * absent and must name a string array, because Resources.getStringArray throws
     * Resources.NotFoundException for an ID it cannot resolve.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Long age limit for the load action, defaulting to MAX_AGE_MILLISECS_ONE_DAY; a value of 0 or
     * less turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Boolean for the expand action; saving happens only when this is true and EXTRA_FILENAME is
     * not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts so receivers can tell NOT_FOUND,
     * STALE, ERROR_LOADING and the other outcomes apart.
     */
    public static final String EXTRA_STATUS =
            "com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS";

    /**
     * One day, 86400000 ms.
     */
    public static final long MAX_AGE_MILLISECS_ONE_DAY = DateUtils.DAY_IN_MILLIS;

    // Status
    private static final String STATUS_PREF_NAME = "com.ellavo.mp3suaratokek.Audio234835.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name(), and getStatus turns it
     * back with PlaylistStatus.valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Shared by every instance in the process and by package code through getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it, and expand and save work on
     * whatever it holds when they run.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch the store and
     * expander that the worker thread creates in onHandleIntent.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel request in onStartCommand; the load path checks it after
     * loadPlaylist returns and the expand path checks it before building the expander.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio234835_PlaylistManager() {
        super("Audio234835_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The check reads the status field, so a save started through savePlaylist, which sets SAVING
     * first, is left to finish, while a load gets StopMode.CANCEL.
     */
    @Override
    public void onDestroy() {
        // Stop a running store unless it is saving,
        // and interrupt a running expander
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isLoading() || store.isSaving())) {
            store.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
        }
        if (expander != null && (expander.isStarted() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the stored playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), which
     * onHandleIntent copies into the not-loaded broadcast. When the store reports cancelled and
     * not failed, it returns null without setting a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The new store is kept in the field so a cancel request or onDestroy can reach it while
        // load runs.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // Current time
                long now = System.currentTimeMillis();

                // Load the stored playlist
                store.load(
                        this,
                        filename);

                // When the store was cancelled, no status is set here; the caller reports the
                // cancel. A load that failed without an exception is ERROR_LOADING.
                if (!store.isCancelled() &&
                        !store.isFailed()) {
                    // Check if playlist is stale. It is if its age
                    // is negative or older than maxAgeMillisecs
                    long fileAge = now - store.timestamp;
                    // Example with the default one day: a file stamped two days ago gives fileAge
                    // 172800000, more than 86400000, so status becomes STALE and null is returned.
                    // A timestamp ahead of now gives a negative age and is also STALE, and
                    // maxAgeMillisecs of 0 skips the check. Because now was read before load, the
                    // time the load took is not counted in the age.
                    if (maxAgeMillisecs > 0 &&
                            (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // File not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets package code replace the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its inputs, marks SAVING, writes through a new store, then sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends BROADCAST_ERROR instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

            setStatus(PlaylistStatus.SAVING);

            // Assigning the field lets a cancel in onStartCommand reach this store, while
            // onDestroy leaves it alone as long as status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    // Save the playlist
                    store.save(
                            this,
                            filename);

                    // Status changes to SAVED before the broadcast so a receiver that calls
                    // getStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast Save Playlist successful
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    sendBroadcast(savedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Traiter erreur IO.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Broadcast Save Playlist error
                    broadcastError(filename, null);

                }
            }
    }

    /**
     * Writes the status to the field and synchronously to SharedPreferences with commit(), so the
     * persisted value is in place before any broadcast that follows and getStatus can read it from
     * another component.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences statusSharedPref = getSharedPreferences(
                STATUS_PREF_NAME,
                Context.MODE_PRIVATE);

        if (statusSharedPref != null) {
            SharedPreferences.Editor editor = statusSharedPref.edit();

            if (editor != null) {
                editor.putString(
                        STATUS_PREF_KEY,
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, giving UNKNOWN when nothing has been written yet. The stored
     * text goes through PlaylistStatus.valueOf, so it has to be the name() of an existing constant
     * or an IllegalArgumentException is thrown.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusSharedPref = contextWrapper.getSharedPreferences(
                STATUS_PREF_NAME,
                Context.MODE_PRIVATE);

        if (statusSharedPref != null &&
                statusSharedPref.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(statusSharedPref.getString(
                    // Key
                    STATUS_PREF_KEY,
                    // default status if no key
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name and adds the filename or playlist ID only
     * when given, so callers must set the failing status first. For example, a cancelled expand
     * sends status CANCELLED_EXPANDING with only EXTRA_PLAYLIST_ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                EXTRA_STATUS,
                status.name());

        if (filename != null) {
            errorIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * These helpers read only the persisted status, so they reflect the last state the service
     * recorded, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * Load, expand and save each set an in-progress status first so the static query helpers
     * report the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                MAX_AGE_MILLISECS_ONE_DAY); // MAX_AGE_MILLISECS_ONE_DAY is the default value.

                // A null or empty filename skips the load and is reported as ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filenameToLoad != null && !"".equals(filenameToLoad)) {
                    Playlist playlist =
                            loadPlaylist(
                                    filenameToLoad,
                                    maxAge);

                    // Cancellation is checked first, from the service flag or the store and
                    // expander fields, and it takes priority even over a loaded playlist.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast Load Playlist successful
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filenameToLoad);

                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast Load Playlist not successful
                        Intent notLoadedIntent = new Intent();
                        // Not-loaded carries the status set in loadPlaylist, such as STALE or
                        // NOT_FOUND, so receivers can tell why no playlist came back.
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        notLoadedIntent.putExtra(
                                EXTRA_FILENAME,
                                filenameToLoad);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filenameToLoad,
                            null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist held in currentPlaylist; with none set it
                // ends in ERROR_EXPANDING and a BROADCAST_ERROR without filename or ID.
                Playlist playlistToExpand =
                        currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistToExpandId = playlistToExpand.id;

                    final int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filenameToSave =
                            intent.getStringExtra(
                                    EXTRA_FILENAME
                            );

                    // A null filename passes this test; if expansion then succeeds and the flag is
                    // true, savePlaylist sets ERROR_SAVING and broadcasts an error.
                    boolean saveAfterExpanding =
                            !"".equals(filenameToSave) &&
                                    intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);

                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Expand playlist
                                expander.description = playlistToExpand.description;
                                // The metadata of the current playlist is copied onto the expander
                                // so the built playlist keeps it.
                                expander.language = playlistToExpand.language;
                                expander.category = playlistToExpand.category;
                                expander.version = playlistToExpand.version;

                                expandedPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Broadcast Expand Playlist successful
                            Intent expandedIntent =
                                    new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // and before any save, so a later save request also writes it.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers get BROADCAST_PLAYLIST_EXPANDED and then either
                        // BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    expandedPlaylist,
                                    filenameToSave);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save writes the current playlist; savePlaylist reports ERROR_SAVING if none is
                // set or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                final String filenameToSave =
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        );

                savePlaylist(
                        currentPlaylist,
                        filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * cancel can reach the store and expander of the request running now. The cancel intent still
     * goes to super and later reaches onHandleIntent, which does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // If this is a cancellation request,
                // * stop the store and interrupt the playlist expander
                // * stop the service
                cancelled = true;

                if (store != null) {
                    store.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service once the cancel is flagged, and
                // onDestroy then applies its own stop rules.
                stopSelf();
            }
        }

        return super.onStartCommand(
                intent,
                flags,
                startId);
    }
}
