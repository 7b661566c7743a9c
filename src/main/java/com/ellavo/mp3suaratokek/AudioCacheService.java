/*
 * Keeps an in-memory map of audio cache items and exposes it to clients through the CacheHolder
 * methods. The actual work is handed to other services by intent: FileDownloader fetches files,
 * and AudioCacheSaver and AudioCacheLoader write and read the whole map under a file name. Their
 * results come back as broadcasts, which three inner receivers registered in onCreate catch. The
 * receivers update item status, rebroadcast under AudioCache actions and advance shared state.
 * That state is currentFileName, pendingFileName and the saving/loading names, and it makes
 * requestCache save the current map before loading another one.
 */
package com.ellavo.mp3suaratokek;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ellavo.mp3suaratokek.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHolder {

    private final Handler handler = new Handler();

    /**
     * Name of the cache file whose contents are in cache. It is set only when the loader reports
     * LOADED. While it is empty, requestCache loads directly instead of saving first.
     */
    private String currentFileName = "";
    /**
     * File asked for by requestCache while the current map is being saved. The saver receiver
     * loads it after SAVED, CANCELLED or ERROR. It is also cleared when loadCache starts that same
     * file or requestCache asks for the current file again.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * savingFileName holds the name handed to AudioCacheSaver, or "" when idle, and saving is set
     * and cleared with it. saveCache skips a repeat request for the same name, and the saver
     * receiver ignores replies for any other name.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Same pairing for AudioCacheLoader: loadCache skips a repeat of loadingFileName, and the
     * loader receiver acts only on replies naming it.
     */
    private boolean loading;
    private String loadingFileName;

    private Listener listener;

    /**
     * Starts as a fresh map, is replaced wholesale by the map carried in a LOADED broadcast, and
     * is set to null in onDestroy; that is why every delegating method checks for null.
     */
    private CacheHolder cache = new AudioCacheMap();

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to it. Older releases use the overload without
     * flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map, cast to AudioCacheMap, as a parcelable extra to AudioCacheSaver
     * together with the target name. It does nothing for a null or empty name or once cache is
     * null.
     */
    private void saveCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && cache != null) {

            if (fileName.equals(savingFileName)) return; // We're already saving that file

            final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            saveCacheIntent.putExtra("com.ellavo.mp3suaratokek.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveCacheIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);

            // Recording the name before starting the saver is what lets AudioCacheSaverReceiver
            // match the reply; a reply naming another file is ignored.
            saving = true;
            savingFileName = fileName;

            startService(saveCacheIntent);
        }

    }

    /**
     * Gets a CacheItem with matching fileName.
     *
     * @param fileName The unique file identifier.
     * @return The information.
     */
    @Override
    public final CacheItem getItem(String fileName) {
        // After onDestroy has nulled the map, callers get CacheItem.empty() instead of an
        // exception; the setters below likewise do nothing in that state.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    /**
     * Gets the path to the cache directory.
     *
     * @return The cache directory.
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Sets listener for state changes.
     *
     * @param listener The listener object.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets progress for CacheItem.
     *
     * @param fileName The searchKey (unique file identifier).
     * @param progress The current progress.
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    /**
     * Sets progress and status values for CacheItem.
     *
     * @param fileName The searchKey (unique file identifier).
     * @param progress The current progress.
     * @param status The current status.
     */
    @Override
    public final void setItemProgress(String fileName, int progress, Status status) {
        if (cache != null) {
            cache.setItemProgress(fileName, progress, status);
        }
    }

    /**
     * Sets status for CacheItem.
     *
     * @param fileName The searchKey (unique file identifier).
     * @param status The value to be set for status.
     */
    @Override
    public final void setStatus(String fileName, Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    /**
     * Sets path for CacheItem.
     *
     * @param fileName The searchKey (unique file identifier).
     * @param path The value to be set for path.
     */
    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    /**
     * Marks whether the item's file is on disk. FileDownloaderReceiver sets it to true on
     * DOWNLOADED, and deleteCachedFile sets it back to false.
     */
    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    /**
     * Queues a file to be downloaded.
     * The 'fileName' is used as the unique file identifier, self containing inside the CacheItem.
     *
     * @param fileName The unique file name (only for reference).
     * @param overwrite Whether to overwrite an existing file.
     * @param autoplay Whether to autoplay the file once it's downloaded (the recipient is responsible for doing it).
     * @return True if the item was queued or is already cached, false otherwise.
     */
    public final boolean download(String fileName, boolean overwrite, boolean autoplay) {

        // A null or empty name, or a null map, returns false with no status change.
        if (cache != null && fileName != null && fileName.length() > 0) {

            // The shortcut applies only when overwrite is false, the map says cached and the file
            // really exists. If the map says cached but the file is gone, control falls through
            // and the file is downloaded again.
            if (!overwrite && cache.isCached(fileName))
            {
                // Already downloaded, no need to download again
                String filePath = cache.getFilePath(fileName);
                if (new File(filePath).exists()) {
                    // Marks the item READY and sends ALREADY_IN_CACHE with the same FROM_URI,
                    // TO_PATH and AUTOPLAY extras a finished download carries, so a receiver can
                    // autoplay either way.
                    cache.setStatus(fileName, Status.READY);
                    Intent downloadComplete = new Intent();
                    downloadComplete.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadComplete.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fileName);
                    downloadComplete.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", filePath);
                    downloadComplete.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadComplete);
                    return true;
                }
            }

            // When storage is not writable, false is returned and the item keeps its previous
            // status.
            if (CacheSettings.isStorageWritable()) {

                // Status becomes QUEUED first, and the cache directory is created so the
                // downloader has somewhere to write. The new path is stored with setPath before
                // getFilePath is read, so TO_PATH is taken after the new path is recorded.
                cache.setStatus(fileName, Status.QUEUED);
                new File(cache.getCacheDirPath()).mkdirs();
                String newPath = cache.createPath(fileName);
                cache.setPath(fileName, newPath);

                final Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
                fileDownloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fileName);
                String filePath = cache.getFilePath(fileName);
                fileDownloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", filePath);
                fileDownloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.ACCEPT_HEADER", "audio/*");
                fileDownloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always sent as false to the downloader; the overwrite argument only
                // decides whether the cached shortcut above is taken.
                fileDownloadIntent.putExtra("com.ellavo.mp3suaratokek.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloadIntent.putStringArrayListExtra("com.ellavo.mp3suaratokek.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(fileDownloadIntent);

                // True means queued, not finished; completion reaches FileDownloaderReceiver as a
                // DOWNLOADED, CANCELLED or ERROR broadcast.
                return true;
            }
        }
        return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, so receivers cannot
     * tell from it which item failed.
     */
    final void broadcastError()
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Status travels as its enum name string, e.g. Status.QUEUED is sent as "QUEUED", alongside
     * the file key.
     */
    final void broadcastStatus(String filename, Status status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellavo.mp3suaratokek.extra.STATUS", status.name());
        intent.putExtra("com.ellavo.mp3suaratokek.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Check whether a fileName exists in cache.
     *
     * @param fileName The unique file identifier.
     * @return True if the fileName exists in cache, false otherwise.
     */
    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    /**
     * Checks whether a file with 'fileName' was already downloaded.
     * Be sure the real file exists in the disk before relying on the return value.
     *
     * @param fileName The searchKey (unique file identifier).
     * @return True if the file was downloaded, false otherwise.
     */
    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    /**
     * Gets current status of the file with 'fileName'.
     *
     * @param fileName The unique file identifier.
     * @return Current status of the 'fileName'.
     */
    @Override
    public final Status getStatus(String fileName) {
        return cache != null ? cache.getStatus(fileName) : Status.NONE;
    }

    /**
     * Gets the final path of the 'fileName'.
     *
     * @param fileName The unique file identifier.
     * @return The path for fileName.
     */
    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    /**
     * Gets the temporary path of the 'fileName'.
     *
     * @param fileName The unique file identifier.
     * @return The temporary path for 'fileName'.
     */
    @Override
    public final String getTempPath(String fileName) {
        return cache != null ? cache.getTempPath(fileName) : "";
    }

    /**
     * Creates a full path for 'fileName', specifying where the file should be saved.
     *
     * @param fileName The unique file identifier.
     * @return The full file path.
     */
    @Override
    public final String createPath(String fileName) {
        return cache != null ? cache.createPath(fileName) : "";
    }

    /**
     * Starts AudioCacheLoader for fileName. cache is not replaced here; that happens only when the
     * LOADED broadcast for this name arrives. A null or empty name, a null map or a repeat of
     * loadingFileName does nothing.
     */
    final void loadCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && cache != null) {

            if (fileName.equals(loadingFileName))
                return; // We're already loading that file

            final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;

            startService(loadCacheIntent);

            // Clears the pending request once it is being loaded, so a later saver reply does not
            // start the same load again.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";

        }

    }

    /**
     * fileName must be non-null. Example: with no current file, requestCache("b.dat") loads at
     * once. With current "a.dat", it sets pending to "b.dat" and saves "a.dat"; when the saver
     * replies, the receiver loads "b.dat". Asking for "a.dat" again just drops any pending switch.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentFileName == null || currentFileName.length() == 0) {
                loadCache(fileName);
            }
            else {
                if (!fileName.equals(currentFileName))
                {
                    // Save the current cache first, then load the requested one
                    pendingFileName = fileName;
                    saveCache(currentFileName);
                }
                else {
                    pendingFileName = ""; // Safe to erase possible set request
                }
            }
        }
    }

    /**
     * Cancels a download that is queued or in progress.
     *
     * @param fileName The unique file identifier.
     */
    public final void cancelDownload(String fileName) {

        // Only QUEUED or DOWNLOADING items get a cancel request; any other status is a no-op. The
        // item becomes CANCELLED only when FileDownloader broadcasts CANCELLED back.
        if (cache != null && fileName != null && fileName.length() > 0) {

            final Status status = cache.getStatus(fileName);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {

                // Explicit intent with the CANCEL action addressed to FileDownloader, keyed by the
                // same FROM_URI used when the download was queued.
                final Intent intent = new Intent("com.ellavo.mp3suaratokek.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Deletes a file with 'fileName' stored in disk.
     *
     * @param fileName The unique file identifier.
     * @return True if file is being deleted, false otherwise.
     */
    public final boolean deleteCachedFile(final String fileName) {

        // Acts only on a non-empty name for an item the map marks as cached, and only with
        // writable storage; anything else returns false.
        if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isStorageWritable()
                && cache.isCached(fileName)) {

            final String filePath = cache.getFilePath(fileName);
            // With an empty stored path nothing is changed, yet true is still returned below.
            if (filePath != null && filePath.length() > 0) {

                if (new File(filePath).exists()) {
                    // DeleteTask deletes filePath and reports back through onResult. The map is
                    // updated only there, not before execute returns.
                    new DeleteTask(new DeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean isSuccessful) {
                            // On success the item is unmarked as downloaded but kept in the map as
                            // READY, and DELETED carries the key and the removed path.
                            if (isSuccessful) {
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, Status.READY);

                                Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fileName);
                                deletedIntent.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", filePath);

                                sendBroadcast(deletedIntent);
                            } else {
                                // On failure the item is left as it was, and ERROR carries a
                                // message built from the unable_to_delete_file resource with the
                                // path filled in.
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE", message);
                                errorIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILE", fileName);
                                sendBroadcast(errorIntent);
                            }
                        }
                    }).execute(filePath);
                }
                else {
                    // The file is already gone, so only the map entry is reset; no DELETED
                    // broadcast is sent in this case.
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, Status.READY);
                }
            }
            // True means deletion was started or the entry reset, not that the file is already
            // gone.
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers; the FILENAME extra is the cache file name, not a
     * download key.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service, so bound clients call its
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        if (cache == null || cache == AudioCacheMap.EMPTY){
            // If cache wasn't created yet (and also avoid using the shared static instance)
            cache = new AudioCacheMap();
        }

        // Bridges every status change in the map to a STATUS_CHANGE broadcast and to the external
        // listener. The loader receiver attaches the same bridge to each newly loaded map.
        cache.setListener(new CacheHolder.Listener() {
            @Override
            public final void onStatusChanged(String fileName, Status status) {
                broadcastStatus(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // Each receiver is created and registered only while its field is null, and onDestroy
        // nulls the fields after unregistering. Registration and unregistration therefore stay
        // paired.
        if (downloaderReceiver == null)
        {
            final IntentFilter intFilter = new IntentFilter("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADED");
            intFilter.addAction("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADING");
            intFilter.addAction("com.ellavo.mp3suaratokek.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.ellavo.mp3suaratokek.FileDownloader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intFilter);
        }

        if (saverReceiver == null)
        {
            final IntentFilter intFilter = new IntentFilter("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.SAVED");
            intFilter.addAction("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.CANCELLED");
            intFilter.addAction("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intFilter);
                // Clears the saving state at registration, so no leftover name makes saveCache
                // skip a request or the receiver match a stale reply.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter intFilter = new IntentFilter("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.LOADED");
            intFilter.addAction("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.CANCELLED");
            intFilter.addAction("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intFilter);
                // Loading state is cleared at registration for the same reason as the saving state
                // above.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is nulled, since saveCache does nothing without a map.
        // saverReceiver is already unregistered here, so its reply is not handled by this
        // instance. With no current file it does nothing.
        saveCache(currentFileName);
        if (cache != null) {
            // Detaching the bridge stops the map from broadcasting or calling the external
            // listener after the service is gone.
            cache.setListener(null);
        }
        // From here on the getters return their defaults (empty item, "" paths, NONE status) and
        // the setters do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM are accepted but only start the service; they change no state.
        if ("com.ellavo.mp3suaratokek.AudioCache.action.START".equals(action)) {
            // Nothing to do here.
        }
        else if ("com.ellavo.mp3suaratokek.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the fixed default cache file
                // name; the LOAD_CACHE branch below does the same.
                fileName = "com.ellavo.mp3suaratokek_cache.dat";
            }

            saveCache(fileName);
        }
        else if ("com.ellavo.mp3suaratokek.AudioCache.action.LOAD_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.ellavo.mp3suaratokek_cache.dat";
            }

            loadCache(fileName);
        }
        else if ("com.ellavo.mp3suaratokek.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do here.
        }
        else if ("com.ellavo.mp3suaratokek.AudioCache.action.DOWNLOAD".equals(action)) {

            String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ellavo.mp3suaratokek.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false);
            // Intent form of download; both flags default to false when absent, and the boolean
            // result is dropped.
            download(fromUri, overwrite, autoplay);
        }
        else if ("com.ellavo.mp3suaratokek.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into AudioCache ones. Keys not already present in the map
     * are ignored, so only downloads queued through download() are tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.TO_PATH");
                        // Setting DOWNLOADING fires the listener bridge (STATUS_CHANGE), and then
                        // a dedicated DOWNLOADING broadcast passes on the target path.
                        cache.setStatus(fromUri, Status.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", toPath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.ellavo.mp3suaratokek.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.TO_PATH");
                        // The downloaded flag is set before the status, so by the time the status
                        // change reaches listeners the item is already marked downloaded. AUTOPLAY
                        // is passed through unchanged from the original request.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.ellavo.mp3suaratokek.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.ellavo.mp3suaratokek.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.ellavo.mp3suaratokek.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            else if ("com.ellavo.mp3suaratokek.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cache.contains(fromUri)) {
                        // Only the status is set here; no AudioCache CANCELLED broadcast is sent
                        // for downloads.
                        cache.setStatus(fromUri, Status.CANCELLED);
                    }
                }
            }
            else if ("com.ellavo.mp3suaratokek.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cache.contains(fromUri)) {
                        // The item is marked ERROR first. ERROR is then sent with the downloader's
                        // message and key when a message exists, otherwise as the generic
                        // broadcastError.
                        cache.setStatus(fromUri, Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ellavo.mp3suaratokek.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILE", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three outcomes clear the saving state and then start any pending load. A switch
     * requested through requestCache therefore proceeds even when the save was cancelled or
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                // A reply naming a file other than savingFileName, such as one from an earlier
                // save, is ignored and leaves the state untouched.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Load the cache file that was requested while saving
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.ellavo.mp3suaratokek.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only a LOADED reply for loadingFileName changes currentFileName and the map; CANCELLED and
     * ERROR just reset the loading state and broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    currentFileName = fileName;
                    // The whole map is replaced by the parcelable carried in the broadcast, so
                    // items queued in the previous map are no longer seen by the receivers.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.ellavo.mp3suaratokek.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The newly loaded map has no listener yet, so the same status bridge as in
                    // onCreate is attached before LOADED is announced.
                    cache.setListener(new CacheHolder.Listener() {
                        @Override
                        public final void onStatusChanged(String fileName, Status status) {
                            broadcastStatus(fileName, status);
                            if (listener != null)
                                listener.onStatusChanged(fileName, status);
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ellavo.mp3suaratokek.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.ellavo.mp3suaratokek.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // On cancel or error, currentFileName and the existing map stay as they were.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.ellavo.mp3suaratokek.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.ellavo.mp3suaratokek.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
