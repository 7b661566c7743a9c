package com.ellavo.mp3suaratokek;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and modes. Screens build it from
 * their four track arrays (PlaylistExpander); the playlist managers expand it and keep it in a
 * JSON file (PlaylistStore).
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** Why the playlist moves on: a user's Next, or the end of the current track. */
  public enum AdvanceReason { MANUAL, AUTOMATIC }

  /** How a playlist came to be: built from the screen's track arrays. */
  public enum PlaylistSource { AUTOMATIC }

  private static Random random = new Random();

  public String id;
  public String name;
  /** Asset folder of the tracks; null or "" is the assets root. */
  public String folder;
  /** Class name of the screen that owns the playlist. */
  public String className;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  // Metadata the playlist managers carry over when they expand a playlist.
  public PlaylistSource source;
  public String type;
  public int order;
  public int flags;
  public int options;
  public int version;
  public String description;
  public String category;
  public String language;
  public String imageUrl;
  public String basePath;

  private final List<AudioItem> items = new ArrayList<>();
  private int currentIndex = -1;
  /** Play order of the item indexes while shuffling. */
  private int[] shuffleOrder;

  /**
   * True when the tracks must be expanded by the playlist manager: the list holds a remote file
   * or a live stream. Lists of bundled assets are built at once.
   */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesRes);
    String[] files = resources.getStringArray(filesRes);
    for (int i = 0; i < files.length; i++) {
      if (AudioItem.Source.fromCode(types[i]) != AudioItem.Source.ASSET) {
        return true;
      }
    }
    return false;
  }

  /** Starts a new random sequence for the next shuffle. */
  public static void resetRandom() {
    random = new Random();
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** The item at index, or null for a bad index. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** The url of the item at index, or null for a bad index. */
  public String urlAt(int index) {
    AudioItem item = getItem(index);
    return (item != null) ? item.url : null;
  }

  /** Index of the current track, -1 for none. */
  public int currentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem currentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int position) {
    return position == currentIndex;
  }

  /** Index of this very item, -1 if absent. */
  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  /** Index of the first item at url, -1 if absent. */
  public int indexOf(String url) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).url != null && items.get(i).url.equals(url)) {
        return i;
      }
    }
    return -1;
  }

  /** True when the other playlist is the same list: the same id. */
  public boolean matches(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  public boolean sameInstanceAs(Object other) {
    return this == other;
  }

  /** True when the other playlist holds the same tracks in the same order. */
  public boolean hasSameTracks(Playlist other) {
    if (other == null || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).matches(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** Makes a new shuffle order; the current track leads it, so play goes on through the rest. */
  public void shuffle() {
    int[] newOrder = new int[items.size()];
    for (int i = 0; i < newOrder.length; i++) {
      newOrder[i] = i;
    }
    for (int i = newOrder.length - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int swap = newOrder[i];
      newOrder[i] = newOrder[j];
      newOrder[j] = swap;
    }
    int position = positionOf(newOrder, currentIndex);
    if (position > 0) {
      newOrder[position] = newOrder[0];
      newOrder[0] = currentIndex;
    }
    shuffleOrder = newOrder;
  }

  /**
   * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it. Past the
   * last track, ALL_TRACKS and ONE_TRACK start again at the first, OFF leaves no current track.
   */
  public void advance(AdvanceReason reason) {
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return;
    }
    int[] playOrder = playOrder();
    int position = positionOf(playOrder, currentIndex) + 1;
    if (position >= playOrder.length) {
      position = (repeatMode != RepeatMode.OFF && playOrder.length > 0) ? 0 : -1;
    }
    currentIndex = (position == -1) ? -1 : playOrder[position];
  }

  /** Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last. */
  public void previous() {
    int[] playOrder = playOrder();
    if (playOrder.length == 0) {
      currentIndex = -1;
      return;
    }
    int position = positionOf(playOrder, currentIndex) - 1;
    if (position < 0) {
      position = (repeatMode == RepeatMode.ALL_TRACKS) ? playOrder.length - 1 : 0;
    }
    currentIndex = playOrder[position];
  }

  private int[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      if (shuffleOrder == null || shuffleOrder.length != items.size()) {
        shuffle();
      }
      return shuffleOrder;
    }
    int[] sequence = new int[items.size()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    return sequence;
  }

  private static int positionOf(int[] playOrder, int index) {
    for (int i = 0; i < playOrder.length; i++) {
      if (playOrder[i] == index) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Builds a playlist from a screen's four track arrays, paired by index. The screen fills it
   * from resources and builds at once; a playlist manager expands it on its worker thread and
   * may cancel it from the main thread.
   */
  public static class PlaylistExpander {

    public String playlistId;
    public String name;
    public String className;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String type;
    public int order;
    public int flags;
    public int options;
    public int version;
    public String description;
    public String category;
    public String language;
    public String imageUrl;
    public String basePath;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;

    /** An expander for the screen context; the screen is the owner until it says otherwise. */
    public PlaylistExpander(Context context) {
      className = context.getClass().getName();
    }

    public PlaylistExpander(String playlistId, String name) {
      this.playlistId = playlistId;
      this.name = name;
    }

    /** Expands the track arrays with these resource ids. */
    public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      Resources resources = context.getResources();
      return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
          resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    /** Makes the tracks from the arrays, paired by index; stops early when cancelled. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      started = true;
      running = true;
      try {
        items.clear();
        for (int i = 0; i < files.length && !cancelled; i++) {
          items.add(new AudioItem(files[i], titles[i], descriptions[i],
              AudioItem.Source.fromCode(types[i])));
        }
      } finally {
        running = false;
      }
      return this;
    }

    /** The playlist of the expanded tracks, or null when the expander was cancelled. */
    public Playlist build() {
      if (cancelled) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.name = name;
      playlist.className = className;
      playlist.source = source;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.type = type;
      playlist.order = order;
      playlist.flags = flags;
      playlist.options = options;
      playlist.version = version;
      playlist.description = description;
      playlist.category = category;
      playlist.language = language;
      playlist.imageUrl = imageUrl;
      playlist.basePath = basePath;
      playlist.items.addAll(items);
      return playlist;
    }

    /** True once expanding has begun, also after it ended. */
    public boolean isStarted() {
      return started;
    }

    /** True while the tracks are being made. */
    public boolean isRunning() {
      return running;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }
  }

  /**
   * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
   * was saved. A manager may stop it from the main thread through stopMode.
   */
  public static class PlaylistStore {

    public enum StopMode { CANCEL }

    /** Set from another thread to stop a load or save; null lets it run. */
    public volatile StopMode stopMode;
    /** When the loaded playlist was saved, in ms since the epoch. */
    public long timestamp;

    private Playlist playlist;
    private boolean failed;
    private volatile boolean loading;
    private volatile boolean saving;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return stopMode == StopMode.CANCEL;
    }

    /** True when the loaded file held no readable playlist. */
    public boolean isFailed() {
      return failed;
    }

    public boolean isLoading() {
      return loading;
    }

    public boolean isSaving() {
      return saving;
    }

    /** Reads the file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename) throws IOException {
      loading = true;
      try {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
          String line;
          while (!isCancelled() && (line = reader.readLine()) != null) {
            text.append(line).append('\n');
          }
        } finally {
          reader.close();
        }
        if (!isCancelled()) {
          try {
            JSONObject json = new JSONObject(text.toString());
            timestamp = json.getLong("timestamp");
            playlist = fromJson(json);
          } catch (JSONException | IllegalArgumentException e) {
            failed = true;
          }
        }
      } finally {
        loading = false;
      }
    }

    /** The playlist read by load. */
    public Playlist readPlaylist(Context context) {
      return playlist;
    }

    /** Writes the playlist with the current time, unless cancelled first. */
    public void save(Context context, String filename) throws IOException {
      saving = true;
      try {
        byte[] bytes;
        try {
          bytes = toJson(playlist).put("timestamp", System.currentTimeMillis()).toString()
              .getBytes("UTF-8");
        } catch (JSONException e) {
          throw new IOException(e);
        }
        if (!isCancelled()) {
          OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
          try {
            out.write(bytes);
          } finally {
            out.close();
          }
        }
      } finally {
        saving = false;
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject()
          .put("id", playlist.id)
          .put("name", playlist.name)
          .put("folder", playlist.folder)
          .put("className", playlist.className)
          .put("repeatMode", playlist.repeatMode.name())
          .put("shuffleMode", playlist.shuffleMode.name())
          .put("source", (playlist.source != null) ? playlist.source.name() : null)
          .put("type", playlist.type)
          .put("order", playlist.order)
          .put("flags", playlist.flags)
          .put("options", playlist.options)
          .put("version", playlist.version)
          .put("description", playlist.description)
          .put("category", playlist.category)
          .put("language", playlist.language)
          .put("imageUrl", playlist.imageUrl)
          .put("basePath", playlist.basePath);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : playlist.items) {
        tracks.put(new JSONObject()
            .put("url", item.url)
            .put("title", item.title)
            .put("description", item.description)
            .put("type", item.source.code)
            .put("artist", item.artist)
            .put("album", item.album)
            .put("year", item.year));
      }
      return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = string(json, "id");
      playlist.name = string(json, "name");
      playlist.folder = string(json, "folder");
      playlist.className = string(json, "className");
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
      playlist.type = string(json, "type");
      playlist.order = json.getInt("order");
      playlist.flags = json.getInt("flags");
      playlist.options = json.getInt("options");
      playlist.version = json.getInt("version");
      playlist.description = string(json, "description");
      playlist.category = string(json, "category");
      playlist.language = string(json, "language");
      playlist.imageUrl = string(json, "imageUrl");
      playlist.basePath = string(json, "basePath");
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
            string(track, "description"), AudioItem.Source.fromCode(track.getString("type")));
        item.artist = string(track, "artist");
        item.album = string(track, "album");
        item.year = string(track, "year");
        playlist.items.add(item);
      }
      return playlist;
    }

    /** The string at key; null where the key is absent (put removes a key given null). */
    private static String string(JSONObject json, String key) {
      return json.has(key) ? json.optString(key) : null;
    }
  }
}
