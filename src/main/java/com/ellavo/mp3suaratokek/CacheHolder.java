package com.ellavo.mp3suaratokek;

import com.ellavo.mp3suaratokek.CacheItem.Status;

/**
 * The cache of downloaded tracks, each found by its unique file name (its URI).
 */
public interface CacheHolder {

    /** Told of each change of an item's status. */
    interface Listener {
        void onStatusChanged(String fileName, Status status);
    }

    CacheItem getItem(String fileName);

    String getCacheDirPath();

    void setListener(Listener listener);

    void setProgress(String fileName, int progress);

    void setItemProgress(String fileName, int progress, Status status);

    void setStatus(String fileName, Status status);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);

    boolean contains(String fileName);

    boolean isCached(String fileName);

    Status getStatus(String fileName);

    String getFilePath(String fileName);

    String getTempPath(String fileName);

    String createPath(String fileName);
}
