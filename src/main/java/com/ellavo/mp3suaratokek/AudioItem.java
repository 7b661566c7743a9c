package com.ellavo.mp3suaratokek;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

  /** Where a track comes from; code is its track type in the track_types arrays. */
  public enum Source {
    ASSET("asset"),
    REMOTE("remote"),
    LIVE("live");

    public final String code;

    Source(String code) {
      this.code = code;
    }

    public boolean isLive() {
      return this == LIVE;
    }

    /** The source of a track type code; throws IllegalArgumentException on an unknown code. */
    public static Source fromCode(String code) {
      for (Source source : values()) {
        if (source.code.equals(code)) {
          return source;
        }
      }
      throw new IllegalArgumentException("Unknown track type: " + code);
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

  /** Asset path relative to the playlist folder, or the URL of a remote file or stream. */
  public String url;
  public String title;
  public String description;
  public Source source;
  public String artist;
  public String album;
  public String year;

  public AudioItem(String url, String title, String description, Source source) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  /** An item that matches no track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return source == Source.ASSET;
  }

  /** True for items played from the web: remote files and live streams. */
  public boolean isRemote() {
    return source != Source.ASSET;
  }

  /** Only remote files can be downloaded to the cache. */
  public boolean isCacheable() {
    return source == Source.REMOTE;
  }

  /** True when the other item is the same track, found by its location. */
  public boolean matches(AudioItem other) {
    return other != null && url != null && url.equals(other.url);
  }

  /** Null-safe matches: two nulls are the same, a null and an item are not. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return (a == null) ? (b == null) : a.matches(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(source.name());
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          Source.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
