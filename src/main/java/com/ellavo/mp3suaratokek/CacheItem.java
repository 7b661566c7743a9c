package com.ellavo.mp3suaratokek;

/**
 * One entry of the download cache: where its file goes, how far it was played, its status and
 * whether its file was downloaded.
 */
public class CacheItem {

    /** The status of a cached track, sent in broadcasts by its name. */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public String path = "";
    public int progress;
    public Status status = Status.NONE;
    public boolean downloaded;

    /**
     * An item with nothing set, for names that are not in the cache.
     *
     * @return A new empty item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
