package com.ellavo.mp3suaratokek;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service of the audio screens. The screens bind it, hand it their Playlist and
 * start it with the play, pause, stop, previous and next actions; it plays the playlist's current
 * item with a MediaPlayer, keeps the playlist's current index and player state up to date and
 * broadcasts each change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** State of the player; sent by name in the STATE_CHANGED broadcast. */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_START = "com.ellavo.mp3suaratokek.audio.action.START";
  private static final String ACTION_PLAY = "com.ellavo.mp3suaratokek.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.ellavo.mp3suaratokek.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.ellavo.mp3suaratokek.audio.action.STOP";
  private static final String ACTION_PREV = "com.ellavo.mp3suaratokek.audio.action.PREV";
  private static final String ACTION_NEXT = "com.ellavo.mp3suaratokek.audio.action.NEXT";

  private static final String EXTRA_TRACK_INDEX = "com.ellavo.mp3suaratokek.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.ellavo.mp3suaratokek.extra.PLAYER_TYPE";
  private static final String EXTRA_STATE = "com.ellavo.mp3suaratokek.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.ellavo.mp3suaratokek.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT =
      "com.ellavo.mp3suaratokek.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE";

  private static final String BROADCAST_STATE_CHANGED =
      "com.ellavo.mp3suaratokek.broadcast.STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED =
      "com.ellavo.mp3suaratokek.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.ellavo.mp3suaratokek.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED =
      "com.ellavo.mp3suaratokek.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.ellavo.mp3suaratokek.broadcast.ERROR";

  /** Index the play action and an autoplaying START use when the intent names no track. */
  public int startIndex;
  /** When set, a START intent begins playing the playlist at startIndex. */
  private boolean autoPlay;

  private Playlist playlist;
  private MediaPlayer mediaPlayer;
  /** The item loaded in the player, null when none is. */
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private int playerType;

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      if (ACTION_PLAY.equals(action)) {
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_PREV.equals(action)) {
        if (playlist != null) {
          playlist.previous();
          load(playlist.currentIndex());
        }
      } else if (ACTION_NEXT.equals(action)) {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          load(playlist.currentIndex());
        }
      } else if (ACTION_START.equals(action) && autoPlay) {
        play(startIndex);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the playlist the next actions work on; what plays now goes on playing. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True when the loaded item plays from the web. */
  public boolean isStreaming() {
    return currentItem != null && currentItem.isRemote();
  }

  /** The loaded track's title, or the no_track text when none is loaded. */
  public String getNowPlayingText() {
    return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
  }

  /** Length of the track in ms, -1 when unknown. */
  public int getDuration() {
    return isPrepared() ? mediaPlayer.getDuration() : -1;
  }

  /** Position in the track in ms, -1 when unknown. */
  public int getPosition() {
    return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
  }

  public void seekTo(int position) {
    if (isPrepared()) {
      mediaPlayer.seekTo(position);
      Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, position);
      sendBroadcast(intent);
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : null;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : null;
  }

  /** Plays the track at index; a paused current track resumes where it was. */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (state == PlaybackState.Paused && index == playlist.currentIndex()) {
      mediaPlayer.start();
      setState(PlaybackState.Playing);
    } else {
      load(index);
    }
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      mediaPlayer.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    setState(PlaybackState.Stopped);
  }

  /** Makes index the current track and prepares it; no track at index stops. */
  private void load(int index) {
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      stop();
      return;
    }
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = item;
    sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
    Intent textIntent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
    sendBroadcast(textIntent);
    setState(PlaybackState.Preparing);
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
        AssetFileDescriptor file = getAssets().openFd(path);
        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
            file.getLength());
        file.close();
      } else {
        mediaPlayer.setDataSource(item.url);
      }
      mediaPlayer.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  /** Stops and tells the screens the item could not be played. */
  private void fail() {
    stop();
    Intent intent = broadcastIntent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track));
    sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    player.start();
    setState(PlaybackState.Playing);
  }

  /** Moves on by the playlist's repeat and shuffle modes; past the last track with OFF, stops. */
  @Override
  public void onCompletion(MediaPlayer player) {
    if (playlist == null) {
      stop();
      return;
    }
    playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
    load(playlist.currentIndex());
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    fail();
    return true;
  }

  private boolean isPrepared() {
    return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
  }

  private void releasePlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    sendBroadcast(intent);
  }

  /** A broadcast for this app's screens, in the DEFAULT category their filters name. */
  private Intent broadcastIntent(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    return intent;
  }
}
