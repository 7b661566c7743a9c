/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * previous, next, seek, shuffle and repeat controls, while a bound AudioCacheService tracks
 * downloaded files. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so every report from the services arrives either through the two
 * ServiceConnection callbacks or through AudioServiceReceiver while the activity is started. The
 * playlist is either built at once from resource arrays in onCreate or loaded and expanded by
 * Audio234831_PlaylistManager. Each manager result replaces this.playlist and is passed on through
 * applyPlaylistToService and setupAdapter. Shuffle and repeat modes live in one shared preference
 * file and are copied onto every new playlist, so the user's choice outlives a reload.
 * Long-pressing a row offers ringtone, notification and alarm settings behind permission steps,
 * sharing, a track info dialog and cache actions.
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

public class Audio234831 extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemSelectListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Color from AppUtils.getThemeColor, fetched once in onCreate while the value is still -1; it
     * is later handed to AppUtils.getAppName when share text has to fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when a swatch color other than -1 arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The list shown by the adapter. It can be a different object from the service's playlist, so
     * most controls first check matches() against the service's list before they send commands;
     * serviceConnection and applyPlaylistToService decide when the two are joined.
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHolder cacheHolder;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so all instances of this activity share one resolver; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentHelper sParentResolver = new AndromoActivity.ParentHelper();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only when onCreate ran without saved state. It is consumed once, by onServiceConnected
     * or by setupAdapter, whichever first sees both a playlist and a service, and then auto-starts
     * track 0 unless the service is already busy on this list.
     */
    private boolean refreshPlaylistOnResume;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds request code 1, 2 or 3 (ringtone, notification, alarm, matching the context menu group
     * ids) across the permission dialogs and the system settings screen; -1 means nothing pending.
     * Every outcome path resets it and pendingPosition together.
     */
    private int pendingPermissionRequest    = -1;
    /**
     * Row index of the track waiting for a permission result; read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPosition             = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager. It
     * selects the load path in onCreate, the reload in onRestart, the save in onStop and whether
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * refreshVisible keeps the refresh item in the options menu; it is saved in instance state as
     * "NeedRefreshAction".
     */
    private boolean refreshVisible;
    /**
     * Records that the spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can apply it once the item is created; also saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use is preceded by
     * a null check because UI events can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;

    /**
     * The view fields below are looked up lazily by their setters; onStop clears seekBar and
     * trackTitleText so that a later start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Kept and reused so that quick repeated mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Name passed to AudioCacheService.requestCache each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio234831_cache.dat";
    private static final String ANALYTICS_NAME = "Audio";
    /**
     * Lower-cased name plus a suffix, so "Audio" becomes "audio_event".
     */
    private static final String ANALYTICS_CATEGORY = ANALYTICS_NAME.toLowerCase() + "_event";

    /**
     * Default icon colors used until applyThemeColors, first called in onCreate, replaces them
     * with theme or toolbar colors.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * Set when a bind to the audio service has been issued but not yet connected, so onStart does
     * not bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    //region ===== pref config
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context menu entries are added and whether their handlers act; all
     * start out enabled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    //endregion ===== pref config

    private boolean cacheServiceBound = false;
    /**
     * Visibility the next blink tick applies to the current-time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity; track
     * info callbacks use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler();

    //region ===== Services
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Receives the bound AudioService and brings this screen in line with it: seek bar and
        // times first, the blink for a paused player, then the playlist handover. An empty service
        // takes this.playlist without autoplay; a service already on a matching list wins, and its
        // instance replaces ours in both the field and the adapter so both show the same current
        // index and state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio234831.this.audioService = (AudioService) (
                (LocalBinder) binder).serviceRef.get();
            Audio234831.this.serviceBound = true;

            // Restore service state
            updateSeekBar();
            // A paused player is shown by blinking the current time, as the Paused broadcast does.
            if (Audio234831.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio234831.this.timeBlinker != null) {
                    Audio234831.this.timeBlinker.start();
                }
            }

            if (Audio234831.this.playlist != null && Audio234831.this.audioService != null) {
                Playlist servicePlaylist = Audio234831.this.audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list at index 0 without
                // autoplay, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio234831.this.audioService.setPlaylist(Audio234831.this.playlist);
                    Audio234831.this.audioService.startIndex = 0;
                    Audio234831.this.audioService.setAutoPlay(false);
                } else {
                    // When the lists match, the service's object is adopted, so later index
                    // changes made by the service show up in the adapter rows without copying.
                    if (Audio234831.this.playlist.matches(servicePlaylist)) {
                        Audio234831.this.playlist = servicePlaylist;
                        Audio234831.this.audioService.startIndex = 0;
                        Audio234831.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio234831.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // On a fresh launch this starts playback of the first track once the service is
                // available, when it is stopped or paused on a different list. The flag is cleared
                // so a later reconnect does not restart playback.
                if (Audio234831.this.refreshPlaylistOnResume) {
                    if (Audio234831.this.audioService.isStopped() || (Audio234831.this.audioService.isPaused()
                            && !Audio234831.this.playlist.matches(servicePlaylist))) {
                        Audio234831.this.playTrackAt(0);
                    }
                    Audio234831.this.refreshPlaylistOnResume = false;
                }
            }

            // The indicators are drawn from the stored preferences rather than from the service,
            // so they match what the menus and toggles read.
            Audio234831.this.updateShuffleIndicator(Audio234831.this.loadShuffleMode());
            Audio234831.this.updateRepeatIndicator(Audio234831.this.loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so code that
        // checks audioService for null may still reach the old object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio234831.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the bound cache service, asks it to load the cache file named by CACHE_FILENAME,
        // and then starts a CacheSyncTask. The task reads the activity's fields from a background
        // thread, so its activity field must be set before execute.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio234831.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio234831.this.cacheServiceBound = true;
            Audio234831.this.audioCacheService.requestCache(Audio234831.CACHE_FILENAME);
            Audio234831.this.cacheSyncTask = new CacheSyncTask();
            Audio234831.this.cacheSyncTask.activity = Audio234831.this;
            Audio234831.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheHolder here makes later code rebuild from the service on the next
            // connection.
            Audio234831.this.cacheServiceBound = false;
            Audio234831.this.cacheHolder = null;
        }
    };
    //endregion ===== Services


    //region ===== Blink
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        // Each tick of the BlinkController flips the current-time text between visible and
        // invisible. The blinker is started for Paused and stopped for Preparing, Playing and
        // Stopped, where the text is forced visible again so it never stays hidden.
        @Override
        public final void run() {
            if (Audio234831.this.currentTimeText != null) {
                if (Audio234831.this.blinkVisible) {
                    Audio234831.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio234831.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Audio234831.this.blinkVisible = !Audio234831.this.blinkVisible;
            }
        }
    });
    //endregion ===== Blink

    //region ===== SeekBar Progress Updater
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and the current time once per second. It reposts itself on the seek
        // bar only while the service reports isPlaying, so the chain ends by itself when playback
        // pauses or stops and is restarted by updateSeekBar.
        @Override
        public final void run() {
            if (Audio234831.this.audioService != null) {
                if (Audio234831.this.seekBar != null) {
                    int seekPosition = Audio234831.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00"
                    // instead of a formatted -1.
                    if (seekPosition != -1) {
                        Audio234831.this.seekBar.setProgress(seekPosition);
                        Audio234831.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio234831.this.seekBar.setProgress(seekPosition);
                        Audio234831.this.setCurrentTimeText("0:00");
                    }

                    if (Audio234831.this.audioService.isPlaying()) {
                        Audio234831.this.seekBar.postDelayed(Audio234831.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion ===== SeekBar Progress Updater

    //region ===== Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the service broadcasts registered in onStart. Nothing is updated unless the
         * service is playing this playlist, so a different list playing in the same service never
         * changes these buttons or times.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio234831.this.isPlayingCurrentPlaylist()) return;

            if ("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.STATE");
                intent.getIntExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other string, and a missing extra gives null, which it also rejects.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, the blink stops, and progress restarts at zero.
                    case Preparing:
                        if (Audio234831.this.audioService != null) {
                            Audio234831.this.setTrackTitle(Audio234831.this.audioService.getNowPlayingText());
                        }
                        Audio234831.this.updatePlayPauseButtons(true);
                        if (Audio234831.this.timeBlinker != null && Audio234831.this.currentTimeText != null) {
                            Audio234831.this.timeBlinker.stop();
                            Audio234831.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (Audio234831.this.seekBar != null) {
                            Audio234831.this.seekBar.setProgress(0);
                        }
                        Audio234831.this.setCurrentTimeText("0:00");
                        break;
                    // updateSeekBar sets the new duration and restarts the progress chain before
                    // the buttons and time visibility are updated.
                    case Playing:
                        Audio234831.this.updateSeekBar();
                        Audio234831.this.updatePlayPauseButtons(true);
                        if (Audio234831.this.timeBlinker != null && Audio234831.this.currentTimeText != null) {
                            Audio234831.this.timeBlinker.stop();
                            Audio234831.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Audio234831.this.updatePlayPauseButtons(false);
                        if (Audio234831.this.timeBlinker != null) {
                            Audio234831.this.timeBlinker.start();
                        }
                        break;
                    // The seek bar field may have been cleared by onStop, so it is looked up again
                    // before progress is reset.
                    case Stopped:
                        if (Audio234831.this.seekBar == null) {
                            Audio234831.this.seekBar = (SeekBar) Audio234831.this.findViewById(R.id.seekbar);
                        }

                        if (Audio234831.this.seekBar != null) {
                            Audio234831.this.seekBar.setProgress(0);
                        }

                        Audio234831.this.setCurrentTimeText("0:00");
                        Audio234831.this.updatePlayPauseButtons(false);
                        if (Audio234831.this.timeBlinker != null && Audio234831.this.currentTimeText != null) {
                            Audio234831.this.timeBlinker.stop();
                            Audio234831.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, except when it already shows the no_track
                        // text, so that text stays visible.
                        if (Audio234831.this.statusText != null
                            && !Audio234831.this.statusText.equals(Audio234831.this.getString(R.string.no_track))) {
                            Audio234831.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show which row is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = Audio234831.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update both the bar and the time text; they are ignored
                // while the seek bar field is null.
                if (Audio234831.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ellavo.mp3suaratokek.extra.SEEK_POSITION", 0);
                    Audio234831.this.seekBar.setProgress(seekPosition);
                    Audio234831.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped is shown as blank, the same rule as the Stopped case,
                // unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio234831.this.getString(R.string.no_track);
                } else {
                    if (Audio234831.this.audioService != null
                        && Audio234831.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio234831.this.statusText != null
                        && !Audio234831.this.statusText.equals(Audio234831.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio234831.this.setTrackTitle(nowPlayingText);
            } else if ("com.ellavo.mp3suaratokek.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast with no message changes nothing.
                String errorMessage = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio234831.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to Audio234831_PlaylistManager results. LOADED and EXPANDED both install the
         * manager's current playlist with the user's stored modes, pass it to the service and the
         * adapter, and redraw the indicators; LOADED also saves it and restores the seek bar
         * state. NOT_LOADED starts an expansion, and EXPANDED or an expansion error clears the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceOnThisPlaylist;
            String action = intent.getAction();

            if ("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service with no list counts as being on this playlist, so it is handed the new
                // one below.
                serviceOnThisPlaylist =
                    Audio234831.this.audioService != null &&
                        (Audio234831.this.audioService.getPlaylist() == null ||
                        Audio234831.this.audioService.getPlaylist().matches(Audio234831.this.playlist)); // previous, not new list

                // The stored modes are read before the list is replaced because the loaded list
                // carries its own modes; copying the stored ones over keeps the user's last
                // choice.
                Playlist.RepeatMode prevRepeat = Audio234831.this.loadRepeatMode();
                Playlist.ShuffleMode prevMode = Audio234831.this.loadShuffleMode();

                // The new list is taken from the manager's static current playlist, not from the
                // broadcast; a null result leaves this.playlist and the screen unchanged.
                Playlist playlist = Audio234831_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio234831.this.playlist = playlist;
                    Audio234831.this.playlist.repeatMode = prevRepeat;
                    Audio234831.this.playlist.shuffleMode = prevMode;
                    // applyPlaylistToService runs before setupAdapter, so the new list already has
                    // the playing item's index when the adapter first draws it.
                    Audio234831.this.applyPlaylistToService(Audio234831.this.playlist);
                    Audio234831.this.setupAdapter();
                    Audio234831.this.updateShuffleIndicator(Audio234831.this.loadShuffleMode());
                    Audio234831.this.updateRepeatIndicator(Audio234831.this.loadRepeatMode());
                    // Writes the loaded list back through the manager so the restored modes are
                    // stored with it.
                    Audio234831.this.savePlaylist();
                    // Only a service that was on the previous version of this list is switched to
                    // the new one; a service playing another list keeps it.
                    if (serviceOnThisPlaylist) {
                        Audio234831.this.audioService.setPlaylist(Audio234831.this.playlist);
                        Audio234831.this.audioService.startIndex = 0;
                    }
                    // After the swap the seek bar, times and buttons are rebuilt for the new list,
                    // and a paused player starts blinking again.
                    Audio234831.this.updateSeekBar();
                    if (Audio234831.this.audioService != null && Audio234831.this.isPlayingCurrentPlaylist()) {
                        if (Audio234831.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio234831.this.timeBlinker != null) {
                                Audio234831.this.timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is built from the resource
                // arrays by expanding it.
                Audio234831.this.expandPlaylist();
            } else if ("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as in the LOADED branch: taken before this.playlist is replaced,
                // with a null service list counting as a match.
                serviceOnThisPlaylist =
                    Audio234831.this.audioService != null &&
                        (Audio234831.this.audioService.getPlaylist() == null ||
                        Audio234831.this.audioService.getPlaylist().matches(Audio234831.this.playlist)); // previous, not new list

                Playlist.RepeatMode prevRepeat = Audio234831.this.loadRepeatMode();
                Playlist.ShuffleMode prevMode = Audio234831.this.loadShuffleMode();

                Playlist playlist = Audio234831_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio234831.this.playlist = playlist;
                    Audio234831.this.playlist.repeatMode = prevRepeat;
                    Audio234831.this.playlist.shuffleMode = prevMode;
                    Audio234831.this.applyPlaylistToService(Audio234831.this.playlist);
                    Audio234831.this.setupAdapter();
                    Audio234831.this.updateShuffleIndicator(Audio234831.this.loadShuffleMode());
                    Audio234831.this.updateRepeatIndicator(Audio234831.this.loadRepeatMode());
                    if (serviceOnThisPlaylist) {
                        Audio234831.this.audioService.setPlaylist(Audio234831.this.playlist);
                        Audio234831.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager produced no playlist, so the refresh
                // action never keeps spinning after a finished expansion.
                Audio234831.this.hideRefreshAction();
            } else if ("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio234831.this.hideRefreshAction();
                            break;
                        default:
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
    //endregion ===== Broadcast Receivers

    private void showToast(String message) {
        // Empty or null messages are ignored. The single Toast is created once with empty text and
        // then only gets new text and is shown again.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_CATEGORY;
    }

    /**
     * True only when both the service and this.playlist exist and the service's playlist matches
     * this one. It gates the broadcast receiver, the seek bar, the pause button and the prev/next
     * buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist()));
    }

    private void applyThemeColors(int statusColor) {
        // -1 means no explicit color: the normal color comes from the text color of the style in
        // the theme's toolbar_theme attribute, and it stays at its default when that attribute is
        // not set.
        if (statusColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                this.normalIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarStyle));
            }
        } else {
            this.normalIconColor = statusColor;
        }
        // The active color, used for the shuffle and repeat indicators, starts equal to the normal
        // color and becomes the toolbar style's secondary text color, with the normal color passed
        // as that call's fallback argument.
        this.activeIconColor = this.normalIconColor;
        int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.obtainStyle(this, toolbarStyle), this.normalIconColor);
        }

        // Play, pause, prev, next, the title and both time texts get the normal color; only the
        // two mode indicators get the active color. Views missing from the layout are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the stored name under REPEAT_MODE, defaulting to OFF. The playlist, service and
        // OFF fallbacks below are reached only when getSharedPreferences returns null; a stored
        // name that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeat = null;

        // This file name is shared by the repeat and shuffle loaders and setters, so all four must
        // use the same string.
        SharedPreferences settings = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeat = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeat = this.audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeat;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local list, redraws the indicator, then stores
        // it with commit, which writes synchronously so a following loadRepeatMode already reads
        // the new value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Mirrors loadRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences settings = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffle = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffle = this.audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffle;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the local list at once; switching back to SEQUENTIAL
        // only changes the mode field here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if ( this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list gets its own shuffle only when this.playlist is null or
                    // hasSameTracks returns false; when hasSameTracks holds, only the local
                    // shuffle above runs.
                    if (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored with commit for the same reason as in setRepeatMode.
        SharedPreferences settings = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean iconControlsPlayback) {
        // Exactly one of play and pause is visible. Pause shows only when the caller says playback
        // is active and the service is on this list; for example the Paused broadcast passes
        // false, so play shows.
        boolean isSamePlaylist = iconControlsPlayback && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isSamePlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isSamePlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown mode show the shuffle icon in the active color; SHUFFLE keeps
        // the current drawable and switches to the normal color, so the color alone tells the two
        // apart.
        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(
                        this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonView.setColorFilter(
                        this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(
                        this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the repeat icon in the active color, ONE_TRACK uses the
        // repeat-one icon and ALL_TRACKS the repeat icon, both in the normal color.
        ImageView buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            switch (repeatMode) {
                case OFF:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(
                        this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    buttonView.setColorFilter(
                        this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(
                        ThemeUtils.getColor(this, R.attr.colorPrimary));
                    buttonView.setColorFilter(
                        this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(
                        this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again, because onStop clears the field. The bar is enabled
        // only while the service plays this list; otherwise it is disabled and nothing else here
        // runs.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Setup seek bar
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // With a track loaded, the maximum becomes the duration and the position is shown;
                // without one, only the progress is reset and the old maximum stays.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // A null title field means playTrackAt or onStop reset it, so the title is
                    // taken from the service once here.
                    if (this.trackTitleText == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 is shown as "0:00" in the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progressUpdater chain; it only runs while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the setProgress calls made by the updater and
                        // broadcasts report fromTouch false and are ignored. A drag while another
                        // list plays moves only the time text.
                        if (fromTouch && Audio234831.this.audioService != null) {
                            if (Audio234831.this.isPlayingCurrentPlaylist()) {
                                Audio234831.this.audioService.seekTo(progress);
                            }

                            // update time
                            Audio234831.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only if the service is actually playing right now.
                updatePlayPauseButtons(this.audioService.isPlaying()); // is playing?
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        // The local current index moves first, before any check below, so a row selection is
        // recorded even if playback cannot start.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItemToPlay = null;
        // The item comes from the adapter, so this does nothing until setupAdapter has attached
        // one.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItemToPlay = adapter.getItem(trackIndex);
        }

        if (audioItemToPlay == null) return;
        if (this.audioService == null) return;

        // The service gets this list at index 0 without autoplay, and the play intent carries the
        // chosen row in TRACK_INDEX.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        audioIntent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", trackIndex);
        startService(audioIntent);

        // Clearing the title field makes the next updateSeekBar take the title from the service.
        this.trackTitleText = null;
        // If the service is not bound yet, it is bound with the same intent and onServiceConnected
        // refreshes the screen; otherwise the seek bar is refreshed at once.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setAsSound(int index, int ringtoneType) {
        // Each precondition has its own message: mounted external storage, a playlist, a valid
        // index, a non-live item, and a phone-capable device for ringtones. Only when all hold is
        // SetRingtoneService started with the item, the playlist folder and the RingtoneManager
        // type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds are still
                        // allowed on devices without it.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { // cannot set ringtone on wifi-only device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        // Lazily finds the view; if the layout has no such view the text is dropped quietly.
        if (this.currentTimeText == null)
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (this.totalTimeText == null)
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(s);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException. Callers here pass only those three constants.
        String soundTypeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeString;
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept and saved even when the
        // title view is absent.
        this.statusText = title;
        if (this.trackTitleText == null)
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }

    }

    private void startPlaylistLoad(long maxFileAgeMilliseconds) {
        // Asks the manager to load the saved playlist file with a maximum file age. onCreate
        // passes 0 when a track info dialog was open or loading and DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms) otherwise; onRestart passes the day value. The result arrives as a
        // PlaylistManagerReceiver broadcast.
        Intent loadIntent = new Intent("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.LOAD", null,
            this, Audio234831_PlaylistManager.class);
        loadIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
            "Audio234831_playlist.json");
        loadIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxFileAgeMilliseconds);
        startService(loadIntent);
    }

    void expandPlaylist() {
        Intent expandIntent = new Intent("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio234831_PlaylistManager.class);
        // The builder gets the id, the stored shuffle and repeat modes and this class's name but
        // no resources; the resource array ids travel in the intent instead.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId =
            "Audio234831/playlist_717822_417767_234831";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();

        Playlist playlist = playlistBuilder.build();
        // The manager's static current playlist is set before the expand request is sent; the
        // receiver later reads getCurrentPlaylist for the result.
        Audio234831_PlaylistManager.setCurrentPlaylist(playlist);
        // Files, titles, descriptions and track types are the same four arrays that onCreate uses
        // for a direct build; their entries are expected to line up by index.
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio234831_track_files);
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio234831_track_titles);
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio234831_track_descriptions);
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio234831_track_types);
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
            "Audio234831_playlist.json");
        // Asks the manager to write the result to the same file that startPlaylistLoad and
        // savePlaylist use.
        expandIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager saves whatever is its current playlist, so this.playlist is installed there
        // before the save request is sent.
        Intent saveIntent = new Intent("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.SAVE", null, this,
            Audio234831_PlaylistManager.class);
        saveIntent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME",
            "Audio234831_playlist.json");
        Audio234831_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    void setupAdapter() {
        // Creates the adapter on the first call, passing this as context, row-select listener and
        // context-menu listener; later calls only swap its playlist.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                    new AudioListAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio234831));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the scroll position written by savePlaybackState into this activity's own
            // preferences, defaulting to the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // One-time auto-start after a fresh launch: a stopped service plays track 0, a paused
            // one plays track 0 only when it is paused on another list, and a playing service is
            // left alone. The flag is cleared in every case.
            if (this.refreshPlaylistOnResume && this.playlist != null && this.audioService != null) {
                boolean serviceOnThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrackAt(0);
                } else if (this.audioService.isPaused() && !serviceOnThisPlaylist) {
                    playTrackAt(0);
                }
                this.refreshPlaylistOnResume = false;
            }
        }
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        // Without a service or a list nothing changes.
        if (this.audioService == null) return;
        if (newPlaylist == null) return;
        // When the service already has a list, the new list takes over the index of the item being
        // played, so an updated copy of the same playlist keeps its place.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.resetRandom();
            // This comparison is against the field, not the argument newPlaylist; both callers pass
            // this.playlist, so the two refer to the same list.
            if (!servicePlaylist.sameInstanceAs(this.playlist)) { // not exactly the same
                // A service on an unrelated list keeps it, and the new list is not handed over.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when it still points at the service's current
                // item. Otherwise the item is looked up in the new list, first as an item and then
                // by its url. For example, a stale index and a current item found at 7 in the new
                // list make 7 the new index; an item not found gives -1.
                int pos = servicePlaylist.currentIndex(); // this is playing index
                if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    pos = -1;
                    if (currentItem != null) {
                        pos = newPlaylist.indexOf(currentItem);
                        if (pos == -1) {
                            pos = newPlaylist.indexOf(currentItem.url);
                        }
                    }
                }
                // The index is copied only when the item exists in the new list. If the track was
                // removed, newPlaylist keeps its own index.
                if (newPlaylist.isValidIndex(pos)) {
                    newPlaylist.setCurrentIndex(pos); // this will be new pos in updated playlist
                }
            }
            // The player state is copied so savePlaybackState stores what the service is actually
            // doing.
            newPlaylist.playerState = this.audioService.getState();
        }
        // Reached also when the service had no list, which then simply receives the new one at
        // index 0.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }
    //region ===== Refresh actions
    private void showRefreshAction() {
        // With the menu item present, a spinner layout becomes its action view; otherwise the wish
        // is stored in refreshSpinning for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_spinner);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    void hideRefreshAction() {
        // Removes the spinner and clears the pending wish, so a menu recreated later does not spin
        // again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }
    //endregion ===== Refresh actions

    //region ===== Requests for Permissions
    private void requestStoragePermission(int requestCode, int contextItemId) {
        // The request and row are stored first, because the dialog and the permission callback run
        // later and read them from the fields.
        this.pendingPermissionRequest = requestCode;
        this.pendingPosition = contextItemId;
        // When the storage permission is already granted, setAsSound runs at once for the code and
        // the pending fields are cleared; otherwise a request is made and
        // onRequestPermissionsResult completes it.
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // If the platform advises explaining the request, a confirm dialog comes first; OK
            // issues the request with the stored code, and Cancel or back clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio234831.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio234831.this.pendingPermissionRequest);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    Audio234831.this.pendingPermissionRequest = -1;
                                    Audio234831.this.pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new Dialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio234831.this.pendingPermissionRequest   = -1;
                            Audio234831.this.pendingPosition            = -1;
                        }
                    });
            } else {
                // Without the explanation the request is made straight away with the same code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
            // alarm.
            switch (requestCode) {
                case 1: // setting ringtone
                    this.setAsSound(contextItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // setting notification
                    this.setAsSound(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // setting alarm
                    this.setAsSound(contextItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest   = -1;
            this.pendingPosition            = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Runs setAsSound for the stored row only when the first result is granted; an empty
        // result array, as from an interrupted request, runs nothing. Unknown codes go to the base
        // class, and the pending fields are cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest   = -1;
        this.pendingPosition            = -1;
    }
    private void showConfirmDialog(String strMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(strMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this returns true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true);
    }
    private void requestSettingsPermission(int requestCode, int contextItemId) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPosition = contextItemId;
        // Asks the user to grant the write-settings permission on the system screen. OK opens that
        // screen for this package with request code 50, which onActivityResult handles; any other
        // button or cancel clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent settingsIntent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.ellavo.mp3suaratokek"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case Dialog.BUTTON_NEUTRAL:
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            Audio234831.this.pendingPermissionRequest   = -1;
                            Audio234831.this.pendingPosition            = -1;
                            break;
                    }
                }
            },
            new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio234831.this.pendingPermissionRequest   = -1;
                    Audio234831.this.pendingPosition            = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen started by requestSettingsPermission. If the
        // permission is now granted and a request and row are pending, the flow continues to the
        // storage permission step; if not, the pending state is dropped. Row 0 passes the check
        // because only -1 means none.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 &&
                        this.pendingPosition != -1) {
                        requestStoragePermission(this.pendingPermissionRequest,
                            this.pendingPosition);
                    }
                } else {
                    this.pendingPermissionRequest   = -1;
                    this.pendingPosition            = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    //endregion ===== Requests for Permissions

    //region ===== Preference Constants
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Keys in this activity's own preferences: the scroll index, the player state name and the
     * current track index, written by savePlaybackState.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    //endregion ===== Preference Constants

    private void savePlaybackState() {
        // Nothing is stored before the layout manager exists; onCreate creates it.
        if (this.layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible, NO_POSITION
            // becomes 0 so the list reopens at the top.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // The player state and current index are stored only when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks ringtone
        // setting.
        TelephonyManager telManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //region ===== Track Info
    void onTrackInfoReady(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Called when a track info lookup ends. The task fields are cleared first, then the dialog
        // work is posted to uiHandler: the progress dialog is removed, the info texts are built,
        // and the info dialog opens.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference and treated like null, giving
                    // just the item's title and no status block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line;
                        // for example "Intro" and "Now On Air" become "Intro", an empty line, then
                        // "Now On Air".
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio234831.this.trackInfoTitle =
                                audioItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            Audio234831.this.trackInfoTitle = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus is reported as online, zero as offline.
                        if (trackInfo.streamStatus != 0) {
                            sb.append(getString(R.string.metadata_status_online))
                                .append(nl);
                        } else {
                            sb.append(getString(R.string.metadata_status_offline))
                                .append(nl);
                        }

                        // The status block lists current and unique listeners, peak, maximum and
                        // bitrate, one line each, with no separator after the bitrate line.
                        sb.append(getString(
                            R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                            .append(nl);


                        sb.append(getString(
                            R.string.metadata_peak_listeners, trackInfo.peakListeners))
                            .append(nl);


                        sb.append(getString(
                            R.string.metadata_max_listeners, trackInfo.maxListeners))
                            .append(nl);

                        sb.append(getString(
                            R.string.metadata_bitrate, trackInfo.bitrate));

                        Audio234831.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio234831.this.trackInfoTitle = audioItem.title;
                        Audio234831.this.trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections, and only the title, status and description can appear.
                    Audio234831.this.trackInfoArtist = "";
                    Audio234831.this.trackInfoAlbum = "";
                    Audio234831.this.trackInfoYear = "";
                    Audio234831.this.trackInfoDescription = audioItem.description;

                    // The scroll position is reset so new info opens at the top; onPrepareDialog
                    // applies it.
                    Audio234831.this.trackInfoScrollY = 0;
                    Audio234831.this.showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog opens because onPrepareDialog
                    // fills the fields only when it is true.
                    Audio234831.this.showDialog(2); // show "info" dialog

                    Audio234831.this.isNewLastBadHtml(audioItem.url);
                }
            });
        }
    }

    private String buildNowPlayingText(AudioItem trackItem) {
        // Builds the share text for one item: the title, or the url when the title is empty, then
        // album, artist and year joined by ", " in parentheses, then the url again for remote
        // items. For example title "Intro", album "Best" and artist "Band" give "Intro (Best,
        // Band)". The result is wrapped in the listening_to string.
        String nowPlayingText = "";
        if (trackItem != null) {
            nowPlayingText = trackItem.title;
            // An item without a title uses its url alone, without the metadata part or a second
            // url.
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = trackItem.url;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = trackItem.url;
                }
            } else {
                boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0;
                boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0;
                boolean hasYear = trackItem.year != null && trackItem.year.length() > 0;
                // The parentheses are added only when at least one of album, artist and year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += trackItem.album;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackItem.artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackItem.year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackItem.artist;
                        if (hasYear) {
                            nowPlayingText += ", " + trackItem.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackItem.year;
                    }
                    nowPlayingText += ")";
                }

                // For remote items the url follows after one space.
                if (trackItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += trackItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    //region ===== TrackInfoTask
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by onTrackInfoReady.
     */
    TrackInfoTask trackInfoTask;

    /**
     * State of the info dialog: showingTrackInfo is cleared by its OK button and by cancel, and it
     * and the text fields are saved in onSaveInstanceState and read back in onCreate so the dialog
     * can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Read back from the "LastBad7Html" instance state key; volatile because it may be read from
     * threads other than the UI thread.
     */
    volatile String lastBadHtml;

    private boolean isNewLastBadHtml(String lastBadHtml) {
        // True only for a non-null url that differs from the stored value; onPrepareDialog uses it
        // to choose between starting an AudioLoader for a live item and showing empty info
        // straight away.
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }
    //endregion ===== TrackInfoTask
    //endregion ===== Track Info

    //region ===== AndromoActivity overrides
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver.
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio234831_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Main content view
        setContentView(R.layout.audio_main);
    }
    //endregion ===== AndromoActivity overrides

    //region ===== onEventListeners
    @Override
    public final void onItemSelected(int position) {
        // A tap on a row plays it; negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row, so onContextItemSelected
        // can switch on the group and use the item id as the index. Invalid rows get no entries at
        // all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog and is offered only when the row has an
                // item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setAsSound repeats.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 (download, stream, cancel, play-at, play, pause, stop, reset
            // position, delete) appear only for cacheable items.
            if (audioItem != null && audioItem.isCacheable()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row and goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // The write-settings permission is asked first; once it holds, the storage
                    // permission step runs, and that order is kept by onActivityResult for the
                    // settings path.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Share text falls back to listening_to with the app name when the
                            // built text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, this.themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // the progress dialog reads pendingTrackInfoItem to start the lookup.
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Downloads need a cacheable, non-live item. A bound cache service is called
                    // directly; otherwise the request goes to AudioCacheService as a DOWNLOAD
                    // intent with the url. Group 11 passes true as the third argument and as
                    // AUTOPLAY, group 12 passes false for both.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, false);
                            // This break leaves the whole switch, so the intent fallback below
                            // runs only without a bound cache service.
                            break;
                        }
                        Intent downloadIntent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start playback of the row.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current item of the list the service
                // is playing, so a long press on another row does not touch playback.
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                }
                break;
            case 18:
                // Reset position: for the playing row the service seeks to 0 and the cached
                // progress is zeroed; for other rows only the cached progress is zeroed, which
                // needs the cache service. Rows are redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // As with downloads, a bound cache service deletes directly and the break
                        // skips the DELETE intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its guards skipped the action.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                // Play hands this.playlist to the service and plays its current index, or 0
                // without a list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent audioIntent = new Intent(
                        this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                    audioIntent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.currentIndex() : 0);
                    audioIntent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
                    this.startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                // With the service on this list, prev and next are sent to the service; otherwise
                // only the local index moves and the rows are redrawn, without any sound.
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the
                // stored mode, with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }
    //endregion ===== onEventListeners

    //region ===== Activity events
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog state, refresh flags and title under the keys that onCreate reads
        // back. The pending item is stored only while a lookup is running, and its presence on
        // restore makes onCreate load the playlist with a zero maximum age.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no "TrackInfoScrollY" key is written and onCreate defaults it to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is prepared; unknown repeat modes check the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With sharing enabled the share item always shows as an icon; otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshVisible is set. A spinner requested before the
        // menu existed is applied now, which also clears refreshSpinning.
        if (this.refreshVisible) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own overload is called with the inflater and false.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the scroll and player state first, then expands the playlist from the
            // resource arrays again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service has a track, the share text is its now-playing text unless
                // that is empty or no_track, and remote items add their url. Without a service
                // track, the text is built from this list's current item. Empty text falls back to
                // the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else {
                    if (this.playlist != null && this.playlist.currentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(
                            this.playlist.currentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them; the
            // repeat entries act and report handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (handled) return handled;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog
        // and onSaveInstanceState, and both its OK and cancel clear showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog shown while a lookup runs.
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            Audio234831.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio234831.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes dialog 3, so
                // the next showDialog(3) builds a new one; when no task is running, none of this
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio234831.this.trackInfoTask != null) {
                            Audio234831.this.trackInfoTask.cancel(true);
                            Audio234831.this.trackInfoTask = null;
                            Audio234831.this.pendingTrackInfoItem = null;
                            Audio234831.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation. For dialog 2 it
        // fills each section and hides any with empty text; for dialog 3 it starts the lookup for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text; all three are shown
                // together when the text is non-empty and all three hidden otherwise. The same
                // pattern repeats for album, year, status and description.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio234831.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live item starts an AudioLoader when isNewLastBadHtml accepts its url, or reports
            // empty info at once otherwise. Other items use an AssetInfoTask for assets and a
            // StreamInfoTask for everything else; each task reports through its listener.
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLive()) {
                    if (isNewLastBadHtml(infoItem.url)) {
                        AudioLoader shoutcastTask = new AudioLoader(new Audio234831LoadListener(this, infoItem));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(infoItem.url);
                    } else {
                        onTrackInfoReady(infoItem, TrackInfo2.empty());
                    }
                } else {
                    Audio234831InfoCallback listener = new Audio234831InfoCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = infoItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist's audio folder; an empty or
                            // null folder, or a playlist not loaded yet, means the asset root.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // The asset is opened on this thread and only the file descriptor goes
                            // to the task.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog gives way to the item's title and description.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio234831ShowInfoRunnable(this, infoItem));
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(listener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(infoItem.url);
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item there is nothing to look up, and an error runnable is
                // posted instead.
                this.uiHandler.post(new Audio234831ErrorRunnable(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, then chooses the playlist path. With the manager idle, an expandable
        // playlist is loaded through the manager and any other is built at once from the resource
        // arrays. With the manager busy, only flags are set and the result arrives later through
        // the receiver registered in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio234831_activity_title);

        // The music controls are inflated into the stub before the buttons are looked up, since
        // the buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The same activity handles clicks for play, pause, prev, next and both indicators through
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        // setupAdapter and savePlaybackState rely on this layout manager.
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }

        boolean wasGettingTrackInfo = false;
        // The track info state, title and refresh flags saved in onSaveInstanceState are restored
        // here. A pending info item means a lookup was running before recreation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                this.pendingTrackInfoItem = trackItem;
                wasGettingTrackInfo = true;
            } else {
                this.pendingTrackInfoItem = null;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch, without saved state, arms the one-time auto-start.
        this.refreshPlaylistOnResume = savedInstanceState == null;

        // While the manager is already loading or expanding, starting another load here is
        // skipped.
        if (!Audio234831_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio234831_track_types,
                R.array.Audio234831_track_files);

            if (this.playlistExpandable) {
                this.refreshVisible = true;
                // A zero maximum age is passed when a track info dialog was open or loading,
                // otherwise one day.
                startPlaylistLoad(this.showingTrackInfo || wasGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays with
                // the stored modes, and the adapter is set up without a manager round trip.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId =
                    "Audio234831/playlist_717822_417767_234831";
                playlistBuilder = playlistBuilder.withResources(this,
                    R.array.Audio234831_track_files,
                    R.array.Audio234831_track_titles,
                    R.array.Audio234831_track_descriptions,
                    R.array.Audio234831_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.className = getClass().getName();
                this.playlist = playlistBuilder.build();

                setupAdapter();
            }
        } else {
            // On recreation the restored flags stand; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio234831_track_types,
                    R.array.Audio234831_track_files);
                this.refreshVisible = this.playlistExpandable;
            }

            // An expansion in progress keeps the refresh spinner visible.
            if (Audio234831_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume Control Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the contentAdLayout view.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when a display is available.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Apply color theme to playback controls
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the ads are refreshed and the playlist is synced again from the
        // manager's stored status: EXPANDED starts a new expansion, SAVED reloads the file with a
        // one-day maximum age, and other statuses do nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status =
                Audio234831_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Called when the activity will start interacting with the user.
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state on every pause; setupAdapter reads them back.
        super.onPause();

        savePlaybackState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called just before the activity becomes visible.
    @Override
    protected void onStart() {
        // Binds both services once per start and registers the receivers, each only if not already
        // registered; onStop clears them all so the next start repeats this. updateSeekBar only
        // has an effect if the service is already bound; otherwise onServiceConnected does the
        // same work.
        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent audioIntent = new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, this,
                AudioService.class);
            audioIntent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service bind shares the audio service's guard, and onStop unbinds both
            // together.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.mp3suaratokek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // The ringtone receiver listens for the set and error results of SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // The manager receiver listens for loaded, not-loaded, saved, expanded and error results.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is saving or expanding, cancels the
        // cache sync, unbinds both services, unregisters the receivers and drops cached views and
        // the spinner.
        super.onStop();

        if (this.playlistExpandable) {
            // Saving is skipped while the manager is busy with this playlist.
            if (!Audio234831_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets CacheSyncTask stop at its next per-item isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding, also of a bind not yet connected or dropped, resets both flags, so onStart
        // binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Each receiver field is cleared after unregistering, so onStart registers a new one.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are found again by their setters and by updateSeekBar on the next start.
        this.trackTitleText = null;
        this.seekBar = null;

        // The spinner is hidden and its pending wish cleared.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the pending item and the service reference.
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    //endregion ===== Activity events

    //region ===== AndromoActivity.onToolBarSwatchReady
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        // A swatch of -1 means no toolbar color: the controls keep their background, and
        // applyThemeColors derives colors from the theme when statusColor is also -1.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }
    //endregion ===== AndromoActivity.onToolBarSwatchReady

    //region ===== Sync support
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache records with the files on disk and with the service's playback, on
         * a background thread. The activity field must be set before execute. Items with a missing
         * file, or all of them when caching is disabled, lose their downloaded mark; queued items
         * are downloaded when auto-download is on. The playing row gets STREAMING, PLAYING or
         * PAUSED, and rows marked PLAYING or STREAMING that no longer play become STOPPED.
         */
        Audio234831 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result tells onPostExecute whether the rows need redrawing.
            boolean madeChanges = false;

            // Nothing is synced until both the playlist and the cache service exist.
            if (this.activity.playlist != null &&
                this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the playingCurrent checks below already keep every row out of the playing
                    // branches.
                    boolean playingCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (playingCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int pageSize = this.activity.playlist.size();
                    for (int i = 0; i < pageSize; i++) {
                        // Cancellation is checked once per item, so the loop ends at the next row
                        // after onStop cancels it.
                        if (isCancelled())
                            break;

                        AudioItem itemToSync = this.activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String itemUrl = itemToSync.url;
                            boolean itemPlaying = itemToSync.matches(currentItem);
                            // Only urls the cache already tracks get the downloaded and status
                            // checks; the playing-row status below is set even for untracked urls.
                            if (this.activity.audioCacheService.contains(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) { // DOWNLOADED
                                    // The downloaded mark stays only when caching is enabled, the
                                    // url is non-empty and the file at the cache path exists. For
                                    // example, a file deleted outside the app with caching on
                                    // makes keepFile false, so the row is marked not downloaded.
                                    boolean keepFile = cacheEnabled
                                        && this.activity.audioCacheService != null
                                        && itemUrl != null && itemUrl.length() > 0
                                        && (new File(this.activity.audioCacheService.getFilePath(itemUrl))).exists();
                                    if (!keepFile) {
                                        this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                        madeChanges = true;
                                    }
                                }
                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Auto-download starts queued items only when they are cacheable
                                // and not live.
                                if (autoDownload && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (itemToSync.isCacheable() &&
                                        !itemToSync.source.isLive()) { // NOT LIVE
                                        this.activity.audioCacheService.download(itemToSync.url, false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
                                    cacheItemStatus == CacheItem.Status.STREAMING) &&
                                    (!playingCurrent ||
                                    !itemPlaying)) { // NO LONGER PLAYING OR STREAMING
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the playing item, or whose list the service no longer plays,
                                    // is reset to STOPPED.
                                    this.activity.audioCacheService.setStatus(
                                        itemUrl, CacheItem.Status.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The playing row reports STREAMING or PLAYING while the service plays
                            // and PAUSED when paused; any other state leaves its status unchanged.
                            if (playingCurrent &&
                                itemPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(itemUrl, CacheItem.Status.STREAMING);
                                        madeChanges = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemUrl, CacheItem.Status.PLAYING);
                                        madeChanges = true;
                                    }
                                } else {
                                    if (this.activity.audioService.isPaused()) { // is paused
                                        this.activity.audioCacheService.setStatus(itemUrl, CacheItem.Status.PAUSED);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file existence check runs; playback
                    // statuses are left as they are.
                    int pageSize = this.activity.playlist.size();
                    for (int i = 0; i < pageSize; i++) {
                        if (isCancelled())
                            break;

                        AudioItem itemToSync = this.activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String itemUrl = itemToSync.url;
                            if (this.activity.audioCacheService.contains(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) { // DOWNLOADED
                                    boolean keepFile = cacheEnabled
                                        && this.activity.audioCacheService != null
                                        && itemUrl != null && itemUrl.length() > 0
                                        && (new File(this.activity.audioCacheService.getFilePath(itemUrl))).exists();
                                    if (!keepFile) {
                                        this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, it reported changes, and the
            // recycler view still exists.
            if (!isCancelled() &&
                (Boolean) result &&
                this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion ===== Sync support

    private int lastRotation = -1;
}
