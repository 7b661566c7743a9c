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

/**
 * The activity passes itself as all three leading arguments when it creates AudioListAdapter, so
 * the adapter's row selection and row context-menu callbacks land in onItemSelected and
 * onCreateItemContextMenu below, while control bar buttons land in onClick.
 */
public class Audio234829 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemSelectListener, AudioListAdapter.ContextMenuListener {
  /**
   * Compared with an item url in isDifferentFromLastHtml; when a live item's url equals it, the
   * info lookup is skipped and empty info is shown. It is saved and restored with the instance
   * state, so the comparison survives recreation.
   */
  volatile String lastBadHtml;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState, reapplied in
   * onPrepareDialog by a posted scrollTo, and reset to 0 whenever showTrackInfo fills in new info.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the info dialog is closed by OK or cancel; onPrepareDialog fills
   * the dialog only while it is set, and onCreate uses it to pass a zero maximum cache age to
   * loadPlaylist.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo strings are the dialog's contents; a null or empty value hides that section's
   * heading, divider line and text in onPrepareDialog, and the title falls back to a "no title"
   * string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as a Parcelable, so a non-null value after
   * recreation means a lookup was in progress; it is cleared when info is shown, when the progress
   * dialog is cancelled and in onDestroy.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it; showTrackInfo clears it before posting its UI work.
   */
  TrackInfoTask trackInfoTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Local playlist; null until built or loaded, and replaced as a whole by PLAYLIST_LOADED and
   * PLAYLIST_EXPANDED broadcasts, so other code must not hold an older reference across those
   * events.
   */
  private Playlist playlist;
  private Toast toast = null;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * and shown again after recreation; the audio service receiver compares it with the "no track"
   * string.
   */
  private String statusText;
  /**
   * Taken from the binder's serviceRef in onServiceConnected; stays null until the first
   * connection and is set back to null in onDestroy, so every use checks it.
   */
  private AudioService audioService;
  /**
   * Whether audio service is bound to this activity.
   */
  private boolean serviceBound = false;
  /**
   * Taken from the binder in cacheConnection; null until connected, and cache menu actions fall
   * back to service intents while it is null.
   */
  private AudioCacheService cacheService;
  /**  Whether cache service is bound to this activity. */
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background reconcile of cache states, started on each cache service connection and cancelled
   * in onStop.
   */
  private CacheUpdateTask cacheTask;
  private boolean retainingInstance;
  /**
   * Decides whether the playlist comes from the playlist manager (load, expand, save on stop,
   * reload on restart) or is built directly from resource arrays; saved with the instance state.
   */
  private boolean playlistExpandable;
  /**
   * True only when onCreate runs without saved state. Whichever of setupAdapter and
   * onServiceConnected first sees both a playlist and a service may start track 0, then clears it
   * so later calls do nothing.
   */
  private boolean initialLoad;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Toggled by the blink runnable on each tick; it starts false, so the first tick hides the
   * current time.
   */
  private boolean blinkVisible = false;
  private View trackInfoView;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheRequest pendingRequest;

