package com.ellavo.mp3suaratokek;

import android.os.Environment;

/** The settings of the download cache. */
public class CacheSettings {

    /**
     * Whether downloaded files are kept; when off, the screens unmark the downloaded tracks.
     *
     * @return True, the files are kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether downloads still queued when a screen updates its list are started again.
     *
     * @return True, queued downloads are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * Whether the external storage, which holds the cache folder, can be written.
     *
     * @return True if the external storage is mounted for writing.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
