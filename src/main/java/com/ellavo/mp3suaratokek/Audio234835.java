/*
 * Shows a playlist of audio tracks and acts as the front end for two bound services: the playback
 * service, which plays tracks, and the cache service, which keeps per-track download and playback
 * status. Clicks on the control bar, the list, the options menu and the per-track context menu
 * become service intents or direct service calls. Broadcasts from the playback service, the
 * playlist manager and the ringtone service come back in and update the title, seek bar,
 * play/pause buttons and list. The playlist field and the audioService reference are the state
 * many paths consult, and isPlayingPlaylist decides whether this activity's list is the one the
 * service is playing. onStart binds the services and registers receivers, onStop reverses both,
 * and onServiceConnected reconciles the activity's playlist with whatever the service already
 * holds.
 */
package com.ellavo.mp3suaratokek;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
    <p>An activity for music playback.</p>
*/
public class Audio234835 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemSelectListener, AudioListAdapter.ContextMenuListener
{
    private boolean retainingInstance;
    /**
     * Assigned in onCreate, before any service can connect. playTrack, the playback receiver and
     * several click handlers call getAdapter on it without a null check, so it has to be set for
     * the whole life of the activity.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookups of the control-bar buttons. updatePlayPauseButtons finds them again when they
     * are null and makes one of the pair visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Nulled in onStop together with titleView. Code that runs afterwards either looks it up again
     * (updateSeekBar, the Stopped broadcast) or checks it for null first.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText. playTrack clears it so that the next updateSeekBar sees
     * null and refreshes the title from the service's now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background color received in onToolbarSwatchReady and painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, the time labels and a shuffle or repeat indicator whose mode
     * is on. The initial value is replaced by applyToolbarColors, which onCreate calls with -1.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * derives it from activeColor through the toolbar theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    /**
     * The refresh action in the options menu. It is null before the menu is built, or when
     * needRefreshAction caused the item to be removed; showRefreshButton swaps its action view for
     * a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshButton runs before refreshMenuItem exists, so that onCreateOptionsMenu
     * can start the spinner once the item is found. Saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist is loaded, expanded and saved through Audio234835_PlaylistManager instead of being
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only after an onCreate with no saved state. Whichever of onServiceConnected and
     * refreshList first runs with both a playlist and a connected service makes the one auto-play
     * check and clears the flag, so track 0 starts at most once per fresh launch.
     */
    private boolean freshStart;
    /**
     * serviceBound turns true on connection. bindRequested records that bindService was called, so
     * onStart does not bind twice while a connection is pending, and onStop knows an unbind is
     * owed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * These flags start true and nothing in this class reassigns them. They decide which
     * context-menu entries are added and whether the matching selections act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;


    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. Each key has to
     * match in both places, or the value comes back as null, false or 0.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * IDs for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. Any other ID falls through to the superclass.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeColor, and the share code
     * passes it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * Content of the track info dialog. showTrackInfo writes these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState persists them so a recreated activity can show
     * the same dialog again. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment the track-info context entry is chosen until showTrackInfo or the
     * progress dialog's cancel clears it. onPrepareDialog reads it to choose the fetch task, and
     * it is parceled into saved state so a pending fetch survives recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch for gettingTrackInfoItem. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream URL, and saved to and restored from instance
     * state. Because it is volatile, a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState captures it, and
     * onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; its OK button or cancel clears it. onPrepareDialog
     * and onSaveInstanceState use it to decide whether the dialog's contents matter.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * More Bundle keys, for the refresh-spinner flags, the expandable flag and the title text,
     * saved next to the track info keys.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * The last text passed to setTitleText. Broadcast handlers compare it with the no_track string
     * to decide whether to blank the title when playback stops, and it is saved so a recreated
     * activity shows the same text.
     */
    private String statusText;    
    /**
     * Obtained in onServiceConnected and cleared in onDestroy. While it is null, play, pause and
     * stop do nothing, and prev and next fall back to moving the local index.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. Download and delete fall back to starting the service
     * with an intent when it is null; cancel and progress reset act only when it is present.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's view of the tracks. onServiceConnected may replace it with the service's
     * instance, and the playlist manager's broadcasts may replace it with a loaded or expanded
     * playlist; after each replacement the adapter and the service are updated.
     */
    private Playlist playlist;
    private CacheHolder cacheHolder;

    /**
     * SharedPreferences file that holds the chosen shuffle and repeat modes as enum names.
     * getShuffleMode and getRepeatMode read them back with valueOf.
     */
    private static final String PREFS_NAME = "com.ellavo.mp3suaratokek.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * One Toast reused by showToast, so quick successive mode changes replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    
    /**
     * Started when the cache service connects and cancelled in onStop. A new task is created on
     * each connection.
     */
    private CacheStateTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A sound request held across permission prompts: type 1, 2 or 3 (ringtone, notification,
     * alarm, the same numbers as the context-menu group IDs) and the list position. -1 in either
     * field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * updates after a track-info fetch, run on the main looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection for the playback service. On connect it stores the service and refreshes the seek
     * bar, then reconciles playlists. A service with no tracks gets ours; a service holding a
     * matching playlist keeps its instance, which we adopt; a service holding a different playlist
     * is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is unwrapped through its serviceRef to reach the service object in this
            // process. Later direct calls such as getPlaylist and seekTo go through this
            // reference.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            // This has to run after audioService is set, because updateSeekBar disables the slider
            // when the service is null.
            updateSeekBar();
            
            // A service that connects while already paused gets a steady time label rather than a
            // blinking one.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
            	// Stop the blinking.
            	
