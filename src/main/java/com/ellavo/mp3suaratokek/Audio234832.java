/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * mirrors the state of a bound AudioService that does the actual playback. The activity keeps its
 * own Playlist and hands it to the service, or adopts the service's instance when the two match;
 * the list, seek bar and buttons then react only to broadcasts about that shared playlist.
 * Playlists that need expanding are loaded, expanded and saved through
 * Audio234832_PlaylistManager, whose results come back as broadcasts. onStart binds and registers
 * receivers, and onStop unbinds, unregisters and saves. Shuffle and repeat modes live in shared
 * preferences, so every path reads the same values. Track info comes from AudioLoader,
 * AssetInfoTask or StreamInfoTask, whose results reach the screen through its helpers
 * Audio234832LoadListener, InfoCallback, ShowInfoRunnable and ErrorRunnable.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-selection and context-menu
 * listener for AudioListAdapter, so every user action on the list or the controls lands in one of
 * the methods below.
 */
public class Audio234832 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemSelectListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

	/**
	 * Dominant swatch colour from onToolbarSwatchReady, applied as the background of the inflated
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the StatusText key, and
	 * the broadcast handlers compare it with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	private String statusText;

	/**
	 * Assigned only in onServiceConnected and cleared in onDestroy, so it is null until binding
	 * completes; every caller checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog to start the fetch. It is cleared by showTrackInfo, by a failed asset open
	 * or by cancelling the progress dialog.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch for gettingTrackInfoItem, held so the progress dialog's cancel listener
	 * and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream URL by isNewStatus and carried across recreation under
	 * LastBad7Html; volatile, so a write on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the bundled track arrays must be expanded by the
	 * playlist manager. It then drives loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only when the activity was created without saved state. Whichever of onServiceConnected
	 * or refreshPlaylistAdapter first sees it with a bound service may start track 0 and clears
	 * it, so the auto-start happens at most once.
	 */
	private boolean initialLaunch;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action. It is non-null only after onCreateOptionsMenu kept it because
	 * needRefreshAction was set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed; onCreateOptionsMenu starts
	 * the spinner when it sees this flag.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh action; set together with playlistIsExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is, or should be, visible. It is saved across recreation
	 * and reset by the dialog's button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be replaced by the service's own instance when the two
	 * match, so index changes made by either side are then seen by both.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * -1 marks the value as not yet computed; onCreate fills it from AppUtils.getThemeColor once.
	 */
	int defaultColor = -1;
	/**
	 * Pending ringtone request, -1 when none. The request code is 1, 2 or 3 for ringtone,
	 * notification or alarm. pendingPosition carries the list position of the chosen
	 * track, because setAsSound receives it as its position argument.
	 */
	private int pendingRequestCode = -1, pendingPosition = -1;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors when the theme supplies a toolbar attribute or a toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * bindingStarted stops onStart from calling bindService again while a connection is still
	 * pending. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, bindingStarted = false;

	// Options menu state
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both the context-menu entries built in onCreateItemContextMenu and the matching
	 * handlers in onContextItemSelected. shareActionEnabled decides whether the options-menu share
	 * item is shown as an action or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the blinking elapsed-time label, flipped on every blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so fetch callbacks post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs when bindService succeeds. It stores the service and syncs the seek bar, then
	 * reconciles playlists so the activity and the service share one Playlist before any
	 * auto-start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to the app's LocalBinder and the service is read from it, so this
			// connection only works with services that return that binder type.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;

			// Must follow the assignment above because updateSeekBar reads audioService.
			updateSeekBar();

			// A service that is already paused makes the elapsed time blink, matching what the
			// Paused broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) 
			{
				if (blinkHelper != null) blinkHelper.start();
			}

			// Playlist management
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by ours, with startIndex 0
					// and autoplay switched off. Example: on a first launch the service holds 0
					// tracks, so it receives our playlist.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if ((playlist != null) && playlist.matches(servicePlaylist))
					{
						// When the service already plays a matching playlist, its instance is
						// adopted and the adapter is pointed at it. The list then shows the
						// service's current index and state instead of a separate copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}

					// Fresh launches start the first track once the service is available, when it is
					// stopped or paused on another list. Clearing the flag stops
					// refreshPlaylistAdapter from doing it again.
					if (initialLaunch)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist)))
							playTrackAt(0);
						initialLaunch = false;
					}
				}
			}

			// Adjust shuffle and repeat modes if necessary
			updateShuffleIndicator(getShuffleMode());
			// Indicators are refreshed last, and from the persisted modes rather than from
			// whichever playlist was just kept.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the
	 * elapsed time blink while paused. Every caller of stop() forces the view back to visible so
	 * it is never left hidden.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{				
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. It reschedules itself on the seek
	 * bar only when isPlaying() is true, so pausing or stopping ends the loop until updateSeekBar
	 * posts it again.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPosition = audioService.getPosition();
					// -1 means the service has no position, and the label then shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

                    if (audioService.isPlaying())
                    {
 					   seekBar.postDelayed(seekBarUpdater, 1000);
                    }
				}
			}
		}
	};

	/**
	 * Applies service broadcasts to the controls, but only while the service is playing a playlist
	 * that matches ours. Broadcasts about any other playlist are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Process just the AudioService actions we're registered for
			final String action = intent.getAction();
			final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

			if (playingCurrentPlaylist)
			{				
				if ("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.STATE");
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf rejects any other text.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// A new track is loading: show its title, show pause, stop the blink and
						// reset the bar and label to zero.
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if ((blinkHelper != null) && (currentTimeView != null)) 
							{ 
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
							
						// updateSeekBar resets the bar's maximum to the new duration and restarts
						// the once-a-second updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkHelper != null) && (currentTimeView != null)) 
							{ 
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
							
						// Show the play button and blink the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) blinkHelper.start();
							break;
							
						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset.
							if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if ((blinkHelper != null) && (currentTimeView != null)) 
							{ 
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							} 
							
							// The title is blanked only when it isn't already the no_track text,
							// so that message survives a stop.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}

					// Refresh the list to reflect the new state
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Rows are redrawn so each row's playing, paused or stopped marker follows the
					// new state.
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				
				// Position changed
				else if ("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED".equals(action))
				{
					// The SEEK_POSITION extra moves the bar and the elapsed label together; 0 is
					// used when the extra is absent.
					if (seekBar != null)
					{
						final int position = intent.getIntExtra("com.ellavo.mp3suaratokek.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				
				// Now playing text changed
				else if ("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. A non-empty text is
					// blanked when the service is stopped and the title shows something other than
					// no_track, so a late broadcast cannot bring back the old title after a stop.
					if ((title != null) && (title.length() != 0))
					{
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
						{
							title = "";
						}
					}
					else
					{
						title = getString(R.string.no_track);
					}
					
					setTrackTitle(title);
				}
				
				// Error occurred
				else if ("com.ellavo.mp3suaratokek.broadcast.ERROR".equals(action))
				{
					// Pass error message to the title
					final String error = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE");
					// A missing message leaves the title unchanged.
					if (error != null) setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receives playlist manager results. Load and expand results replace our playlist with the
	 * manager's, keep the current repeat and shuffle modes, and sync the service. A not-loaded
	 * result triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is on one matching the old local playlist, and in that case the new
				// playlist is handed to the service again after the adapter refresh.
				boolean restart = (audioService != null) && 
								  (((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				// Captured before the swap so the rehashed playlist keeps the modes currently in
				// force.
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist rehashedPlaylist = Audio234832_PlaylistManager.getCurrentPlaylist();
				if (rehashedPlaylist != null)
				{
					// Preserve repeat and shuffle modes
					playlist = rehashedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					
					// break syncService leaves the service's playlist untouched when the service
					// plays a different playlist. Only a missing, identical or matching service
					// playlist reaches setPlaylist.
					syncService:
					if ((audioService != null) && (playlist != null))
					{
						final Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null)
						{
							Playlist.resetRandom();
							if (!servicePlaylist.sameInstanceAs(playlist))
							{
								if (!servicePlaylist.matches(playlist)) break syncService;

								// See if the current playing file was changed
								int index = servicePlaylist.currentIndex();
								// The service's recorded index is trusted only when it points at
								// the item the service is actually playing. Otherwise the current
								// item is searched in the new playlist, first with indexOf and
								// then by URL. Example: the playing track moved from position 3 to
								// position 5; indexOf returns 5, and 5 becomes the current index.
								if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
								{
									// Try to find the current track in the new playlist
									final AudioItem currentTrack = audioService.getCurrentItem();
									if (currentTrack != null)
									{
										index = playlist.indexOf(currentTrack);
										if (index == -1)
											index = playlist.indexOf(currentTrack.url);
									}
									else
									{
										index = -1;
									}
								}
								
								// An index of -1, or one outside the new playlist, leaves its
								// current index unchanged.
								if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
							}
							// The new playlist inherits the service's playback state so rows show
							// the right marker.
							playlist.playerState = audioService.getState();
						}
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlaylistAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					// After a load the playlist is written back through the manager service.
					savePlaylist();

					if (restart && (audioService != null)) 
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// If our playlist is the one paused in the service, the elapsed time starts
					// blinking again.
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
		            	if (audioService.getState() == AudioService.PlaybackState.Paused) 
		            	{
		            		if (blinkHelper != null) blinkHelper.start();
		            	}
					}
				}
			}
			else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so it is rebuilt from the track arrays.
				expandPlaylist();
			}
			else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sync as for a loaded playlist, except nothing is saved here, because the
				// expansion request already asks the manager to save. The refresh spinner is
				// hidden whether or not a playlist came back.
				boolean restart = (audioService != null) && 
								  (((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist rehashedPlaylist = Audio234832_PlaylistManager.getCurrentPlaylist();
				if (rehashedPlaylist != null)
				{
					// Preserve repeat and shuffle modes
					playlist = rehashedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncService:
					if ((audioService != null) && (playlist != null))
					{
						final Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null)
						{
							Playlist.resetRandom();
							if (!servicePlaylist.sameInstanceAs(playlist))
							{
								if (!servicePlaylist.matches(playlist)) break syncService;

								// See if the current playing file was changed
								int index = servicePlaylist.currentIndex();
								if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
								{
									// Try to find the current track in the new playlist
									final AudioItem currentTrack = audioService.getCurrentItem();
									if (currentTrack != null)
									{
										index = playlist.indexOf(currentTrack);
										if (index == -1)
											index = playlist.indexOf(currentTrack.url);
									}
									else
									{
										index = -1;
									}
								}
								
								if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
							}
							playlist.playerState = audioService.getState();
						}
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlaylistAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					
					if (restart && (audioService != null)) 
					{ 
						audioService.setPlaylist(playlist); 
						audioService.startIndex = 0; 
					}
				}

		    	// Hide the spinner
		    	hideRefreshSpinner();
			}
			else if ("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra explains the error
				final String result = intent.getStringExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
				// acted on, by stopping the spinner.
				if (result != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status)
					{
						case ERROR_EXPANDING:
				 			// Hide the spinner
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the share text for one item. Artist, album and year go in brackets, skipping empty
	 * ones, and remote items get their URL after a space. Example: title Song, artist A, empty
	 * album and year 1999 give Song (A, 1999). With no title the URL alone is used, and a null
	 * item gives an empty string. The result always goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Build now playing text
		String str = "";
		if (audioItem != null)
		{
			str = audioItem.title;
			if ((str != null) && (str.length() > 0))
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				
				boolean showArtist = (artist != null) && (artist.length() > 0);
				boolean showAlbum = (album != null) && (album.length() > 0);
				boolean showYear = (year != null) && (year.length() > 0);
				if (showArtist || showAlbum || showYear)
				{
					str += " (";
					if (showArtist)
					{
						str += artist;
						if (showAlbum)
							str += ", " + album;
						if (showYear)
							str += ", " + year;
					}
					else if (showAlbum)
					{
						str += album;
						if (showYear)
							str += ", " + year;
					}
					else if (showYear)
					{
						str += year;
					}
					
					str += ")";
				}
				
				if (audioItem.isRemote())
				{
					if (str.length() > 0) str += " ";
					str += audioItem.url;
				}
			}
			else if ((audioItem.url != null) && (audioItem.url.length() > 0))
			{
				str = audioItem.url;
			}
			else
			{
				str = "";
			}
		}
		
		return getString(R.string.listening_to, str);
	}

	/**
	 * Runs or queues a sound request once storage write permission is granted. The request code (1
	 * ringtone, 2 notification, 3 alarm) is stored first, because the rationale dialog and
	 * onRequestPermissionsResult finish the request later. The same code goes to
	 * requestPermissions so the result maps back to the sound type.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		// Check the storage permission at runtime and request it as necessary
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // When the user refused before, an explanation is shown first. Only the positive
                // answer goes on to the system request; anything else, including cancel, clears
                // the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio234832.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } 
            else 
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } 
        else 
        {
            // Do it now
			switch (requestCode)
			{
				// Permission is already held. Codes 1 to 3 run immediately and any other code does
				// nothing, but the pending pair is cleared either way.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
			
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingPosition = -1;
        }
	}

	/**
	 * Negative positions are ignored; otherwise the tapped row is played through the service.
	 */
	@Override
	public void onItemSelected(int position)
	{
		if (position >= 0)
		{
			// Launch player
			playTrackAt(position);
		}
	}
	
	/**
	 * Asks the playlist manager to load the stored JSON playlist, passing maxAge in milliseconds.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it
	 * listens for.
	 */
	private void loadPlaylist(long maxAge)
	{
    	final Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.LOAD", null, this, Audio234832_PlaylistManager.class);
    	intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234832_playlist.json");
    	intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. An invalid position adds nothing. A null item still gets
	 * the sound and share entries but no track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				// Track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info); 
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is offered only on devices with phone hardware, which setAsSound
			// also requires for ringtones.
			if (ringtoneMenuEnabled && hasCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone); 
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); 
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio234832_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is delegated to the shared static helper.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * settings can now be written, the saved request resumes through setSoundWithPermission, which
	 * may still ask for storage permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// Resume the request that needed the permission
					if ((pendingRequestCode != -1) && (pendingPosition != -1))
					{
						setSoundWithPermission(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the player controls. Play hands our playlist to the service and starts the current
	 * index, or 0 without a playlist; pause only sends an intent. Previous and next go to
	 * the service when it plays our playlist; otherwise they just move the local current index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Start service playing
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
	               	final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	               	intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
	               	intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
	               	startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Send an intent to the AudioService to switch to the previous track
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Send an intent to the AudioService to switch to the next track
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
				// preferences, not from the playlist.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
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
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set up when the menu was
	 * built. A position of -1 or an unknown group goes to the superclass. Every branch that cannot
	 * act, such as a disabled menu or a missing playlist, still returns true.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        boolean result = true;

        final int position = item.getItemId();
        if (position != -1)
        {
			switch (item.getGroupId())
			{
				case 1:
					if (!ringtoneMenuEnabled) break;
					// Sound actions need two permissions in turn. Write settings comes first,
					// through a settings screen on API 23 and later; storage write follows,
					// handled by setSoundWithPermission.
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					break;
						
				case 2:
					if (!notificationMenuEnabled) break;
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					break;
						
				case 3:
					if (!alarmMenuEnabled) break;
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					break;
						
				// Shares text built from the chosen row; if that text is empty, the app-name
				// text is used instead.
				case 4:
				{
					if (!shareMenuEnabled) break;
					String nowPlayingString = "";
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							nowPlayingString = title;
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							break;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
	
					// Start the share intent
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
					startActivity(intent);
					break;
				}

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							gettingTrackInfoItem = audioItem;
							// Dialog 3 is the progress dialog, and onPrepareDialog reads
							// gettingTrackInfoItem to start the matching fetch.
							showDialog(3);
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
        }
        else
        {
        	result = super.onContextItemSelected(item);
        }
        
        return result;
    }

	/**
	 * Sets up the controls and list and restores saved state. It then gets the playlist one of
	 * three ways: from the manager when the track list must be expanded, from resource arrays when
	 * it need not be, or by waiting for a manager run already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set title
		setToolbarTitle(R.string.Audio234832_activity_title);

		// Create persistent controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a stub; when inflation yields nothing, the stub is hidden.
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
        	// -1 is View.NO_ID, so the inflated layout keeps whatever id its own root declares.
        	stub.setInflatedId(View.NO_ID);
        	if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
 
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are only wired once.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// Set up playlist and adapter
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter content changes do not change its own size.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) defaultColor = AppUtils.getThemeColor(this);
		boolean hasTrackInfoItem = false;
		// After recreation, the track info request, the title text and the refresh state come back
		// from the keys written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Retrieve info needed to restore the track info request
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item means a track info fetch was in flight, which makes the load below
			// pass a max age of 0.
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) hasTrackInfoItem = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			// Retrieve other info
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Launch the player on initial creation
		initialLaunch = savedInstanceState == null;

		// Load the playlist
		if (!Audio234832_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Does the playlist need expanding?
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio234832_track_types, R.array.Audio234832_track_files);
			// The load uses a max age of 0 while restoring track info, otherwise 86400000 ms,
			// which is 24 hours.
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || hasTrackInfoItem) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Build a full playlist with titles and descriptions
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander key and the four resource arrays describe the bundled tracks;
				// expandPlaylist sets the same key.
				expander.playlistId = "Audio234832/playlist_717822_417767_234832";
				expander = expander.withResources(this, R.array.Audio234832_track_files, R.array.Audio234832_track_titles, R.array.Audio234832_track_descriptions, R.array.Audio234832_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				// Built on the main thread and shown at once; with no manager run there is no
				// broadcast to wait for.
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Does the playlist need expanding?
			if (savedInstanceState == null)
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio234832_track_types, R.array.Audio234832_track_files);
			
			// Show the refreshing indicator while expanding
			if (Audio234832_PlaylistManager.isExpanding(this))
			{
				// A manager run in progress will broadcast its result. Meanwhile the spinner
				// shows, or is queued until the menu exists.
				showRefreshSpinner();
			}
		}

		// User pressing the hardware volume buttons controls the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Colors
		applyThemeColors(-1);
	}
	
	/**
	 * Before API 23, writing system settings needs no runtime grant, so the result is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
        
         // Does the user have a permission to change ringtones?
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         {
             result = Settings.System.canWrite(this);
         }
         
         return result;
	}
	
	/**
	 * Dialog 2 shows track details in a view inflated once and kept in trackInfoView, so
	 * updateInfoPanel can fill it each time; either dismissal path clears showingTrackInfo. Dialog
	 * 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
	                @Override
	                public void onClick(final DialogInterface dialog, int which)
	                {
	                	showingTrackInfo = false;
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() 
	            {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
				
			case 3:
				// Show a progress dialog while getting the track info
				ProgressDialog pleaseWaitDialog = new ProgressDialog(this);
				pleaseWaitDialog.setMessage(getString(R.string.getting_track_info));
				pleaseWaitDialog.setIndeterminate(true);
				pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the TrackInfoTask
						if (trackInfoTask != null)
						{
							// Cancelling the task, clearing the fields and removing the dialog
							// happen only while a fetch exists. removeDialog makes the next
							// request build a fresh dialog.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							removeDialog(3);
						}
					}
				});
				
				dialog = pleaseWaitDialog;
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Shows share as an always-visible action when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and its spinner starts if a refresh was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareActionEnabled)
    	{
    		// Show the share item as an action if we have one
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			item.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	}
    	else
    	{
    		// Remove the share item if we have one
         	menu.removeItem(R.id.share);
    	}
		
		// Adjust refresh item
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
 		   	if (startProgressWhenActionReady) showRefreshSpinner();
    	}
 	   	else
 	   	{
 	   		refreshMenuItem = null;
 	   		menu.removeItem(R.id.refresh);
 	   	}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		 // The base class runs first. The running track info fetch is then cancelled and the
		 // service reference dropped, so later callbacks see a null service.
		 super.onDestroy();

		// TrackInfoTask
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
		boolean result = true;

		switch (item.getItemId())
		{
			// Share text comes from the service's current title when it has a track, with the URL
			// added for remote items; otherwise from the local playlist. An empty result falls
			// back to the app-name text.
			case R.id.share:
				String nowPlayingString = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						nowPlayingString = getString(R.string.listening_to, title);				
					
					// Add the link if it's a stream
					final AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (nowPlayingString.length() > 0) nowPlayingString += " ";
						nowPlayingString += audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
					nowPlayingString = buildNowPlayingText(playlist.currentItem());
				}
				
				if (nowPlayingString.length() == 0) nowPlayingString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				
				// Start the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
				startActivity(intent);
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// Saves the scroll position and state first, since the expansion replaces the playlist
			// when its broadcast arrives.
			case R.id.refresh:
				// Save the current playlist state
				savePlaylistState();
				
				// Expand playlist
				expandPlaylist();
				break;
				
			// These items return false after acting, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
							
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
				
			// Without a playlist the repeat items are not handled here and fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else result = false;
				break;
							
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else result = false;
				break;
							
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else result = false;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			default:
				result = false;
				break;
		}
		
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Persists the list position and player state each time the activity leaves the foreground, so
	 * refreshPlaylistAdapter can restore the scroll later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Persist the list position and playlist state
		savePlaylistState();
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields by updateInfoPanel. Dialog 3 starts the fetch
	 * for gettingTrackInfoItem: a status download for live streams, an asset reader for bundled
	 * files and a stream reader otherwise.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Track info dialog
			updateInfoPanel();
		}
		else if (id == 3)
		{
			// Show progress while getting the track data
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch status only when isNewStatus says the URL differs from
				// lastBadHtml. A match shows the plain title and description at once.
				if (item.source.isLive())
				{
					// Create the Shoutcast metadata task
					if (isNewStatus(item.url))
					{
						// Success and error both end in showTrackInfo; an error passes the empty
						// result, which shows only the title and description.
						final AudioLoader statusTask = new AudioLoader(new Audio234832LoadListener(this, item));
						trackInfoTask = statusTask;
						statusTask.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// The tags fill artist, album and year; a failed read leaves them empty.
					final Audio234832InfoCallback trackInfoListener = new Audio234832InfoCallback(this, item);

					// Get asset info for bundled files or stream info for others
					if (item.isAsset())
					{
						// Recorded before the asset is opened; the catch below clears it again
						// when opening fails.
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try
						{
							// Join the playlist folder and URL
							String path = item.url;
							// Assets live under the playlist folder when one is set. Example:
							// folder music and URL a.mp3 open music/a.mp3, and an empty folder
							// opens a.mp3.
							final String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) path = folder + "/" + path;
							
							final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
				    		task.execute(assetFileDescriptor);
						}
						catch (IOException e)
				    	{
				    		// If the asset cannot be opened, the dialog falls back to the item's
				    		// title and description. This is posted to the handler so it runs
				    		// after this prepare call returns.
				    		e.printStackTrace();
				    		trackInfoTask = null;
				    		gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio234832ShowInfoRunnable(this, item));
							}
				    	}
					}
					else
					{
						// Any other item is read from its URL.
						StreamInfoTask task = new StreamInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With nothing to fetch, the progress dialog is removed on a later turn of the
				// main loop rather than during its own preparation, and the user is told.
				if (handler != null)
				{
					handler.post(new Audio234832ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the modes stored in preferences, so the menu agrees
	 * with the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;

		// Select the appropriate shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Check the selection
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Select the appropriate repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Get the current repeat mode
				Playlist.RepeatMode selectedRepeatMode;
				selectedRepeatMode = getRepeatMode();

				// Check the current repeat mode
				int id = R.id.repeat_mode_off;
				switch (selectedRepeatMode)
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
				}

				// Check the selection
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			// Codes 1 to 3 match those used in setSoundWithPermission; a denial does nothing.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					// Permission granted. Do it now.
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					// Permission granted. Do it now.
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					// Permission granted. Do it now.
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared after any result: granted, denied or unrelated.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// See if we need to expand or reload the playlist
		if (playlistIsExpandable)
		{
			// Runs only for expandable playlists. An EXPANDED status re-expands, a SAVED status
			// reloads with a 24-hour max age, and any other status leaves the playlist alone.
			PlaylistStatus status = Audio234832_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Keys written here must match the ones read in onCreate. The scroll offset is written only
	 * while the track info dialog is showing; otherwise no offset is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Item whose track info is being retrieved
		if (gettingTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		
		// Shoutcast status handling
		bundle.putString("LastBad7Html", lastBadHtml);
		
		// Track info dialog
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		// Retain refresh action state
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		// Retain status text view
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start and registers the two receivers. Each receiver
	 * field is nulled in onStop, so registration happens again on every start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Connect to the audio service.
		if (!serviceBound && !bindingStarted)
		{
			// Marking the bind as started before the call keeps a later onStart from binding again
			// while this connection is pending.
			bindingStarted = true;
        	final Intent intent = new Intent("com.ellavo.mp3suaratokek.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.ellavo.mp3suaratokek.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// Only the four AudioService actions that AudioServiceReceiver handles are registered.
			IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED");
			filter.addAction("com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED");
			filter.addAction("com.ellavo.mp3suaratokek.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}
		
		updateSeekBar();
	}

	/**
	 * Saves the expandable playlist unless the manager is busy, unbinds and unregisters all
	 * receivers. It also forgets cached views, which the next start looks up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Persist the latest playlist
		if (playlistIsExpandable && !Audio234832_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Disconnect from the audio service.
		if (serviceBound || bindingStarted)
	      {
			unbindService(serviceConnection);
	        serviceBound = false;
	        bindingStarted = false;
	      }
	    
	    if (audioServiceReceiver != null)
	    {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (playlistManagerReceiver != null)
	    {
	    	unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    
	    // Members
	    trackTitleView = null;
	    // trackTitleView and seekBar are nulled so setTrackTitle and updateSeekBar find fresh
	    // views; the Stopped broadcast handler also looks the seek bar up again.
	    seekBar = null;

	    // Hide the spinner
	    hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int vibrantColor)
	{
		// -1 means no dominant colour was found. The vibrant colour is still passed on, and -1
		// there makes applyThemeColors use the theme.
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(vibrantColor);
	}

	/**
	 * Takes the primary colour from the swatch, or from the toolbar theme attribute when the
	 * swatch is -1, then blends the theme colour with it for the accent. Shuffle and repeat use
	 * the accent; play, pause, previous, next and the time and title labels use the primary.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor != -1)
		{
			int color = swatchColor;
			if (color != -1)
			{
				primaryColor = color;
			}
		}
		else
		{
			final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				// Base the primary color on the app theme
				int style = ThemeUtils.obtainStyle(this, resId);
				primaryColor = ThemeUtils.getTextColor(style);
			}
		}
		
		accentColor = primaryColor;
		int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			int style = ThemeUtils.obtainStyle(this, toolbarStyle);
			accentColor = ThemeUtils.getSecondaryTextColor(style, primaryColor);
		}
		
		// Recolor the indicators
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String result = "";
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return result;
	}

	/**
	 * Stores the pending request, then asks the user before opening the system write-settings
	 * screen for this app with request code 50, which onActivityResult handles. A refusal or
	 * cancel clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// Show a dialog asking the user for permission to change settings
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ellavo.mp3suaratokek"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
	                    pendingRequestCode = -1;
	                    pendingPosition = -1;
						break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
	}
	
	/**
	 * Checks external storage, the playlist, the index, liveness and, for ringtones only, phone
	 * hardware. It then hands the item, its folder and the RingtoneManager type to
	 * SetRingtoneService; each failed check shows its own toast instead.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			if (playlist != null)
			{
				AudioItem sourceAudioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (sourceAudioItem != null)
				{
					// Live streams can't be set as a sound; the toast names the requested sound
					// type.
					if (!sourceAudioItem.source.isLive())
					{
						// Devices without phone hardware may still set notification and alarm
						// sounds.
						if (hasCellularPhone() || (soundType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_ITEM", sourceAudioItem);
							serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.ellavo.mp3suaratokek.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by the live lookup's listener Audio234832LoadListener, or at once for a stream whose status
	 * page gave a bad answer before. The task fields are cleared immediately, while dialog and
	 * text updates are posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// The result is compared by reference with TrackInfo2.empty(), so only a real
					// result adds the status block. That block holds an online or offline line,
					// then the current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
					{
						final String separator = System.getProperty("line.separator");
						// Details, when present, follow the title after a blank line.
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						
		        	    String statusText = "";
		        	    statusText += trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
	        	    	statusText += separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	        	    	statusText += separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
	        	    	statusText += separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						statusText += separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = statusText;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are always blank here, so updateInfoPanel hides those
					// sections.
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * New track info shows from the top: the scroll offset that updateInfoPanel applies to the
	 * track info view goes back to 0.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info view of dialog 2 from the trackInfo fields while showingTrackInfo is
	 * set, hiding a section's heading, line and text when its value is empty, and scrolls it to
	 * trackInfoScrollY. onPrepareDialog calls it each time dialog 2 shows.
	 */
	void updateInfoPanel()
	{
		if (showingTrackInfo && (trackInfoView != null))
		{
			// An empty title still shows, using the track_has_no_title text.
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}

			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Scrolling is posted so it runs after the dialog has laid out its
						// text.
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
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with the primary colour; SEQUENTIAL and anything else restore the
	 * plain icon with the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
    		switch (mode)
    		{
    			case SHUFFLE:
    				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case SEQUENTIAL:
    			default:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
        }
	}
	
	/**
	 * Applies the mode to the local playlist, shuffling it when turned on, and to the service
	 * playlist. The service playlist is shuffled separately only when hasSameTracks reports it
	 * differs from ours. The mode is stored under PLAYLIST_MODE with a synchronous commit, where
	 * getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
					boolean needShuffle = (playlist == null) || !servicePlaylist.hasSameTracks(playlist);
					if (needShuffle) servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		// Persist the shuffle mode so it's restored when the activity is reopened 
		SharedPreferences prefs = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Optional Toast
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the accent colour. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
    		switch (mode)
    		{
    			case OFF:
    			default:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case ONE_TRACK:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case ALL_TRACKS:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
        }
	}
	
	/**
	 * Sets the mode on the service and the local playlist, updates the icon, and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Set the service as well
		if (audioService != null) audioService.setRepeatMode(mode);

		// Also set it on the playlist
		if (playlist != null) playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
	
		// Persist the repeat mode so it's restored when the activity is reopened 
		SharedPreferences prefs = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Optional Toast
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Show an alert dialog
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked for and the service is
	 * playing our playlist; play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean setPauseVisible)
	{
		setPauseVisible = (setPauseVisible && isPlayingCurrentPlaylist());
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (setPauseVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (setPauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
    /**
     * A null source counts as not new. Example: a URL equal to lastBadHtml returns false, and the
     * status download is skipped.
     */
    private boolean isNewStatus(String status)
    {
    	// Return true if the source differs from the last bad response
    	return (status != null) && 
    		   !status.equals(lastBadHtml);
    }

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	/**
	 * Moves the local current index even without a service, then reads the row from the adapter.
	 * Only with both an item and a service does it hand over the playlist and send the play intent
	 * with the position. If the service is not bound, the same intent is used to bind.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null))
		{
			// Set the playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
	    	audioService.setAutoPlay(false);

	    	// Send an intent to the audio service
        	final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.ellavo.mp3suaratokek.extra.TRACK_INDEX", position);
        	startService(intent);

        	// The cached title view is dropped so the next title update looks it up again.
        	trackTitleView = null;

			// Bind to the service if necessary
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// Keep reference to the status text
		statusText = text;
		
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Looks the seek bar up again on every call, since onStop discards it. For our playlist it
	 * sets the maximum to the duration and shows position and total, 0:00 for -1. It starts the
	 * once-a-second updater while playing and installs a listener that seeks only on user drags.
	 * For any other playlist the bar is just disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view has been cached
					// yet.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

                    if (audioService.isPlaying())
                    {
 					   seekBar.postDelayed(seekBarUpdater, 1000);
                    }
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic updates pass fromUser false and so never seek; a drag while
						// another playlist plays only moves the label.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void savePlaylist()
	{
		// The playlist goes to the manager through its static setter before the service starts,
		// since the intent carries only the file name.
		Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.SAVE", null, this, Audio234832_PlaylistManager.class);
    	intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234832_playlist.json");
		Audio234832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Builds a playlist from the expander key and current modes only, without the resource arrays,
	 * and hands it to the manager. It then starts the EXPAND action with the four track resource
	 * ids and asks for a save afterwards. PLAYLIST_EXPANDED brings the result back.
	 */
	private void expandPlaylist()
	{
		// Kick off the expanding service
		Intent intent = new Intent("com.ellavo.mp3suaratokek.Audio234832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio234832_PlaylistManager.class);
		
		// Construct an expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio234832/playlist_717822_417767_234832";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist tempPlaylist = expander.build();
		
		Audio234832_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		// Build the intent for the service
		intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234832_track_files);
		intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234832_track_titles);
		intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234832_track_descriptions);
		intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234832_track_types);
    	intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME", "Audio234832_playlist.json");
    	intent.putExtra("com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh spinner
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState. On initial launch with a bound service it starts track 0 when
	 * the service is stopped, or paused on another playlist. The flag is cleared only when a
	 * service exists, so otherwise onServiceConnected makes the first start.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
	        if (recyclerView.getAdapter() == null)
	        {
	    		recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio234832));
	        }
	        else
	        {
		        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		        if (adapter != null) adapter.setPlaylist(playlist);
	        }
	        
	        // Restore scroll position
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	    		int firstVisibleIndex = prefs.getInt("listIndex", 0);
	    		if (layoutManager != null) 
	    			layoutManager.scrollToPosition(firstVisibleIndex);
	        }

	        // Start playing if this is the initial launch
	        if (initialLaunch && (playlist != null))
	        {
		        if (audioService != null)
		        {
		        	boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist()); 
			        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) 
					{
						// Start playing the track at position 0
						playTrackAt(0);
					}
			        
			        initialLaunch = false;
		        }
	        }
		}
	}

	/**
	 * Preferences win. The stored name is parsed with valueOf, which never yields null, and a
	 * missing entry defaults to OFF; the playlist and service are consulted only when the
	 * preferences object itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Load the repeat mode from persistent storage before trying to get it from the playlist
		SharedPreferences prefs = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Load the shuffle mode from persistent storage before trying to get it from the playlist
		SharedPreferences prefs = getSharedPreferences("com.ellavo.mp3suaratokek.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));	
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's private preferences.
	 */
	private void savePlaylistState()
	{
        // Persist the current scroll location, player state and current track
        if (layoutManager != null)
        {
    		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null)
    		{
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
    			{
    				
    				editor.putInt("listIndex", firstVisibleIndex);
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
	 * True only when the service exists, a local playlist exists and playlist.matches accepts the
	 * service's playlist; most UI updates depend on this.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && 
			   (playlist != null) &&
			   playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasCellularPhone()
	{
	    final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without the refresh item, the request is remembered in startProgressWhenActionReady, and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void showRefreshSpinner()
	{
		// Show the spinner now, or once the refresh item is ready
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
    		startProgressWhenActionReady = false;
    	}
    	else
    	{
    		startProgressWhenActionReady = true;
    	}
	}
	
	/**
	 * Clearing the flag also cancels a spinner that was queued but never shown.
	 */
	void hideRefreshSpinner()
	{
 	   	if (refreshMenuItem != null)
 	   	{
 	   	   android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
 	   	}
 	   	
 	   	// Do not restart spinner when action is ready
 	   	startProgressWhenActionReady = false;
	}

	/**
	 * One Toast is created lazily and reused, so each message replaces the text of that same
	 * Toast; empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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
}