  /**
   * Builds the event name by lowercasing "Audio" and appending "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Created during construction, so posted runnables run on the thread that created the activity;
   * showTrackInfo and the info lookup use it to run dialog work there.
   */
  private final Handler handler = new Handler();

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  static private AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();
  @Override
  protected boolean isParentReachable() {
    return sParentHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio234829_activity_title);
  }

  private int toolbarColor;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // A color of -1 means no swatch color; the control bar background is then left as it is, but
    // the text color is still applied.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        if (layout != null) {
          layout.setBackgroundColor(toolbarColor);
        }
    }
    applyToolbarColors(textColor);
  }

  /** Applies the specified color to the icons and text. */
  private void applyToolbarColors(int primaryColor) {
    // A primaryColor of -1 means derive the color from the toolbar theme's text color; when that
    // theme attribute does not resolve (resId 0) the previous primaryColor is kept.
    if (primaryColor == -1) {
      int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (resId != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
      }
    } else {
      this.primaryColor = primaryColor;
    }

    // The accent defaults to the primary color and is replaced by the theme's secondary text color
    // when the toolbar theme resolves; the accent tints only the shuffle and repeat indicators,
    // every other control gets the primary color.
    this.accentColor = this.primaryColor;

    int toolbarResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarResId != 0) {
      this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarResId), this.primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Stays -1 until onCreate fills it from AppUtils.getThemeColor; it is passed to
   * AppUtils.getAppName for fallback share text.
   */
  int themeIndex = -1;

  // determine primary and accent colors
  private int primaryColor = -536870913;
  /**
   * Both colors are overwritten by applyToolbarColors(-1) at the end of onCreate when the toolbar
   * theme resolves, and again when a toolbar swatch arrives.
   */
  private int accentColor = -536870913;

  /**
   * Set when bindService is called and not yet cleared by onServiceConnected, so onStart does not
   * bind twice; onStop unbinds when either this or serviceBound is set and then clears both.
   */
  private boolean serviceBinding = false;

  /**
   * Builds the share or status line for one item. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)"; a remote item then gets " " plus its url. A null or empty
   * title yields just the url, or "" when the url is empty too. The result always goes through the
   * listening_to format string, also for a null item, whose argument is then "".
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // The parenthesised part is added only when at least one of artist, album or year is
        // present; each later field is joined with ", " after whichever came first.
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // Remote items get their url appended even after metadata, so shared text carries a link.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      } else {
        String uri = item.url;
        if (uri != null && uri.length() > 0) {
          text = item.url;
        } else {
          text = "";
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts a sound change that needs storage write access. The request code selects the sound type
   * (1 ringtone, 2 notification, 3 alarm) and position holds the playlist position. Both are stored
   * first so onRequestPermissionsResult can finish the job. With the permission already granted,
   * the service starts at once and the pending values are reset.
   */
  private void setSoundWithPermission(int requestCode, int position) {
    // Storing both values first lets the dialog's OK handler and onRequestPermissionsResult, which
    // run later, recover the request code and position.
    pendingRequestCode = requestCode;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, a confirm dialog explains the need
      // before the system prompt; otherwise the system prompt is requested directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int choice) {
              switch (choice) {
                // OK
                case Dialog.BUTTON_POSITIVE:
                  // Uses the stored pendingRequestCode rather than the method argument, since this
                  // handler runs after the method has returned.
                  ActivityCompat.requestPermissions(Audio234829.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                // Cancel
                case Dialog.BUTTON_NEGATIVE:
                default:
                  // Cancel, any other button and dismissal all clear both pending values, so a
                  // later permission result does nothing for this request.
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          }
        );
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission already held: the request code maps straight to a sound type (1 ringtone, 2
      // notification, 3 alarm); any other code starts nothing.
      switch (requestCode) {
        case 1:
          startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // Resetting here keeps onActivityResult from repeating the request, since it acts only while
      // both pending values differ from -1.
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty grantResults, as when the request is interrupted, or a denial starts nothing;
        // the pending values are still cleared below.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Runs for every request code, including those passed to super, so any permission result ends
    // the pending sound request.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, no older than the given
   * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
   * PlaylistManagerReceiver handles once onStart has registered it.
   */
  private void loadPlaylist(long  maxCacheAgeMillis) {
    Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.LOAD",
        null, this, Audio234829_PlaylistManager.class);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234829_playlist.json");
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
    startService(intent);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    /**
     * Callback method called when the service has been connected.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to LocalBinder and its serviceRef dereferenced, so the service must be
      // in this process.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused when the activity connects gets the blinking time at
      // once, matching what the Paused broadcast would do.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has no tracks, so it takes this playlist without auto-play; nothing is
        // started here.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
        // This runs only on the first create, and the flag is cleared so later reconnections do
        // not restart track 0. As in refreshPlaylistAdapter, a playing service is not interrupted.
        if (initialLoad) {
          // && binds tighter than ||, so this reads: stopped, or paused on a different playlist.
          // Example: service paused on this same playlist, so track 0 is not restarted.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist)) {
            playTrackAt(0);
          }
          initialLoad = false;
        }
      }
      updateShuffleIndicator(getShuffleModePref());
      updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Callback method called when the service has been abruptly disconnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    /**
     * Callback method called when the service has been connected.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      cacheBound = true;
      // The cache file is requested before the update task starts, so the task reads entries from
      // this cache.
      cacheService.requestCache("Audio234829_cache.dat");
      // A fresh task per connection, since an AsyncTask runs only once; it holds the activity
      // reference because it reads the activity's fields from its worker thread.
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = Audio234829.this;
      cacheTask.execute();
    }

    /**
     * Callback method called when the service has been abruptly disconnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // A dropped cache connection also forgets any pending cache request.
      pendingRequest = null;
    }
  };

  private void setTrackTitle(String title) {
    // Stored before the view lookup so the text survives in the saved state even when the view is
    // missing.
    statusText = title;
    // The view is looked up lazily; onStop and playTrackAt set it back to null, and updateSeekBar
    // treats null as a cue to refresh the title from the service.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  void expandPlaylist() {
    Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio234829_PlaylistManager.class);
    // The playlist stored in the manager here is built without resource arrays and carries only
    // id, source, shuffle and repeat modes and class name; the arrays travel as resource ids in
    // the intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio234829"+"/"+"playlist_717822_417767_234829";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleModePref();
    expander.repeatMode = getRepeatModePref();
    expander.className = getClass().getName();
    Audio234829_PlaylistManager.setCachedPlaylist(expander.build());
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234829_track_files);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234829_track_titles);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234829_track_descriptions);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234829_track_types);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234829_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file right after expanding, so a
    // later load can find it.
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or onStop
    // runs.
    showRefreshSpinner();
  }

  void setupAdapter() {
    if (recyclerView != null) {
      // The adapter is created once and later only given the new playlist, so row views are reused
      // across playlist reloads.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio234829));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // get index for the selected item (saved with preferences)
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      // Scroll position comes from the activity-private preferences written by savePlaybackState,
      // defaulting to the first row.
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Same rule as in onServiceConnected: start track 0 when the service is stopped, or paused
      // on a different playlist, and only on the first create.
      if (initialLoad && playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrackAt(0);
        }
        initialLoad = false;
      }
    }
  }

  /** Starts playing the track at the given position. */
  private void playTrackAt(int position) {
    // The local current index moves even when nothing is played below, for instance while the
    // service is not yet connected.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // Playback is started only when the adapter has an item at this position and the service is
    // connected.
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      // The index goes in the intent extra, while the service's startIndex is reset to 0 above.
      intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes the next updateSeekBar fetch the service's
      // now-playing text.
      trackTitleView = null;
      // startService has already delivered the play intent; binding here only lets a later
      // connection update the UI, otherwise the seek bar is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Reads the stored enum name, default OFF; valueOf throws IllegalArgumentException when the
   * stored string is not a RepeatMode name. The playlist or service fallback is reached only if no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatModePref() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      repeatMode = (playlist != null) ? playlist.repeatMode
                              : (audioService != null) ? audioService.getRepeatMode()
                              : Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon, then stores the name
   * with commit, which writes synchronously; the toast is shown only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /** Updates the repeat indicator icon. */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ALL_TRACKS and OFF use the same repeat icon and differ only by tint (primary versus
      // accent), while ONE_TRACK switches to the repeat-one icon.
      switch (repeatMode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /** Gets the shuffle mode preference. */
  private Playlist.ShuffleMode getShuffleModePref() {
    // Same pattern as getRepeatModePref: stored name with SEQUENTIAL as default, and valueOf
    // throws on a name that is not a ShuffleMode.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      shuffleMode = (playlist != null) ? playlist.shuffleMode
                              : (audioService != null) ? audioService.getShuffleMode()
                              : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /** Sets the shuffle mode. */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // The local playlist is reshuffled each time SHUFFLE is chosen, including when it was
      // already on.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is reshuffled only when there is no local playlist or it does not
        // have the same tracks as the local one; otherwise only its mode is set.
        if (playlist != null ? (!servicePlaylist.hasSameTracks(playlist)) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /** Updates the shuffle indicator icon. */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SHUFFLE only retints the current drawable; SEQUENTIAL also resets the drawable before
      // tinting it with the accent.
      switch (shuffleMode) {
        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes 0.
      // Nothing is saved when no layout manager exists.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // save list index
          editor.putInt("listIndex", listIndex);
          // Player state and current track are stored only when a playlist exists; the list index
          // is stored regardless.
          if (playlist != null) {
            // save current track
            editor.putString("playerState", playlist.playerState.name());
            int currentIndex = playlist.currentIndex();
            editor.putInt("currentTrack", currentIndex);
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the local playlist to the service and starts at the playlist's current index,
      // or 0 without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int startIndex = 0;
          if (playlist != null) {
            startIndex = playlist.currentIndex();
          }
          intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", startIndex);
          // PLAYER_TYPE 0 is sent whatever playerType was read in onStart.
          intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next are service actions; otherwise
        // only the local cursor moves and the list is redrawn, and nothing plays.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference rather
        // than the playlist's field.
        Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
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

  /** Sets the current time */
  private void setTimeCurrent(String time) {
    // The view is looked up lazily and cached; onStop does not clear this one.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /** Sets the total time. */
  private void setTimeTotal(String time) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /** Resets the seek bar and the current time. */
  private void resetSeekBar() {
    // Puts the bar at 0 and the label at "0:00" without touching the total time.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /** Updates the seek bar */
  private void updateSeekBar() {
    // The seek bar is looked up again on every call, because onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is usable only while the service's playlist matches this one; otherwise it is
      // disabled and the buttons keep their state.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          // A position of -1 is shown as 0 and "0:00"; the same holds for a -1 duration in the
          // total label.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTimeTotal(TimeFormatter.format(total));
          } else {
            setTimeTotal("0:00");
          }
          // While playing, a tick is scheduled after 1000 ms; seekRunnable reschedules itself as
          // long as playback continues.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is installed on each call. Only user drags seek, and only while this
        // playlist is still the service's one; the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Nothing toggles until timeCurrentView has been looked up; the flag flips after each
      // visibility change.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Starts blinking the current time. */
  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /** Stops blinking the current time and shows it. */
  private void stopBlinking() {
    // Requires timeCurrentView to have been looked up; otherwise the controller is not stopped
    // here. The label is forced visible because blinking may have left it hidden.
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      // Runs on the seek bar's thread through postDelayed. A position of -1 is passed to
      // setProgress unchanged but shown as "0:00"; the tick reposts itself each second only while
      // the service is playing.
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /** Updates the play and pause buttons. */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when the service is playing and its playlist matches this one.
    // Example: service playing another list, so play stays visible here.
    boolean thisList = (isPlaying && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (thisList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (thisList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Whether the audio service is playing the track in this playlist. */
  private boolean isPlayingThisPlaylist() {
    // Checks only that the service's playlist matches this one, so it is also true while the
    // service is paused or stopped on it.
    return (audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist()));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Info dialog; its inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll position.
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // customize Alert Dialog
        dialog = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling the
              // view and the saved state no longer records a shown dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
      } break;

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and removes the dialog so the next
        // showDialog builds a fresh one; with no task, the dialog is only dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // cancel getting track info
            if (trackInfoTask !=null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      } break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // The five sections share one rule: non-empty text shows heading, line and text, while null
      // or empty hides all three.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling at
            // once could be clamped to the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll position
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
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
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // The lookup path depends on the source. Live streams are queried unless their uri matches
      // lastBadHtml, in which case empty info is shown. Assets are opened from the playlist
      // folder, and other items are read from their uri. If there is no pending item, the progress
      // dialog is removed on the next loop pass, with a toast, instead of showing forever.
      final AudioItem item = pendingTrackItem;
      // pendingTrackItem is set by the info menu action before showDialog, or restored from the
      // saved state.
      if (item != null) {
        if (item.source.isLive()) {
          // isDifferentFromLastHtml is false for a null url, so a live item without a url also
          // gets the empty info shown.
          if (isDifferentFromLastHtml(item.url)) {
            AudioLoader task = new AudioLoader(new Audio234829LoadListener(this, item));
            trackInfoTask = task;
            task.execute(item.url);
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          InfoCallback callback = new Audio234829InfoCallback(this, item);
          // Assets and other non-live items share one callback; only the task that reads the data
          // differs.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            // The task is stored before execute, so cancelling the progress dialog can reach it.
            try {
              String uri = item.url;
              String folder = (playlist != null) ? playlist.folder : null;
              // Example: folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty
              // folder uses "a.mp3" alone. openFd throws IOException when the asset cannot be
              // opened, which leads to the catch below.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();
              // The lookup state is cleared before the runnable is posted, so the progress
              // dialog's cancel listener finds no task.
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio234829ShowInfoRunnable(this, item));
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.url);
          }
        }
      } else if (handler != null) {
        // With no item, an error runnable is posted instead of leaving the progress dialog up.
        handler.post(new Audio234829ErrorRunnable(this));
      }
    }
  }

  /**
   * Managed dialog ids used with showDialog and removeDialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  static final int DIALOG_TRACK_INFO = 2;

  /**
   * Asks the user to confirm the dialog operation.
   * @param msg the message to show.
   * @param onClickListener the action to take when selected.
   * @param onCancelListener the action to take when cancelled.
   */
  private void showConfirmDialog(String msg,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves both buttons, so it tells OK from Cancel by the button value;
    // back or outside taps go to the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  private boolean isDifferentFromLastHtml(String uri) {
    boolean  different = false;
    if (uri != null && !uri.equals(lastBadHtml)) {
      different = true;
    }
    return different;
  }

  /** Whether the cached file for the given uri exists. */
  private static boolean isCachedFile(Audio234829 activity, String uri) {
    // Static and given the activity explicitly because CacheUpdateTask calls it from its worker
    // thread; true only when the cache service is bound, the uri is non-empty and the file at the
    // cache path exists.
    return activity.cacheService != null && uri != null && uri.length() > 0
        && new File(activity.cacheService.getFilePath(uri)).exists();
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // The task and pending item are cleared at once on the calling thread; the dialog work below
    // is posted to handler, so it runs on the handler's thread whatever thread calls this.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog for it
          // builds a fresh one.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // This compares against the empty() instance by reference. Only a real result fills the
          // stream status lines, and streamStatus != 0 counts as online.
          if (trackInfo != null && trackInfo !=TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Five status lines are joined by the line separator: online or offline (any non-zero
            // streamStatus counts as online), listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (trackInfo.streamStatus != 0 ?
                getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + lineSep
                + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so those sections stay hidden in
          // onPrepareDialog; the description comes from the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog on an already created managed dialog calls onPrepareDialog again, which
          // fills in the fields just set.
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastHtml(item.url);
        }
      });
    }
  }

  /** Shows a toast message. */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      // A single Toast is created once and reused, so quick repeated taps replace its text instead
      // of queueing several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /** The pending request code. */
  private int pendingRequestCode = -1;
  /** The pending playlist position. */
  private int pendingPosition = -1;

  private void startSetRingtoneService(int position, int type) {
    // External storage must be mounted; otherwise a toast names the sound type through
    // getRingtoneTypeName.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        // An invalid position yields no item and the "could not get selected item" toast.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Live streams cannot be set as a sound; the toast names the requested type.
          if (item.source.isLive()) {
            // can't set the ringtone on live streams
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without a phone.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              // The item, playlist folder and type are handed to SetRingtoneService; its outcome
              // is broadcast back to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      default:
        // All callers here pass one of the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telMgr = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    // Devices report PHONE_TYPE_NONE when they have no phone radio; a missing TelephonyManager
    // counts as having telephony.
    if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }
    return hasTelephony;
  }

  private boolean canWriteSettings() {
    // Below API 23 the write-settings permission is granted at install, so the check always passes
    // there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? Settings.System.canWrite(this) : true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The settings screen's result code is not used; the permission is checked directly, since the
    // user may leave that screen by back after changing it.
    if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Granted with a pending request: continue to the storage permission step with the stored
        // code and position.
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          setSoundWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        // Still not allowed to write settings, so the pending request is dropped.
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Result code for Settings activity. */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Requests the write settings permission.
   * @param requestCode the request code.
   * @param position the playlist position.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    // The values are stored before the dialog so onActivityResult can resume the request after the
    // settings screen returns.
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, final int choice) {
          switch (choice) {
            // OK
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri opens the write-settings page for this application.
              intent.setData(Uri.parse("package:com.ellavo.mp3suaratokek"));
              startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
              break;

            // Cancel
            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      }
    );
  }

  @Override
  public void onItemSelected(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // An invalid position adds no entries at all; every entry carries the playlist position as its
    // item id and the action as its group id.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0,
        R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0,
        R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, 0,
        R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
      // Download, stream, cancel and the play, pause, stop, reset and delete entries appear only
      // for cacheable items.
      if (item != null && item.isCacheable()) {
        menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(MENU_GROUP_PLAY_AT, position, 0, R.string.audio_context_menu_play_at);
        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        menu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_file);
      }
    }
  }

  /**
   * Group ids act as action codes in onContextItemSelected, so each must be distinct.
   */
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_DOWNLOAD = 11;
  private static final int MENU_GROUP_STREAM = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_AT = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_POSITION = 18;
  private static final int MENU_GROUP_DELETE_FILE = 19;

  /** Whether to show the ringtone menu item. */
  private boolean ringtoneEnabled = true;
  /**
   * The notification, alarm and share flags gate both the menu entry and its action;
   * shareMenuEnabled governs the toolbar share item instead.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean isHandled = false;
    int itemId = item.getItemId();
    // The item id is the playlist position set in onCreateItemContextMenu; -1 goes straight to
    // super.
    if (itemId != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case MENU_GROUP_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.source.isLive();
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // Two permission stages: without write-settings permission the settings screen is
            // requested first, and onActivityResult then calls setSoundWithPermission with the
            // same code (1 ringtone, 2 notification, 3 alarm).
            if (canWriteSettings()) {
              setSoundWithPermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String text = getNowPlayingText(audioItem);
                // The fallback uses the application name when the built text is empty.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
              // With the cache service bound the download is called directly; otherwise the
              // service is started with a DOWNLOAD intent. The last argument is true here and
              // false in the stream case, as is the fallback intent's AUTOPLAY extra.
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true);
              } else {
                Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_STREAM:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, false);
              } else {
                Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; there is no intent fallback for it.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              // Deleting falls back to a DELETE intent when the cache service is not bound.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.url);
              } else {
                Intent intent = new Intent("com.ellavo.mp3suaratokek.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          isHandled = true;
          break;

        case MENU_GROUP_PLAY_AT:
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          isHandled = true;
          break;

        case MENU_GROUP_PLAY:
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          isHandled = true;
          break;

        case MENU_GROUP_PAUSE:
          // Pause and stop act only when the service plays this playlist and the chosen row is its
          // current track.
          if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent editIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(editIntent);
          }
          isHandled = true;
          break;

        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent editIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(editIntent);
          }
          isHandled = true;
          break;

        case MENU_GROUP_RESET_POSITION:
          if (audioService != null && playlist != null) {
            boolean updateUi = false;
            // For the current track the service seeks to 0 as well; for any other row only the
            // stored cache progress is reset, which needs the cache service. The list is redrawn
            // only when something changed.
            if (playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(itemId), 0);
              }
              updateUi = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(itemId), 0);
              updateUi = true;
            }
            if (updateUi) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          isHandled = true;
          break;

        default:
          // the action was not recognized, so let the superclass handle it
          isHandled = super.onContextItemSelected(item);
          break;
      }
    } else {
      // Items with no id are left to the base class.
      isHandled = super.onContextItemSelected(item);
    }
    return isHandled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;
    int id = item.getItemId();
    if (id == R.id.share) {
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        // With a track loaded, the text comes from the service, skipping the "no track"
        // placeholder, and a remote item's url is appended after a space.
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.url;
        }
      } else {
        // Without a service track, the local playlist's current item is used when one is set.
        if (playlist != null && playlist.currentIndex() != -1) {
          text = getNowPlayingText(playlist.currentItem());
        }
      }
      // An empty result falls back to the application name.
      if (text.length() == 0) {
        text = getString(R.string.listening_to,
            AppUtils.getAppName(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      isHandled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      isHandled = true;
    } else if (id == R.id.refresh) {
      // Refresh first stores the list position so setupAdapter can restore it after the expanded
      // playlist arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      isHandled = true;
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        isHandled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        isHandled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        isHandled = true;
      }
    } else if (id == R.id.goto_current_track) {
      // This option never navigates; it always shows the "no current track" toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      isHandled = true;
    }
    if (!isHandled) {
      isHandled = super.onOptionsItemSelected(item);
    }
    return isHandled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio234829_activity_title);
    // The music controls stub is inflated in place; View.NO_ID keeps the inflated layout's own id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // onCreate assumes the layout has R.id.recycler; recyclerView is used later without null
    // checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = AppUtils.getThemeColor(this);
    }

    boolean isLoadingTrackInfo = false;
    // Restores the track info state, title, spinner flags and expandability; a restored
    // pendingTrackItem marks a lookup that was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
      pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        isLoadingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restored spinner flags let onCreateOptionsMenu show the spinner again and keep the refresh
      // item.
      progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    // load playlist on initial create
    initialLoad = (savedInstanceState == null);

    // initialLoad, set just above, is true only without saved state. When the playlist manager is
    // idle, an expandable playlist is loaded by the service and a fixed one is built here; when it
    // is busy, its result arrives by broadcast and only the spinner is shown while it expands.
    if (!Audio234829_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio234829_track_types, R.array.Audio234829_track_files);
    if (playlistExpandable) {
      needRefreshAction = true;
      long maxCacheAgeMillis = DateUtils.DAY_IN_MILLIS;
      // Example: a recreation with the info dialog up passes 0 instead of one day as the maximum
      // cache age.
      if (showingTrackInfo || isLoadingTrackInfo) {
        maxCacheAgeMillis = 0;
      }
      loadPlaylist(maxCacheAgeMillis);
    } else {
      // setup playlist and adapter
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio234829"+"/"+"playlist_717822_417767_234829";
      Playlist.PlaylistExpander resourceExpander = expander
          .withResources(this,
              R.array.Audio234829_track_files,
              R.array.Audio234829_track_titles,
              R.array.Audio234829_track_descriptions,
              R.array.Audio234829_track_types
          );
      resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      resourceExpander.shuffleMode = getShuffleModePref();
      resourceExpander.repeatMode = getRepeatModePref();
      resourceExpander.className = getClass().getName();
      // A fixed playlist is built synchronously from the four resource arrays and the stored
      // modes, so the adapter can be set up immediately.
      playlist = resourceExpander.build();
      setupAdapter();
    }
    } else {
      // On a fresh create during a busy manager the refresh action follows expandability; after
      // recreation the restored flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio234829_track_types, R.array.Audio234829_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio234829_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // make API calls to load an ad
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // get the display's default rotation
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // The default display's rotation is kept in lastRotation.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes the colors come from the toolbar theme until a swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  /**
   * The refresh item exists only when this is set; it is saved and restored with the instance
   * state.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * apply it.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * Shows the spinner now when the menu item exists, otherwise defers it through
   * progressWhenReady.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Clears both the action view and the deferred request, so a menu created later shows no
   * spinner.
   */
  void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  private int lastRotation = -1;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar with its icon when enabled, and removed otherwise.
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept and a deferred spinner applied only when needRefreshAction is set;
    // otherwise it is removed and refreshMenuItem nulled so spinner calls only defer.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        // Checks the sub-menu entry matching the stored preference each time the menu is shown.
        int shuffleModeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                          ? R.id.shuffle_mode_off
                          : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(shuffleModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu subMenu = repeatModeMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        int repeatModeMenuId;
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatModeMenuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatModeMenuId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            repeatModeMenuId = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = subMenu.findItem(repeatModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // save state
    savePlaybackState();
    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
    // activity is retained for a configuration change.
    retainingInstance = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when non-null; its presence after restore is what onCreate
    // reads as an info lookup in progress.
    if (pendingTrackItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // save the scroll position of the track info view
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll position is read from the live dialog view only while it is shown; otherwise no
      // scroll key is written and restore falls back to 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    // Spinner flags and expandability are saved so onCreate can rebuild the refresh action without
    // asking the manager.
    outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * A named preferences file, so shuffle and repeat are shared by anything using this name, unlike
   * getPreferences, which is private to this activity class.
   */
  private static final String PREFS_NAME = "com.ellavo.mp3suaratokek.AudioActivity";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bind to audio service
    if (!serviceBound && !serviceBinding) {
      // Both services are bound together, guarded only by the audio service flags; onStop unbinds
      // both under the same condition.
      serviceBinding = true;
      Intent intent = new Intent("com.ellavo.mp3suaratokek.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound with a plain intent; its connection starts the cache update
      // task.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // register audio service receiver
    if (audioServiceReceiver == null) {
      // The audio receiver listens for state, now-playing text, position, track change and error
      // broadcasts.
      IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED");
      filter.addAction("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED");
      filter.addAction("com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED");
      filter.addAction("com.ellavo.mp3suaratokek.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }


    // register set ringtone receiver
    if (ringtoneReceiver == null) {
      // The ringtone receiver gets SetRingtoneService's success and error broadcasts.
      IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // register playlist manager receiver
    if (playlistReceiver == null) {
      // The playlist receiver covers load, not-loaded, save, expand and error results from the
      // playlist manager.
      IntentFilter filter = new IntentFilter(
          "com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the seek bar and buttons right away, before any broadcast arrives.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save playlist
    if (playlistExpandable) {
      // The playlist is saved on stop only when expandable and the manager is not already saving
      // or expanding.
      if (!Audio234829_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // stop updating cache
    if (cacheTask != null) {
      // Cancelling stops the task's loop at its next check and skips its adapter refresh.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind from audio service, also when the bind has not connected yet or was dropped
    if (serviceBound || serviceBinding) {
      // Unbinds even when the connection never completed, since bindService was still called.
      unbindService(audioConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // unregister audio service receiver
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // unregister set ringtone receiver
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // unregister playlist manager receiver
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again; the title view being null
    // also makes updateSeekBar refresh the title.
    trackTitleView = null;
    seekBar = null;
    
    // Stopping the spinner clears any deferred request too.
    stopRefreshSpinner();
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's
   * current track and playback state.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a connected service or a new playlist; a service with no playlist
    // simply receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetRandom();
        // When the service already holds the activity's current instance, no index mapping is
        // needed and only the state is copied.
        if (!servicePlaylist.sameInstanceAs(playlist)) {
          // A service playlist that does not match the new one is left in place and the method
          // returns without handing anything over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.currentIndex();
          // The service playlist's own index is trusted only when its item is the service's
          // current item; otherwise the item is searched in the new playlist, first as an item and
          // then by url. Example: current item moved from index 3 to 5 gives 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index not found (-1) leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state before being handed over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handles playlist manager broadcasts.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // autoPlay is computed against the old playlist before it is replaced: false when there is
        // no service or the service holds a different non-null playlist.
        boolean autoPlay = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          autoPlay = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        // The loaded playlist is passed through the manager's static cached slot; the stored
        // shuffle and repeat preferences override the loaded modes.
        Playlist loadedPlaylist = Audio234829_PlaylistManager.getCachedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getShuffleModePref());
          updateRepeatIndicator(getRepeatModePref());
          // Saving right after a load keeps the file in step with the modes just applied.
          savePlaylist();
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A service paused on this playlist restarts the blinking time after the reload.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // playlist had not been previously saved, so expand it
        expandPlaylist();
      } else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without the save; the manager was already asked to save after
        // expanding. The spinner is stopped even when no playlist was cached.
        boolean autoPlay = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          autoPlay = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        Playlist.ShuffleMode shuffleMode = getShuffleModePref();
        Playlist loadedPlaylist = Audio234829_PlaylistManager.getCachedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getShuffleModePref());
          updateRepeatIndicator(getRepeatModePref());
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
      } else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status changes the UI; valueOf throws IllegalArgumentException
        // for a status name that is not a PlaylistStatus.
        String status = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates the cache state of the playlist's tracks.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set before execute; the task reads the activity's playlist and services directly from its
     * worker thread.
     */
    Audio234829 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean needsAdapterNotifyDataSetChanged = false;
      // Nothing is reconciled until both a playlist and the cache service exist; the result then
      // says false.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // For a different playlist the current item is replaced by AudioItem.empty(), so
          // isSameItem compares against an empty item.
          AudioItem audioItem = isSamePlaylist
            ? activity.audioService.getCurrentItem()
            : AudioItem.empty();
          int max = activity.playlist.size();
          for (int i = 0; i < max; i++) {
            // Cancellation is checked once per item, so a cancelled task stops at the next item.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isSameItem = item.matches(audioItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A downloaded entry keeps the flag only when caching is enabled and its file
                  // exists. Example: caching disabled, so every downloaded entry is marked not
                  // downloaded, even if the file is present.
                  boolean isDownloaded = (autoCache && isCachedFile(activity, uri));
                  if (!isDownloaded) {
                    activity.cacheService.setDownloaded(uri, false);
                    needsAdapterNotifyDataSetChanged = true;
                  }
                }
                CacheItem.Status status = cacheItem.status;
                // With auto-download on, queued cacheable, non-live items start downloading in the
                // background, without autoplay.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if (status == CacheItem.Status.PLAYING ||
                    status == CacheItem.Status.STREAMING) {
                  // Playing or streaming marks left on other items are reset to STOPPED, so only
                  // the service's current item keeps such a mark.
                  if (!isSamePlaylist || !isSameItem) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    needsAdapterNotifyDataSetChanged = true;
                  }
                }
              }
              // The current item of this playlist gets STREAMING, PLAYING or PAUSED from the
              // service's state; a stopped service leaves its status unchanged.
              if (isSamePlaylist && isSameItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    needsAdapterNotifyDataSetChanged = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                    needsAdapterNotifyDataSetChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  needsAdapterNotifyDataSetChanged = true;
                }
              }
            }
          }
        } else {
          // Without an audio service, only the downloaded flags are checked.
          int max = activity.playlist.size();
          for (int i = 0; i < max; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean isDownloaded = (autoCache && isCachedFile(activity, uri));
                  if (!isDownloaded) {
                    activity.cacheService.setDownloaded(uri, false);
                    needsAdapterNotifyDataSetChanged = true;
                  }
                }
              }
            }
          }
        }
      }
      return needsAdapterNotifyDataSetChanged;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean isNotify) {
      // A cancelled task never touches the adapter; otherwise the list is redrawn only when some
      // entry changed.
      if (isCancelled()) {
      } else if (isNotify && activity.recyclerView != null) {
        // only need to notify if adapter was updated
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Saves the playlist.
   */
  private void savePlaylist() {
    // The playlist is put in the manager's static cached slot before the service starts, so the
    // save works on the current playlist.
    Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234829.PlaylistManager.action.SAVE",
        null, this, Audio234829_PlaylistManager.class);
    intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234829_playlist.json");
    Audio234829_PlaylistManager.setCachedPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and a
    // SAVED one reloads with a one-day maximum age; other statuses do nothing.
    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus status = Audio234829_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // playlist was expanded, so expand it again
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // playlist was saved, so reload it
        long maxCacheAgeMillis = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxCacheAgeMillis);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Any info lookup still running is cancelled so it does not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // clear service reference on destroy
    this.audioService = null;
  }

  /** Handles set ringtone broadcasts */
 public class SetRingtoneReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
     String action = intent.getAction();
     if ("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_SET".equals(action)) {
     } else if ("com.ellavo.mp3suaratokek.SetRingtoneService.ERROR".equals(action)) {
     }
   }
 }

 /** Handles audio player state event */
 public class AudioServiceReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
     String action = intent.getAction();
     // Every broadcast is ignored unless the service's playlist matches this one.
     if (isPlayingThisPlaylist()) {
       if ("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED".equals(action)) {
         String state = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.STATE");
         intent.getIntExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
         // valueOf throws when the state extra is missing or not a PlaybackState name.
         AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
         switch (playbackState) {
           case Preparing:
             if (audioService != null) {
               setTrackTitle(audioService.getNowPlayingText());
             }
             // Preparing already shows the pause button and resets the time, before audio starts.
             updatePlayPauseButtons(true);
             stopBlinking();
             if (seekBar != null) {
               seekBar.setProgress(0);
             }
             setTimeCurrent("0:00");
             break;

           case Stopped:
             resetSeekBar();
             updatePlayPauseButtons(false);
             stopBlinking();
             // Stopping blanks the title unless it already shows the "no track" text.
             if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
               setTrackTitle("");
             }
             break;

           case Playing:
             updateSeekBar();
             updatePlayPauseButtons(true);
             stopBlinking();
             break;

           // Paused keeps the position but blinks the time.
           case Paused:
             updatePlayPauseButtons(false);
             startBlinking();
             break;

           default:
             break;
         }
         // The list is redrawn after every state change so row status marks follow playback.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
           adapter.notifyDataSetChanged();
         }
       } else if ("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED".equals(action)) {
         if (seekBar != null) {
           // The seek position defaults to 0 when the extra is missing.
           int position = intent.getIntExtra("com.ellavo.mp3suaratokek.extra.SEEK_POSITION", 0);
           seekBar.setProgress(position);
           setTimeCurrent(TimeFormatter.format(position));
         }
       } else if ("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.NOW_PLAYING_TEXT");
        // Empty text shows the "no track" string; while the service is stopped, other text is
        // blanked unless the title already shows "no track".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
         setTrackTitle(text);
       } else if ("com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED".equals(action)) {
       } else if ("com.ellavo.mp3suaratokek.broadcast.ERROR".equals(action)) {
         // Error messages replace the track title; a missing message leaves it unchanged.
         String message = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE");
         if (message != null) {
          setTrackTitle(message);
         }
       }
     }
   }
 }

 /** Handles audio cache service events */
 public class AudioCacheServiceReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
   }
 }

}