            	if (blinkController != null)
            	{
            		blinkController.stop();
            	}
            }
            
            if (playlist != null && audioService != null)
            {
            	// Set only when we adopt the service's instance, which means the adapter has to be
            	// pointed at that instance too.
            	boolean synchronize = false;
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
                // Give the service our playlist if it has none. If it already has
                // the same playlist, use the service's copy.

            	if (servicePlaylist == null || servicePlaylist.size() == 0)
            	{
            		// The service had no tracks, so it takes ours with index 0 and autoplay off.
            		// Nothing plays until the user acts or the fresh-start check below asks.
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	}
            	else
                if (playlist.matches(servicePlaylist))
                {
                    // After this, the activity and the service share one playlist object, so index
                    // or mode changes made through either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    synchronize = true;
                }
                
                // The adapter still holds the old instance. Rebinding it makes the list reflect
                // the service's current item and state.
                if (synchronize)
                {
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // If this is a fresh start, auto-play the first track when the service is stopped
                // or paused on a different playlist.
                
                if (freshStart)
                {
                    // On a fresh launch, track 0 starts if the service is stopped, or if it is
                    // paused on a playlist that does not match ours. If it is paused on this same
                    // playlist, nothing plays and the user can resume. A service that is already
                    // playing is left alone.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlist.matches(servicePlaylist)))
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not playback started, so refreshList does not repeat the
                    // check.
                    freshStart = false;
                }
            }
            
            // The indicators are redrawn from the stored preferences, so after reconnection they
            // show the saved choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes here; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. It tells the service which file holds its cache data, then
     * launches a CacheStateTask to reconcile the stored statuses with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Give the service the file name to keep its cache data in.
            
            audioCacheService.requestCache("Audio234835_cache.dat");

            // The task reads activity fields from a background thread, so activity has to be
            // assigned before execute.
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio234835.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Background reconciliation of per-track cache entries. doInBackground walks the playlist,
     * corrects flags and statuses through the cache service and reports whether anything changed;
     * onPostExecute then redraws the list on the main thread. cacheTask tracks the running
     * instance, and onStop cancels it.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio234835 activity;

        /**
         * There are two passes, depending on whether the playback service is known. With it,
         * statuses are also set from what is playing now; without it, only the downloaded flags
         * are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            
            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // Read once per run, so every track is judged by the same settings even if they
                // change during the loop.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // current is the service's item only when both sides hold matching playlists;
                    // otherwise it is AudioItem.empty(). In that case samePlaylist alone sends
                    // every track down the not-current path.
                    boolean samePlaylist = activity.playlist.matches(servicePlaylist);
                    AudioItem current = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked for each track, so onStop's cancel(true) ends the walk without
                        // finishing a long playlist.
                        if (isCancelled())
                        {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        // Null entries are skipped instead of ending the pass.
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String url = item.url;
                        boolean isCurrent = item.matches(current);
                        
                        // Handle the case where a file has been saved in the playlist
                        // as downloaded but the file doesn't actually exist.

                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // With caching enabled and the file present, the flag stays. If the
                            // file is missing, or caching is disabled so no file check is made,
                            // exists stays false and the entry is marked as not downloaded.
                            if (cacheItem.downloaded)
                            {
                                boolean exists = false;
                                
                                if (keepFiles &&
                                    activity.audioCacheService != null &&
                                    url != null && url.length() > 0)
                                {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    exists = file.exists();
                                }
                                
                                if (! exists)
                                {
                                    // The downloaded file doesn't exist, so reset the status list.
                                
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            
                            // If the file is queued for download and auto-download is
                            // enabled, start the download.

                            CacheItem.Status status = cacheItem.status;

                            // Auto-download picks up tracks that were left queued, but only items
                            // that are cacheable and not live.
                            if (autoDownload &&
                                status == CacheItem.Status.QUEUED)
                            {
                                if (item.isCacheable() && ! item.source.isLive())
                                {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            }

                            // Handle the case where what we thought was streaming
                            // is not actually current.
                            
                            else
                            if (status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING)
                            {
                                // A PLAYING or STREAMING status on a track that is not the
                                // service's current item in a matching playlist does not describe
                                // the player, so it is reset to STOPPED.
                                if (! samePlaylist || ! isCurrent)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                                
                        // Only the current track of a matching playlist goes on to the status
                        // update below; every other track is finished here.
                        if (! samePlaylist || ! isCurrent)
                        {
                            continue;
                        }
                        
                        // If this is the current item, set its status.
                        
                        if (activity.audioService.isPlaying())
                        {
                            // Playing yields STREAMING or PLAYING, depending on isStreaming;
                            // paused yields PAUSED. A stopped service leaves the status untouched.
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                changed = true;
                            }
                        }
                        else
                        if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Handle the case where the playlist exists but the playback service does not.

                    int size = activity.playlist.size();
                    
                    // Without a playback service nothing is known about what is playing, so only
                    // downloaded flags whose file is missing are corrected.
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String url = item.url;

                        // Handle the case where a file has been saved in the playlist
                        // as downloaded but the file doesn't actually exist.
                        
                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            
                            if (cacheItem.downloaded)
                            {
                                boolean exists = false;
                                
                                if (keepFiles &&
                                    activity.audioCacheService != null &&
                                    url != null && url.length() > 0)
                                {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    exists = file.exists();
                                }
                                
                                if (! exists)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                // We have a playlist but no cache service; nothing is checked.
                
            }
            
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread after doInBackground, so the adapter can be touched here.
            Boolean changed = (Boolean)result;
            
            if (isCancelled())
            {
            }
            else
            {
                // The list is redrawn only if at least one entry changed, which avoids a full
                // rebind on every connection.
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playback-service broadcasts to the controls. Every action is ignored unless
     * isPlayingPlaylist holds, so a service playing another playlist never moves this screen's
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingPlaylist())
            {
                if ("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED".equals(action))
                {
                   	String state = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.STATE");
                   	intent.getIntExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
                   	
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState,
                    // so the service has to send one of the constant names.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the pause button, starts the blinking time, and zeroes
                        // the seek bar and time label before the track's duration is known.
                        case Preparing:
                            {
                                if (audioService != null)
                                {
                                    setTitleText(audioService.getNowPlayingText());
                                }

                                // Show the pause button.

                                updatePlayPauseButtons(true);
                                
                                if (blinkController != null &&
                                    currentTimeView != null)
                                {
                               		blinkController.start();
                               		currentTimeView.setVisibility(View.VISIBLE);
                                }
                                
                                if (seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }
                                
                                setCurrentTimeText("0:00");
                            }
                            
                            break;
                            
                        // Stopped: onStop may have nulled seekBar, so it is looked up again before
                        // being zeroed.
                        case Stopped:
                            {
                                if (seekBar == null)
                                {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                
                                if (seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }
                                
                                setCurrentTimeText("0:00");

                                // Show the play button.
                                
                                updatePlayPauseButtons(false);
                                
                                if (blinkController != null &&
                                    currentTimeView != null)
                                {
                                	blinkController.start();
                                	currentTimeView.setVisibility(View.VISIBLE);
                                }

                                // On stop the title is blanked, unless it already shows the
                                // no_track message, which is kept.
                                if (statusText != null &&
                                    ! statusText.equals(getString(R.string.no_track)))
                                {
                                    setTitleText("");
                                }
                            }
                            
                            break;

                        // Playing: updateSeekBar reloads the duration and position and starts the
                        // once-per-second progressUpdater again.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null &&
                                currentTimeView != null)
                            {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            break;
                            
                        // Paused shows the play button and freezes the blinking of the time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Stop the blinking.

                            if (blinkController != null)
                            {
                                blinkController.stop();
                            }
                            
                            break;

                        default:
                            break;
                    }

                    // Update the list to show played/pause indicators.

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Rows show per-track play and pause indicators, so every state change redraws
                    // the whole list.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if ("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Set the seekbar position.

                    if (seekBar != null)
                    {
                        // POSITION_CHANGED only moves the slider to reflect the service's
                        // position; it does not seek. A missing extra counts as 0.
                        int position = intent.getIntExtra("com.ellavo.mp3suaratokek.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else
                if ("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes no_track. Otherwise, when the service is stopped and the
                    // title does not show no_track, the text is replaced with "", so a stopped
                    // player shows a blank title, as in the Stopped branch above.
                    String nowPlayingText = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.NOW_PLAYING_TEXT");
                    
                    if (nowPlayingText == null ||
                        nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    setTitleText(nowPlayingText);
                }
                else
                if ("com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do.
                }
                else
                if ("com.ellavo.mp3suaratokek.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Each run flips the time label between visible and invisible, and blinkVisible starts false,
     * so the first run hides it. The controller is started in the Preparing, Stopped and Playing
     * branches and stopped when playback pauses.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        private boolean blinkVisible = false;
        
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the slider and time label from the service, then reposts itself on the seek bar
     * 1000 ms later as long as the service reports playing. Once playback stops the chain ends,
     * and the next updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", album "Live", no
     * year, local item gives "Song (Band, Live)"; a remote item also gets a space and its URL.
     * Without a title, the URL alone is used, or "" if there is no URL. The result is passed
     * through the listening_to format string.
     */
    private final String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, with commas between the parts present, in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    
                    if (hasArtist)
                    {
                        title += artist;
                    
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;
                    
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    if (hasYear)
                    {
                        title += year;
                    }
                    
                    title += ")";
                }

                // Items that report isRemote get their URL appended to the shared text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else
            {
                String url = item.url;

                if (url != null && url.length() > 0)
                {
                    title = item.url;
                }
                else
                {
                    title = "";
                }
            }
        }
        
        return getString(R.string.listening_to, title);
    }

    /**
     * Either sets the sound now, if storage permission is already granted, or records type and
     * track and asks for permission. type is also the permission request code, so
     * onRequestPermissionsResult can switch on it to resume the right action.
     */
    private final void setSoundWithPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system returns true here after an earlier denial. The confirm dialog explains
            // the request, and only OK goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show the rationale first and request the permission if the user agrees.
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Using pendingPermissionType as the request code
                                                  // makes the result arrive with 1, 2 or 3.
                                                  ActivityCompat.requestPermissions(Audio234835.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingPermissionType);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Cancel or back clears the pending request, so a
                                                  // later grant cannot apply it to an old track.
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  }
                                  );
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // We already have permission.

            switch (type)
            {
                // Permission is already held: 1, 2 and 3 map to the RingtoneManager types, and any
                // other type does nothing.
                case 1:
                    // Set as ringtone.
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    // Set as notification sound.
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    // Set as alarm sound.
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }

            // Cleared right after the direct call, since no permission result will follow.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back
     * later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which then
     * replaces the playlist or expands it.
     */
    private final void loadPlaylist(long maxAge)
    {
        // Load the playlist.
        
        Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio234835_PlaylistManager.class);

        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234835_playlist.json");
        // maxAge is passed through unchanged. Callers pass DateUtils.DAY_IN_MILLIS (86,400,000
        // ms), and onCreate passes 0 when track info is pending.
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state, then posts the dialog switch to the handler. On the main thread, the
     * progress dialog is then removed and the track info dialog shown with fields built from the
     * item and the fetched info.
     */
    final void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Identity comparison: only the exact object returned by TrackInfo2.empty()
                    // counts as having no info.
                    if (trackInfo != null &&
                        trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". With no song title, the result is just "Radio".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        
                        // A non-zero streamStatus is reported as online. The other lines list
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        String statusText = (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        
                        trackInfoShoutcast = statusText + lineSeparator +
                                             getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                             getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                             getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                             getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to "", so onPrepareDialog hides those
                    // sections.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    // showDialog reuses the created dialog and calls onPrepareDialog, which copies
                    // the fields just set into the views.
                    showDialog(TRACK_INFO_DIALOG);
                    
                    isNewHtml(item.url);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL, or any other mode, sets the shuffle icon and the inactive tint. SHUFFLE only
     * switches to the active tint and keeps whichever drawable is already shown.
     */
    private final void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	
    	if (shuffleButton != null)
    	{
	        switch (shuffleMode)
	        {
	            case SEQUENTIAL:
	                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	                
	            case SHUFFLE:
	                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	                
	            default:
	                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
    	}
    }
    
    /**
     * Writes the mode into the local playlist and the service's playlist, shuffling where needed.
     * It then redraws the indicator, stores the choice and shows a toast if a message is given.
     */
    private final void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationMessage)
    {
        // Get the playlist used by the service. If it hasn't yet been created, it might be null.
        
        Playlist servicePlaylist = null;
        
        // Save the shuffle mode in both. If it's shuffle mode, generate a new random order.
        
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            // A new random order is generated every time shuffle is turned on, not only the first
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            
            // When the service playlist has the same tracks as ours, it is not shuffled a second
            // time here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't shuffle the service playlist again if it has the same tracks as ours.

                if (playlist == null ||
                    ! servicePlaylist.hasSameTracks(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes the change before returning, so the next getShuffleMode reads the
                // new mode.
                editor.commit();
            }
        }

        if (notificationMessage != null &&
            notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private final boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * app. The flow resumes in onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which goes on to
     * setSoundWithPermission if the grant was given.
     */
    private final void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          {
                                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                              // The package: URI opens the settings screen for
                                              // this application only.
                                              intent.setData(Uri.parse("package:com.ellavo.mp3suaratokek"));
                                              startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                          }

                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          }
                          );
    }

    /**
     * Moves a freshly loaded playlist into the service without losing the service's place. If the
     * service holds a different set of tracks (matches is false), the method returns before
     * setPlaylist, so another playlist is never replaced. A null servicePlaylist skips the sync
     * step but still hands newPlaylist over.
     */
    private final void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null &&
            newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.resetRandom();

                // This compares against the field playlist, not newPlaylist. Index repair runs only
                // when the service's playlist does not match the activity's current field.
                if (! servicePlaylist.sameInstanceAs(playlist))
                {
                    if (! servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Point the new playlist at the track that the service is playing.

                    int index = servicePlaylist.currentIndex();

                    // Example: the service's current index is 3, but item 3 is not what it plays,
                    // or the index is -1. The playing item is then looked up in newPlaylist as an
                    // object and, failing that, by URL. With no playing item the index becomes -1.
                    if (index == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                // The URL lookup finds items that match by address when the object
                                // lookup fails.
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index such as -1 leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Synchronize the player state of the playlist with that in the service.

                newPlaylist.playerState = audioService.getState();
            }
            
            // Use the new playlist in the service from now on.
            
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after the handover, as in the other places where the
            // playlist is given to the service.
            audioService.startIndex = 0;
        }
    }
    
    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private final void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    	
    	if (repeatButton != null)
    	{
	        switch (repeatMode)
	        {
	            // If repeat mode is off, display the "repeat off" icon.

	            case OFF:
	                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;

	            // If repeat mode is repeat one, display the "repeat one" icon.

	            case ONE_TRACK:
	                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;

	            // If repeat mode is repeat all, display the regular repeat icon.

	            case ALL_TRACKS:
	                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
	                repeatButton.setColorFilter(colorPrimary);
	                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;

	            default:
	                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
    	}
    }
    
    /**
     * Same flow as setShuffleMode: service, local playlist, indicator, stored preference, optional
     * toast. The menu handlers pass null to skip the toast, while the indicator button passes a
     * message.
     */
    private final void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationMessage)
    {
        // Save the repeat mode in both the service and the local playlist.

    	if (audioService != null)
    	{
        	audioService.setRepeatMode(repeatMode);
    	}
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        // Remember the repeat mode.

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null &&
            notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private final void showToast(String message)
    {
        if (message != null &&
            message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * isPlaying alone is not enough, because the pause button appears only when the service is
     * playing this activity's playlist. Example: the service plays another playlist, isPlaying is
     * true, and the play button stays visible.
     */
    private final void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        
        // Show the pause button only if this playlist is the one playing.
        
        if (isPlaying)
        {
     		showPause = isPlayingPlaylist();
        }

    	if (playButton == null)
    	{
    	    playButton = (ImageButton)findViewById(R.id.play);
    	}

    	if (playButton != null)
    	{
    		if (showPause)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
                playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null)
    	{
    	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns true for a non-null value that differs from lastBadHtml, and false for null. While
     * lastBadHtml is null, every non-null URL counts as new, so a live item gets a fresh fetch.
     */
    private final boolean isNewHtml(String html)
    {
        boolean newHtml = false;
        
        if (html != null)
        {
            newHtml = ! html.equals(lastBadHtml);
        }
        
        return newHtml;
    }
    
    /**
     * -1 means the active color is taken from the toolbar theme's text color; any other value is
     * used as given. If the theme attribute resolves to 0, activeColor keeps its previous value.
     */
    private final void applyToolbarColors(int toolbarTextColor)
    {
        // Apply the current theme colors to the TextViews and Drawables.

        if (toolbarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = toolbarTextColor;
        }
        
        // The inactive color is derived from the active color using the toolbar theme.

        inactiveColor = activeColor;
        // The inactive color starts equal to the active color and becomes the theme's secondary
        // text color when the theme is available.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle and repeat indicators.

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleView != null)
        {
            // The indicators get the inactive tint here. The next updateShuffleIndicator or
            // updateRepeatIndicator call changes the tint again if their mode is on.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }
    
    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the position
     * is valid, the item is not live, and a ringtone also needs a phone radio. Each failure shows
     * a long toast. Passing all of them starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private final void setAsSound(final int position, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null)
                {
                    // Live sources are refused, with a message naming the sound type.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    if (! hasPhone() &&
                        type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only ringtones need a phone; notification and alarm sounds go ahead on
                        // devices without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ask the service to set the sound.
            
                        Intent intent = new Intent(this,
                                                   SetRingtoneService.class);
                        
                        intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private final void setTotalTimeText(String text)
    {
        // Looked up on first use and cached in the field.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private final void setCurrentTimeText(String text)
    {
        // Looked up again when null, since onStop and the Stopped handler depend on it being found
        // lazily.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    /**
     * Used only to build toast text. Any type other than the three RingtoneManager constants
     * throws.
     */
    private final String getSoundTypeName(int type)
    {
        String typeName = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone. If the
     * manager is unavailable, the device is assumed to have one.
     */
    private final boolean hasPhone()
    {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * One listener serves both buttons, and callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The cancel listener covers dismissal by back or by a touch outside.
     */
    private final void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons stay accurate.
     */
    private final void setTitleText(String text)
    {
        statusText = text;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    /**
     * Starts playback of a list position. If the adapter yields no item, or there is no service,
     * nothing is sent. Otherwise the playlist is handed to the service and the play action is sent
     * with the index; then either a bind is started or the seek bar is refreshed.
     */
    private final void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set before the handover, so the service receives the playlist already
            // pointing at the chosen track.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping titleView makes the next updateSeekBar fetch the service's now-playing
                // text for the new track.
                titleView = null;

                // If the service is not bound yet, the play intent is also used as the bind
                // intent, and onServiceConnected refreshes the seek bar later.
                if (! serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Replaces the refresh item's action view with refresh_spinner. Before the menu exists, the
     * request is kept in startProgressWhenReady and repeated by onCreateOptionsMenu.
     */
    private final void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request. Called after
     * expansion results and errors, and in onStop.
     */
    final void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        
        startProgressWhenReady = false;
    }

    /**
     * Enables the slider only when the service plays this activity's playlist. With a track
     * loaded, it sets max to the duration, shows the position and total time, fills the title if
     * the view was dropped, and starts progressUpdater while playing. A new change listener is
     * attached on each call.
     */
    private final void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);

    	if (seekBar != null)
    	{
	        if (audioService != null && isPlayingPlaylist())
	    	{
				seekBar.setEnabled(true);
	        
	  	        if (audioService.hasTrack())
	  	        {
	  	  	        // max comes from getDuration, and progress from getPosition, the same values
	  	  	        // TimeFormatter formats for the labels.
	  	  	        seekBar.setMax(audioService.getDuration());
                    
		  	        if (titleView == null)
		  	        {
		  	            setTitleText(audioService.getNowPlayingText());
		  	        }
                    
	  	            int position = audioService.getPosition();
                    
	  	            if (position != -1)
	  	            {
	  	  	            seekBar.setProgress(position);
	  	                setCurrentTimeText(TimeFormatter.format(position));
	  	            }
	  	            else
	  	            {
	  	                seekBar.setProgress(0);
	  	                setCurrentTimeText("0:00");
	  	            }
                    
	  	            // A -1 duration shows a total of 0:00.
	  	            int duration = audioService.getDuration();
	  	            
                    if (duration != -1)
	  	            {
	  	  	            setTotalTimeText(TimeFormatter.format(duration));
	  	            }
	  	            else
	  	            {
	  	                setTotalTimeText("0:00");
	  	            }

	                // The updater reposts itself only while the service is playing.
	                if (audioService.isPlaying())
	                {
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
	  	        }
	  	        else
	  	        {
	                seekBar.setProgress(0);
	  	        }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek. setProgress calls from the updater and from
                        // broadcasts arrive with fromTouch false and are ignored here.
                        if (fromTouch)
                        {
                            // The user has moved the slider. Let's seek to the new position.

                            if (audioService != null)
                            {
                                // The time label follows the drag even when the service plays
                                // another playlist, but the seek is sent only for this one.
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                
                // Make the buttons reflect the state of the player.
	            
                updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	        	// Show that the control is disabled.
	        	
	            seekBar.setEnabled(false);
	        }
    	}
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A playlist
     * built from the expander's settings is registered first; the manager answers with
     * PLAYLIST_EXPANDED or an error, and the spinner shown here stays until hideRefreshButton.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio234835_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio234835/playlist_717822_417767_234835";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Registered before startService, so it is in place when the manager handles the intent.
        Audio234835_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234835_track_files);
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234835_track_titles);
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234835_track_descriptions);
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234835_track_types);
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234835_playlist.json");
        // The file name matches the one loadPlaylist and savePlaylist use.
        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        showRefreshButton();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position saved by
     * saveListPosition, and runs the one-time fresh-start auto-play check if the service is
     * already connected.
     */
    final void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity for its three listener arguments;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio234835));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                // "listIndex" is the first fully visible row from the last save, or 0 if nothing
                // was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                	layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (freshStart &&
                playlist != null &&
                audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                
                // The same rule as in onServiceConnected: play track 0 when the service is
                // stopped, or when it is paused on a playlist that does not match.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(0);
                }
                
                freshStart = false;
            }
        }
    }
    
    /**
     * The stored preference decides the mode, with OFF as the default when nothing is stored.
     * setRepeatMode stores name(), which valueOf reads back.
     */
    private final Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
    	{
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
            	repeatMode = Playlist.RepeatMode.OFF;
            }
    	}
    	
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default; setShuffleMode stores the value.
     */
    private final Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
    	{
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
    	}

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), along with the
     * playlist's player state and current index, in the activity's own preferences. Runs in
     * onPause and before a refresh.
     */
    private final void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound and holds a playlist that matches this activity's
     * playlist. Many controls act on the service only when this holds.
     */
    private final boolean isPlayingPlaylist()
    {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the save
     * intent is sent.
     */
    private final void savePlaylist()
    {
        Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio234835_PlaylistManager.class);

        intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234835_playlist.json");
        Audio234835_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // Analytics event name.
    
    private static final String buildEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // AndromoActivity overrides.
    //
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics hooks for the base class: a fixed type name and the activity's title string.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio234835_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared helper with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    // Activity overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back from the write-settings screen. If the grant is present and a request is pending,
        // the flow continues to the storage-permission step; otherwise the pending request is
        // dropped.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1)
                    {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                
                break;
            
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Each control maps to one action. Play and the shuffle and repeat indicators act even
        // when the service plays another playlist; prev and next then move this list's own index
        // instead of going through the service.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    {
                        if (audioService != null)
                        {
                            // Play hands this playlist to the service without checking what it was
                            // playing. The track is this playlist's current index, or 0 when there
                            // is no playlist.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
    
                            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                            intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
                            startService(intent);
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                    
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    break;
                    
                // When this playlist is playing, prev goes through the service. Otherwise only the
                // local index moves and the list redraws; nothing starts playing.
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                    
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                    
                case R.id.indicator_shuffle:
                    {
                        // Toggle: SEQUENTIAL goes to SHUFFLE and anything else goes to SEQUENTIAL,
                        // each with a toast.
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else
                        {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    
                    break;

                case R.id.indicator_repeat:
                    {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                        // step.
                        Playlist.RepeatMode repeatMode = getRepeatMode();

                        switch (repeatMode)
                        {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                                
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                                
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                                
                            default:
                                break;
                        }
                    }
                    
                    break;
                    
                default:
                    break;
            }
        }
    }


    /**
     * The context menu carries the action in the group ID and the list position in the item ID. An
     * item ID of -1 did not come from a list row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int position = item.getItemId();
        
        // If the item ID is -1, the context menu was not triggered
        // by an item in the list, so pass it to super and let it
        // try to handle it.

        if (position == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            handled = true;
            
            switch (item.getGroupId())
            {
                // The sound entries first check whether system settings may be written, then go on
                // to the storage-permission step. Both steps share the pending-request fields.
                case 1: 				// Set as Ringtone.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                    
                case 2: 				// Set as Notification Sound.
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
    
                case 3: 				// Set as Alarm Sound.
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    
                    break;

                // Shares text built from the item, or from the app name when that text is empty.
                case 4:                 // Share
                    if (allowShare)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            
                            if (audioItem != null)
                            {
                                String title = buildNowPlayingText(audioItem);
                                
                                if (title.length() == 0)
                                {
                                    String label = AppUtils.getAppName(this, defaultColor);

                                    title = getString(R.string.listening_to, label);
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    
                    break;
                    
                // Only the item is recorded and the progress dialog shown; onPrepareDialog starts
                // the fetch that fills in the info.
                case 6:             // Track Info.
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    
                    break;

                // Entries 14 and 15 both call playTrack on the chosen position.
                case 14: 			// Play.
                    {
                        playTrack(position);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    
                    break;
    
                case 15:    // Play Again.
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current index of a playlist matching
                // the service's; for any other row they do nothing.
                case 16: 			// Pause.
                    {
                        if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
    
                case 17: 			// Stop.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    break;
                // Clears saved progress for a row. If the row is the current track of a matching
                // playlist, the service also seeks to 0; otherwise only the cache entry is reset.
                // With no playback service nothing happens, even if the cache service is bound.
                case 18: 			// Reset progress.
                    if (audioService != null &&
                        playlist != null)
                    {
                        boolean reset = false;
                        
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null)
                            {
                                
                                String url;
                                
                                url = playlist.urlAt(position);
                                audioCacheService.setProgress(url, 0);
                            }
                            
                            reset = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            String url = playlist.urlAt(position);
                            audioCacheService.setProgress(url, 0);
                            reset = true;
                        }
                        
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                    
                    // Requests a download with autoplay: the third download argument and the
                    // AUTOPLAY extra are true. Without a bound cache service, the request goes out
                    // as a DOWNLOAD intent instead.
                    case 11:    // Download and play
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.url, false, true);
                                }
                                else
                                {
                                    // Start the service.

                                    Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                                
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        
                        break;
                        
                    // Same as entry 11, but with autoplay off.
                    case 12:    // Download
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.url, false, false);
                                }
                                else
                                {
                                    // Start the service.

                                    Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }

                        break;
                            
                // Cancel works only through a bound cache service; there is no intent fallback.
                case 13:    // Cancel Download
                    if (playlist != null &&
                        audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
    
                    break;
    
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:    // Delete File
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                // Start the service.

                                Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }
    
                    break;
    
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the controls are inflated before their buttons are looked up, the
        // list exists before the restore path may call refreshList, and colors are applied last,
        // when all tinted views exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio234835_activity_title);

        // Inflate the control stub and initialize the buttons.

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout ID instead of giving it a new one.
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            
            if (controlsView == null)
            {
                // Didn't inflate or find the view, so hide.

                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
    	{
    	    playButton = (ImageButton)findViewById(R.id.play);
    	}
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
    	{
    	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        // Initialize the list.

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (this.defaultColor == -1)
        {
        	this.defaultColor = AppUtils.getThemeColor(this);
        }

        boolean trackInfoPending = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            
            gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch in progress, or an open info dialog at save time, means track info is
            // pending; the playlist is then loaded with 0 as its age argument.
            trackInfoPending = (gettingTrackInfoItem != null || showingTrackInfo);
            
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

	       	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the title through setTitleText also restores statusText.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        	
            if (statusText != null)
            {
        	    setTitleText(statusText);
            }	
            
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // A recreated activity, which has saved state, never auto-plays.
        freshStart = (savedInstanceState == null);
        
        // If the manager is already loading or expanding, nothing is started again; its broadcast
        // delivers the playlist.
        if (! Audio234835_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio234835_track_types,
                                                       R.array.Audio234835_track_files);

            // Expandable playlists come from the manager's saved file. Others are built at once
            // from the four resource arrays and bound to the list.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 is passed instead of DAY_IN_MILLIS when track info was open or being fetched.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Build the playlist from the resources, rather than load it from storage.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio234835/playlist_717822_417767_234835";
                expander = expander.withResources(this,
                                                  R.array.Audio234835_track_files,
                                                  R.array.Audio234835_track_titles,
                                                  R.array.Audio234835_track_descriptions,
                                                  R.array.Audio234835_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio234835_track_types,
                                                           R.array.Audio234835_track_files);

                // Only a fresh start recomputes this; after recreation the restored value is kept.
                needRefreshAction = playlistExpandable;
            }

            // Don't reload the list or expand it if it's already loading or expanding.

            if (Audio234835_PlaylistManager.isExpanding(this))
            {
                // An expansion already running keeps the spinner up until PLAYLIST_EXPANDED or an
                // error hides it.
                showRefreshButton();
            }
        }
                
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
        	// The rotation is recorded once, at creation.
        	displayRotation = display.getRotation();
        }
        
        // Apply the theme colors.
        
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        // The track info dialog is created once and filled again in onPrepareDialog. The progress
        // dialog cancels the running fetch when the user dismisses it.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // OK and cancel both clear showingTrackInfo, so saved
                                            // state no longer marks the dialog as open.
                                            showingTrackInfo = false;
                                        }
                                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    });
                
                dialog = builder.create();
                break;

                case GETTING_TRACK_INFO_DIALOG:
                    dialog = new ProgressDialog(this);

                    // Set the text of the dialog and make it indeterminate.

                    ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                    ((ProgressDialog)dialog).setIndeterminate(true);
                    ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            if (trackInfoTask != null)
                            {
                                // cancel(true) may interrupt the fetch. removeDialog discards the
                                // managed dialog, so the next showDialog creates a new one.
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                    
                    break;
                    
                default:
                    dialog = super.onCreateDialog(id);
                    break;
        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action with its icon when allowed and removed otherwise. The
        // refresh item is kept only when needRefreshAction is set, and a spinner request made
        // before the menu existed is repeated here.
        if (allowShareMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Cancels any fetch so it does not complete into this activity, then drops the service
        // reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            // Share text: if the service has a track, its now-playing text wrapped in
            // listening_to, plus the URL for a remote item. Otherwise the text is built from this
            // playlist's current item, and the app name is used when nothing else is available.
            case R.id.share:
                {
                    String title = "";
                    
                    if (audioService != null && audioService.hasTrack())
                    {
                        title = audioService.getNowPlayingText();
                        
                        // The no_track text is treated the same as no text.
                        if (title == null ||
                            title.length() == 0 ||
                            title.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                        else
                        {
                            title = getString(R.string.listening_to, title);
                        }
    
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            if (currentItem.isRemote())
                            {
                                if (title.length() > 0)
                                {
                                    title += " ";
                                }
    
                                title += currentItem.url;
                            }
                        }
                    }
                    else
                    {
                        if (playlist != null &&
                            playlist.currentIndex() != -1)
                        {
                            title = buildNowPlayingText(playlist.currentItem());
                        }
                    }
                    
                    if (title.length() == 0)
                    {
                        String label = AppUtils.getAppName(this, defaultColor);
                        
                        title = getString(R.string.listening_to, label);
                    }
                    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                }
                
                handled = true;

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
                
            case R.id.refresh:
                // Save the position of the list.

                saveListPosition();
                // The list position is saved first, so the refreshList after PLAYLIST_EXPANDED
                // scrolls back to it.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                // Set the shuffle mode to SHUFFLE.

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                // Set the shuffle mode to SEQUENTIAL.

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            // Without a playlist, the repeat entries do nothing and fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Set the repeat mode to OFF.

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                    
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    // Set the repeat mode to ONE_TRACK.

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Set the repeat mode to ALL_TRACKS.

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
                
            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                // Tell the user there is no current track.

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }
    
    @Override
    protected void onPause()
    {
        // The list position is saved each time the activity leaves the foreground.
        super.onPause();
        
        // Save the position of the list.

        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on each showDialog. For track info it copies the stored strings into the views and
        // hides a section's heading, divider and text when its string is null or empty. For the
        // progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        
                        if (titleText != null)
                        {
                            // A null or empty title falls back to track_has_no_title.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
        
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }
        
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }
        
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }
        
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
        
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                
                                // Posting delays the scroll until after the ScrollView has laid
                                // out the text just set.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                
                                if (scrollView != null)
                                {
                                	scrollView.post(new Runnable()
                                	{
                                		@Override
                                		public void run()
                                		{
                                			scrollView.scrollTo(0, trackInfoScrollY);
                                		}
                                	});
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                
                break;
                
            case GETTING_TRACK_INFO_DIALOG:
                {
                    // Chooses the fetch by source. Live items query the stream when their URL
                    // passes isNewHtml, asset items read metadata from an asset descriptor, and
                    // anything else is read from its URL. Each path keeps its task in
                    // trackInfoTask so the task can be cancelled.
                    AudioItem item = gettingTrackInfoItem;
                    
                    if (item != null)
                    {
                        boolean isLive = item.source.isLive();

                        if (isLive)
                        {
                            if (isNewHtml(item.url))
                            {
                                Audio234835LoadListener listener = new Audio234835LoadListener(this, item);
                                AudioLoader task = new AudioLoader(listener);
                                trackInfoTask = task;
                                task.execute(item.url);
                            }
                            else
                            {
                                // A live URL equal to lastBadHtml skips the fetch and shows the
                                // basic info at once.
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                        else
                        {
                            Audio234835InfoCallback listener = new Audio234835InfoCallback(this, item);
                            
                            if (item.isAsset())
                            {
                                AssetInfoTask task = new AssetInfoTask(listener);
                                trackInfoTask = task;
                                
                                try
                                {
                                    String filename = item.url;

                                    // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                                    // A null or empty folder uses the url alone.
                                    if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder))
                                    {
                                        filename = playlist.folder + "/" + filename;
                                    }
                                    
                                    AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                    
                                    task.execute(descriptor);
                                }
                                catch (IOException e)
                                {
                                    // If the asset cannot be opened, the fetch state is cleared
                                    // and a runnable built for this item is posted instead.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Audio234835ShowInfoRunnable(this, item));
                                    }
                                }
                            }
                            else
                            {
                                StreamInfoTask task = new StreamInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(item.url);
                            }
                        }
                    }
                    else
                    {
                        // With no item recorded, an error runnable is posted.
                        if (handler != null)
                        {
                            Runnable runnable = new Audio234835ErrorRunnable(this);
                            handler.post(runnable);
                        }
                    }
                }
                
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu options that match the current shuffle and repeat settings.

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            
            if (shuffleSubMenu != null)
            {
                // SEQUENTIAL checks the shuffle-off item, and any other mode checks shuffle-on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // SEQUENTIAL checks "shuffle off"; anything else checks "shuffle on".

                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        
        // Set the repeat mode option to check off the current repeat mode.

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Get the current repeat mode.

                int id = R.id.repeat_mode_off;

                // OFF, ONE_TRACK and ALL_TRACKS map to their items; the off item is checked when
                // none of them matches.
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        break;
                }
                
                MenuItem repeatMenuItem = repeatSubMenu.findItem(id);
                
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending sound type set by setSoundWithPermission. A grant
        // applies the sound to the pending track, and a denial does nothing.
        switch (requestCode)
        {
            case 1:
                // Ringtone
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
                
            case 2:
                // Notification sound
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                
                break;
                
            case 3:
                // Alarm sound
                {
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every request code, including codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // On return from the background, an expandable playlist is updated from the manager's last
        // status: expanded again if it was expanded, loaded again if it was saved, and otherwise
        // left as it is.
        if (playlistExpandable)
        {
            AdLoader.refresh();
    
            // Expand the playlist again if it was expanded, or reload it if it was saved.
            
            PlaylistStatus status = Audio234835_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is under way, so onCreate reads null
        // otherwise.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll position is read from the view only while the dialog is showing; otherwise no
        // scroll value is written.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    // AudioListAdapter listener overrides
    // 

    @Override
    public void onItemSelected(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position >= 0)
        {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group IDs here (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19 cache entries for
     * cacheable items) must match the switch in onContextItemSelected. The ringtone entry is
     * offered only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry needs an item. A null item gets the generic header and no info
                // entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback and cache entries appear only for cacheable items.
            if (item != null && item.isCacheable())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_stream);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play_at);
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    /**
     * Binds the services once per start and registers the three receivers. onStop undoes each one,
     * which keeps registration paired with unregistration.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.

        if (! serviceBound && ! bindRequested)
        {
            // Both services are bound under the one guard, so they are bound and unbound together.
            bindRequested = true;
                
            Intent intent = new Intent("com.ellavo.mp3suaratokek.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
    
            // The same extra the play button sends.
            intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the AudioService broadcast receiver if it doesn't exist.

        if (audioServiceReceiver == null)
        {
            // Receivers are created and registered only when null. onStop unregisters and nulls
            // them, so each start registers each receiver once.
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the SetRingtone broadcast receiver if it doesn't exist.

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the playlist manager broadcast receiver if it doesn't exist.

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Make the buttons reflect the state of the player.

        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding, then unbinds,
        // unregisters the receivers and drops cached views, so the next onStart begins from a
        // clean state.
        super.onStop();
        
        // Save the playlist so we can come back to where we were.
        
        if (playlistExpandable &&
            ! Audio234835_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // Cancelling the cache pass keeps it from changing statuses after the cache connection
            // is released.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A requested bind is undone even before it connects or after it drops. Clearing
        // bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clear references to views that don't need to be kept around.
        
        titleView = null;
        // seekBar is nulled together with titleView; updateSeekBar and the Stopped handler look it
        // up again.
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // Color the music controls to match the toolbar.

        if (backgroundColor != -1)
        {
            // -1 means no background color, in which case only the text color is applied. A -1
            // text color makes applyToolbarColors use the theme.
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    // Inner classes.
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else
            if ("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }
    

    /**
     * Handles the playlist manager's results. A loaded playlist replaces ours and is saved again;
     * a missing one triggers an expansion; an expanded one replaces ours and stops the spinner; an
     * error while expanding also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // replace is computed against the old playlist, before the field is overwritten below.
            if ("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if the service has no
                // playlist or has the same one.

                boolean replace = (audioService != null) &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                
                // Get the repeat and shuffle modes before replacing the playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences first, so the loaded playlist carries the stored
                // choice rather than whatever modes it arrived with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio234835_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    // Use the repeat and shuffle mode.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service gets the most recent playlist.
                    
                    syncServicePlaylist(playlist);

                    // After the service sync, the list and the indicators are redrawn for the new
                    // instance.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist.

                    savePlaylist();
                    
                    // replace was computed before syncServicePlaylist, so a service that had no
                    // playlist or a matching one receives the loaded playlist even if the sync
                    // returned early.
                    if (replace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // The seek bar and blinking follow the service's state. A paused, matching
                    // playlist shows a steady time.
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Stop the blinking.

                        if (blinkController != null)
                        {
                            blinkController.stop();
                        }
                    }
                }
            }
            else
            if ("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded, so expand it.

                expandPlaylist();
            }
            else
            if ("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service only if the service has no
                // playlist or has the same one.

                boolean replace = (audioService != null) &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                
                // Get the repeat and shuffle modes before replacing the playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio234835_PlaylistManager.getCurrentPlaylist();

                // The same replacement flow as for a loaded playlist, without the extra save and
                // seek-bar refresh.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    // Use the repeat and shuffle mode.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service gets the most recent playlist.

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshButton();
            }
            else
            if ("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist was saved. Nothing to do.
            }
            else
            if ("com.ellavo.mp3suaratokek.Audio234835.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    // valueOf throws on a status string that names no PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    
                        default:
                            // Do nothing.
                            break;
                    }
                }
            }
        }
    }
}
