package com.ellavo.mp3suaratokek;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ellavo.mp3suaratokek.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per unique file name. It is Parcelable, so it travels in the
 * intents to and from AudioCacheSaver and AudioCacheLoader; the listener does not travel.
 * The screens' tasks and the service's receivers use it from different threads, so its methods
 * are synchronized.
 */
public class AudioCacheMap implements CacheHolder, Parcelable {

    /** A shared empty map; the service never writes into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public final synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder is the app's own folder on the external storage (where
     * Context.getExternalCacheDir points), so it needs no Context.
     */
    @Override
    public final String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ellavo.mp3suaratokek/cache").getPath();
    }

    @Override
    public final synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public final synchronized void setItemProgress(String fileName, int progress, Status status) {
        item(fileName).progress = progress;
        setStatus(fileName, status);
    }

    /**
     * Sets the status; the listener hears of it only when the status changes.
     */
    @Override
    public final synchronized void setStatus(String fileName, Status status) {
        CacheItem item = item(fileName);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public final synchronized void setPath(String fileName, String path) {
        item(fileName).path = path;
    }

    @Override
    public final synchronized void setDownloaded(String fileName, boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    @Override
    public final synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public final synchronized boolean isCached(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public final synchronized Status getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public final synchronized String getFilePath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public final synchronized String getTempPath(String fileName) {
        String path = getFilePath(fileName);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * The file name is the encoded URI, so two URIs never share a file.
     */
    @Override
    public final String createPath(String fileName) {
        return new File(getCacheDirPath(), Uri.encode(fileName)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                CacheItem item = new CacheItem();
                String fileName = in.readString();
                item.path = in.readString();
                item.progress = in.readInt();
                item.status = Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                map.items.put(fileName, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
